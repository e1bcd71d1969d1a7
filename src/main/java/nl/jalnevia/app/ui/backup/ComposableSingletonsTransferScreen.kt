/*
 * Provides the fixed labels and texts of a screen that moves a profile from an old phone to a new
 * one, each as a shared composable lambda. Button labels take a RowScope receiver, while
 * questions, explanations and field texts have none. The strings cover choosing a role (send or
 * receive), scanning a QR code or pasting a code, a send confirmation that warns this phone is
 * cleared afterwards, a replace confirmation shown in the theme's error color, and a paste-code
 * entry with Start and Cancel. Cancel appears as four separate instances, each with its own key.
 */
package nl.jalnevia.app.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of TransferScreen, created once and reused across recompositions.
internal object `ComposableSingletons$TransferScreenKt` {
    /**
     * Each entry passes a distinct fixed key and false as the tracked flag to
     * composableLambdaInstance. None of these lambdas capture outer values; they hold only fixed
     * text and, in one case, a theme color.
     */
    val `lambda$1511115556` = composableLambdaInstance(
        1511115556, false,
        @Composable fun RowScope.() { Text(text = "Back") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$_515161636` = composableLambdaInstance(
        -515161636, false,
        @Composable fun RowScope.() { Text(text = "Scan QR code") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$_520248550` = composableLambdaInstance(
        -520248550, false,
        @Composable fun RowScope.() { Text(text = "Paste code") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$_443547665` = composableLambdaInstance(
        -443547665, false,
        @Composable fun RowScope.() { Text(text = "Cancel") },
    ) as @Composable RowScope.() -> Unit
    /**
     * The two role labels pair sending with the old phone and receiving with the new one.
     */
    val `lambda$_452933317` = composableLambdaInstance(
        -452933317, false,
        @Composable fun RowScope.() { Text(text = "Send — this is the old phone") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$1092712825` = composableLambdaInstance(
        1092712825, false,
        @Composable fun RowScope.() { Text(text = "Receive — this is the new phone") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$1336248526` = composableLambdaInstance(
        1336248526, false,
        @Composable fun RowScope.() { Text(text = "Close") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$1093553530` = composableLambdaInstance(
        1093553530, false,
        @Composable { Text(text = "Send your profile?") },
    ) as @Composable () -> Unit
    val `lambda$1539090841` = composableLambdaInstance(
        1539090841, false,
        @Composable {
            // The text tells the user that clearing waits until the new phone confirms it has
            // everything. This is only a message on screen, so it holds true only if the transfer
            // code follows that order.
            Text(text = "Once the new phone confirms it has everything, this phone is cleared: contacts, messages and settings are removed here and JalneVia starts as if freshly installed.")
        },
    ) as @Composable () -> Unit
    val `lambda$617766239` = composableLambdaInstance(
        617766239, false,
        @Composable fun RowScope.() { Text(text = "Cancel") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$_273308383` = composableLambdaInstance(
        -273308383, false,
        @Composable fun RowScope.() { Text(text = "Continue") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$_1916351237` = composableLambdaInstance(
        -1916351237, false,
        @Composable { Text(text = "Replace the profile on this phone?") },
    ) as @Composable () -> Unit
    val `lambda$_1470813926` = composableLambdaInstance(
        -1470813926, false,
        @Composable {
            // Reads MaterialTheme.colorScheme.error during composition, so the warning follows the
            // current theme's error color. This is the only text in these objects that sets a
            // color.
            Text(
                text = "The profile you receive replaces the one on this phone, including all its contacts and messages. That can't be undone.",
                color = MaterialTheme.colorScheme.error
            )
        },
    ) as @Composable () -> Unit
    val `lambda$1011754146` = composableLambdaInstance(
        1011754146, false,
        @Composable fun RowScope.() { Text(text = "Replace") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$1902828768` = composableLambdaInstance(
        1902828768, false,
        @Composable fun RowScope.() { Text(text = "Cancel") },
    ) as @Composable RowScope.() -> Unit
    /**
     * Like the next block, this one has no receiver, so both fit plain () -> Unit slots rather
     * than button rows.
     */
    val `lambda$_146734645` = composableLambdaInstance(
        -146734645, false,
        @Composable { Text(text = "Paste the computer's code") },
    ) as @Composable () -> Unit
    val `lambda$_1995460272` = composableLambdaInstance(
        -1995460272, false,
        @Composable { Text(text = "Transfer code") },
    ) as @Composable () -> Unit
    /**
     * Start and the Cancel below it close the paste-code entry; this Cancel is the fourth separate
     * instance with that text.
     */
    val `lambda$1569781426` = composableLambdaInstance(
        1569781426, false,
        @Composable fun RowScope.() { Text(text = "Start") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$_1778147984` = composableLambdaInstance(
        -1778147984, false,
        @Composable fun RowScope.() { Text(text = "Cancel") },
    ) as @Composable RowScope.() -> Unit
}
