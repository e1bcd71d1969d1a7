/*
 * Shows this phone's computer link based on the LinkManager state: a spinner while connecting or
 * waiting, the error with a Back button that calls reset on failure, and, when idle, either the
 * linked-since notice with Unlink or the QR-scan entry point. A scan result goes to linkFromQrScan
 * in a coroutine, and any string it returns is shown as a problem under the scan button. Unlinking
 * only happens after the user confirms in a dialog.
 */
package nl.jalnevia.app.ui.link

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.ui.backup.formatDateTime
import nl.jalnevia.app.ui.common.RightAlignedButton

/**
 * The "Linked computer" block: shows the current link (since when) with an Unlink action,
 * or - when not linked - a "Link a computer" QR scan that links a computer to this phone.
 */
@Composable
fun LinkedComputerSection(link: LinkManager) {
    val scope = rememberCoroutineScope()
    val state by link.state.collectAsState()
    // Keying remember on link keeps the same flow across recompositions, so collectAsState does
    // not resubscribe each time; until the flow emits, the initial null makes the unlinked view
    // show.
    val linked by remember(link) { link.linkedComputer }.collectAsState(initial = null)
    // Holds the message returned by linkFromQrScan, so a null result clears it; plain remember
    // keeps it across recompositions but not across a configuration change.
    var problem by remember { mutableStateOf<String?>(null) }
    var confirmUnlink by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val code = result.contents ?: return@rememberLauncherForActivityResult
        // The suspending call runs in the composition's scope, so it is cancelled if this section
        // leaves the composition before it returns.
        scope.launch { problem = link.linkFromQrScan(code) }
    }

    // Binding the state to s lets the Failed branch smart-cast and read its message.
    when (val s = state) {
        LinkManager.State.Connecting, LinkManager.State.Waiting -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(
                    if (s == LinkManager.State.Connecting) "Reaching the computer\u2026" else "Waiting for the computer\u2026",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        is LinkManager.State.Failed -> {
            Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            RightAlignedButton("Back", Modifier.padding(top = 8.dp)) { link.reset() }
        }
        LinkManager.State.Idle -> {
            // A local copy is needed because the delegated linked property cannot be smart-cast to
            // non-null; second is the time passed to formatDateTime.
            val linkedSince = linked
            if (linkedSince != null) {
                Text(
                    "A computer is linked to this phone since ${formatDateTime(linkedSince.second)}.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "It shows your chats and lets you write from it, through this phone. Your contacts don't see a difference.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                RightAlignedButton("Unlink", Modifier.padding(top = 8.dp)) { confirmUnlink = true }
            } else {
                Text(
                    "Use JalneVia on a computer through this phone: your chats, contacts and groups, " +
                        "with this phone doing the work. On the computer, choose Link to your phone, " +
                        "then scan the QR code it shows.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The problem only appears in the idle, unlinked branch, so it is hidden while
                // connecting, waiting or failed.
                problem?.let {
                    Text(it, modifier = Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
                RightAlignedButton("Link a computer", Modifier.padding(top = 8.dp)) {
                    // Clearing first stops an earlier error from staying on screen during a new
                    // scan.
                    problem = null
                    launcher.launch(
                        ScanOptions()
                            .setOrientationLocked(false)
                            .setBeepEnabled(false)
                            .setPrompt("Scan the QR code on the computer"),
                    )
                }
            }
        }
    }

    // The dialog sits outside the when, so it draws over whichever state branch is showing;
    // confirming closes it before calling unlink.
    if (confirmUnlink) {
        AlertDialog(
            onDismissRequest = { confirmUnlink = false },
            title = { Text("Unlink this computer?") },
            text = { Text("The computer loses access to your chats. You can link it again any time.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnlink = false
                    link.unlink()
                }) { Text("Unlink") }
            },
            dismissButton = { TextButton(onClick = { confirmUnlink = false }) { Text("Keep") } },
        )
    }
}

/**
 * Heading text for this section, kept as a compile-time constant.
 */
const val LINKED_COMPUTER_SECTION = "Linked computer"
