package nl.jalnevia.app.ui.config

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.launch
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.push.PushRegistrar
import nl.jalnevia.app.ui.common.FullScreenImageViewer
import nl.jalnevia.app.ui.common.ImageCropDialog
import nl.jalnevia.app.ui.common.SecretSetupDialog
import nl.jalnevia.app.ui.theme.ThemeMode

/**
 * Must equal the title of the backup category, because categories are expanded by title; passing
 * it as openSection opens that category.
 */
const val BACKUP_SETTINGS_SECTION = "Backup & transfer"

/**
 * Settings screen. Every setting arrives as a parameter and each change goes back through its
 * callback; the screen itself keeps only dialog, crop and expansion state.
 */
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
	val keyboard = LocalSoftwareKeyboardController.current
	val focusManager = LocalFocusManager.current
	// Tied to this composition, so picture loading and pending secret setups are cancelled when
	// the screen leaves.
	val scope = rememberCoroutineScope()
	val context = LocalContext.current
	// Encoded bytes of the picture currently being cropped, non-null shows the crop
	// dialog.
	var croppedPictureBytes by remember { mutableStateOf<ByteArray?>(null) }
	// Whether the profile picture is shown in full screen.
	var fullScreenPicture by remember { mutableStateOf(false) }
	// Each of these three flags shows one dialog while true. The content's callbacks set them, and
	// the dialog's dismiss or completion clears them.
	var appLockSetupRequest by remember { mutableStateOf(false) }
	var destructSetupRequest by remember { mutableStateOf(false) }
	var removeDestructRequest by remember { mutableStateOf(false) }
	// The expanded state of each category, keyed by the category's title.
	val expandedSections = remember { mutableStateMapOf<String, Boolean>() }
	// Expands the requested category and reports the request as handled.
	LaunchedEffect(openSection) {
		// The effect reruns only when openSection changes. The caller is told the request is
		// handled so it can reset the value; otherwise the same title could not reopen the
		// category later. It only ever expands and never collapses another category.
		if (openSection != null) {
			expandedSections[openSection] = true
			onOpenSectionHandled()
		}
	}

	// Image picker. The picked image's bytes open the crop dialog.
	val pickPicture = rememberLauncherForActivityResult(
		contract = ActivityResultContracts.GetContent(),
	) { uri ->
		if (uri == null) return@rememberLauncherForActivityResult
		// A null result ends quietly with no dialog; non-null bytes open the crop dialog below.
		scope.launch {
			val bytes = cropPickedPicture(context, uri) ?: return@launch
			croppedPictureBytes = bytes
		}
	}

		// The dialogs further down are composed outside the Scaffold, so its padding does not
		// apply to them.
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
	val picture = croppedPictureBytes
	// Copied to a local val so the delegated state can be smart-cast to non-null.
	if (picture != null) {
			// Saving the crop also clears the bytes through the passed lambda, which closes the
			// dialog; dismissing clears them directly.
			ImageCropDialog(
				imageBytes = picture,
				onDismiss = { croppedPictureBytes = null },
				onCropped = { cropped ->
					onCroppedPictureSaved(onSelfProfilePictureChange, showNotice, { croppedPictureBytes = null }, cropped)
				},
			)
	}

	// Full-size view of the profile picture.
	if (fullScreenPicture && selfProfilePicturePath != null) {
		// Shown only while a picture path exists. If the path becomes null, the flag stays set but
		// nothing is drawn.
		FullScreenImageViewer(path = selfProfilePicturePath, onDismiss = { fullScreenPicture = false })
	}

	// The setup is suspend, so it runs in the screen scope. The dialog closes only when
	// onAppLockSecretSetup invokes the passed lambda.
	if (appLockSetupRequest) {
		// Secrets must be 6 to 8 characters long, the same range as the destruct code.
		SecretSetupDialog(
			title = "Set up app protection",
			lengthRange = 6..8,
			onDismiss = { appLockSetupRequest = false },
			onSetup = { type, secret ->
				onAppLockSecretSetup(scope, { appLockSetupRequest = false }, showNotice, onSetupAppLock, type, secret)
			},
			validateSecret = ::appLockSecretValidator,
		)
	}
	// Same flow as app protection, but with its own validator and setup callback.
	if (destructSetupRequest) {
		SecretSetupDialog(
			title = "Set destruct code",
			lengthRange = 6..8,
			onDismiss = { destructSetupRequest = false },
			onSetup = { type, secret ->
				onDestructSecretSetup(scope, { destructSetupRequest = false }, showNotice, onSetupDestruct, type, secret)
			},
			validateSecret = ::destructSecretValidator,
		)
	}
	// Removal asks for confirmation first; onRemoveDestruct is reached only through the confirm
	// button.
	if (removeDestructRequest) {
		AlertDialog(
			onDismissRequest = { removeDestructRequest = false },
			confirmButton = { removeDestructConfirmButton(onRemoveDestruct, showNotice, { removeDestructRequest = false }) },
			dismissButton = { removeDestructDismissButton { removeDestructRequest = false } },
			title = { Text("Remove destruct code") },
		)
	}
}
