/*
 * Runs group membership and messaging across several in-process phones, each a GroupManager over
 * its own in-memory database and IO scope, with Phone acting as its Host. Direct Group envelopes
 * and acks are delivered inline to the addressed phone. Queued deliveries wait in each phone's
 * pending outgoing table until settle decodes and hands them over. Tests call settle after each
 * action so that every follow-up message has landed before the assertions read the databases.
 * debugSkipRecipients and debugShift let tests withhold sends or shift stored times to reach the
 * sync, kick and expiry paths.
 */
package nl.jalnevia.app.group

import android.content.Context
import android.util.Base64
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.data.db.JalneViaDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.signal.libsignal.protocol.IdentityKeyPair

/** Two or three GroupManagers, each over its own database, handing envelopes to each other. */
@RunWith(RobolectricTestRunner::class)
class GroupManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val phones = mutableListOf<Phone>()

    inner class Phone(private val name: String) : GroupManager.Host {
        private val keys = IdentityKeyPair.generate()
        // A fresh random UUID for each phone serves as its address, and sendDirect uses it to find
        // the recipient.
        override val myAddress: String = UUID.randomUUID().toString()
        val db: JalneViaDatabase = Room.inMemoryDatabaseBuilder(ctx, JalneViaDatabase::class.java).build()
        val pending = PendingOutgoingRepository(db.pendingOutgoingDao())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Every phone builds its IdentityRepository over the same application context; each
        // phone's own identity comes from keys and myAddress through selfIdentity instead.
        val gm = GroupManager(ctx, scope, db.groupDao(), ContactRepository(db), pending, IdentityRepository(ctx), this)
        val notices = mutableListOf<String>()
        val handed = mutableSetOf<String>()

        init { phones += this }

        override fun selfIdentity() = PairingIdentity(myAddress, keys.publicKey, name, null)
        override fun signingKey() = keys.privateKey
        override fun sendDirect(addressName: String, envelope: MessageEnvelope): Boolean {
            // The recipient is found among the live phones by address, and the handler runs on the
            // caller's thread; any envelope other than Group or GroupAck is refused with false.
            val to = phones.first { it.myAddress == addressName }
            when (envelope) {
                is MessageEnvelope.Group -> to.gm.onEnvelope(myAddress, envelope)
                is MessageEnvelope.GroupAck -> to.gm.onAck(myAddress, envelope.deliveryId)
                else -> return false
            }
            return true
        }
        // Does nothing, because queued rows are moved only by settle, which keeps delivery under
        // the test's control.
        override fun startDelivery(addressNames: List<String>) = Unit
        override fun notice(text: String) { notices += text }
        override fun requestProfilePicture(addressName: String) = Unit

        // The !! fails the test at once if this phone holds no row for the group.
        fun group(id: String) = runBlocking { db.groupDao().getGroup(id)!! }
        fun members(id: String) = runBlocking { db.groupDao().getMembers(id).map { it.addressName }.toSet() }
    }

    /** Hands every queued group delivery to its recipient, once, until nothing is in flight. */
    private fun settle() = runBlocking {
        while (true) {
            // Waits for every coroutine each phone has launched, since handling an envelope may
            // queue new rows in the background.
            phones.forEach { p -> p.scope.coroutineContext.job.children.toList().forEach { it.join() } }
            var moved = false
            // handed records each row id once per phone, so a row still in the table is never sent
            // twice; the loop itself removes nothing from pending.
            for (p in phones) for (row in p.pending.getAll()) if (p.handed.add(row.messageId)) {
                // A row's text holds the Base64 form of an encoded envelope, so it is decoded back
                // before being handed on.
                val envelope = MessageEnvelopeCodec.decode(Base64.decode(row.text, Base64.NO_WRAP))
                p.sendDirect(row.contactAddressName, envelope)
                moved = true
            }
            // Stops only after a round that moved nothing and left no phone with a running child
            // coroutine, since a delivery can start work that queues more rows.
            if (!moved && phones.all { p -> p.scope.coroutineContext.job.children.none() }) break
        }
    }

    private fun join(phone: Phone, admin: Phone, groupId: String) {
        // Mirrors a scan: the admin's QR content is encoded to text and decoded on the joining
        // phone, and the test expects null back from joinFromQr.
        val scanned = GroupQr.encodeForQr(runBlocking { admin.gm.qrContent(groupId)!! })
        assertEquals(null, runBlocking { phone.gm.joinFromQr(GroupQr.decodeFromQr(scanned)) })
        settle()
    }

    /** Creates an OPEN group of [admin] and lets [others] join it from its QR content. */
    private fun openGroup(admin: Phone, vararg others: Phone): String {
        // The padded name " Club " is expected back as "Club", as the first test checks.
        val id = runBlocking { admin.gm.createGroup(" Club ", "d", GroupJoinMode.OPEN) }
        others.forEach { join(it, admin, id) }
        return id
    }

    @After fun tearDown() = phones.forEach { it.db.close() }

    @Test fun joinOpenGroupFromQrAndSendMessageWithReceipt() {
        val a = Phone("A"); val b = Phone("B")
        val id = openGroup(a, b)
        assertEquals(GroupStatus.ACTIVE, b.group(id).status)
        assertEquals("Club", b.group(id).name)
        assertEquals(setOf(a.myAddress, b.myAddress), b.members(id))

        assertEquals(true, runBlocking { b.gm.sendMessage(id, "hello") })
        settle()
        val got = runBlocking { a.db.groupDao().observeMessages(id).first() }
        assertEquals(listOf("hello" to b.myAddress), got.map { it.text to it.author })
        // The sender holds one receipt for its message.
        assertEquals(1, runBlocking { b.db.groupDao().getReceipts(id) }.size)
    }

    @Test fun aLostFirstMessageIsRecoveredBySync() {
        val a = Phone("A"); val b = Phone("B")
        val id = openGroup(a, b)
        listOf("one", "two", "three").forEach { text ->
            if (text == "two") a.gm.debugSkipRecipients.clear() else a.gm.debugSkipRecipients += b.myAddress
            runBlocking { a.gm.sendMessage(id, text) }
            settle()
        }
        // The admin's next sync shows B that it lacks "three"; B's summary then also asks for the lost "one".
        a.gm.debugSkipRecipients.clear()
        // debugShift moves the stored last-sync time by 1, so the foreground call runs the admin's
        // sync that the test relies on.
        runBlocking { a.gm.debugShift(id, "lastsync", 1); a.gm.onAppForegrounded() }
        settle()
        assertEquals(listOf("one", "two", "three"), runBlocking { b.db.groupDao().observeMessages(id).first() }.map { it.text })
    }

    @Test fun approvalGroupWaitsForTheAdmin() {
        val a = Phone("A"); val b = Phone("B")
        val id = runBlocking { a.gm.createGroup("Club", "", GroupJoinMode.APPROVAL) }
        join(b, a, id)
        assertEquals(GroupStatus.AWAITING_APPROVAL, b.group(id).status)
        // The join request shows up on the admin's side until it is answered.
        assertEquals(listOf(b.myAddress), runBlocking { a.gm.observeRequests().first() }.map { it.addressName })

        runBlocking { a.gm.answerJoinRequest(id, b.myAddress, approve = true) }
        settle()
        assertEquals(GroupStatus.ACTIVE, b.group(id).status)
    }

    @Test fun kickHandOverAndLeave() {
        val a = Phone("A"); val b = Phone("B"); val c = Phone("C")
        val id = openGroup(a, b, c)
        runBlocking { a.gm.kick(id, c.myAddress) }
        settle()
        assertEquals(GroupStatus.KICKED, c.group(id).status)
        // C also drops out of the member list on B, not only on the admin.
        assertEquals(setOf(a.myAddress, b.myAddress), b.members(id))

        runBlocking { a.gm.handOver(id, b.myAddress) }
        settle()
        // After handOver, B's own copy of the group names B as admin.
        assertEquals(b.myAddress, b.group(id).adminAddressName)

        runBlocking { a.gm.leave(id) }
        settle()
        assertEquals(GroupStatus.LEFT, a.group(id).status)
        // With the old admin gone, B is the only member left.
        assertEquals(setOf(b.myAddress), b.members(id))
    }

    @Test fun aMemberKickedWhileAwayCannotAdmitThroughTheOpenLink() {
        val a = Phone("A"); val b = Phone("B"); val c = Phone("C"); val d = Phone("D")
        val id = openGroup(a, b, c)
        // Skipping C means the kick envelope never reaches C.
        a.gm.debugSkipRecipients += c.myAddress
        runBlocking { a.gm.kick(id, c.myAddress) }
        settle()
        a.gm.debugSkipRecipients.clear()
        // D joins through content produced by C, yet afterwards neither A nor B lists D.
        join(d, c, id)
        assertEquals(setOf(a.myAddress, b.myAddress), a.members(id))
        assertEquals(setOf(a.myAddress, b.myAddress), b.members(id))
    }

    @Test fun settingsCodeResetAndDelete() {
        val a = Phone("A"); val b = Phone("B")
        val id = openGroup(a, b)
        val oldSecret = b.group(id).secretHex
        runBlocking { a.gm.updateSettings(id) { it.copy(name = "Renamed") } }
        settle()
        assertEquals("Renamed", b.group(id).name)
        runBlocking { a.gm.resetCode(id) }
        settle()
        assertNotEquals(oldSecret, b.group(id).secretHex)
        // After resetCode, both sides hold the same new secret.
        assertEquals(a.group(id).secretHex, b.group(id).secretHex)

        runBlocking { a.gm.deleteGroup(id) }
        settle()
        assertEquals(GroupStatus.DELETED, b.group(id).status)
    }

    @Test fun periodicCheckEndsAGroupWhoseLifetimeRanOut() {
        val a = Phone("A")
        val id = runBlocking { a.gm.createGroup("Club", "", GroupJoinMode.OPEN) }
        runBlocking {
            a.gm.updateSettings(id) { it.copy(lifetimeEnabled = true, lifetimeDays = 1) }
            // With a 1-day lifetime and the creation time shifted back by 2, periodicCheck is
            // expected to mark the group EXPIRED.
            a.gm.debugShift(id, "created", 2)
            a.gm.periodicCheck()
        }
        assertEquals(GroupStatus.EXPIRED, a.group(id).status)
    }
}
