/*
 * Opens the real JalneViaDatabase through its build function with a fixed 32-byte key. The test
 * writes a contact and a message that is linked to it by address name, reads both back by their
 * keys, and then closes the database.
 */
package nl.jalnevia.app.data.db

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalneViaDatabaseTest {
    @Test fun storesAndReadsContactAndMessage() = runBlocking {
        val db = JalneViaDatabase.build(ApplicationProvider.getApplicationContext(), ByteArray(32) { it.toByte() })
        db.contactDao().upsert(ContactEntity(addressName = "peer", identityKeyBytes = byteArrayOf(5), displayName = "Peer", createdAt = 1L))
        db.messageDao().insert(MessageEntity(messageId = "m1", contactAddressName = "peer", text = "hoi", timestamp = 2L, outgoing = true))
        assertEquals("Peer", db.contactDao().getByAddressName("peer")?.displayName)
        assertEquals("hoi", db.messageDao().getByMessageId("m1")?.text)
        db.close()
    }
}
