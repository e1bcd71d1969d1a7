/*
 * Builds the settings screen as a form over values and callbacks that the caller supplies.
 * ConfigScreen keeps only UI state: which sections are expanded, the picture waiting to be
 * cropped, and which secret or removal dialog is open. It passes everything else to
 * ConfigScreenContent, which lays out one collapsible section per group through ConfigSection. All
 * sections share one map from title to expanded flag, so a title passed as openSection expands the
 * matching section. Text fields keep draft state, remembered against the incoming saved value, and
 * reach the caller only when a Save button runs a save helper that parses, clamps, calls the
 * change callback and shows a notice.
 */
package nl.jalnevia.app.ui.config

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.RetryTimeUnit
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.push.PushRegistrar
import nl.jalnevia.app.ui.backup.BackupSection
import nl.jalnevia.app.ui.common.CollapsibleSection
import nl.jalnevia.app.ui.common.FullScreenImageViewer
import nl.jalnevia.app.ui.common.ImageCropDialog
import nl.jalnevia.app.ui.common.ProfileAvatar
import nl.jalnevia.app.ui.common.RightAlignedButton
import nl.jalnevia.app.ui.common.SecretSetupDialog
import nl.jalnevia.app.ui.link.LinkedComputerSection
import nl.jalnevia.app.ui.theme.ThemeMode

/**
 * Equal to the title passed to the backup section's ConfigSection below. Passing this constant as
 * openSection expands that section only while the two strings stay identical.
 */
const val BACKUP_SETTINGS_SECTION = "Backup & transfer"

