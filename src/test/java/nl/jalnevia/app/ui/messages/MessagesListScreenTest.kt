/*
 * Checks buildThreads' ordering and the list screen's new-message marker. Each of the three
 * contacts has one stored message, and Ann also has a pending send at time 300. That send outranks
 * Bob's 200 and Cy's 150, so the order is Ann, Bob, Cy even though Ann's stored message is the
 * oldest.
 */
package nl.jalnevia.app.ui.messages

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.MessageEntity
import nl.jalnevia.app.data.db.PendingOutgoingEntity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesListScreenTest {
    @get:Rule val compose = createComposeRule()

    private fun contact(name: String) =
        ContactEntity(addressName = name, identityKeyBytes = ByteArray(0), displayName = name, createdAt = 0)

    /**
     * The id joins the contact and the time, for example Ann100, so every test message is
     * distinct.
     */
    private fun message(with: String, at: Long, outgoing: Boolean) =
        MessageEntity(messageId = "$with$at", contactAddressName = with, text = "hi", timestamp = at, outgoing = outgoing)

    @Test fun threadsNewestFirstAndOnlyIncomingCountAsNew() {
        // The arguments are contacts, stored messages and pending sends, in that order.
        val threads = buildThreads(
            listOf(contact("Ann"), contact("Bob"), contact("Cy")),
            listOf(message("Ann", 100, outgoing = false), message("Bob", 200, outgoing = true), message("Cy", 150, outgoing = false)),
            listOf(PendingOutgoingEntity("p1", "Ann", "later", timestamp = 300, createdAt = 300, nextAttemptAt = 300)),
        )
        // Ann's pending send is newer than everything stored.
        assertEquals(listOf("Ann", "Bob", "Cy"), threads.map { it.contact.addressName })

        compose.setContent {
            MessagesListScreen(threads, false, showPreviewText = false, showTimestamp = false, showPictures = false, {}, {}, {})
        }
        // Without previews only Cy's thread ends in a message from the other side.
        compose.onAllNodesWithText("New message").assertCountEquals(1)
    }
}
