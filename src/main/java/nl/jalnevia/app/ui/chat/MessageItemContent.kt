/*
 * Renders the message at a lazy-list index as a MessageBubble, passing on the read-tick setting
 * and the resend callback.
 */
package nl.jalnevia.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.jalnevia.app.data.db.MessageEntity

internal class MessageItemContent(
    private val items: List<MessageEntity>,
    private val showReadTicks: Boolean,
    private val onResendFile: (MessageEntity) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws from the list lookup.
        MessageBubble(items[index], showReadTicks, onResendFile)
    }
}
