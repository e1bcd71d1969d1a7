/*
 * Three fixed button labels for the lock screen; each takes a RowScope receiver, so it fits a
 * Material button's content slot.
 */
package nl.jalnevia.app.ui.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val `lambda355944006`: @Composable RowScope.() -> Unit = { Text("Unlock") }
internal val `lambdaNeg1349339682`: @Composable RowScope.() -> Unit = { Text("Use biometrics instead") }
internal val `lambdaNeg583353045`: @Composable RowScope.() -> Unit = { Text("Back") }
