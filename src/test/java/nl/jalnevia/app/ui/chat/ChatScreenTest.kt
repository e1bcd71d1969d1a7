/*
 * Renders an outgoing text and an outgoing file still in SENDING status, and expects a tick on
 * exactly one of them.
 */
package nl.jalnevia.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import nl.jalnevia.app.data.db.FileMessageStatus
import nl.jalnevia.app.data.db.MessageEntity
import nl.jalnevia.app.data.db.MessageKind
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun onlyWhatWasSentHasATick() {
        val text = MessageEntity(messageId = "t", contactAddressName = "Bob", text = "hi", timestamp = 0, outgoing = true)
        // The copy keeps the sender, contact and outgoing flag, so only the kind and file status
        // differ.
        val file = text.copy(messageId = "f", kind = MessageKind.FILE, fileName = "a.bin", fileStatus = FileMessageStatus.SENDING)
        compose.setContent { Column { MessageBubble(text, true) {}; MessageBubble(file, true) {} } }
        // substring matching counts each node whose text contains a tick once, however many ticks
        // it holds.
        compose.onAllNodesWithText("✓", substring = true).assertCountEquals(1)
    }
}
