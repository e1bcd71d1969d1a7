/*
 * Holds fixed label content for the configuration screen as shared composable lambdas, so callers
 * pass a ready value instead of building a new lambda each time. Each field draws one Text with a
 * constant string and reads no screen state. Fields with a RowScope receiver fit content slots
 * that run inside a row, such as button bodies. The plain ones fit label and title slots. Several
 * strings repeat across fields, but each field is its own value.
 */
package nl.jalnevia.app.ui.config

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsConfigScreen {
  @JvmField
  val lambda_1: @Composable () -> Unit = {
    Text("Display name")
  }

  @JvmField
  val lambda_2: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  @JvmField
  val lambda_3: @Composable RowScope.() -> Unit = {
    Text("Remove picture", color = MaterialTheme.colorScheme.error)
  }

  @JvmField
  val lambda_4: @Composable RowScope.() -> Unit = {
    Text("Change PIN/password")
  }

  @JvmField
  val lambda_5: @Composable RowScope.() -> Unit = {
    Text("Remove")
  }

  @JvmField
  val lambda_6: @Composable () -> Unit = {
    Text("Lock after (minutes)")
  }

  @JvmField
  val lambda_7: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  @JvmField
  val lambda_8: @Composable () -> Unit = {
    Text("Give up after")
  }

  @JvmField
  val lambda_9: @Composable () -> Unit = {
    Text("Retry every")
  }

  @JvmField
  val lambda_10: @Composable () -> Unit = {
    Text("Notification sound")
  }

  @JvmField
  val lambda_11: @Composable () -> Unit = {
    Text("Tap to change the default sound for new contacts, via Android's own notification settings — per-contact override is in each contact's own menu")
  }

  @JvmField
  val lambda_12: @Composable RowScope.() -> Unit = {
    Text("Unblock")
  }

  @JvmField
  val lambda_13: @Composable () -> Unit = {
    Text("Max file size (MB)")
  }

  @JvmField
  val lambda_14: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  @JvmField
  val lambda_15: @Composable () -> Unit = {
    Text("Check every (days)")
  }

  @JvmField
  val lambda_16: @Composable () -> Unit = {
    Text("About JalneVia")
  }

  @JvmField
  val lambda_17: @Composable () -> Unit = {
    Text("Remove the destruct code?")
  }

  @JvmField
  val lambda_18: @Composable RowScope.() -> Unit = {
    Text("Remove")
  }

  @JvmField
  val lambda_19: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  @JvmField
  val lambda_20: @Composable () -> Unit = {
    Text("Notification app")
  }

  @JvmField
  val lambda_21: @Composable RowScope.() -> Unit = {
    Text("Switch")
  }

  @JvmField
  val lambda_22: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  @JvmField
  val lambda_23: @Composable RowScope.() -> Unit = {
    Text("Save")
  }
}
