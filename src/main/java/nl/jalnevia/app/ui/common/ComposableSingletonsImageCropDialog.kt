/*
 * Holds two composable labels in white text, one to cancel and one to accept the photo. Their
 * RowScope receiver matches the content slot type of Material 3 buttons.
 */
package nl.jalnevia.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$ImageCropDialogKt` {
    internal val `lambda$-1268271687`: @Composable RowScope.() -> Unit =
        { Text("Cancel", color = Color.White) }

    internal val `lambda$1897991906`: @Composable RowScope.() -> Unit =
        { Text("Use photo", color = Color.White) }
}
