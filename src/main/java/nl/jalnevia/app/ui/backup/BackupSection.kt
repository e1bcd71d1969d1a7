/*
 * Builds the backup settings section, with buttons to create an encrypted backup file, restore one
 * or open device transfer, plus an automatic-backup part. Creating asks for a secret, keeps it in
 * pendingCreate until the save picker returns, then writes the file in a coroutine. Restoring
 * reads the picked bytes and their secret type, decrypts them with the entered secret into a
 * parsed snapshot, and asks for confirmation before calling restoreAndRestart. A non-null
 * busyMessage shows a blocking BusyDialog and hides both restore dialogs while work runs. Failure
 * texts come from EstablishFlow.reason.
 */
package nl.jalnevia.app.ui.backup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import nl.jalnevia.app.backup.BackupCrypto
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.ui.common.MAX_SECRET_LENGTH
import nl.jalnevia.app.ui.common.RightAlignedButton
import nl.jalnevia.app.ui.common.SecretSetupDialog
import java.text.DateFormat
import java.util.Date

/**
 * All flow state is held with remember, not rememberSaveable, so a recreated composition starts
 * both flows from scratch.
 */
@Composable
fun BackupSection(
    backupManager: BackupManager,
    showNotice: (String) -> Unit,
    onOpenTransfer: () -> Unit
) {
    // Coroutines launched here belong to this composition and are cancelled when the section
    // leaves it.
    val scope = rememberCoroutineScope()

    // Create: secret first, then a save picker.
    var showCreateSecret by remember { mutableStateOf(false) }
    // Carries the chosen secret type and secret across the gap between the setup dialog closing
    // and the save picker's result arriving in a separate callback.
    var pendingCreate by remember { mutableStateOf<Pair<SecretType, String>?>(null) }
    // Checked by the conditions of both restore dialogs, so a dialog vanishes while its work runs
    // and reappears, or not, once this is cleared.
    var busyMessage by remember { mutableStateOf<String?>(null) }

    // Restore: a picked file, then its secret, then explicit confirmation.
    var restoreFile by remember { mutableStateOf<ByteArray?>(null) }
    // Detected from the file bytes by the manager; decides whether the entry dialog asks for a PIN
    // or a password.
    var restoreType by remember { mutableStateOf<SecretType?>(null) }
    // Set only for a wrong secret, and shown under the entry field; null means no error to show.
    var restoreError by remember { mutableStateOf<String?>(null) }
    // Non-null once decryption succeeded; this switches the UI from the entry dialog to the
    // confirmation dialog.
    var restoreParsed by remember { mutableStateOf<ProfileSnapshot.Parsed?>(null) }
    // Captured once when decryption succeeds, not re-read while the confirmation is open; it picks
    // the warning text and the confirm label.
    var replaceExisting by remember { mutableStateOf(false) }

    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val create = pendingCreate
        // Cleared before the null check, so a cancelled picker also drops the held secret.
        pendingCreate = null
        if (uri == null || create == null) return@rememberLauncherForActivityResult
        // Set before launching so the busy dialog appears at once, before the write starts.
        busyMessage = "Creating the backup…"
        scope.launch {
            runCatching { backupManager.writeBackup(uri, create.first, create.second) }
                .onSuccess { showNotice("Backup saved.") }
                .onFailure { showNotice("Backup failed: ${EstablishFlow.reason(it)}") }
            // Reached after either outcome because runCatching absorbs the failure.
            busyMessage = null
        }
    }

    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reading and type detection share one runCatching, so an unreadable or unrecognised file
        // only produces a notice and leaves the restore state unchanged.
        scope.launch {
            runCatching {
                val bytes = backupManager.readFile(uri)
                bytes to backupManager.secretType(bytes)
            }
                .onSuccess { (bytes, secretType) ->
                    restoreFile = bytes
                    // Bytes and type are assigned together, which is what makes the entry dialog
                    // appear.
                    restoreType = secretType
                    // Drops an error left from an earlier file.
                    restoreError = null
                }
                .onFailure { showNotice("Can't use that file: ${EstablishFlow.reason(it)}") }
        }
    }

    Text(
        "A backup file holds your profile, settings, contacts and messages, " +
            "encrypted with a PIN or password you choose. Files you sent or " +
            "received are not included. Keep the file wherever you like; " +
            "restore it here, on this or another phone.",
        style = MaterialTheme.typography.bodySmall
    )
    RightAlignedButton(
        text = "Create backup file",
        modifier = Modifier.padding(top = 8.dp),
        onClick = { showCreateSecret = true }
    )
    RightAlignedButton(
        text = "Restore from backup file",
        modifier = Modifier.padding(top = 8.dp),
        onClick = { openLauncher.launch(arrayOf("*/*")) }
    )
    Text(
        "Moving to a new phone or computer? Transfer sends your profile " +
            "straight to it, without a file; this phone is cleared " +
            "afterwards.",
        modifier = Modifier.padding(top = 12.dp),
        style = MaterialTheme.typography.bodySmall
    )
    RightAlignedButton(
        text = "Transfer to/from another device",
        modifier = Modifier.padding(top = 8.dp),
        onClick = onOpenTransfer
    )

    // Gets the same manager and notice callback as the rest of the section.
    AutoBackupPart(backupManager, showNotice)

    if (showCreateSecret) {
        // The setup dialog closes itself before the save picker opens, and the secret only
        // survives through pendingCreate.
        SecretSetupDialog(
            title = "Protect the backup",
            6..MAX_SECRET_LENGTH,
            onDismiss = { showCreateSecret = false },
            onSave = { type, secret ->
                showCreateSecret = false
                pendingCreate = type to secret
                saveLauncher.launch(backupManager.suggestedFileName())
            },
            explanation = "You need this PIN or password to restore the " +
                "backup. It can't be recovered: forget it and the backup is " +
                "useless.",
            saveLabel = "Next"
        )
    }

    val file = restoreFile
    val type = restoreType
    // Local copies allow smart casts of the delegated state. While a decrypt runs, busyMessage
    // hides this dialog; afterwards it returns only if the file is still held and nothing was
    // parsed.
    if (file != null && type != null && restoreParsed == null && busyMessage == null) {
        SecretEntryDialog(
            type = type,
            error = restoreError,
            onDismiss = {
                restoreFile = null
                restoreType = null
                restoreError = null
                restoreParsed = null
            },
            onEnter = { secret ->
                busyMessage = "Checking the backup…"
                scope.launch {
                    // Example: a wrong PIN raises WrongSecretException, so restoreError is set,
                    // the file is kept and the entry dialog reappears with the reason once
                    // busyMessage clears.
                    runCatching { backupManager.open(file, secret) }
                        .onSuccess {
                            // Set before restoreParsed, so the confirmation dialog has the right
                            // warning when it first shows.
                            replaceExisting = backupManager.hasProfileData()
                            restoreParsed = it
                            restoreError = null
                        }
                        .onFailure {
                            // A wrong PIN/password stays retryable; a broken
                            // or incompatible file is terminal.
                            val reason = EstablishFlow.reason(it)
                            // Only a wrong secret keeps the file and shows the reason in the entry
                            // dialog for another try. Any other failure drops the picked file and
                            // reports through a notice, so the user has to pick the file again.
                            if (it is BackupCrypto.WrongSecretException) {
                                restoreError = reason
                            } else {
                                // Clearing the file and type keeps the entry dialog from
                                // returning.
                                restoreFile = null
                                restoreType = null
                                showNotice("Can't restore: $reason")
                            }
                        }
                    // Cleared after both outcomes, which reveals either the confirmation or the
                    // entry dialog again.
                    busyMessage = null
                }
            }
        )
    }

    val parsed = restoreParsed
    // Shown only when idle, so it disappears while the restore itself runs.
    if (parsed != null && busyMessage == null) {
        AlertDialog(
            onDismissRequest = {
                restoreFile = null
                restoreType = null
                restoreError = null
                restoreParsed = null
            },
            title = { Text("Restore this backup?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Plural choice example: a contactCount of 1 gives "1 contact", while 0 or 2
                    // give "0 contacts" or "2 contacts".
                    Text(
                        "Made ${formatDateTime(parsed.createdAt)}: " +
                            "${parsed.contactCount} " +
                            "${if (parsed.contactCount == 1) "contact" else "contacts"}, " +
                            "${parsed.messageCount} " +
                            "${if (parsed.messageCount == 1) "message" else "messages"}."
                    )
                    if (replaceExisting) {
                        Text(
                            "This replaces the profile on this phone, " +
                                "including all its contacts and messages. " +
                                "That can't be undone.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    Text(
                        "Use this profile on one phone only. Once your " +
                            "contacts hear from this phone, a phone that " +
                            "still has the old copy stops working. JalneVia " +
                            "restarts after the restore.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    busyMessage = "Restoring…"
                    scope.launch {
                        // On success nothing here resets the restore state; only a failure clears
                        // it all and reports.
                        runCatching { backupManager.restoreAndRestart(parsed) }
                            .onFailure {
                                restoreFile = null
                                restoreType = null
                                restoreError = null
                                restoreParsed = null
                                showNotice("Restore failed: ${EstablishFlow.reason(it)}")
                            }
                        // Cleared after either outcome; after a failure, parsed is already null,
                        // so no dialog comes back.
                        busyMessage = null
                    }
                }) { Text(if (replaceExisting) "Replace and restore" else "Restore") }
            },
            dismissButton = {
                TextButton(onClick = {
                    restoreFile = null
                    restoreType = null
                    restoreError = null
                    restoreParsed = null
                }) { Text("Cancel") }
            }
        )
    }

    // Drawn last, so it sits above any other dialog composed in the same pass.
    busyMessage?.let { message ->
        BusyDialog(message)
    }
}

