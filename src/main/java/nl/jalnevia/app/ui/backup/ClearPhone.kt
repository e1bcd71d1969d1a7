/*
 * Shows the screen for a phone whose profile now lives on another device, where the user can read
 * old messages or wipe the phone. Wiping goes through three stages: a confirmation dialog, then a
 * step that offers to save attachments, then the caller's onClear. SupersededScreen keeps two
 * booleans that decide which dialog sits over the main surface, so the save step appears only
 * after the user has agreed to erase. SaveAttachmentsStep counts attachments, lets the user pick a
 * folder, copies through AttachmentExport and shows the outcome before it calls onDone.
 */
package nl.jalnevia.app.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhonelinkErase
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.jalnevia.app.backup.AttachmentExport

/** Headline of the superseded screen. */
const val PROFILE_MOVED_NOTICE = "This profile is now active on another device."

@Composable
fun SupersededScreen(onViewMessages: () -> Unit, onClear: () -> Unit) {
    // Continue clears showConfirm before it sets showSave, so this code never leaves both dialogs
    // showing together.
    var showConfirm by remember { mutableStateOf(false) }
    var showSave by remember { mutableStateOf(false) }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.PhonelinkErase, contentDescription = null, modifier = Modifier.size(64.dp))
            Text(
                PROFILE_MOVED_NOTICE,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                "Your profile was restored or transferred to another phone. This phone no " +
                    "longer sends or receives anything. You can still read your old messages here, " +
                    "or clear this phone.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // This button only opens the confirmation; nothing is erased until the save step calls
            // onDone.
            Button(onClick = { showConfirm = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Clear this phone")
            }
            OutlinedButton(onClick = onViewMessages, modifier = Modifier.fillMaxWidth()) {
                Text("View messages")
            }
        }
    }

    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Clear this phone?") },
            text = {
                Text(
                    "Your old messages and keys are erased from this phone. The other device " +
                        "is unaffected. This can't be undone.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    // Offer the save step before the wipe.
                    showSave = true
                }) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("Cancel") }
            },
        )
    }

    if (showSave) {
        // onDone hides the step and then calls onClear. onCancel only hides it, which returns to
        // the main screen without reopening the confirmation.
        SaveAttachmentsStep(onDone = { showSave = false; onClear() }, onCancel = { showSave = false })
    }
}

/**
 * The save-before-wipe step. Counts the attachments first and calls [onDone] straight
 * away if there are none, then offers a folder picker. Calls [onDone] once the copy
 * result is acknowledged or when the user goes on without saving; only [onCancel] goes back.
 */
@Composable
fun SaveAttachmentsStep(onDone: () -> Unit, onCancel: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // count stays null until the LaunchedEffect has counted, and the step draws nothing while it
    // is null.
    var count by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }
    // result stays null until a copy finishes; setting it back to null shows the first prompt
    // again.
    var result by remember { mutableStateOf<AttachmentExport.Result?>(null) }

    // Keyed on Unit, so it counts once while the step stays composed. With zero attachments it
    // calls onDone directly and no dialog ever appears, so the wipe goes straight on to onClear.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        val n = AttachmentExport.count(context)
        if (n == 0) onDone() else count = n
    }

    // The picker returns a null uri when it is cancelled; then no state changes and the prompt
    // stays up.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null) {
            // busy is set before the coroutine starts, so the next composition shows BusyDialog
            // instead of the prompt.
            busy = true
            scope.launch {
                // A failed copy is reported as a result with a negative count.
                result = try {
                    AttachmentExport.copyAll(context, uri)
                } catch (e: Exception) {
                    // A copied value of -1 is the failure marker that the result dialog checks
                    // for.
                    AttachmentExport.Result(-1, 0)
                } finally {
                    // The finally block clears busy whether copyAll returns or throws.
                    busy = false
                }
            }
        }
    }

    // Checks run in this order: no count draws nothing, busy shows the spinner dialog, a result
    // shows the outcome, and otherwise the prompt appears.
    val n = count ?: return

    if (busy) {
        BusyDialog("Copying your files…")
        return
    }

    // onDismissRequest does nothing, so tapping outside can't skip the outcome; the only ways out
    // are its buttons.
    result?.let { res ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text(if (res.copied < 0) "Copying failed" else "Files saved") },
            text = {
                Text(
                    when {
                        // A negative copied value wins over missing. For example, copied 5 with
                        // missing 2 reads "5 copied. 2 no longer existed on this phone."
                        res.copied < 0 ->
                            "Your files couldn't be copied to that folder. Try another folder, " +
                                "or continue without them."
                        // Say what didn't come along.
                        res.missing > 0 ->
                            "${res.copied} copied. ${res.missing} no longer existed on this phone."
                        else ->
                            "${res.copied} copied, in a folder named \"JalneVia attachments\" " +
                                "with today's date."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = onDone) { Text("Continue with wipe") }
            },
            // On failure, offer a way back to the folder picker.
            dismissButton = if (res.copied < 0) {
                { TextButton(onClick = { result = null }) { Text("Try another folder") } }
            } else null,
        )
        // Returning here keeps the prompt from also drawing beneath the result dialog.
        return
    }

    // Dismissing this prompt by tapping outside counts as Cancel. The text picks singular or
    // plural from n, so n = 1 reads "1 file" and n = 3 reads "3 files".
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Save your files first?") },
        text = {
            Text(
                "$n ${if (n == 1) "file" else "files"} you sent or received won't come along — " +
                    "files never move with your profile. Copy them to a folder you choose first?",
            )
        },
        confirmButton = {
            TextButton(onClick = { launcher.launch(null) }) { Text("Save first…") }
        },
        // Two ways out: cancel goes back, the other goes on without saving.
        dismissButton = {
            androidx.compose.foundation.layout.Column(
                horizontalAlignment = Alignment.End,
            ) {
                // Going on without saving calls the same onDone as acknowledging a finished copy.
                TextButton(onClick = onDone) { Text("Wipe without saving") }
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
        },
    )
}
