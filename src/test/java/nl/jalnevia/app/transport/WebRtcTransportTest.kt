/*
 * Connects two WebRtcTransport instances in one process, handing the offer and answer straight
 * across instead of by push, and checks that tagged frames cross both ways and that a file sent by
 * FileTransferManager arrives whole. Each Phone listener routes file frames to its manager, queues
 * other frames and completes `opened` on the first open.
 */
package nl.jalnevia.app.transport

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.SessionManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two phones' transports reach each other through the WebRTC stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class WebRtcTransportTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the transports' other coroutines;
     * tearDown cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Routes frames as the app does: 3 file chunk, 4 file done, anything else is queued. */
    private class Phone : WebRtcTransport.Listener {
        val frames = LinkedBlockingQueue<Pair<Byte, String>>()
        // Completed by the first onOpen; a later open leaves it as it is.
        val opened = CompletableDeferred<Unit>()
        // Stays null in the frame test, so tags 3 and 4 are dropped there.
        var files: FileTransferManager? = null

        override fun onFrame(addressName: String, tag: Byte, payload: ByteArray) {
            when (tag.toInt()) {
                3 -> files?.handleIncomingChunk(addressName, payload)
                4 -> files?.handleTransferDone(payload)
                else -> frames.add(tag to String(payload))
            }
        }

        override fun onOpen(addressName: String) { opened.complete(Unit) }
        override fun onClosed(addressName: String) = Unit
    }

    private val alice = Phone()
    private val bob = Phone()
    private val aliceLink = WebRtcTransport(context, scope, alice)
    private val bobLink = WebRtcTransport(context, scope, bob)

    /** Alice offers, Bob answers, Alice takes the answer: the SDPs would travel by push. */
    private fun connect() = runBlocking {
        // Each transport names its peer: Alice's link calls the other side "bob" and Bob's calls
        // it "alice", and all later calls use these names.
        val (offerId, offer) = aliceLink.createOffer("bob")
        val answer = bobLink.answerOffer("alice", offerId, offer)
        assertTrue(aliceLink.acceptAnswer("bob", offerId, answer))
        // Both sides must report open within ten seconds, or withTimeout fails the test.
        withTimeout(10_000) { alice.opened.await(); bob.opened.await() }
    }

    @After fun tearDown() {
        aliceLink.closeAll("test over")
        bobLink.closeAll("test over")
        // Links are closed on both transports before the scope their coroutines run in is
        // cancelled.
        scope.cancel()
    }

    @Test fun framesCrossTheLinkBothWays() {
        connect()
        assertTrue(aliceLink.isOpen("bob"))
        assertTrue(aliceLink.send("bob", 1, "hello bob".toByteArray()))
        // poll returns null after five seconds with nothing queued, which fails the comparison.
        assertEquals(1.toByte() to "hello bob", bob.frames.poll(5, TimeUnit.SECONDS))
        assertTrue(bobLink.send("alice", 2, "hello alice".toByteArray()))
        assertEquals(2.toByte() to "hello alice", alice.frames.poll(5, TimeUnit.SECONDS))
    }

    @Test fun fileArrivesInChunksWithTheSameBytes() {
        val aliceId = IdentityManager.createNew()
        val bobId = IdentityManager.createNew()
        // Only Alice's session is established in advance, from Bob's pairing bundle; Bob's manager
        // gets no bundle.
        val aliceToBob = SessionManager(aliceId, "bob").apply { establishOutgoing(bobId.createPairingBundle()) }
        val bobToAlice = SessionManager(bobId, "alice")
        val received = CompletableDeferred<Triple<String, ByteArray, Boolean>>()
        // Alice's file callback ignores everything; Bob's completes `received` with the name,
        // bytes and success flag.
        alice.files = FileTransferManager(scope, aliceLink, { aliceToBob }) { _, _, _, _, _, _ -> }
        bob.files = FileTransferManager(scope, bobLink, { bobToAlice }) { _, _, name, _, bytes, ok ->
            received.complete(Triple(name, bytes, ok))
        }
        connect()
        // A fixed seed makes the file contents the same on every run.
        val file = Random(7).nextBytes(200_000) // four 64 KiB chunks once encrypted
        val sent = CompletableDeferred<Boolean>()
        alice.files!!.sendFile("bob", "m1", "photo.jpg", "image/jpeg", file) { sent.complete(it) }
        runBlocking {
            val (name, bytes, ok) = withTimeout(20_000) { received.await() }
            assertEquals("photo.jpg", name)
            assertTrue(ok)
            // Compares SHA-256 digests of the bytes sent and received.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(file), MessageDigest.getInstance("SHA-256").digest(bytes))
            // The sender's callback must also report true within ten seconds after Bob has the
            // file.
            assertTrue(withTimeout(10_000) { sent.await() })
        }
    }
}
