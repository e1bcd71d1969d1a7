/*
 * Supplies the fixed labels and texts of a flow that wipes this phone's profile data, each as a
 * shared composable lambda. Button labels take a RowScope receiver, while the question and
 * explanation blocks have none, so each one fits the slot type it is passed to. The strings cover
 * starting the clear, reading old messages, a confirmation with Clear and Cancel, Continue and Try
 * again, and a prompt to save files first with Choose folder, Don't save and Cancel.
 */
package nl.jalnevia.app.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of ClearPhone, created once and reused across recompositions.
internal object `ComposableSingletons$ClearPhoneKt` {
    val `lambda$_1838068734` = composableLambdaInstance(
        -1838068734, false,
        @Composable fun RowScope.() { Text(text = "Clear this phone") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$601942788` = composableLambdaInstance(
        601942788, false,
        @Composable fun RowScope.() { Text(text = "Read old messages") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$1043998376` = composableLambdaInstance(
        1043998376, false,
        @Composable { Text(text = "Clear this phone?") },
    ) as @Composable () -> Unit
    /**
     * This is the only long explanation in the flow. Editing it changes what the user is told will
     * be removed, not what is actually removed.
     */
    val `lambda$1474915177` = composableLambdaInstance(
        1474915177, false,
        @Composable {
            Text(text = "Everything of this profile on this phone is deleted: contacts, messages and settings. JalneVia then starts as if freshly installed. Your profile itself lives on, on your other phone.")
        },
    ) as @Composable () -> Unit
    val `lambda$_147556127` = composableLambdaInstance(
        -147556127, false,
        @Composable fun RowScope.() { Text(text = "Clear") },
    ) as @Composable RowScope.() -> Unit
    /**
     * Cancel appears here and again at the end under a different key; these are two separate
     * instances with the same text.
     */
    val `lambda$714277475` = composableLambdaInstance(
        714277475, false,
        @Composable fun RowScope.() { Text(text = "Cancel") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$_2019199692` = composableLambdaInstance(
        -2019199692, false,
        @Composable fun RowScope.() { Text(text = "Continue") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$1255696274` = composableLambdaInstance(
        1255696274, false,
        @Composable fun RowScope.() { Text(text = "Try again") },
    ) as @Composable RowScope.() -> Unit
    /**
     * This question block has no receiver, unlike the button labels that follow it.
     */
    val `lambda$146884269` = composableLambdaInstance(
        146884269, false,
        @Composable { Text(text = "Save your files first?") },
    ) as @Composable () -> Unit
    val `lambda$451386836` = composableLambdaInstance(
        451386836, false,
        @Composable fun RowScope.() { Text(text = "Choose folder") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$_727240356` = composableLambdaInstance(
        -727240356, false,
        @Composable fun RowScope.() { Text(text = "Don't save") },
    ) as @Composable RowScope.() -> Unit
    val `lambda$1090860677` = composableLambdaInstance(
        1090860677, false,
        @Composable fun RowScope.() { Text(text = "Cancel") },
    ) as @Composable RowScope.() -> Unit
}
