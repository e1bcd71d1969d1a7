/*
 * Keeps one "Cancel" label as a field of an object, so every caller gets the same lambda instance.
 */
package nl.jalnevia.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$SecretSetupDialogKt` {
    /** "Cancel" label (default content colour). */
    internal val `lambda$-1155283474`: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
}
