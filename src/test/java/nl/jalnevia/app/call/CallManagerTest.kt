/*
 * Drives the call flow between two in-process phones, each a CallManager over its own in-memory
 * Room database, with Phone acting as its Signaling. An envelope that one phone sends is recorded
 * in sent and handed to the peer's onEnvelope on a shared single-thread executor. Deliveries in
 * both directions therefore run one at a time and in send order. Tests wait by polling call state
 * while idling the main looper. They then check the call phase, the toggles and the row each side
 * stores under the call id.
 */
package nl.jalnevia.app.call

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import nl.jalnevia.app.crypto.CallEndReason
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.db.CallOutcome
import nl.jalnevia.app.data.db.JalneViaDatabase
import nl.jalnevia.app.data.db.MessageEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Two phones, each with its own CallManager and database; their Signaling hands the envelopes across. */
@RunWith(RobolectricTestRunner::class)
class CallManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Runs on the Default dispatcher rather than the test thread, so call work carries on while
     * await polls; tearDown cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One thread for all deliveries keeps envelopes in the order they were sent, across both
     * directions.
     */
    private val wire = Executors.newSingleThreadExecutor()
    private val phones = ArrayList<Phone>()

    /**
     * callScope lets a test put one phone's timers on a virtual clock instead of the shared scope.
     */
    private inner class Phone(val name: String, callScope: CoroutineScope = scope) : CallManager.Signaling {
        val db: JalneViaDatabase = Room.inMemoryDatabaseBuilder(context, JalneViaDatabase::class.java).build()
        val calls = CallManager(context, callScope, MessageRepository(db.messageDao()), this)
        var peer: Phone? = null
        val sent = CopyOnWriteArrayList<MessageEnvelope>()

        init { phones += this }

        override suspend fun ensureConnected(addressName: String) = true
        override fun send(addressName: String, envelope: MessageEnvelope): Boolean {
            sent += envelope
            // Delivery is posted to the executor rather than made inline, so the peer never
            // handles an envelope inside the sender's own send call.
            peer?.let { wire.execute { it.calls.onEnvelope(name, envelope) } }
            return true
        }
        override fun ringing(addressName: String, video: Boolean) {}
        // Names compare as strings: "alice" < "bob", so alice gives way to bob and bob never gives
        // way to alice.
        override fun weGiveWayTo(addressName: String) = name < addressName
        // The display name is the address upper-cased, which is why bob sees the caller as ALICE.
        override fun contactInfo(addressName: String) = CallManager.ContactInfo(addressName.uppercase(), null, canRing = true)

        val phase get() = calls.state.value?.phase
        // Blocks the test thread on the DAO; a call is stored as a message row whose message id is
        // the call id.
        fun row(callId: String): MessageEntity? = runBlocking { db.messageDao().getByMessageId(callId) }
    }

    @After fun tearDown() {
        scope.cancel()
        wire.shutdownNow()
        phones.forEach { it.db.close() }
    }

    /**
     * Idles the main looper on each round so that work posted to the main thread runs, polling
     * every 20 ms for up to 15 s before failing with the label.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Alice calls Bob; returns both once Bob's phone rings and Alice hears it ringing. */
    private fun ring(video: Boolean = false): Triple<Phone, Phone, String> {
        val alice = Phone("alice")
        val bob = Phone("bob")
        alice.peer = bob
        bob.peer = alice
        assertTrue(alice.calls.startCall("bob", video))
        // A second start while the first call is live returns false.
        assertFalse(alice.calls.startCall("bob", video)) // one call at a time
        await("Bob's phone ringing") { bob.phase == CallPhase.INCOMING }
        await("Alice hearing it ring") { alice.phase == CallPhase.RINGING }
        assertEquals("ALICE", bob.calls.state.value?.peerName)
        return Triple(alice, bob, alice.calls.state.value!!.callId)
    }

    private fun connect(): Triple<Phone, Phone, String> {
        val (alice, bob, callId) = ring()
        bob.calls.answer(withVideo = false)
        await("both sides active") { alice.phase == CallPhase.ACTIVE && bob.phase == CallPhase.ACTIVE }
        assertTrue(alice.calls.isInCallWith("bob"))
        return Triple(alice, bob, callId)
    }

    @Test fun answeredCallConnectsAndHangUpRecordsItOnBothSides() {
        val (alice, bob, callId) = connect()
        bob.calls.hangUp()
        await("both sides recorded") { alice.row(callId) != null && bob.row(callId) != null }
        val a = alice.row(callId)!!
        val b = bob.row(callId)!!
        assertEquals(CallOutcome.ANSWERED, a.callOutcome)
        assertEquals(CallOutcome.ANSWERED, b.callOutcome)
        assertTrue(a.outgoing)
        assertFalse(b.outgoing)
        assertNotNull(a.callDurationSec)
        assertNotNull(b.callDurationSec)
        assertFalse(alice.calls.isInCallWith("bob"))
        // The ended state outlasts the recorded rows and only later clears to null on both sides.
        await("ended card cleared") { alice.calls.state.value == null && bob.calls.state.value == null }
    }

    @Test fun declineEndsTheCallOnBothSides() {
        val (alice, bob, callId) = ring()
        bob.calls.decline()
        await("both sides recorded") { alice.row(callId) != null && bob.row(callId) != null }
        assertEquals(CallOutcome.DECLINED, alice.row(callId)!!.callOutcome)
        assertEquals(CallOutcome.DECLINED, bob.row(callId)!!.callOutcome)
        assertEquals(null, alice.row(callId)!!.callDurationSec)
        assertEquals("Declined", alice.calls.state.value?.endedText)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun unansweredCallIsRecordedAsMissed() {
        // Using a TestScope as bob's call scope puts his timers on virtual time, so the ring
        // timeout can pass without real waiting.
        val clock = TestScope()
        val bob = Phone("bob", clock)
        bob.calls.onEnvelope("alice", MessageEnvelope.CallInvite("c1", video = true, sdp = "v=0"))
        clock.runCurrent()
        assertEquals(CallPhase.INCOMING, bob.phase)
        assertTrue(bob.sent.contains(MessageEnvelope.CallRinging("c1")))
        // This moves the clock 1 ms past 45 s, beyond the point at which an unanswered ring is
        // expected to end.
        clock.advanceTimeBy(45_001)
        // Each poll also runs whatever is due on the test clock, because work in that scope only
        // moves when the test drives it.
        await("missed call recorded") { clock.runCurrent(); bob.row("c1") != null }
        assertEquals(CallOutcome.MISSED, bob.row("c1")!!.callOutcome)
        assertTrue(bob.sent.contains(MessageEnvelope.CallEnd("c1", CallEndReason.NO_ANSWER)))
    }

    @Test fun togglesChangeTheCallState() {
        val (alice, bob, _) = connect()
        alice.calls.toggleMute()
        alice.calls.toggleSpeaker()
        alice.calls.toggleCamera()
        await("toggled") {
            alice.calls.state.value?.let { !it.micOn && it.speakerOn && it.cameraOn } == true
        }
        // Turning alice's camera on reaches bob's state as remoteCameraOn.
        await("Bob sees Alice's camera") { bob.calls.state.value?.remoteCameraOn == true }
        alice.calls.toggleMute()
        await("unmuted") { alice.calls.state.value?.micOn == true }
    }
}
