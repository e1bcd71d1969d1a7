/*
 * Holds one shared composable lambda, a RowScope block that shows the label Save, so a button can
 * use it as its content.
 */
package nl.jalnevia.app.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of AutoBackupPart, created once and reused across recompositions.
internal object `ComposableSingletons$AutoBackupPartKt` {
    /**
     * The RowScope receiver lets this block go straight into a button's content slot, and the cast
     * gives it the plain function type that slot expects.
     */
    val `lambda$554030548` = composableLambdaInstance(
        554030548, false,
        @Composable fun RowScope.() { Text(text = "Save") },
    ) as @Composable RowScope.() -> Unit
}