@Composable
fun ConfigScreen(
	themeMode: ThemeMode,
	onThemeModeChange: (ThemeMode) -> Unit,
	selfDisplayName: String?,
	onSelfDisplayNameChange: (String) -> Unit,
	retrySettings: RetrySettings,
	onRetrySettingsChange: (RetrySettings) -> Unit,
	showThreadPreview: Boolean,
	onShowThreadPreviewChange: (Boolean) -> Unit,
	sendReadReceipts: Boolean,
	onSendReadReceiptsChange: (Boolean) -> Unit,
	showThreadTimestamp: Boolean,
	showThreadPictures: Boolean,
	onShowThreadPicturesChange: (Boolean) -> Unit,
	onShowThreadTimestampChange: (Boolean) -> Unit,
	doNotReshareProfile: Boolean,
	onDoNotReshareProfileChange: (Boolean) -> Unit,
	sharePictureInGroups: Boolean,
	onSharePictureInGroupsChange: (Boolean) -> Unit,
	onOpenNotificationSettings: () -> Unit,
	batteryOptimizationIgnored: Boolean,
	onOpenBatteryOptimizationSettings: () -> Unit,
	showNameUpdateNotifications: Boolean,
	onShowNameUpdateNotificationsChange: (Boolean) -> Unit,
	onRefetchAllNames: () -> Unit,
	blockedContacts: List<ContactEntity>,
	onUnblock: (ContactEntity) -> Unit,
	maxFileSizeMb: Int,
	onMaxFileSizeMbChange: (Int) -> Unit,
	selfProfilePicturePath: String?,
	onSelfProfilePictureChange: (ByteArray) -> Unit,
	onSelfProfilePictureRemove: () -> Unit,
	onRefetchAllProfilePictures: () -> Unit,
	appLockEnabled: Boolean,
	appLockHasCredential: Boolean,
	onAppLockEnabledChange: (Boolean) -> Unit,
	onSetupAppLock: suspend (SecretType, String) -> Boolean,
	destructType: SecretType?,
	onSetupDestruct: suspend (SecretType, String) -> Boolean,
	onRemoveDestruct: () -> Unit,
	appLockBiometricsEnabled: Boolean,
	appLockBiometricsAvailable: Boolean,
	onAppLockBiometricsEnabledChange: (Boolean) -> Unit,
	appLockTimeoutMinutes: Int,
	onAppLockTimeoutMinutesChange: (Int) -> Unit,
	appLockRequiredToAnswerCalls: Boolean,
	onAppLockRequiredToAnswerCallsChange: (Boolean) -> Unit,
	appLockShowCaller: Boolean,
	onAppLockShowCallerChange: (Boolean) -> Unit,
	onOpenInfo: () -> Unit,
	onOpenDistributorSetup: () -> Unit,
	notificationApps: List<PushRegistrar.NotificationApp>,
	activeNotificationApp: String?,
	onSwitchNotificationApp: (String) -> Unit,
	updateCheckEnabled: Boolean,
	onUpdateCheckEnabledChange: (Boolean) -> Unit,
	updateCheckIntervalDays: Int,
	onUpdateCheckIntervalDaysChange: (Int) -> Unit,
	updateLastCheckAt: Long?,
	installedPulseVersion: String?,
	onCheckForUpdates: () -> Unit,
	showNotice: (String) -> Unit,
	backupManager: BackupManager,
	onOpenTransfer: () -> Unit,
	link: LinkManager,
	openSection: String? = null,
	onOpenSectionHandled: () -> Unit = {},
) {
	// Can be null when no software keyboard controller is present, which is why the display-name
	// save hides it with a safe call.
	val keyboard = LocalSoftwareKeyboardController.current
	val focusManager = LocalFocusManager.current
	// Tied to this composition, so coroutines launched here for reading pictures and saving
	// secrets are cancelled when the screen leaves composition.
	val scope = rememberCoroutineScope()
	val context = LocalContext.current
	// Encoded bytes of the picture currently being cropped, non-null shows the crop
	// dialog.
	var pictureToCrop by remember { mutableStateOf<ByteArray?>(null) }
	// Whether the profile picture is shown in full screen.
	var fullScreenPicture by remember { mutableStateOf(false) }
	// Each of these flags shows one dialog further down. The content callbacks only set them to
	// true, and each dialog resets its own flag on dismiss or confirm.
	var appLockSetupRequest by remember { mutableStateOf(false) }
	var destructSetupRequest by remember { mutableStateOf(false) }
	var removeDestructRequest by remember { mutableStateOf(false) }
	// The expanded state of each category, keyed by the category's title.
	val expandedSections = remember { mutableStateMapOf<String, Boolean>() }
	// Expands the requested category and reports the request as handled.
	LaunchedEffect(openSection) {
		// A null request does nothing, so clearing openSection afterwards leaves the section open.
		// Because the effect is keyed on openSection, the same title can be requested again after
		// it has gone back to null.
		if (openSection != null) {
			// This only ever sets true and never collapses. A value that matches no ConfigSection
			// title adds an unused map entry, and nothing opens.
			expandedSections[openSection] = true
			onOpenSectionHandled()
		}
	}

	// Image picker. The picked image's bytes open the crop dialog.
	val pickPicture = rememberLauncherForActivityResult(
		contract = ActivityResultContracts.GetContent(),
	) { uri ->
		if (uri == null) return@rememberLauncherForActivityResult
		// The read runs in the screen scope rather than inside the result callback. Whatever
		// readPickedPictureBytes returns is stored, and the crop dialog appears only once that
		// value is non-null.
		scope.launch {
			pictureToCrop = readPickedPictureBytes(context, uri)
		}
	}

		// The scaffold's insets arrive as padding and are applied by the content column before its
		// own 16 dp margin.
		Scaffold { padding ->
			ConfigScreenContent(
				selfDisplayName = selfDisplayName,
				onSelfDisplayNameChange = onSelfDisplayNameChange,
				expandedSections = expandedSections,
				keyboard = keyboard,
				focusManager = focusManager,
				showNotice = showNotice,
				themeMode = themeMode,
				onThemeModeChange = onThemeModeChange,
				notificationApps = notificationApps,
				activeNotificationApp = activeNotificationApp,
				onSwitchNotificationApp = onSwitchNotificationApp,
				selfProfilePicturePath = selfProfilePicturePath,
				onFullScreenPictureChange = { fullScreenPicture = it },
				onChangePicture = { pickPicture.launch("image/*") },
				onProfilePictureRemove = onSelfProfilePictureRemove,
				doNotReshareProfile = doNotReshareProfile,
				onDoNotReshareProfileChange = onDoNotReshareProfileChange,
				sharePictureInGroups = sharePictureInGroups,
				onSharePictureInGroupsChange = onSharePictureInGroupsChange,
				onRefetchAllProfilePictures = onRefetchAllProfilePictures,
				appLockEnabled = appLockEnabled,
				appLockHasCredential = appLockHasCredential,
				onAppLockEnabledChange = onAppLockEnabledChange,
				onAppLockSetupRequest = { appLockSetupRequest = true },
				destructType = destructType,
				onDestructSetupRequest = { destructSetupRequest = true },
				onRemoveDestructRequest = { removeDestructRequest = true },
				appLockBiometricsEnabled = appLockBiometricsEnabled,
				appLockBiometricsAvailable = appLockBiometricsAvailable,
				onAppLockBiometricsEnabledChange = onAppLockBiometricsEnabledChange,
				appLockTimeoutMinutes = appLockTimeoutMinutes,
				onAppLockTimeoutMinutesChange = onAppLockTimeoutMinutesChange,
				appLockRequiredToAnswerCalls = appLockRequiredToAnswerCalls,
				onAppLockRequiredToAnswerCallsChange = onAppLockRequiredToAnswerCallsChange,
				appLockShowCaller = appLockShowCaller,
				onAppLockShowCallerChange = onAppLockShowCallerChange,
				retrySettings = retrySettings,
				onRetrySettingsChange = onRetrySettingsChange,
				onOpenNotificationSettings = onOpenNotificationSettings,
				onOpenBatteryOptimizationSettings = onOpenBatteryOptimizationSettings,
				batteryOptimizationIgnored = batteryOptimizationIgnored,
				showNameUpdateNotifications = showNameUpdateNotifications,
				onShowNameUpdateNotificationsChange = onShowNameUpdateNotificationsChange,
				onRefetchAllNames = onRefetchAllNames,
				blockedContacts = blockedContacts,
				onUnblock = onUnblock,
				maxFileSizeMb = maxFileSizeMb,
				onMaxFileSizeMbChange = onMaxFileSizeMbChange,
				showThreadPreview = showThreadPreview,
				onShowThreadPreviewChange = onShowThreadPreviewChange,
				showThreadTimestamp = showThreadTimestamp,
				onShowThreadTimestampChange = onShowThreadTimestampChange,
				showThreadPictures = showThreadPictures,
				onShowThreadPicturesChange = onShowThreadPicturesChange,
				sendReadReceipts = sendReadReceipts,
				onSendReadReceiptsChange = onSendReadReceiptsChange,
				onOpenDistributorSetup = onOpenDistributorSetup,
				backupManager = backupManager,
				onOpenTransfer = onOpenTransfer,
				link = link,
				installedPulseVersion = installedPulseVersion,
				updateCheckEnabled = updateCheckEnabled,
				onUpdateCheckEnabledChange = onUpdateCheckEnabledChange,
				updateCheckIntervalDays = updateCheckIntervalDays,
				onUpdateCheckIntervalDaysChange = onUpdateCheckIntervalDaysChange,
				updateLastCheckAt = updateLastCheckAt,
				onCheckForUpdates = onCheckForUpdates,
				onOpenInfo = onOpenInfo,
				paddingValues = padding,
			)
		}

	// Crop dialog for the picked profile picture.
	val picture = pictureToCrop
	// The delegated state is copied into a local first, so the null check can smart-cast it to
	// ByteArray for the dialog.
	if (picture != null) {
			// Dismissing and cropping both clear pictureToCrop, which removes this dialog.
			// Cropping also hands the bytes to onSelfProfilePictureChange and shows a notice, in
			// the order set by onCroppedPictureSaved.
			ImageCropDialog(
				sourceBytes = picture,
				onDismiss = { pictureToCrop = null },
				onCropped = { cropped ->
					onCroppedPictureSaved(onSelfProfilePictureChange, showNotice, { pictureToCrop = null }, cropped)
				},
			)
	}

	// Full-size view of the profile picture.
	if (fullScreenPicture && selfProfilePicturePath != null) {
		// Shown only while both the flag and a picture path are present, so removing the picture
		// also hides the viewer.
		FullScreenImageViewer(path = selfProfilePicturePath, onDismiss = { fullScreenPicture = false })
	}

	// The setup is suspend, so it runs in the screen scope. The dialog closes as soon as the
	// secret is handed on; the notice tells the result.
	if (appLockSetupRequest) {
		// Accepts PINs of 6 to 8 digits, and passwordValid decides which passwords pass. The
		// request flag is cleared before the launch, so the dialog is gone while the suspend
		// onSetupAppLock runs and its outcome arrives later as a notice.
		SecretSetupDialog(
			title = "Set up app protection",
			pinLengths = 6..8,
			onDismiss = { appLockSetupRequest = false },
			onSave = { type, secret ->
				appLockSetupRequest = false
				scope.launch { saveAppLock(type, secret, onSetupAppLock, showNotice) }
			},
			passwordValid = isNotBlankCheck,
		)
	}
	// Same flow as app protection, but with its own setup callback.
	if (destructSetupRequest) {
		// Uses the same PIN length range as app protection. onSetupDestruct goes to
		// saveDestructCode in the screen scope only after the dialog has closed.
		SecretSetupDialog(
			title = "Set destruct code",
			pinLengths = 6..8,
			onDismiss = { destructSetupRequest = false },
			onSave = { type, secret ->
				destructSetupRequest = false
				scope.launch { saveDestructCode(type, secret, onSetupDestruct, showNotice) }
			},
			passwordValid = isNotBlankCheck,
		)
	}
	if (removeDestructRequest) {
		// The confirm button clears the request before removing the code, so the dialog closes
		// within the same click that removes the code and shows the notice.
		AlertDialog(
			onDismissRequest = { removeDestructRequest = false },
			confirmButton = { DestructButton(onRemoveDestruct, showNotice, { removeDestructRequest = false }) },
			dismissButton = { TextButton(onClick = { removeDestructRequest = false }) { Text("Cancel") } },
			title = { Text("Remove destruct code") },
		)
	}
}

