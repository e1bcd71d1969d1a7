package nl.jalnevia.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels for the retry and settings actions, each created once and shared by every caller.
 */
object `ComposableSingletons$NfcTapPanelKt` {
    /** "Try again" button label. */
    internal val `lambda$-1407193623`: @Composable RowScope.() -> Unit =
        { Text("Try again") }

    /** "Open NFC settings" button label, in the default content colour. */
    internal val `lambda$1040572833`: @Composable RowScope.() -> Unit =
        { Text("Open NFC settings") }
}
