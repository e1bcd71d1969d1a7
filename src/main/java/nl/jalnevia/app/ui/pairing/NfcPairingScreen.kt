/*
 * Builds the NFC pairing screen and a check that the device has both an NFC adapter and host card
 * emulation. NfcPairingScreen stacks an icon and a title above NfcTapPanel. It passes loadMyCode
 * through unchanged and wraps onPeerCode, so an accepted peer code calls onPaired while a rejected
 * one produces an error text.
 */
package nl.jalnevia.app.ui.pairing

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.ui.common.NfcTapPanel

/** Whether this device can do phone-to-phone NFC pairing. */
fun isNfcPairingSupported(context: Context): Boolean =
    NfcAdapter.getDefaultAdapter(context) != null &&
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

/**
 * Holds no state of its own; loading the local code and judging a peer code are both left to the
 * caller's lambdas, and pairing counts as done only when onPeerCode returns true.
 */
@Composable
fun NfcPairingScreen(
    loadMyCode: suspend () -> ByteArray,
    onPeerCode: (ByteArray) -> Boolean,
    onPaired: () -> Unit,
) {
    Scaffold { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, so its content description is null.
            Icon(Icons.Filled.Nfc, null, modifier = Modifier.size(72.dp))
            Text("NFC Pairing", style = MaterialTheme.typography.titleLarge)
            NfcTapPanel(
                instruction = "Hold the back of your phone against the other phone. " +
                    "The other person also taps \"NFC Pairing\".",
                loadMyCode = loadMyCode,
                onPeerCode = { code ->
                    if (onPeerCode(code)) {
                        // onPaired runs before null is handed back to NfcTapPanel.
                        onPaired()
                        // Null marks success here; any non-null string is the error text for a
                        // rejected code.
                        null
                    } else {
                        "That wasn't a valid JalneVia code. Try again."
                    }
                },
            )
        }
    }
}
