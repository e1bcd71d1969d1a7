package nl.jalnevia.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The two lambdas without a receiver fit slots that take no RowScope, such as the title and body.
 * The RowScope ones are row content for the idle label and both choices.
 */
object `ComposableSingletons$ShareCodeButtonKt` {
    /** The "Share as" title. */
    internal val `lambda$-1910940979`: @Composable () -> Unit =
        { Text("Share as") }

    /** The body text explaining the two share options. */
    internal val `lambda$574122732`: @Composable () -> Unit =
        { Text("A picture of the QR code, to scan, or the code as text, to paste.") }

    /** The idle button label `"Share"`. */
    internal val `lambda$875653422`: @Composable RowScope.() -> Unit =
        { Text("Share") }

    /** The choice `"Picture"`. */
    internal val `lambda$-379468172`: @Composable RowScope.() -> Unit =
        { Text("Picture") }

    /** The choice `"Code"`. */
    internal val `lambda$295691954`: @Composable RowScope.() -> Unit =
        { Text("Code") }
}
