/*
 * Holds one composable lambda that draws the close icon with a "Close" content description; as an
 * object field, it is created once and shared by every caller.
 */
package nl.jalnevia.app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$FullScreenImageViewerKt` {
    /** White close icon of the full-screen viewer. */
    internal val `lambda$-1606789549`: @Composable () -> Unit =
        { Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White) }
}
