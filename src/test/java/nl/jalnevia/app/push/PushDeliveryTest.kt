package nl.jalnevia.app.push

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.crypto.SignalKind
import nl.jalnevia.app.crypto.SignalingCodec
import nl.jalnevia.app.crypto.SignalingMessage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage
import stubs.push.DistributorStandIn
import stubs.push.PushServer

/** A signal goes by Web Push through the push server and distributor stand-ins into the real connector. */
@RunWith(RobolectricTestRunner::class)
class PushDeliveryTest {
    /** Takes what the connector hands the app's PushService. */
    class RecordingPushService : PushService() {
        /**
         * The connector drives this service, so its callbacks write into companion queues that
         * every instance shares and the test polls.
         */
        override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) { endpoints.add(endpoint) }
        override fun onMessage(message: PushMessage, instance: String) { messages.add(message) }
        override fun onRegistrationFailed(reason: FailedReason, instance: String) = Unit
        override fun onUnregistered(instance: String) = Unit
    }

    /**
     * A quota of one makes the second send the first to go over it.
     */
    private val server = PushServer(dailyQuota = 1).start()

    @After fun tearDown() = server.stop()

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper each
     * round so work posted there can run; it throws if nothing comes.
     */
    private fun <T> awaitOn(queue: LinkedBlockingQueue<T>): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            queue.poll()?.let { return it }
            Thread.sleep(25)
        }
        error("nothing arrived")
    }

    @Test fun signalSentByPushReachesThePushServiceUnchanged() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        DistributorStandIn(app, server.url).install(Robolectric.buildService(RecordingPushService::class.java).create().get())
        PushRegistrar.ensureRegistered(app)
        val endpoint = awaitOn(endpoints)
        // The `!!` fails the test if the endpoint has no key set; its public key and auth secret
        // are what Web Push encryption to this endpoint uses.
        val keys = endpoint.pubKeySet!!
        val registration = PushRegistration(endpoint.url, keys.pubKey, keys.auth)

        val alice = IdentityManager.createNew()
        val bob = IdentityManager.createNew()
        val bobKey = bob.store.identityKeyPair.publicKey
        // Fixed field values let the opened signal be compared field by field.
        val signal = SignalingMessage(alice.addressName, SignalKind.OFFER, offerId = "o1", createdAt = 42L, sdp = "v=0")
        // Sealed by Alice for Bob's identity key, then encoded as the push body.
        val body = PushPayload.encode(SignalingCodec.seal(alice, bobKey, signal))
        runBlocking {
            assertEquals(PushSender.SendResult.Sent, PushSender.send(registration, body, bobKey.serialize()))
            // The push server's daily quota (1) is used up: ntfy's 429 answer.
            assertEquals(PushSender.SendResult.NtfyQuotaExceeded, PushSender.send(registration, body, bobKey.serialize()))
            // An endpoint the server doesn't know: 404, which the app takes as "gone".
            assertEquals(PushSender.SendResult.Rejected(404), PushSender.send(registration.copy(endpoint = "${server.url}/up/nobody"), body, null))
        }

        // What the connector decrypted is the body PushSender was given; PushServiceImpl decodes it like this.
        val content = awaitOn(messages).content
        // Only the first send got through, so the single message taken from the queue is that one.
        assertArrayEquals(body, content)
        val opened = SignalingCodec.open(bob, PushPayload.decode(content))
        // The sender key bytes are copied from the original before comparing, so that field alone
        // may differ after opening; all others must match.
        assertEquals(signal, opened.copy(senderIdentityKeyBytes = signal.senderIdentityKeyBytes))
    }

    companion object {
        val endpoints = LinkedBlockingQueue<PushEndpoint>()
        val messages = LinkedBlockingQueue<PushMessage>()
    }
}
