package nl.jalnevia.app.ui.backup

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhonelinkSetup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.transfer.TransferState
import nl.jalnevia.app.ui.common.NfcTapPanel
import nl.jalnevia.app.ui.pairing.isNfcPairingSupported

/**
 * Screen for moving the profile to another phone or a computer; afterwards the old
 * device is cleared.
 */
@Composable
fun TransferScreen(
    state: TransferState,
    hasProfileData: suspend () -> Boolean,
    loadMyCode: suspend (TransferCode.Role) -> ByteArray,
    onPeerCode: suspend (TransferCode.Role, ByteArray) -> String?,
    onQrScanned: suspend (TransferCode.Role, String) -> String?,
    onCodePasted: suspend (TransferCode.Role, String) -> String?,
    onReset: () -> Unit,
    onClose: () -> Unit,
) {
    // Confirmation flags for the two entry paths. Sending goes through SaveAttachmentsStep, then
    // the confirmSend dialog, and only then sets nfcTapRole to SEND. Receiving shows the
    // confirmReceive warning only when hasProfileData reports existing data.
    var confirmSend by remember { mutableStateOf(false) }
    var confirmReceive by remember { mutableStateOf(false) }
    // Role chosen for the transfer; when set, the NFC/QR step is shown.
    var nfcTapRole by remember { mutableStateOf<TransferCode.Role?>(null) }
    // Whether the current transfer runs via QR/code instead of NFC; only used to
    // phrase the waiting hint.
    var viaQr by remember { mutableStateOf(false) }
    // Holds the text returned by the scan or paste callback; null means no error to show. It is
    // cleared before each new attempt and by both Back buttons, so a stale message never sticks to
    // a later try.
    var qrError by remember { mutableStateOf<String?>(null) }
    var showPasteDialog by remember { mutableStateOf(false) }

    // Attachments are not part of the transfer, so a save step comes before sending.
    var confirmSaveAttachments by remember { mutableStateOf(false) }

    // Read on every composition from the current context. When it is false, the NFC panel is left
    // out, but scanning and pasting a code stay available for the chosen role.
    val nfcSupported = isNfcPairingSupported(LocalContext.current)
    // Coroutines started here are tied to this composable and are cancelled when it leaves
    // composition, including the hasProfileData check and a running start callback.
    val scope = rememberCoroutineScope()

    // Shared start for a scanned or pasted code; the returned text is shown as the error.
    fun startFromCode(
        role: TransferCode.Role,
        code: String,
        start: suspend (TransferCode.Role, String) -> String?,
    ) {
        // The old error is cleared and viaQr set before the callback runs, so the locked branch's
        // waiting hint leaves out the proximity advice. Whatever the callback returns replaces
        // qrError; a null result leaves no error shown.
        qrError = null
        viaQr = true
        scope.launch { qrError = start(role, code) }
    }

    // Camera scan of the QR code the computer shows.
    val qrScanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        // A cancelled scan gives null contents and returns above. A scan that completes while no
        // role is chosen is dropped, because let runs only on a non-null nfcTapRole.
        nfcTapRole?.let { startFromCode(it, contents, onQrScanned) }
    }

    // While the transfer is running, the back gesture is swallowed.
    val locked = state != TransferState.Idle && state !is TransferState.Failed
    // The empty handler consumes the back press while locked. When it is disabled, back presses go
    // on to the normal back handling.
    BackHandler(enabled = locked) { /* locked while the transfer is running */ }

    Scaffold { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(32.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Icon(
                Icons.Filled.PhonelinkSetup,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            Text("Transfer", style = MaterialTheme.typography.titleLarge)

            // Branches are tried top to bottom. Because locked is checked before nfcTapRole, the
            // progress view replaces the code step as soon as a transfer starts, even though
            // nfcTapRole is still set.
            when {
                state is TransferState.Failed -> {
                    Text(state.message, color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center)
                    // The role and error are reset locally as well as through onReset, so that
                    // once the state leaves Failed, the start options appear instead of the code
                    // step.
                    Button(onClick = {
                        nfcTapRole = null
                        qrError = null
                        onReset()
                    }) { Text("Back") }
                }

                locked -> {
                    CircularProgressIndicator()
                    // States that progressText does not list give an empty line.
                    Text(progressText(state), textAlign = TextAlign.Center)
                    // The hint follows the transport actually in use: QR has no
                    // physical proximity, so "keep the devices close" is wrong there.
                    Text(
                        if (viaQr) "Keep JalneVia open on both devices."
                        else "Keep both phones close together with JalneVia open.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                nfcTapRole != null -> {
                    // The branch condition has just checked nfcTapRole for null; role is read once
                    // here for the hint texts below.
                    val role = nfcTapRole!!
                    if (nfcSupported) {
                        val hint = if (role == TransferCode.Role.SEND)
                            "To a phone: hold the back of this phone against the new phone. " +
                                "On the new phone, open Transfer and tap \"Receive\"."
                        else
                            "From a phone: hold the back of this phone against the old phone. " +
                                "On the old phone, open Transfer and tap \"Send\"."
                        // The panel callbacks read nfcTapRole when they are invoked, not the
                        // captured role. They set viaQr to false so the waiting hint asks to keep
                        // the phones close.
                        NfcTapPanel(
                            instruction = hint,
                            loadMyCode = { viaQr = false; loadMyCode(nfcTapRole!!) },
                            onPeerCode = { bytes -> viaQr = false; onPeerCode(nfcTapRole!!, bytes) },
                        )
                    }
                    // Computer transfer: scan or paste the code the computer shows.
                    Text(
                        (if (role == TransferCode.Role.SEND)
                            "To a computer: on the computer, open Transfer and choose Receive."
                        else
                            "From a computer: on the computer, open Transfer and choose Send.") +
                            " Then scan the QR code it shows, or paste its code.",
                        textAlign = TextAlign.Center,
                    )
                    // The scan or paste error appears only in this branch, under the computer
                    // instructions.
                    qrError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center)
                    }
                    // The scanner allows any orientation and stays silent. Its result comes back
                    // through qrScanLauncher, which starts the transfer with onQrScanned.
                    Button(
                        onClick = {
                            qrScanLauncher.launch(
                                ScanOptions()
                                    .setOrientationLocked(false)
                                    .setBeepEnabled(false)
                                    .setPrompt("Scan the QR code on the computer")
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Scan a code") }
                    // Paste the code instead of scanning it.
                    OutlinedButton(
                        onClick = { showPasteDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Paste code instead") }
                    // Going back here only clears the local role and error and does not call
                    // onReset; the state is still Idle at this step, because any other state would
                    // have matched an earlier branch.
                    TextButton(onClick = {
                        nfcTapRole = null
                        qrError = null
                    }) { Text("Back") }
                }

                else -> {
                    Text(
                        "Move your profile \u2014 contacts, messages and settings \u2014 to another " +
                            "phone or a computer. Files you sent or received don't come along. " +
                            "Afterwards the old device is cleared; to move back, do the same the " +
                            "other way round.",
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Both devices need JalneVia with a notification connection. " +
                            "Between two phones, NFC must be switched on; with a computer, " +
                            "this phone scans the QR code the computer shows.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Sending never jumps straight to the code step; the attachment save step and
                    // the clearing warning must both be passed first.
                    Button(
                        onClick = { confirmSaveAttachments = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Send profile") }
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // hasProfileData is a suspend call, so it runs in the coroutine.
                                // With existing data the overwrite warning opens first; without it
                                // the receive step opens at once.
                                if (hasProfileData()) {
                                    confirmReceive = true
                                } else {
                                    nfcTapRole = TransferCode.Role.RECEIVE
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Receive profile") }
                    // Cancel leaves through onClose without touching the transfer state.
                    TextButton(onClick = onClose) { Text("Cancel") }
                }
            }
        }
    }

    // Confirming the paste hides the dialog and starts the transfer with onCodePasted for the
    // current role. If no role is set, the pasted code is ignored.
    if (showPasteDialog) {
        PasteTransferCodeDialog(
            onPaste = { code ->
                showPasteDialog = false
                nfcTapRole?.let { startFromCode(it, code, onCodePasted) }
            },
            onDismiss = { showPasteDialog = false },
        )
    }

    // Finishing the save step leads to the send confirmation. Cancelling returns to the start
    // options with no role chosen.
    if (confirmSaveAttachments) {
        SaveAttachmentsStep(
            onDone = {
                confirmSaveAttachments = false
                confirmSend = true
            },
            onCancel = { confirmSaveAttachments = false },
        )
    }

    // Only the confirm button sets the SEND role; dismissing by tapping outside or by Cancel
    // leaves nfcTapRole null, so the start options stay visible.
    if (confirmSend) {
        AlertDialog(
            onDismissRequest = { confirmSend = false },
            title = { Text("Send profile") },
            text = {
                Text(
                    "Once the new phone confirms it has everything, this phone is cleared: " +
                        "contacts, messages and settings are removed here and JalneVia starts as " +
                        "if freshly installed."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmSend = false
                    nfcTapRole = TransferCode.Role.SEND
                }) { Text("Start the transfer") }
            },
            dismissButton = {
                TextButton(onClick = { confirmSend = false }) { Text("Cancel") }
            },
        )
    }

    // Shown only when the device already has profile data. Confirming sets the RECEIVE role, and
    // dismissing leaves the start options unchanged.
    if (confirmReceive) {
        AlertDialog(
            onDismissRequest = { confirmReceive = false },
            title = { Text("Overwrite this profile") },
            text = {
                Text(
                    "The profile you receive replaces the one on this phone, including all its " +
                        "contacts and messages. That can't be undone.",
                    color = MaterialTheme.colorScheme.error,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmReceive = false
                    nfcTapRole = TransferCode.Role.RECEIVE
                }) { Text("Receive profile") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReceive = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Dialog for pasting a transfer code; confirming is possible once the text is not blank.
 */
@Composable
private fun PasteTransferCodeDialog(
    onPaste: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The text is remembered only while the dialog is in composition; because the caller removes
    // the dialog when showPasteDialog is false, each opening starts with an empty field.
    var text by remember { mutableStateOf("") }
    // The confirm button is enabled once the text has a non-blank character, for example "  x" but
    // not "   ". The text is passed on as typed, without trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Paste code") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Transfer code") },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onPaste(text) },
                enabled = text.isNotBlank(),
            ) { Text("Start the transfer") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/**
 * Maps each running state to the line shown under the spinner. The else branch covers Idle, Failed
 * and any other state and returns an empty string.
 */
private fun progressText(state: TransferState): String = when (state) {
    TransferState.Connecting -> "Connecting the two phones…"
    TransferState.Sending -> "Sending your profile…"
    TransferState.Receiving -> "Receiving the profile…"
    TransferState.WaitingForConfirmation -> "Waiting for the new phone to confirm…"
    TransferState.Clearing -> "Done — clearing this phone…"
    TransferState.Restoring -> "Done — setting up the profile…"
    else -> ""
}
