package nl.jalnevia.app.ui.config

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.push.PushRegistrar
import nl.jalnevia.app.ui.backup.BackupSection
import nl.jalnevia.app.ui.common.CollapsibleSection
import nl.jalnevia.app.ui.common.ProfileAvatar
import nl.jalnevia.app.ui.common.RightAlignedButton
import nl.jalnevia.app.ui.link.LinkedComputerSection
import nl.jalnevia.app.ui.theme.ThemeMode

// Scrolling body of the config screen: one collapsible section per group of settings.
@Composable
fun ConfigScreenContent(
    onAbout: () -> Unit,
    displayName: String?,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onDisplayNameSave: (String) -> Unit,
    onMessage: (String) -> Unit,
    sectionExpanded: SnapshotStateMap<String, Boolean>,
    picturePath: String?,
    showPictureMenu: MutableState<Boolean>,
    pictureLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onRemovePicture: () -> Unit,
    doNotReshare: Boolean,
    onDoNotReshareChange: (Boolean) -> Unit,
    sharePictureInGroups: Boolean,
    onSharePictureInGroupsChange: (Boolean) -> Unit,
    appLockEnabled: Boolean,
    biometricEnabled: Boolean,
    lockTimeoutMinutes: Int,
    onLockTimeoutChange: (Int) -> Unit,
    pinConfigured: MutableState<Boolean>,
    secretType: SecretType,
    setupPinDialog: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    logOutOnLeave: Boolean,
    onLogOutOnLeaveChange: (Boolean) -> Unit,
    wipeDatabaseAfter10FailedAttempts: Boolean,
    onWipeDatabaseAfter10FailedAttemptsChange: (Boolean) -> Unit,
    blockScreenCapture: Boolean,
    onBlockScreenCaptureChange: (Boolean) -> Unit,
    hideContentInRecents: Boolean,
    onHideContentInRecentsChange: (Boolean) -> Unit,
    mode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    settings: RetrySettings,
    onRetrySettingsSave: (RetrySettings) -> Unit,
    onNotificationsClick: () -> Unit,
    onBatteryClick: () -> Unit,
    batteryUnrestricted: Boolean,
    onContactNamesClick: () -> Unit,
    onContactNamesChange: () -> Unit,
    contactNamesEnabled: Boolean,
    onContactNamesToggle: (Boolean) -> Unit,
    blockedContacts: List<ContactEntity>,
    onUnblockContact: (ContactEntity) -> Unit,
    maxFileSizeMb: Int,
    onSaveFileSize: (Int) -> Unit,
    showMessagePreview: Boolean,
    onShowMessagePreviewChange: (Boolean) -> Unit,
    showLastMessageTime: Boolean,
    onShowLastMessageTimeChange: (Boolean) -> Unit,
    showProfilePictures: Boolean,
    onShowProfilePicturesChange: (Boolean) -> Unit,
    sendReadReceipts: Boolean,
    onSendReadReceiptsChange: (Boolean) -> Unit,
    notificationApps: List<PushRegistrar.NotificationApp>,
    selectedNotificationPackage: String?,
    onNotificationAppSelected: (PushRegistrar.NotificationApp) -> Unit,
    onGetPulse: () -> Unit,
    backupManager: BackupManager,
    onBackupAction: () -> Unit,
    linkManager: LinkManager,
    appVersion: String?,
    buildTimestampMillis: Long?,
    updateAvailable: Boolean,
    updateFlags: Int,
    onCheckUpdates: () -> Unit,
    onUpdateInstalled: (String) -> Unit,
    onReleaseNotes: (String) -> Unit,
    padding: PaddingValues,
) {
    // The scaffold padding and the 16dp margin are applied before `verticalScroll`, so they inset
    // the scrolling area instead of scrolling away with the content.
    Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Settings", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
        ConfigSection(sectionExpanded, "Your display name") {
            Text(
                "Shared with anyone who pairs with your QR/code — no uniqueness check, nothing requires it.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Keyed on `displayName`, so an outside change to the saved name replaces whatever is
            // being typed. A null name is shown as an empty field.
            val nameState = remember(displayName) { mutableStateOf(displayName ?: "") }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = displayNameValue(nameState),
                    onValueChange = { setDisplayNameValue(nameState, it) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Display name") },
                )
                // The keyboard is hidden and focus cleared before saving. The text is passed
                // exactly as typed, and the "saved" message is shown regardless of what the save
                // callback does with it.
                Button(onClick = {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    onDisplayNameSave(displayNameValue(nameState))
                    onMessage("Display name saved")
                }) { Text("Save") }
            }
        }
        ConfigSection(sectionExpanded, "Your profile picture") {
            Text(
                "One square picture, shown to contacts who pull it from you — not carried in your pairing QR.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The avatar only opens the picture menu when a picture exists. With no picture,
                // `onClick` is null and there is nothing to remove.
                ProfileAvatar(
                    picturePath,
                    64.dp,
                    onClick = if (picturePath != null) ({ setShowPictureMenu(showPictureMenu, true) }) else null,
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The launcher takes a MIME-type pattern, so only image content is offered by
                    // the picker.
                    TextButton(onClick = { pictureLauncher.launch("image/*") }) {
                        Text(if (picturePath == null) "Set a picture" else "Change picture")
                    }
                    if (picturePath != null) {
                        TextButton(onClick = onRemovePicture) { Text("Remove picture") }
                    }
                }
            }
        }
        ConfigSection(sectionExpanded, "Profile sharing") {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = doNotReshare, onCheckedChange = onDoNotReshareChange)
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
        ConfigSection(sectionExpanded, "App protection") {
            // The arguments are positional and include adjacent Booleans and lambdas. Reordering
            // the parameters of `appProtectionSection` could still compile while wiring the wrong
            // values.
            appProtectionSection(
                appLockEnabled,
                biometricEnabled,
                lockTimeoutMinutes,
                onLockTimeoutChange,
                pinConfigured,
                secretType,
                setupPinDialog,
                pinDialog,
                logOutOnLeave,
                onLogOutOnLeaveChange,
                wipeDatabaseAfter10FailedAttempts,
                onWipeDatabaseAfter10FailedAttemptsChange,
                onMessage,
                blockScreenCapture,
                onBlockScreenCaptureChange,
                hideContentInRecents,
                onHideContentInRecentsChange
            )
        }
        ConfigSection(sectionExpanded, "Theme") {
            // `selectableGroup` marks the theme rows as one group of mutually exclusive choices
            // for accessibility services.
            Column(modifier = Modifier.selectableGroup()) {
                // This three-argument `Row` takes a mode, whether it is the current one, and a
                // click handler; it is not the layout `Row`. Rows follow the declaration order of
                // `ThemeMode`.
                ThemeMode.entries.forEach { m ->
                    Row(m, m == mode, { onThemeModeChange(m) })
                }
            }
        }
        ConfigSection(sectionExpanded, "Message retry") {
            Text(
                "How long to keep retrying an undelivered message automatically, and how often. Only while the app is running — closing it stops retrying entirely until it's reopened.",
                style = MaterialTheme.typography.bodySmall,
            )

            // Local state for retry settings form
            val indefiniteState = remember(settings) { mutableStateOf(settings.periodValue <= 0) }
            // While indefinite, the period field is seeded with "1" rather than the stored 0 or
            // negative value, so unticking the box starts from a usable period.
            val periodValueState =
                remember(settings) { mutableStateOf(if (settings.periodValue > 0) settings.periodValue.toString() else "1") }
            val periodUnitState = remember(settings) { mutableStateOf(settings.periodUnit) }
            // Every form field is keyed on `settings`, so a newly saved settings object resets the
            // whole form and discards any unsaved edits.
            val intervalValueState = remember(settings) { mutableStateOf(settings.intervalValue.toString()) }
            val intervalUnitState = remember(settings) { mutableStateOf(settings.intervalUnit) }

            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isRetryIndefinite(indefiniteState),
                    onCheckedChange = { setRetryIndefinite(indefiniteState, it) },
                )
                Text("Retry indefinitely (until delivered)")
            }

            // Hiding the period inputs does not clear their state, so ticking and then unticking
            // "indefinitely" brings back what was typed.
            if (!isRetryIndefinite(indefiniteState)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = periodValueText(periodValueState),
                        onValueChange = { s ->
                            setPeriodValue(periodValueState, s.filter { it.isDigit() })
                        },
                        modifier = Modifier.width(100.dp),
                        label = { Text("Keep trying for") },
                    )
                    TimeUnitSelector(
                        periodUnit(periodUnitState),
                        onUnitChange = { newUnit -> setPeriodUnit(periodUnitState, newUnit) },
                    )
                }
            }

            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = intervalText(intervalValueState),
                    onValueChange = { s ->
                        setIntervalValue(intervalValueState, s.filter { it.isDigit() })
                    },
                    modifier = Modifier.width(100.dp),
                    label = { Text("Retry every") },
                )
                TimeUnitSelector(
                    intervalUnit(intervalUnitState),
                    onUnitChange = { newUnit -> setIntervalUnit(intervalUnitState, newUnit) },
                )
            }
            RightAlignedButton(
                text = "Save retry settings",
                modifier = Modifier.padding(top = 8.dp),
                onClick = { saveRetrySettings(onRetrySettingsSave, onMessage, indefiniteState, periodValueState, intervalValueState, periodUnitState, intervalUnitState) },
            )
        }
        ConfigSection(sectionExpanded, "Notifications") {
            ListItem(
                headlineContent = { Text("Notification settings") },
                modifier = Modifier.clickable(onClick = onNotificationsClick),
                supportingContent = { Text("Open the system notification settings") },
            )
        }
        ConfigSection(sectionExpanded, "Battery") {
            ListItem(
                headlineContent = {
                    Text(if (batteryUnrestricted) "Battery optimization: not restricted" else "Allow JalneVia to ignore battery optimizations")
                },
                modifier = Modifier.clickable(onClick = onBatteryClick),
                supportingContent = {
                    Text(
                        if (batteryUnrestricted) "Android won't restrict JalneVia's background network access — needed for reliable delivery while the screen is off." else "Without this, Android can silently block message delivery while the screen is off, even with everything else working correctly. Same permission apps like WhatsApp use. Tap to allow it.",
                    )
                },
            )
        }
        ConfigSection(sectionExpanded, "Contact names") {
            // These are positional like the other section helpers, and `onContactNamesClick` and
            // `onContactNamesChange` have the same type, so swapping them would still compile.
            contactNamesSection(
                onContactNamesClick,
                onMessage,
                onContactNamesChange,
                contactNamesEnabled,
                onContactNamesToggle
            )
        }
        ConfigSection(sectionExpanded, "Blocked contacts") {
            // An empty list shows a placeholder line instead of an empty section.
            if (blockedContacts.isEmpty()) {
                Text("No blocked contacts", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            } else {
                Column(modifier = Modifier.padding(top = 4.dp)) {
                    blockedContacts.forEach { contact ->
                        ListItem(
                            headlineContent = { Text(contactLabel(contact.displayName)) },
                            trailingContent = { TextButton(onClick = { onUnblockContact(contact) }) { Text("Unblock") } },
                        )
                    }
                }
            }
        }
        ConfigSection(sectionExpanded, "File sending") {
            Text(
                "Maximum file size you can send or receive. The default is already large — raising it works if it works, but nothing above the default has actually been tested.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Keyed on `maxFileSizeMb`, so a newly saved limit resets the field. Unsaved typing is
            // lost when the value changes from outside.
            val sizeState = remember(maxFileSizeMb) { mutableStateOf(maxFileSizeMb.toString()) }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = fileSizeText(sizeState),
                    onValueChange = { s -> setFileSizeText(sizeState, s.filter { it.isDigit() }) },
                    modifier = Modifier.width(140.dp),
                    label = { Text("Max size (MB)") },
                )
                Button(onClick = { saveFileSize(onSaveFileSize, onMessage, sizeState) }) { Text("Save") }
            }
        }
        ConfigSection(sectionExpanded, "Thread list") {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = showMessagePreview, onCheckedChange = onShowMessagePreviewChange)
                Column {
                    Text("Show message preview")
                    Text(
                        "Off by default — someone glancing at your phone won't see message content in the list",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = showLastMessageTime, onCheckedChange = onShowLastMessageTimeChange)
                Text("Show last-message date/time")
            }
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = showProfilePictures, onCheckedChange = onShowProfilePicturesChange)
                Text("Show profile pictures")
            }
        }
        ConfigSection(sectionExpanded, "Read receipts") {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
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
        ConfigSection(sectionExpanded, "Notification app") {
            // This is null both when no package is selected and when the selected package is no
            // longer in the list. Either case shows the "not set up" text.
            val currentLabel = notificationApps.firstOrNull { it.packageName == selectedNotificationPackage }?.label
            Text(
                if (currentLabel != null) "JalneVia uses $currentLabel to wake up when a message arrives."
                else "No notification app set up yet — JalneVia can't send or receive messages until one is.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The picker only appears when there are at least two apps to choose between. Its open
            // flag is remembered inside this branch, so it is dropped, and the dialog closes, if
            // the list falls below two.
            if (notificationApps.size >= 2) {
                val pickerOpen = remember { mutableStateOf(false) }
                RightAlignedButton(
                    text = "Change",
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = { setNotificationPickerOpen(pickerOpen, true) },
                )
                if (isNotificationPickerOpen(pickerOpen)) {
                    NotificationAppPickerDialog(
                        notificationApps,
                        selectedNotificationPackage,
                        onNotificationAppSelected,
                        { setNotificationPickerOpen(pickerOpen, false) },
                    )
                }
            }
            // The Pulse button shows whenever that package is missing from the list, including
            // when the list is empty.
            if (notificationApps.none { it.packageName == "nl.jalnevia.pulse" }) {
                RightAlignedButton(
                    text = "Get JalneVia Pulse",
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = onGetPulse,
                )
            }
        }
        ConfigSection(sectionExpanded, "Backup & transfer") {
            BackupSection(backupManager, onMessage, onBackupAction)
        }
        ConfigSection(sectionExpanded, "Linked computer") {
            LinkedComputerSection(linkManager = linkManager)
        }
        ConfigSection(sectionExpanded, "Updates") {
            // Positional arguments again. `onUpdateInstalled` and `onReleaseNotes` are both
            // `(String) -> Unit`, so a reorder would not be caught by the compiler.
            updatesSection(
                appVersion,
                buildTimestampMillis,
                updateAvailable,
                updateFlags,
                onCheckUpdates,
                onUpdateInstalled,
                onMessage,
                onReleaseNotes
            )
        }
        // "About" sits outside any `ConfigSection`, so it is always visible and never collapses.
        ListItem(headlineContent = { Text("About") }, modifier = Modifier.clickable(onClick = onAbout))
    }
}

// A section is expanded only while its title maps to true; the toggle re-reads the map when clicked.
@Composable
private fun ConfigSection(
    sectionExpanded: SnapshotStateMap<String, Boolean>,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Expansion is stored under the title text, so renaming a section gives it a new key and loses
    // its stored state. A missing key means collapsed.
    val expanded = sectionExpanded[title] == true
    // Keyed only on `title`. The lambda reads the map when it runs, so it does not need rebuilding
    // when the expanded state changes.
    val onToggle = remember(title) { { sectionExpanded[title] = sectionExpanded[title] != true } }
    CollapsibleSection(title, expanded, onToggle, content)
}

private fun displayNameValue(state: MutableState<String>): String = state.value
