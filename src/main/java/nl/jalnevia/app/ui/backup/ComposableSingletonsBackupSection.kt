/*
 * Holds the fixed text pieces of a backup restore prompt as shared composable lambdas. There is
 * one block with no receiver that asks whether to restore, RowScope labels for Open and for Cancel
 * (twice), and one empty block. Callers pass each piece into a slot that expects either plain
 * content or RowScope content.
 */
package nl.jalnevia.app.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of BackupSection, created once and reused across recompositions.
internal object `ComposableSingletons$BackupSectionKt` {
    /**
     * This block has no receiver, so it fits a plain () -> Unit slot rather than a button row.
     */
    val `lambda$_382428357` = composableLambdaInstance(
        -382428357,
        false,
        @Composable {
            Text(text = "Restore this backup?")
        }
    ) as @Composable () -> Unit

    /**
     * Cancel appears here and again below under a different key; the two are separate instances
     * that show the same text, so editing one does not change the other.
     */
    val `lambda$_1726400096` = composableLambdaInstance(
        -1726400096,
        false,
        @Composable fun RowScope.() {
            Text(text = "Cancel")
        }
    ) as @Composable RowScope.() -> Unit

    val `lambda$71302532` = composableLambdaInstance(
        71302532,
        false,
        @Composable fun RowScope.() {
            Text(text = "Open")
        }
    ) as @Composable RowScope.() -> Unit

    val `lambda$1470256134` = composableLambdaInstance(
        1470256134,
        false,
        @Composable fun RowScope.() {
            Text(text = "Cancel")
        }
    ) as @Composable RowScope.() -> Unit

    // Empty content slot.
    val `lambda$_1291357603` = composableLambdaInstance(
        -1291357603,
        false,
        @Composable { }
    ) as @Composable () -> Unit
}
