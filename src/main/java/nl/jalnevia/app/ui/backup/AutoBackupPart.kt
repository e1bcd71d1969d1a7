package nl.jalnevia.app.ui.backup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.jalnevia.app.backup.AutoBackup
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.ui.common.MAX_SECRET_LENGTH
import nl.jalnevia.app.ui.common.RightAlignedButton
import nl.jalnevia.app.ui.common.SecretSetupDialog

/**
 * The settings part for automatic backups: the on/off checkbox, the folder pick, the interval and
 * retention numbers, and changing the PIN/password. Turning it on first asks for the PIN/password and
 * then for the folder. If this profile had automatic backups on before it came to this phone
 * ([AutoBackupState.configured] == false), the part says so and offers a new setup.
 */
@Composable
fun AutoBackupPart(
    backupManager: BackupManager,
    showNotice: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Remembered per manager, so recompositions don't subscribe to a new flow.
    val stateFlow = remember(backupManager) { backupManager.observeAutoBackup() }
    // Nothing is drawn until the flow gives its first state, so the checkbox never briefly shows a
    // default.
    val state = stateFlow.collectAsState(initial = null).value ?: return
    var showPinDialog by remember { mutableStateOf(false) }
    // The secret typed before the folder pick: folder and PIN/password are then set up in one
    // BackupManager step. null means the folder pick only changes the folder.
    var pendingSecret by remember { mutableStateOf<Pair<SecretType, String>?>(null) }
    var busyText by remember { mutableStateOf<String?>(null) }

    // One launcher for both cases: with a pending secret it sets up automatic backups, otherwise it
    // only changes the folder; cancelling drops the pending secret.
    val folderPicked =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { chosen ->
            val setup = pendingSecret
            // Clear the pending secret before the cancel check, so a cancelled pick can't leave it
            // behind for a later "Change folder", which would then run a full setup.
            pendingSecret = null
            chosen ?: return@rememberLauncherForActivityResult
            if (setup != null) {
                setUp(scope, { busyText = it }, backupManager, showNotice, chosen, setup, "Automatic backups on")
            } else {
                busyText = "Changing the folder…"
                scope.launch {
                    try {
                        val outcome = backupManager.changeAutoBackupFolder(chosen)
                        report(showNotice, outcome, "Backup folder changed")
                    } catch (e: Exception) {
                        showNotice("Couldn't use that folder: ${e.message}")
                    } finally {
                        busyText = null
                    }
                }
            }
        }

    Text(
        "Automatic backups",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 16.dp),
    )
    Text(
        "JalneVia makes the same backup file by itself, into a folder you choose, and keeps the last few. " +
            "Choose a folder outside JalneVia, such as Documents: files there survive deleting and reinstalling " +
            "JalneVia. To also be safe if you lose your phone, copy them off the phone now and then, or choose " +
            "a folder your cloud app keeps in sync.",
        style = MaterialTheme.typography.bodySmall,
    )

    Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The box follows state.configured only. Ticking just opens the PIN dialog, so it stays
        // unticked until setup writes its configuration, and stays unticked if the dialog or
        // folder pick is cancelled.
        Checkbox(
            checked = state.configured,
            onCheckedChange = { checked ->
                if (checked) {
                    showPinDialog = true
                } else {
                    scope.launch {
                        // Turning off needs no confirmation; the notice says existing backups stay
                        // in the folder.
                        backupManager.turnOffAutoBackup()
                        showNotice("Automatic backups off — backups already made stay in the folder")
                    }
                }
            },
        )
        Text("Make backups automatically")
    }

    // The profile knows that automatic backups were on, but this phone can't continue them:
    // the folder and PIN belong to the phone that set it all up.
    if (state.on && !state.configured) {
        Text(
            "Automatic backups were on for this profile before it came to this phone. The folder and PIN don't " +
                "move along: tick the box above to set them up again on this phone.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }

    if (state.configured) {
        Column(
            modifier = Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            state.folder?.let {
                Text(
                    "Folder: ${backupManager.autoBackupFolderLabel(it)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                state.lastAt?.let { "Last backup: ${formatDateTime(it)}" } ?: "No automatic backup made yet",
                style = MaterialTheme.typography.bodySmall,
            )
            AutoBackup.problemText(state.problem)?.let { problem ->
                Text(problem, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }

        NumberSetting("Every (days)", state.intervalDays, 1..365, "Enter a number of days from 1 to 365", showNotice) {
            scope.launch { backupManager.setAutoBackupIntervalDays(it) }
            showNotice("Backup interval saved")
        }
        NumberSetting("Keep the last (backups)", state.keep, 1..30, "Enter a number of backups from 1 to 30", showNotice) {
            scope.launch { backupManager.setAutoBackupKeep(it) }
            showNotice("Number of backups to keep saved")
        }
        Text(
            "Older automatic backups are deleted once a new one is complete. Backups you made yourself are " +
                "never touched. At 20% battery or lower, a backup waits until the phone is charging or above 20%.",
            style = MaterialTheme.typography.bodySmall,
        )

        // null means the folder picker opens with no starting folder suggested.
        RightAlignedButton("Change folder", Modifier.padding(top = 8.dp)) { folderPicked.launch(null) }
        RightAlignedButton("Change PIN/password", Modifier.padding(top = 8.dp)) { showPinDialog = true }
    }

    if (showPinDialog) {
        // When not yet configured, confirming only collects the secret ("Next"), and the folder
        // pick follows. When configured, it saves at once.
        SecretSetupDialog(
            title = "Protect automatic backups",
            explanation = "Every automatic backup opens with this PIN or password; you need it to restore one. " +
                "JalneVia doesn't keep the PIN itself, only a key made from it that works on this phone alone. " +
                "It can't be recovered: forget it and the backups are useless.",
            saveLabel = if (state.configured) "Save" else "Next",
            pinLengths = 6..MAX_SECRET_LENGTH,
            onDismiss = { showPinDialog = false },
            onSave = { type, secret ->
                showPinDialog = false
                val folder = state.folder
                if (state.configured && folder != null) {
                    // Changing the PIN/password reruns the full setup on the current folder, which
                    // is kept as a string and parsed back into a Uri.
                    setUp(
                        scope, { busyText = it }, backupManager, showNotice, Uri.parse(folder),
                        secret = type to secret,
                        okText = "PIN/password changed — older automatic backups still open with the old one",
                    )
                } else {
                    // The secret must be stored before the picker opens, since the pick result
                    // arrives in the launcher callback, which reads it from here.
                    pendingSecret = type to secret
                    folderPicked.launch(null)
                }
            },
        )
    }

    // The busy dialog stays up for as long as a setup or folder change is running.
    busyText?.let { BusyDialog(it) }
}

/** Sets up automatic backups in [folder] with [secret] and reports the outcome, showing a busy text meanwhile. */
private fun setUp(
    scope: CoroutineScope,
    setBusy: (String?) -> Unit,
    backupManager: BackupManager,
    showNotice: (String) -> Unit,
    folder: Uri,
    secret: Pair<SecretType, String>,
    okText: String,
) {
    // The busy text is set before the coroutine starts, so the dialog shows at once. The finally
    // block clears it after success, a reported failure or an exception.
    setBusy("Setting up automatic backups…")
    scope.launch {
        try {
            val outcome =
                backupManager.setUpAutoBackup(folder, type = secret.first, secret = secret.second)
            report(showNotice, outcome, okText)
        } catch (e: Exception) {
            showNotice("Couldn't set up automatic backups: ${e.message}")
        } finally {
            setBusy(null)
        }
    }
}

/** Shows the notice for the outcome of writing the first automatic backup in a new configuration. */
private fun report(showNotice: (String) -> Unit, outcome: AutoBackup.Outcome, okText: String) {
    // Any outcome besides the three named ones gets the retry message.
    showNotice(
        when (outcome) {
            AutoBackup.Outcome.DONE -> okText
            AutoBackup.Outcome.BATTERY_LOW -> "$okText — the first backup waits until the battery is above 20%"
            AutoBackup.Outcome.FOLDER_UNAVAILABLE -> "JalneVia can't write to that folder — choose another one"
            else -> "The first automatic backup failed — JalneVia tries again within the hour"
        },
    )
}

/** Digits-only field plus Save button; the write runs only if the number is in range. The text keeps its own
 * state in the field and resets when [value] changes (the key). */
@Composable
private fun NumberSetting(
    label: String,
    value: Int,
    range: IntRange,
    rangeText: String,
    showNotice: (String) -> Unit,
    onSave: (Int) -> Unit,
) {
    // Keyed on the stored value: once a save changes it, the field resets to the new number, and
    // unsaved typing is lost.
    var text by remember(value) { mutableStateOf(value.toString()) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it.filter(Char::isDigit).take(3) },
            label = { Text(label) },
            modifier = Modifier.width(200.dp),
        )
        Button(onClick = {
            val number = text.toIntOrNull()
            if (number != null && number in range) onSave(number) else showNotice(rangeText)
        }) { Text("Save") }
    }
}
