/*
 * Holds fixed composable lambdas that draw the update dialog's button labels and its mobile-data
 * prompt. Because they are stored as values, callers pass the same instances every time.
 */
package nl.jalnevia.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdateDialog {
    internal val lambda23907584: @Composable RowScope.() -> Unit = {
        Text("Later")
    }

    internal val lambda2111118501: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    internal val lambda1778475363: @Composable RowScope.() -> Unit = {
        Text("Download")
    }

    internal val lambda326357686: @Composable () -> Unit = {
        Text("Download over mobile data?")
    }
}
