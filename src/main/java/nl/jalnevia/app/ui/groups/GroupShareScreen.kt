/*
 * Renders a group's invite screen from an optional GroupQr.Content. The content is encoded once
 * into a string, which feeds both the QR image and the share button. The join mode picks the
 * explanatory text and hides the share button for private groups. Two pieces of state drive the
 * NFC section: nfcDone is set by the panel's callback and cleared by a timed effect, which also
 * bumps nfcRound so the panel comes back as a new instance.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.group.GroupQr
import nl.jalnevia.app.pairing.generateQrBitmap
import nl.jalnevia.app.ui.common.NfcTapPanel
import nl.jalnevia.app.ui.common.ShareCodeButton

/**
 * Shows the group's invite as a QR code, a shareable code (unless the group is private) and,
 * where the device supports it, an NFC hand-over.
 */
@Composable
fun GroupShareScreen(
    groupName: String,
    joinMode: GroupJoinMode,
    content: GroupQr.Content?,
    nfcSupported: Boolean
) {
    // Keys the NFC panel below; each increment makes Compose drop the old panel and its remembered
    // state.
    var nfcRound by remember { mutableIntStateOf(0) }
    // Set only from the NFC callback and cleared only by the effect below, so it toggles between
    // the success message and the panel.
    var nfcDone by remember { mutableStateOf(false) }
    // Clear the "done" message shortly after, so sharing again to someone else doesn't start
    // from a screen claiming that already happened.
    LaunchedEffect(nfcDone) {
        // The effect restarts on every change of nfcDone; the false branch does nothing, so
        // resetting it to false here relaunches the effect harmlessly.
        if (nfcDone) {
            delay(4_000)
            nfcDone = false
            // For example, a hand-over finishing at round 0 shows the message for about four
            // seconds, then a panel keyed by round 1.
            nfcRound++
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Share $groupName", style = MaterialTheme.typography.titleMedium)

        if (content == null) {
            Text(
                "This group can't be shared right now.",
                textAlign = TextAlign.Center
            )
            // Leaves the Column lambda early, so neither the QR, the share button nor the NFC
            // panel is composed without content.
            return@Column
        }

        // Keyed on content, so the encoding is redone only when the content changes, not on every
        // recomposition.
        val encoded = remember(content) { GroupQr.encodeForQr(content) }
        val qr = remember(encoded) { generateQrBitmap(encoded) }

        // If no bitmap comes back, the image is simply left out and the rest of the screen still
        // shows.
        if (qr != null) {
            Image(
                bitmap = qr.asImageBitmap(),
                contentDescription = "Group QR code",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
            )
        }

        Text(
            text = when (joinMode) {
                GroupJoinMode.OPEN ->
                    "Whoever scans this, or holds their phone against yours, is in the group straight away."
                GroupJoinMode.APPROVAL ->
                    "Whoever scans this, or holds their phone against yours, asks the admin to let them in."
                GroupJoinMode.PRIVATE ->
                    "This group is invitation only."
            },
            textAlign = TextAlign.Center
        )

        // Private groups get no shareable code.
        if (joinMode != GroupJoinMode.PRIVATE) {
            // Shares the same encoded string that is drawn into the QR code.
            ShareCodeButton(
                encoded,
                "Join the group $groupName on JalneVia"
            )
        }

        if (nfcSupported) {
            if (nfcDone) {
                Text(
                    text = "Done — their phone is asking to join now.",
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center
                )
            } else {
                // A new round gives a fresh panel after each completed hand-over.
                key(nfcRound) {
                    // The data lambda uses GroupQr.encode rather than the QR encoding. The result
                    // lambda ignores the received bytes and only flips nfcDone, which replaces
                    // this panel with the success text.
                    NfcTapPanel(
                        "NFC: they tap NFC on their Groups tab, then you hold your phones " +
                            "back to back.",
                        remember(content) { { GroupQr.encode(content) } },
                        remember {
                            { _: ByteArray ->
                                nfcDone = true
                                // The lambda is remembered without keys, so the panel gets the
                                // same callback instance across recompositions.
                                null
                            }
                        }
                    )
                }
            }
        }

        // Shown for every content-bearing state, including private groups and devices without NFC.
        Text(
            text = "Only share it with people you'd want in the group. The admin can make a new " +
                "code to stop old ones working.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
