/*
 * Keeps Compose lambdas as single object fields, so the same instances serve as a dialog title,
 * two button labels and a navigation destination showing the libsignal acknowledgments screen.
 */
package nl.jalnevia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import nl.jalnevia.app.ui.info.LibsignalAcknowledgmentsScreen

object MainActivityComposables {
    internal val switchToPulseTitle: @Composable () -> Unit = {
        Text("Switch to JalneVia Pulse?")
    }

    /**
     * Shaped as navigation destination content; the back stack entry argument goes unused.
     */
    internal val libsignalDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LibsignalAcknowledgmentsScreen()
    }

    /**
     * The RowScope receiver fits button content slots.
     */
    internal val switchButtonText: @Composable RowScope.() -> Unit = {
        Text("Switch")
    }

    internal val notNowButtonText: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }
}
