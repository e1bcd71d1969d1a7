/*
 * Displays a confirmation after pairing, with the peer's name and a full-width button that hands
 * control back through onSendMessage; it holds no state and saves nothing itself.
 */
package nl.jalnevia.app.ui.pairing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shown after a successful pairing; the contact is already saved. */
@Composable
fun PairingResultScreen(peerDisplayName: String, onSendMessage: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // peerDisplayName is shown exactly as given, with no trimming or fallback for an empty
        // name.
        Text("Paired with $peerDisplayName", style = MaterialTheme.typography.titleMedium)
        Text("This contact has been saved.")
        // onSendMessage goes straight to onClick, so every tap calls it with no guard against
        // repeats.
        Button(onClick = onSendMessage, modifier = Modifier.fillMaxWidth()) {
            Text("Send message")
        }
    }
}