// Scrolling body of the config screen: one collapsible section per group of settings.
@Composable
fun ConfigScreenContent(
    selfDisplayName: String?,
    onSelfDisplayNameChange: (String) -> Unit,
    expandedSections: SnapshotStateMap<String, Boolean>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    showNotice: (String) -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    notificationApps: List<PushRegistrar.NotificationApp>,
    activeNotificationApp: String?,
    onSwitchNotificationApp: (String) -> Unit,
    selfProfilePicturePath: String?,
    onFullScreenPictureChange: (Boolean) -> Unit,
    onChangePicture: () -> Unit,
    onProfilePictureRemove: () -> Unit,
    doNotReshareProfile: Boolean,
    onDoNotReshareProfileChange: (Boolean) -> Unit,
    sharePictureInGroups: Boolean,
    onSharePictureInGroupsChange: (Boolean) -> Unit,
    onRefetchAllProfilePictures: () -> Unit,
    appLockEnabled: Boolean,
    appLockHasCredential: Boolean,
    onAppLockEnabledChange: (Boolean) -> Unit,
    onAppLockSetupRequest: () -> Unit,
    destructType: SecretType?,
    onDestructSetupRequest: () -> Unit,
    onRemoveDestructRequest: () -> Unit,
    appLockBiometricsEnabled: Boolean,
    appLockBiometricsAvailable: Boolean,
    onAppLockBiometricsEnabledChange: (Boolean) -> Unit,
    appLockTimeoutMinutes: Int,
    onAppLockTimeoutMinutesChange: (Int) -> Unit,
    appLockRequiredToAnswerCalls: Boolean,
    onAppLockRequiredToAnswerCallsChange: (Boolean) -> Unit,
    appLockShowCaller: Boolean,
    onAppLockShowCallerChange: (Boolean) -> Unit,
    retrySettings: RetrySettings,
    onRetrySettingsChange: (RetrySettings) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenBatteryOptimizationSettings: () -> Unit,
    batteryOptimizationIgnored: Boolean,
    showNameUpdateNotifications: Boolean,
    onShowNameUpdateNotificationsChange: (Boolean) -> Unit,
    onRefetchAllNames: () -> Unit,
    blockedContacts: List<ContactEntity>,
    onUnblock: (ContactEntity) -> Unit,
    maxFileSizeMb: Int,
    onMaxFileSizeMbChange: (Int) -> Unit,
    showThreadPreview: Boolean,
    onShowThreadPreviewChange: (Boolean) -> Unit,
    showThreadTimestamp: Boolean,
    onShowThreadTimestampChange: (Boolean) -> Unit,
    showThreadPictures: Boolean,
    onShowThreadPicturesChange: (Boolean) -> Unit,
    sendReadReceipts: Boolean,
    onSendReadReceiptsChange: (Boolean) -> Unit,
    onOpenDistributorSetup: () -> Unit,
    backupManager: BackupManager,
    onOpenTransfer: () -> Unit,
    link: LinkManager,
    installedPulseVersion: String?,
    updateCheckEnabled: Boolean,
    onUpdateCheckEnabledChange: (Boolean) -> Unit,
    updateCheckIntervalDays: Int,
    onUpdateCheckIntervalDaysChange: (Int) -> Unit,
    updateLastCheckAt: Long?,
    onCheckForUpdates: () -> Unit,
    onOpenInfo: () -> Unit,
    paddingValues: PaddingValues,
) {
    // Modifier order matters here: scaffold insets first, then the 16 dp margin, then scrolling.
    // This keeps the margin fixed around the area that scrolls.
    Column(modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Settings", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
        // Section titles double as keys into expandedSections, so two sections with the same title
        // would open and close together.
        ConfigSection(expandedSections, "Your display name") {
            Text(
                "Shared with anyone who pairs with your QR/code — no uniqueness check, nothing requires it.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Keyed on the saved name. When the caller delivers a new value the draft resets to
            // it, and a null name shows an empty field.
            val nameState = remember(selfDisplayName) { mutableStateOf(selfDisplayName ?: "") }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = displayNameValue(nameState),
                    onValueChange = { setDisplayNameText(nameState, it) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Display name") },
                )
                // The draft is sent exactly as typed, with no trimming or emptiness check here,
                // and the notice shows whatever the callback does with it. Hiding the keyboard and
                // clearing focus first ends editing before the value is handed on.
                Button(onClick = {
                    keyboard?.hide()
                    focusManager.clearFocus()
                    onSelfDisplayNameChange(displayNameValue(nameState))
                    showNotice("Display name saved")
                }) { Text("Save") }
            }
        }
        ConfigSection(expandedSections, "Your profile picture") {
            Text(
                "One square picture, shown to contacts who pull it from you — not carried in your pairing QR.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // With no picture, the click handler is null. With a picture, a tap sets the
                // full-screen flag owned by ConfigScreen.
                ProfileAvatar(
                    selfProfilePicturePath,
                    64.dp,
                    onClick = if (selfProfilePicturePath != null) ({ onFullScreenPictureChange(true) }) else null,
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Opens the system picker for image content through ConfigScreen's launcher.
                    // The label only reflects whether a picture already exists.
                    TextButton(onClick = onChangePicture) {
                        Text(if (selfProfilePicturePath == null) "Set a picture" else "Change picture")
                    }
                    if (selfProfilePicturePath != null) {
                        // Removal goes straight to the caller, with no confirmation and no notice,
                        // unlike setting a picture.
                        TextButton(onClick = onProfilePictureRemove) { Text("Remove picture") }
                    }
                }
            }
        }
        ConfigSection(expandedSections, "Profile sharing") {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Controlled checkbox: the change is forwarded at once, and the box only shows the
                // new state when the caller passes the updated value back in.
                Checkbox(checked = doNotReshareProfile, onCheckedChange = onDoNotReshareProfileChange)
                Column {
                    Text("Do not reshare my profile")
                    Text(
                        "On by default — blocks anyone who has you stored from sharing your profile with a third person. Turn off to allow it.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = sharePictureInGroups, onCheckedChange = onSharePictureInGroupsChange)
                Column {
                    Text("Share my profile picture in groups")
                    Text(
                        "On by default — group members who aren't your contacts see your picture, so they can tell people with the same name apart. Your contacts always see it.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        ConfigSection(expandedSections, "App protection") {
            // The arguments are positional and include adjacent Booleans and lambdas. Reordering
            // the parameters of `ConfigSecuritySection` could still compile while wiring the wrong
            // values.
            ConfigSecuritySection(
                appLockHasCredential,
                appLockEnabled,
                appLockTimeoutMinutes,
                onAppLockEnabledChange,
                onAppLockSetupRequest,
                destructType,
                onDestructSetupRequest,
                onRemoveDestructRequest,
                appLockBiometricsEnabled,
                onAppLockBiometricsEnabledChange,
                appLockBiometricsAvailable,
                onAppLockTimeoutMinutesChange,
                showNotice,
                appLockRequiredToAnswerCalls,
                onAppLockRequiredToAnswerCallsChange,
                appLockShowCaller,
                onAppLockShowCallerChange
            )
        }
        ConfigSection(expandedSections, "Theme") {
            Column(modifier = Modifier.selectableGroup()) {
                // One radio row per ThemeMode entry, in declaration order. This three-argument Row
                // call resolves to the private Row(ThemeMode, Boolean, () -> Unit) below, not the
                // layout Row.
                ThemeMode.entries.forEach { m ->
                    Row(m, m == themeMode, { onThemeModeChange(m) })
                }
            }
        }
        ConfigSection(expandedSections, "Message retry") {
            Text(
                "How long to keep retrying an undelivered message automatically, and how often. Only while the app is running — closing it stops retrying entirely until it's reopened.",
                style = MaterialTheme.typography.bodySmall,
            )

            // Local state for retry settings form
            val indefiniteState = remember(retrySettings) { mutableStateOf(retrySettings.periodValue <= 0) }
            // While indefinite, the hidden period field is prefilled with 1, so unchecking the box
            // shows a usable count instead of 0.
            val periodValueState =
                remember(retrySettings) { mutableStateOf(if (retrySettings.periodValue > 0) retrySettings.periodValue.toString() else "1") }
            val periodUnitState = remember(retrySettings) { mutableStateOf(retrySettings.periodUnit) }
            // Every form field is keyed on `retrySettings`, so a newly saved settings object resets the
            // whole form and discards any unsaved edits.
            val intervalValueState = remember(retrySettings) { mutableStateOf(retrySettings.intervalValue.toString()) }
            val intervalUnitState = remember(retrySettings) { mutableStateOf(retrySettings.intervalUnit) }

            // The box is bound to indefiniteState: checked means retry indefinitely. Toggling it
            // changes only the draft, and nothing is saved until the button below.
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isRetryEnabled(indefiniteState),
                    onCheckedChange = { setRetryEnabled(indefiniteState, it) },
                )
                Text("Retry indefinitely (until delivered)")
            }

            // The period row is hidden while indefinite. Its draft text and unit are kept, and the
            // text is ignored on save.
            if (!isRetryEnabled(indefiniteState)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Non-digits are stripped, so the draft can be empty but never negative.
                    // saveRetrySettings turns an empty draft into 1.
                    OutlinedTextField(
                        value = retryCountText(periodValueState),
                        onValueChange = { s ->
                            setRetryPeriodText(periodValueState, s.filter { it.isDigit() })
                        },
                        modifier = Modifier.width(100.dp),
                        label = { Text("Keep trying for") },
                    )
                    // Selecting a unit only updates the draft. The saved settings change only
                    // through the save button.
                    TimeUnitSelector(
                        retryTimeUnit(periodUnitState),
                        onSelect = { newUnit -> setRetryPeriodUnit(periodUnitState, newUnit) },
                    )
                }
            }

            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Uses the same digit filter as the period. On save, an empty draft falls back to
                // the default interval and 0 is raised to 1.
                OutlinedTextField(
                    value = retryIntervalText(intervalValueState),
                    onValueChange = { s ->
                        setRetryIntervalText(intervalValueState, s.filter { it.isDigit() })
                    },
                    modifier = Modifier.width(100.dp),
                    label = { Text("Retry every") },
                )
                TimeUnitSelector(
                    retryIntervalUnit(intervalUnitState),
                    onSelect = { newUnit -> setRetryIntervalUnit(intervalUnitState, newUnit) },
                )
            }
            // Builds one new RetrySettings from all drafts at once. After the caller passes it
            // back, every remember keyed on retrySettings resets to the saved values.
            RightAlignedButton(
                text = "Save retry settings",
                modifier = Modifier.padding(top = 8.dp),
                onClick = { saveRetrySettings(onRetrySettingsChange, showNotice, indefiniteState, periodValueState, intervalValueState, periodUnitState, intervalUnitState) },
            )
        }
        ConfigSection(expandedSections, "Notifications") {
            // Only opens the system screen. Nothing here reads or reflects the current
            // notification permission.
            ListItem(
                headlineContent = { Text("Notification settings") },
                modifier = Modifier.clickable(onClick = onOpenNotificationSettings),
                supportingContent = { Text("Open the system notification settings") },
            )
        }
        ConfigSection(expandedSections, "Battery") {
            // Both texts switch on batteryOptimizationIgnored. The row stays clickable in either
            // state, so the system setting can be reopened after it has been granted.
            ListItem(
                headlineContent = {
                    Text(if (batteryOptimizationIgnored) "Battery optimization: not restricted" else "Allow JalneVia to ignore battery optimizations")
                },
                modifier = Modifier.clickable(onClick = onOpenBatteryOptimizationSettings),
                supportingContent = {
                    Text(
                        if (batteryOptimizationIgnored) "Android won't restrict JalneVia's background network access — needed for reliable delivery while the screen is off." else "Without this, Android can silently block message delivery while the screen is off, even with everything else working correctly. Same permission apps like WhatsApp use. Tap to allow it.",
                    )
                },
            )
        }
        ConfigSection(expandedSections, "Contact names") {
            // These are positional like the other section helpers, and `onRefetchAllNames` and
            // `onRefetchAllProfilePictures` have the same type, so swapping them would still compile.
            ContactRefetchContent(
                onRefetchAllNames,
                showNotice,
                onRefetchAllProfilePictures,
                showNameUpdateNotifications,
                onShowNameUpdateNotificationsChange
            )
        }
        ConfigSection(expandedSections, "Blocked contacts") {
            // An empty list shows a placeholder text instead of the column of rows.
            if (blockedContacts.isEmpty()) {
                Text("No blocked contacts", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            } else {
                Column(modifier = Modifier.padding(top = 4.dp)) {
                    // One row per blocked contact, in list order. Unblock hands the whole entity
                    // to the caller, and a row disappears only when the caller supplies a list
                    // without it.
                    blockedContacts.forEach { contact ->
                        ListItem(
                            headlineContent = { Text(contactLabel(contact.displayName)) },
                            trailingContent = { TextButton(onClick = { onUnblock(contact) }) { Text("Unblock") } },
                        )
                    }
                }
            }
        }
        ConfigSection(expandedSections, "File sending") {
            Text(
                "Maximum file size you can send or receive. The default is already large — raising it works if it works, but nothing above the default has actually been tested.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Keyed on the saved limit, so after a save the draft resets to whatever value the
            // caller stored.
            val sizeState = remember(maxFileSizeMb) { mutableStateOf(maxFileSizeMb.toString()) }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = fileSizeText(sizeState),
                    onValueChange = { s -> setFileSizeText(sizeState, s.filter { it.isDigit() }) },
                    modifier = Modifier.width(140.dp),
                    label = { Text("Max size (MB)") },
                )
                // An empty draft, or a number too large for Int, saves nothing and shows no
                // notice. Any other draft is clamped to at least 1 MB.
                Button(onClick = { saveFileSizeLimit(onMaxFileSizeMbChange, showNotice, sizeState) }) { Text("Save") }
            }
        }
        ConfigSection(expandedSections, "Thread list") {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Like the other toggles on this screen, these checkboxes forward the change and
                // show only what the caller passes in.
                Checkbox(checked = showThreadPreview, onCheckedChange = onShowThreadPreviewChange)
                Column {
                    Text("Show message preview")
                    Text(
                        "Off by default — someone glancing at your phone won't see message content in the list",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = showThreadTimestamp, onCheckedChange = onShowThreadTimestampChange)
                Text("Show last-message date/time")
            }
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = showThreadPictures, onCheckedChange = onShowThreadPicturesChange)
                Text("Show profile pictures")
            }
        }
        ConfigSection(expandedSections, "Read receipts") {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Forwarded immediately, with no confirmation, although the helper text says the
                // setting also hides incoming receipts.
                Checkbox(checked = sendReadReceipts, onCheckedChange = onSendReadReceiptsChange)
                Column {
                    Text("Send read receipts")
                    Text(
                        "Your contacts see ✓✓ once you've read their message. Works both ways: switched off, you don't send them and you don't see anyone else's either. ✓ (delivered) always shows.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        ConfigSection(expandedSections, "Notification app") {
            // Null when no app is active or when the active package is not in notificationApps. In
            // both cases the not-set-up text is shown.
            val currentLabel = notificationApps.firstOrNull { it.packageName == activeNotificationApp }?.label
            Text(
                if (currentLabel != null) "JalneVia uses $currentLabel to wake up when a message arrives."
                else "No notification app set up yet — JalneVia can't send or receive messages until one is.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Switching is offered only with at least two apps, since with a single app there is
            // nothing to switch to.
            if (notificationApps.size >= 2) {
                // Not keyed, so the open flag survives recomposition of this section. Confirming
                // or dismissing the picker resets it.
                val pickerOpen = remember { mutableStateOf(false) }
                RightAlignedButton(
                    text = "Change",
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = { setFlag(pickerOpen, true) },
                )
                if (getFlag(pickerOpen)) {
                    // A null active package becomes an empty string, which matches no row.
                    // Confirming without picking a row then just closes the picker.
                    NotificationAppPickerDialog(
                        notificationApps,
                        activeNotificationApp.orEmpty(),
                        { onSwitchNotificationApp(it); setFlag(pickerOpen, false) },
                        { setFlag(pickerOpen, false) },
                    )
                }
            }
            // This button appears whenever no listed app has the package name checked here,
            // regardless of whether the picker above is shown.
            if (notificationApps.none { it.packageName == "nl.jalnevia.pulse" }) {
                RightAlignedButton(
                    text = "Get JalneVia Pulse",
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = onOpenDistributorSetup,
                )
            }
        }
        ConfigSection(expandedSections, "Backup & transfer") {
            // This title must stay equal to BACKUP_SETTINGS_SECTION for an openSection request to
            // expand it.
            BackupSection(backupManager, showNotice, onOpenTransfer)
        }
        ConfigSection(expandedSections, "Linked computer") {
            LinkedComputerSection(link)
        }
        ConfigSection(expandedSections, "Updates") {
            // Positional arguments again. `onUpdateCheckEnabledChange` takes a Boolean and
            // `onUpdateCheckIntervalDaysChange` an Int, so a reorder would be caught by the compiler.
            UpdateSection(
                installedPulseVersion,
                updateLastCheckAt,
                updateCheckEnabled,
                updateCheckIntervalDays,
                onCheckForUpdates,
                onUpdateCheckEnabledChange,
                showNotice,
                onUpdateCheckIntervalDaysChange
            )
        }
        // The About row sits outside every collapsible section, so it is always visible at the end
        // of the scrolling column.
        ListItem(headlineContent = { Text("About") }, modifier = Modifier.clickable(onClick = onOpenInfo))
    }
}

// A section is expanded only while its title maps to true; the toggle re-reads the map when clicked.
@Composable
private fun ConfigSection(
    sectionExpanded: SnapshotStateMap<String, Boolean>,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A title missing from the map counts as collapsed, so every section starts closed until it is
    // toggled or requested through openSection.
    val expanded = sectionExpanded[title] == true
    // The toggle reads the map at click time instead of using the captured expanded value. A
    // missing or false entry becomes true, and true becomes false.
    val onToggle = remember(title) { { sectionExpanded[title] = sectionExpanded[title] != true } }
    CollapsibleSection(title, expanded, onToggle, content)
}

private fun displayNameValue(state: MutableState<String>): String = state.value

// Security section of the configuration screen: unlock, PIN, destruct code,
// biometrics, lock delay and call settings.
@Composable
private fun ColumnScope.ConfigSecuritySection(
    hasPin: Boolean,
    requireUnlock: Boolean,
    lockDelayMinutes: Int,
    onRequireUnlockChanged: (Boolean) -> Unit,
    showPinDialog: () -> Unit,
    destructType: SecretType?,
    showDestructDialog: () -> Unit,
    showRemoveDestructDialog: () -> Unit,
    biometricsEnabled: Boolean,
    onBiometricsChanged: (Boolean) -> Unit,
    biometricsAvailable: Boolean,
    onLockDelayChanged: (Int) -> Unit,
    onLockDelaySaved: (String) -> Unit,
    answerCallsRequireUnlock: Boolean,
    onAnswerCallsChanged: (Boolean) -> Unit,
    showCallerWhileLocked: Boolean,
    onShowCallerChanged: (Boolean) -> Unit,
) {
    // ConfigScreenContent passes appLockHasCredential as hasPin and appLockEnabled as
    // requireUnlock, so the names here differ from the caller's.
    Text("Require a PIN or password (with optional biometrics on top) to open JalneVia.", style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
        // Checking the box without a stored credential opens the setup dialog instead of enabling
        // the lock. The box stays unchecked until the caller reports the lock as enabled. Every
        // other change goes straight to onRequireUnlockChanged.
        Checkbox(
            checked = requireUnlock,
            onCheckedChange = { handleAppLockChange(hasPin, onRequireUnlockChanged, showPinDialog, it) },
        )
        Text("Require unlock to open JalneVia")
    }
    // Shown whenever a credential exists, even with the lock off. It opens the same setup dialog
    // used when enabling.
    if (hasPin) TextButton(onClick = showPinDialog, modifier = Modifier.padding(top = 4.dp)) {
        Text("Change PIN/password")
    }
    // The destruct code controls appear only while unlock is required. A code that is already set
    // stays stored when the lock is switched off.
    if (requireUnlock) {
        Text("Destruct code", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
        Text(
            "A second PIN or password. Entered instead of your own at the lock screen, it deletes everything — contacts, chats, groups, settings, automatic backups — and your contacts remove you. JalneVia then opens empty, as if just installed. This can't be undone.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 4.dp)) {
            TextButton(onClick = showDestructDialog) {
                // destructType is null exactly when no destruct code is set, and that choice also
                // controls the Remove button next to it.
                Text(if (destructType == null) "Set destruct code" else "Change destruct code")
            }
            // Remove is offered only when a destruct code is set, and it opens
            // showRemoveDestructDialog.
            if (destructType != null) {
                TextButton(onClick = showRemoveDestructDialog) { Text("Remove") }
            }
        }
    }
    // Biometrics, lock delay and call settings are hidden while the lock is off. Their stored
    // values are only hidden, not reset.
    if (requireUnlock) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            // Disabled when no biometrics are available, but the box still shows the stored flag.
            Checkbox(
                checked = biometricsEnabled,
                onCheckedChange = onBiometricsChanged,
                enabled = biometricsAvailable,
            )
            Column {
                Text("Also allow biometrics (fingerprint/face)")
                if (!biometricsAvailable) {
                    Text(
                        "Not available — no biometrics enrolled on this device",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Keyed on the saved delay, so a successful save resets the draft to the stored minutes.
        val lockDelayState = remember(lockDelayMinutes) { mutableStateOf(lockDelayMinutes.toString()) }
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
            OutlinedTextField(
                value = appLockTimeoutText(lockDelayState),
                onValueChange = { setAppLockTimeoutText(lockDelayState, it.filter { ch -> ch.isDigit() }) },
                modifier = Modifier.width(160.dp),
                label = { Text("Lock after (min)") },
            )
            // Typing only changes the local text; the delay is handed to onLockDelayChanged only
            // through this button, and onLockDelaySaved tells the user.
            Button(onClick = { saveAppLockTimeout(onLockDelayChanged, onLockDelaySaved, lockDelayState) }) { Text("Save") }
        }
        Text(
            "0 = lock immediately when closed. Message previews in notifications follow " +
                "the \"Show message preview\" setting under Thread list, below.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            // Both call toggles forward their change directly and show only what the caller passes
            // back.
            Checkbox(checked = answerCallsRequireUnlock, onCheckedChange = onAnswerCallsChanged)
            Text("Require unlock to answer calls")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = showCallerWhileLocked, onCheckedChange = onShowCallerChanged)
            Column {
                Text("Show caller name and picture while locked")
                Text(
                    "When off, an incoming call shows only \"JalneVia\" until you unlock.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Handles the app-lock toggle; enabling it first shows the confirmation dialog, disabling applies directly */
private fun handleAppLockChange(isEnabled: Boolean, onToggle: (Boolean) -> Unit, showDialog: () -> Unit, checked: Boolean) {
    // Called with hasPin as isEnabled. Checked true with no credential calls showDialog only.
    // Checked true with a credential calls onToggle(true). Checked false always calls
    // onToggle(false).
    if (checked && !isEnabled) {
        showDialog()
    } else {
        onToggle(checked)
    }
}

/** Entered app-lock timeout text */
private fun appLockTimeoutText(state: MutableState<String>) = state.value
/** Validates and saves the app-lock timeout value, clamping to non-negative values */
private fun saveAppLockTimeout(onSave: (Int) -> Unit, onSaved: (String) -> Unit, state: MutableState<String>) {
    val text = appLockTimeoutText(state)
    // An empty draft, or a number too large for Int, parses to null, so nothing is saved and no
    // notice is shown. The draft "0" saves 0, meaning lock immediately, and "15" saves 15.
    text.toIntOrNull()?.let { value ->
        onSave(value.coerceAtLeast(0))
        onSaved("App-lock timeout saved")
    }
}

/** Retry flag; while it is set the saved attempt count is 0 */
private fun isRetryEnabled(state: MutableState<Boolean>) = state.value
private fun setRetryEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/** Entered retry attempt count text */
private fun retryCountText(state: MutableState<String>) = state.value
private fun retryTimeUnit(state: MutableState<RetryTimeUnit>) = state.value
private fun retryIntervalText(state: MutableState<String>) = state.value
private fun retryIntervalUnit(state: MutableState<RetryTimeUnit>) = state.value
/** Saves the retry settings; the attempt count is stored as 0 while the retry flag is set */
private fun saveRetrySettings(onSave: (RetrySettings) -> Unit, onSaved: (String) -> Unit, enabled: MutableState<Boolean>, countText: MutableState<String>, intervalText: MutableState<String>, timeUnit: MutableState<RetryTimeUnit>, intervalUnit: MutableState<RetryTimeUnit>) {
    // The attempt count is 0 while indefinite. Otherwise an empty or overflowing draft becomes 1,
    // "0" becomes 1, and "12" stays 12.
    val retryCount = if (isRetryEnabled(enabled)) {
        0
    } else {
        (retryCountText(countText).toIntOrNull() ?: 1).coerceAtLeast(1)
    }
    // An empty or overflowing draft falls back to RetrySettings.DEFAULT.intervalValue, which is
    // then also clamped to at least 1. "0" becomes 1, and "5" stays 5.
    val retryIntervalValue = (retryIntervalText(intervalText).toIntOrNull() ?: RetrySettings.DEFAULT.intervalValue).coerceAtLeast(1)
    // The period unit draft is passed even when the count is 0 for indefinite retry.
    onSave(RetrySettings(retryCount, retryTimeUnit(timeUnit), retryIntervalValue, retryIntervalUnit(intervalUnit)))
    // The notice always follows, because every possible input has already been turned into a value
    // above.
    onSaved("Retry settings saved")
}

/** Entered file size limit text */
private fun fileSizeText(state: MutableState<String>) = state.value
/** Validates and saves the file size limit, clamping values below 1 to 1 */
private fun saveFileSizeLimit(onSave: (Int) -> Unit, onSaved: (String) -> Unit, state: MutableState<String>) {
    val raw = fileSizeText(state)
    // An empty draft or an overflowing number saves nothing and shows no notice. "0" is saved as
    // 1, and "250" as 250.
    raw.toIntOrNull()?.let { limit ->
        onSave(limit.coerceAtLeast(1))
        onSaved("File size limit saved")
    }
}

/**
 * Reads and writes the notification-app picker flag in ConfigScreenContent; setFlag is called
 * there on open, on switch and on dismiss.
 */
private fun getFlag(state: MutableState<Boolean>) = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Contact re-fetch section: a checkbox for notifying on name changes plus the
 * "Re-fetch all contact names"/"Re-fetch all contact profile pictures" buttons.
 * Each button also shows a message via [showMessage].
 */
@Composable
fun ColumnScope.ContactRefetchContent(
    onRefetchNames: () -> Unit,
    showMessage: (String) -> Unit,
    onRefetchPictures: () -> Unit,
    notifyOnChange: Boolean,
    onNotifyChange: (Boolean) -> Unit
) {
    // Controlled checkbox: the stored flag is shown as passed in, and every change is forwarded
    // unchanged.
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = notifyOnChange, onCheckedChange = onNotifyChange)
        Column {
            Text("Notify when a re-fetched name changes")
            Text(
                "Only fires when the name actually changed, not on every re-fetch",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Remembered against both callbacks, so the button keeps the same lambda until either callback
    // changes. The notice is shown as soon as onRefetchNames returns.
    val sendRefetchNames = remember(onRefetchNames, showMessage) {
        {
            onRefetchNames()
            showMessage("Re-fetching names for every contact…")
        }
    }
    RightAlignedButton(
        "Re-fetch all contact names",
        Modifier.padding(top = 8.dp),
        sendRefetchNames
    )
    // Same pattern as the names button, keyed on the picture callback and the message callback.
    val sendRefetchPictures = remember(onRefetchPictures, showMessage) {
        {
            onRefetchPictures()
            showMessage("Re-fetching profile pictures for every contact…")
        }
    }
    RightAlignedButton(
        "Re-fetch all contact profile pictures",
        Modifier.padding(top = 8.dp),
        sendRefetchPictures
    )
}

// Confirms removal of the destruct code: closes the dialog, removes the code and reports it.
@Composable
private fun DestructButton(
    onDestruct: () -> Unit,
    onMessage: (String) -> Unit,
    onClose: () -> Unit
) {
    // Closes the dialog, removes the code, then shows the notice. The notice is shown in every
    // case, because onDestruct returns nothing to check.
    TextButton(onClick = {
        onClose()
        onDestruct()
        onMessage("Destruct code removed")
    }) {
        Text("Remove")
    }
}

// Called with the cropped image: clears the pending picture, stores the result and reports it.
private fun onCroppedPictureSaved(
    onPictureSaved: (ByteArray) -> Unit,
    onMessage: (String) -> Unit,
    pendingPicture: () -> Unit,
    cropped: ByteArray
) {
    // Clearing first removes the crop dialog, before the cropped bytes are stored and the notice
    // is shown.
    pendingPicture()
    onPictureSaved(cropped)
    onMessage("Profile picture saved")
}

// Called when a secret dialog is confirmed: closes the dialog and saves the secret in the background.
private fun saveSecret(
    scope: CoroutineScope,
    dialogVisible: MutableState<Boolean>,
    onMessage: (String) -> Unit,
    onSaveSecret: suspend (SecretType, String) -> String,
    type: SecretType,
    secret: String
) {
    // Hides the dialog before the launch. The notice text is whatever onSaveSecret returns when it
    // completes, and nothing is shown if the scope is cancelled first.
    dialogVisible.value = false
    scope.launch {
        onMessage(onSaveSecret(type, secret))
    }
}

@Composable
private fun UpdateSection(
    currentVersion: String?,
    lastCheckAt: Long?,
    autoCheck: Boolean,
    autoCheckDays: Int,
    onCheckNow: () -> Unit,
    onAutoCheckChange: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
    onDaysSaved: (Int) -> Unit
) {
    // Each part is either an empty string or starts with its own separator, so the line reads
    // correctly whichever values are missing.
    val server = currentVersion?.let { " · JalneVia Pulse $it" }.orEmpty()
    // The date is formatted with formatDate in the device's time zone. A null timestamp yields the
    // not-checked text instead.
    val last = lastCheckAt?.let { " · last checked ${formatDate(it)}" } ?: " · not checked yet"
    Text("JalneVia 0.20.211$server$last", style = MaterialTheme.typography.bodySmall)
    Row(
        Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = autoCheck, onCheckedChange = onAutoCheckChange)
        Text("Check for new versions automatically")
    }
    if (autoCheck) {
        // Keyed on the saved interval, so a successful save resets the draft to the stored number
        // of days.
        var text by remember(autoCheckDays) { mutableStateOf(autoCheckDays.toString()) }
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = text,
                // Digits only, at most three
                onValueChange = { t -> text = t.filter { c -> c.isDigit() }.take(3) },
                modifier = Modifier.width(160.dp),
                label = { Text("Days") }
            )
            // "30" saves 30. "0", "400" or an empty field shows the range message and saves
            // nothing. The three-digit limit means toIntOrNull can never overflow here.
            Button(onClick = {
                val days = text.toIntOrNull()?.takeIf { day -> day in 1..365 }
                if (days == null) {
                    onMessage("Enter a number of days from 1 to 365")
                } else {
                    onDaysSaved(days)
                    onMessage("Update check saved")
                }
            }) { Text("Save") }
        }
        Text(
            "JalneVia checks when you open it and the last check is at least this many days old. Only one small file is fetched from updates.example; nothing about you is sent.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Shown whether or not automatic checks are on, so a manual check is always possible.
    RightAlignedButton("Check now", Modifier.padding(top = 8.dp), onCheckNow)
}

@Composable
private fun Row(mode: ThemeMode, selected: Boolean, onSelect: () -> Unit) {
    // This when is an expression over the enum, so adding a ThemeMode entry fails to compile until
    // it gets a label here.
    val label = when (mode) {
        ThemeMode.DARK -> "Dark (default)"
        ThemeMode.LIGHT -> "Light"
        ThemeMode.SYSTEM -> "Follow system"
    }
    RadioOptionRow(label = label, selected = selected, onSelect = onSelect)
}

@Composable
private fun RadioOptionRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The named modifier argument selects the layout Row rather than the private overload above.
    // The whole row is one selectable target with the radio-button role, so a tap anywhere selects
    // the option.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing a null onClick leaves click handling to the row, so a tap is handled once and
        // accessibility services see one control.
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * Pick which app receives incoming notifications.
 */
@Composable
private fun NotificationAppPickerDialog(
    apps: List<PushRegistrar.NotificationApp>,
    active: String,
    onSwitch: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Default to whatever is already active; picking another row is the "switch to
    // a different app" action, picking the active one just closes the dialog.
    var selected by remember { mutableStateOf(active) }
    // The selection draft exists only while the dialog is composed. Closing removes it, so
    // reopening starts again from the active app.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { if (selected != active) onSwitch(selected) else onDismiss() }) {
                Text("Switch")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Switch notification app") },
        text = {
            // Selectable group so the rows act as one radio group.
            Column(Modifier.selectableGroup()) {
                // Rows follow list order. The row whose package name matches the one checked here
                // gets a recommended suffix on its label.
                apps.forEach { app ->
                    val label =
                        if (app.packageName == "nl.jalnevia.pulse") "${app.label} (recommended)" else app.label
                    // Keyed on app so each row keeps a stable click lambda.
                    val onSelect = remember(app) { { selected = app.packageName } }
                    RadioOptionRow(
                        label = label,
                        selected = app.packageName == selected,
                        onSelect = onSelect,
                    )
                }
            }
        },
    )
}

// Dialog button helpers, the time unit selector, the date formatter and the small
// state setters of the config screen.

@Composable
private fun confirmPickedApp(
    selectedPackage: MutableState<String?>,
    currentPackage: String,
    onPicked: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Enabled only when something is picked and it differs from currentPackage, so confirming
    // always means a real switch.
    TextButton(
        onClick = {
            onConfirmClick(onPicked, onDismiss, selectedPackage)
        },
        enabled = notificationAppPickerDialogSelected(selectedPackage) != null && notificationAppPickerDialogSelected(selectedPackage) != currentPackage
    ) {
        ConfigScreenLabels.confirmLabel()
    }
}

/**
 * The dialog is dismissed in every case; a null pick only skips onPicked.
 */
private fun onConfirmClick(onPicked: (String) -> Unit, onDismiss: () -> Unit, selectedPackage: MutableState<String?>) {
    val picked = notificationAppPickerDialogSelected(selectedPackage)
    if (picked != null) {
        onPicked(picked)
    }
    onDismiss()
}

@Composable
private fun dismissPickerButton(
    onDismiss: () -> Unit,
) {
    TextButton(onClick = onDismiss) {
        ConfigScreenLabels.dismissLabel()
    }
}

// Labels of the picker buttons above.
private object ConfigScreenLabels {
    /**
     * Both helpers emit only the label text; the button and its click handling stay with the
     * caller.
     */
    @Composable
    fun confirmLabel() = Text("Switch")

    @Composable
    fun dismissLabel() = Text("Cancel")
}

private fun notificationAppPickerDialogSelected(state: MutableState<String?>): String? = state.value

@Composable
private fun TimeUnitSelector(
    selected: RetryTimeUnit,
    onSelect: (RetryTimeUnit) -> Unit,
) {
    // One radio option per RetryTimeUnit entry, in declaration order, each labelled with the
    // entry's label property.
    Row(modifier = Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        RetryTimeUnit.entries.forEach { item ->
            Row(
                modifier = Modifier.selectable(
                    selected = item == selected,
                    onClick = {
                        onSelect(item)
                    },
                    role = Role.RadioButton
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = item == selected, onClick = null)
                Text(text = item.label, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Converts the epoch milliseconds in the device's default time zone, so the same timestamp can
 * show a different day elsewhere. The pattern gives the day without a leading zero, the
 * abbreviated month name in the default locale, and a four-digit year.
 */
private fun formatDate(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis)
    .atZone(ZoneId.systemDefault())
    .format(DateTimeFormatter.ofPattern("d MMM yyyy"))

/**
 * These setters write a MutableState, so any composable that reads that state recomposes with the
 * new value.
 */
private fun setRetryPeriodText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRetryIntervalText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDisplayNameText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRetryPeriodUnit(state: MutableState<RetryTimeUnit>, value: RetryTimeUnit) {
    state.value = value
}

private fun setFileSizeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRetryIntervalUnit(state: MutableState<RetryTimeUnit>, value: RetryTimeUnit) {
    state.value = value
}

private fun setAppLockTimeoutText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Stores the given bytes as they are, null included, and does nothing else.
 */
private fun setCertificateBytes(state: MutableState<ByteArray?>, value: ByteArray?) {
    state.value = value
}

private fun setPickedApp(state: MutableState<String?>, value: String?) {
    state.value = value
}
