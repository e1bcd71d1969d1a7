/*
 * Holds the chat screen's labels and icons as composable lambdas, each built once in a singleton
 * object so callers pass the same instance on every recomposition. Text labels used as button
 * content take a RowScope receiver, while icons and the message label take none.
 */
package nl.jalnevia.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the chat screen.
internal object ChatScreenLabels {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * straight in as a button's content.
     */
    internal val confirmText: @Composable RowScope.() -> Unit = {
        Text("Confirm")
    }

    /**
     * Screen readers announce the content description, since the icon shows no visible text.
     */
    internal val voiceCallIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Call,
            contentDescription = "Voice call",
        )
    }

    internal val videoCallIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Videocam,
            contentDescription = "Video call",
        )
    }

    internal val sendFileIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.AttachFile,
            contentDescription = "Send a file",
        )
    }

    internal val messageText: @Composable () -> Unit = {
        Text("Message")
    }

    /**
     * The error tint is read from the theme when composed, so it follows the active color scheme;
     * icons without a tint use the surrounding content color.
     */
    internal val stopSendingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = "Stop sending",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val sendText: @Composable RowScope.() -> Unit = {
        Text("Send")
    }

    internal val retryNowIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Retry now",
        )
    }

    /**
     * Shares the error tint with stopSendingIcon.
     */
    internal val cancelIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Cancel",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val retryText: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
