/*
 * Each piece of text is a top-level composable value, created once and shared by every screen that
 * references it, so the dialog's wording lives in one place.
 */
package nl.jalnevia.app.ui.link

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Title, confirm button, warning text and cancel button of the unlink dialog.
internal val `lambda-599586252`: @Composable () -> Unit = { Text("Unlink the computer?") }
/**
 * The RowScope receiver matches the content slot of Material buttons, which lay out their content
 * in a row.
 */
internal val `lambda-1064630597`: @Composable RowScope.() -> Unit = { Text("Unlink") }
/**
 * Plain composable with no receiver, so it fits the dialog's text slot rather than a button.
 */
internal val `lambda-125560269`: @Composable () -> Unit = { Text("The computer stops receiving and can't send anything any more. What it already has stays readable on it — so if the computer was lost or stolen, keep in mind that its messages can still be read there.") }
internal val `lambda-116578631`: @Composable RowScope.() -> Unit = { Text("Cancel") }