/**
 * The typed secret lives in this dialog's own remember, so when busyMessage hides the dialog
 * during a check, it comes back with an empty field after a wrong secret.
 */
@Composable
private fun SecretEntryDialog(
    type: SecretType,
    error: String?,
    onDismiss: () -> Unit,
    onEnter: (String) -> Unit
) {
    var secret by remember { mutableStateOf("") }
    // Any type other than PIN gets password input.
    val isPin = type == SecretType.PIN
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Enter the backup's ${if (isPin) "PIN" else "password"}") },
        text = {
            OutlinedTextField(
                value = secret,
                onValueChange = {
                    secret = (if (isPin) it.filter(Char::isDigit) else it).take(MAX_SECRET_LENGTH)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (isPin) "PIN" else "Password") },
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isPin) KeyboardType.NumberPassword else KeyboardType.Password
                ),
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onEnter(secret) },
                enabled = secret.isNotEmpty()
            ) { Text("Decrypt") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

/**
 * No buttons, an empty dismiss callback and back press or outside taps disabled mean it stays
 * until the caller stops composing it.
 */
@Composable
fun BusyDialog(text: String) {
    AlertDialog(
        onDismissRequest = {},
        text = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                CircularProgressIndicator()
                Text(text)
            }
        },
        confirmButton = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    )
}

/**
 * Uses the default locale and time zone, with a medium date style and a short time style.
 */
fun formatDateTime(epochMillis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epochMillis))

/** Failure texts of the backup flows: the exception's own message, else its kind. */
internal object EstablishFlow {
    // Falls back to the class's simple name when the exception has no message.
    fun reason(t: Throwable): String = t.message ?: t.javaClass.simpleName
}
