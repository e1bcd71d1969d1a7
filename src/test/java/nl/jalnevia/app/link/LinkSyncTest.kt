/*
 * Checks LinkSync's outbox against a real in-memory Room database, with a Host that hands out link
 * sequence numbers from a local counter and records every update it is asked to send. The test
 * runs in three rounds: a first compare queues and sends everything, an acknowledged snapshot
 * empties the outbox, and a later change queues only what differs from that snapshot.
 */
package nl.jalnevia.app.link

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.db.JalneViaDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.signal.libsignal.protocol.IdentityKeyPair

@RunWith(RobolectricTestRunner::class)
class LinkSyncTest {
    @Test fun changeGoesToTheOutboxAndAcknowledgedSnapshotResetsIt() = runBlocking {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val db = Room.inMemoryDatabaseBuilder(ctx, JalneViaDatabase::class.java).build()
        val sent = mutableListOf<MessageEnvelope.LinkUpdate>()
        var seq = 0L
        // Both send and deliver end in `sent`, so the test sees an update whichever path LinkSync
        // takes; the cast fails the test with a ClassCastException for any envelope that is not a
        // LinkUpdate.
        val sync = LinkSync(CoroutineScope(Dispatchers.IO), { db }, object : LinkSync.Host {
            override suspend fun nextLinkSeq() = ++seq
            // Settings never change between calls, so after the snapshot they give compare nothing
            // new to queue.
            override suspend fun settings() = JSONObject().put("theme", "dark")
            override suspend fun selfPicture(): String? = null
            override suspend fun syncedComputer() = "computer"
            override fun send(addressName: String, envelope: MessageEnvelope) = sent.add(envelope as MessageEnvelope.LinkUpdate)
            override fun settingsChanges(): Flow<Unit> = flowOf(Unit)
            override suspend fun deliver(addressName: String, what: String, envelope: MessageEnvelope) = send(addressName, envelope)
        })
        val contacts = ContactRepository(db)
        suspend fun addContact() = contacts.upsertFromPairing(
            PairingIdentity(UUID.randomUUID().toString(), IdentityKeyPair.generate().publicKey, "Ann", null))

        addContact()
        sync.compare()
        // The contact, the settings and the picture, each sent once in order.
        assertEquals(3, db.linkDao().outbox().size)
        // Each sent update took the next number from nextLinkSeq, so three updates carry 1, 2 and
        // 3.
        assertEquals(listOf(1L, 2L, 3L), sent.map { it.linkSeq })

        sync.snapshotMade(sync.records())
        sync.snapshotAcknowledged()
        assertEquals(0, db.linkDao().outbox().size)
        // Nothing differs from the acknowledged snapshot, so a second compare queues nothing.
        sync.compare()
        assertEquals(0, db.linkDao().outbox().size)

        addContact()
        sync.compare()
        // The settings and the picture match the snapshot, so the second contact is the only
        // entry.
        assertEquals(listOf(LinkSync.KIND_CONTACT), db.linkDao().outbox().map { it.kind })
        db.close()
    }
}
