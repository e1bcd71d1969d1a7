/*
 * Holds composable lambdas that draw the group chat screen's icons and text labels, kept as stored
 * values so they can be passed as slot content.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GroupChatScreenKt {

  internal val shareGroupIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.QrCode, "Share group")
  }

  internal val groupInfoIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Info, "Group info")
  }

  internal val messageLabel: @Composable () -> Unit = { Text("Message") }

  /**
   * The RowScope receiver lets this lambda fill slots whose content runs inside a Row, unlike the
   * plain lambdas above.
   */
  internal val sendLabel: @Composable RowScope.() -> Unit = { Text("Send") }
}
