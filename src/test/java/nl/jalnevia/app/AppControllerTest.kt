package nl.jalnevia.app

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.crypto.tink.apps.fixed_webpush.WebPushHybridDecrypt
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import nl.jalnevia.app.call.CallActivity
import nl.jalnevia.app.call.CallService
import nl.jalnevia.app.crypto.Base64Url
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.crypto.SignalKind
import nl.jalnevia.app.crypto.SignalingCodec
import nl.jalnevia.app.crypto.SignalingMessage
import nl.jalnevia.app.data.AppContainer
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.push.PushPayload
import nl.jalnevia.app.transport.FileTransferManager
import nl.jalnevia.app.transport.WebRtcTransport
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.push.PushServer

/**
 * The process-wide controller against a second phone played by the app's own lower classes: its identity, a push
 * topic on the push server stand-in, a WebRtcTransport over the WebRTC stand-in and Signal sessions.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = PushServer().start()
    private val peerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun tearDown() {
        peerScope.cancel()
        server.stop()
    }

    private fun <T> onMain(block: suspend () -> T): T = awaitWithMainLooper(peerScope, block = block)

    /** The other phone. */
    private inner class Peer : WebRtcTransport.Listener {
        val identity = IdentityManager.createNew()
        private val topic = UUID.randomUUID().toString()
        private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        private val auth = Random.nextBytes(16)
        private val pubKey = (keys.public as ECPublicKey).let { byteArrayOf(4) + it.w.affineX.fixed() + it.w.affineY.fixed() }
        val push = PushRegistration("${server.url}/up/$topic", Base64Url.encode(pubKey), Base64Url.encode(auth))
        val pairing = PairingIdentity(identity.addressName, identity.store.identityKeyPair.publicKey, "Bob", push)
        val transport = WebRtcTransport(app, peerScope, this)
        @Volatile var session: SessionManager? = null
        val envelopes = LinkedBlockingQueue<MessageEnvelope>()
        val files = FileTransferManager(peerScope, transport, { session }) { _, _, _, _, _, _ -> }

        init { http("PUT", "/topic/$topic") }

        private fun java.math.BigInteger.fixed() = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        private fun http(method: String, path: String, timeoutMs: Int = 30_000): ByteArray? =
            (URL(server.url + path).openConnection() as HttpURLConnection).run {
                requestMethod = method
                readTimeout = timeoutMs
                try { if (responseCode == 200) inputStream.readBytes() else null } catch (e: java.net.SocketTimeoutException) { null }
            }

        /** The next signal pushed to this phone, decrypted and opened as the app's PushService does. */
        fun nextSignal(timeoutMs: Int = 30_000): SignalingMessage? {
            val body = http("GET", "/poll/$topic", timeoutMs) ?: return null
            val plain = WebPushHybridDecrypt.Builder().withAuthSecret(auth).withRecipientPublicKey(pubKey)
                .withRecipientPrivateKey(keys.private as ECPrivateKey).build().decrypt(body, null)
            return SignalingCodec.open(identity, PushPayload.decode(plain))
        }

        /** A signal from this phone, as its push would hand it to the controller. */
        fun signal(kind: SignalKind, offerId: String = "", sdp: String = "") = SignalingMessage(
            identity.addressName, kind, offerId, System.currentTimeMillis(), sdp,
            identity.store.identityKeyPair.publicKey.serialize(), "Bob",
        )

        fun sendEnvelope(to: String, envelope: MessageEnvelope) =
            transport.send(to, 1, session!!.encrypt(MessageEnvelopeCodec.encode(envelope)))

        override fun onOpen(addressName: String) {
            transport.send(addressName, 2, PairingCodec.encodeBundle(identity.createPairingBundle()))
        }

        override fun onClosed(addressName: String) = Unit

        override fun onFrame(addressName: String, tag: Byte, payload: ByteArray) {
            when (tag.toInt()) {
                2 -> session = SessionManager(identity, addressName).apply { establishOutgoing(PairingCodec.decodeBundle(payload)) }
                1 -> {
                    val envelope = MessageEnvelopeCodec.decode(session!!.decrypt(payload))
                    envelopes.add(envelope)
                    if (envelope is MessageEnvelope.Chat) sendEnvelope(addressName, MessageEnvelope.Receipt(envelope.messageId, false))
                }
                3 -> files.handleIncomingChunk(addressName, payload)
                4 -> files.handleTransferDone(payload)
            }
        }
    }

    private fun controller() = onMain { AppControllerHolder.getOrCreate(app) }

    /** Pairs from the peer's QR code and answers the controller's first offer, as the peer's phone would. */
    private fun pairAndAnswer(c: AppController, peer: Peer, connect: () -> Unit) {
        assertTrue(c.pairFromQrScan(PairingCodec.encodeIdentityForQr(peer.identity, peer.push)))
        onMain { while (c.contactsCache.none { it.addressName == peer.identity.addressName }) kotlinx.coroutines.delay(50) }
        connect()
        val offer = generateSequence { peer.nextSignal() }.first { it.kind == SignalKind.OFFER }
        val answer = onMain { peer.transport.answerOffer(c.identityManager.addressName, offer.offerId, offer.sdp) }
        c.onIncomingSignal(peer.signal(SignalKind.ANSWER, offer.offerId, answer))
    }

    @Test fun a_textReachesThePeerAndItsReceiptRecordsTheMessage() {
        val c = controller()
        val peer = Peer()
        pairAndAnswer(c, peer) { c.send("hello Bob") }
        val chat = generateSequence { peer.envelopes.poll(30, java.util.concurrent.TimeUnit.SECONDS) }
            .filterIsInstance<MessageEnvelope.Chat>().first()
        assertEquals("hello Bob", chat.text)
        // The peer's receipt makes the controller record the message as sent.
        val sent = onMain {
            var row = c.messageRepository.getByMessageId(chat.messageId)
            while (row == null) { kotlinx.coroutines.delay(100); row = c.messageRepository.getByMessageId(chat.messageId) }
            row
        }
        assertTrue(sent.outgoing)
        assertEquals(peer.identity.addressName, sent.contactAddressName)
    }

    @Test fun b_fileFromThePeerIsSavedRecordedAndFetchedForTheComputer() {
        val c = controller()
        val peer = Peer()
        pairAndAnswer(c, peer) { c.signalPeer(peer.pairing) }
        onMain { while (peer.session == null || !c.isReconnected(peer.identity.addressName)) kotlinx.coroutines.delay(50) }
        val bytes = Random.nextBytes(100_000)
        peer.files.sendFile(c.identityManager.addressName, "file-1", "notes.bin", "application/octet-stream", bytes) {}
        val row = onMain {
            var row = c.messageRepository.getByMessageId("file-1")
            while (row == null) { kotlinx.coroutines.delay(100); row = c.messageRepository.getByMessageId("file-1") }
            row
        }
        assertFalse(row.outgoing)
        assertEquals("notes.bin", row.fileName)
        assertEquals(bytes.size.toLong(), row.fileSizeBytes)
        // The linked computer's request reads the received file where it was saved (a content URI, not a path).
        assertArrayEquals(bytes, onMain { AppControllerLinkHost(c).chatFile("file-1") }!!.third)
    }

    @Test fun c_aBlockedContactGetsNoReply() {
        val c = controller()
        val peer = Peer()
        onMain { c.contactRepository.upsertFromPairing(peer.pairing) }
        c.setContactBlocked(peer.identity.addressName, true)
        onMain { while (c.contactsCache.none { it.addressName == peer.identity.addressName && it.isBlocked }) kotlinx.coroutines.delay(50) }
        c.onIncomingSignal(peer.signal(SignalKind.ANNOUNCE))
        Thread.sleep(1_000)
        // Unblocked, the same announce is answered: one reply, for the second announce only.
        c.setContactBlocked(peer.identity.addressName, false)
        onMain { while (c.contactsCache.any { it.addressName == peer.identity.addressName && it.isBlocked }) kotlinx.coroutines.delay(50) }
        c.onIncomingSignal(peer.signal(SignalKind.ANNOUNCE))
        assertEquals(SignalKind.ANNOUNCE_REPLY, peer.nextSignal()?.kind)
        assertNull(peer.nextSignal(timeoutMs = 3_000))
    }

    @Test fun d_reshareAnswerGivesTheContactsQr() {
        val c = controller()
        val peer = Peer()
        pairAndAnswer(c, peer) { c.requestReshare(peer.identity.addressName) }
        val request = generateSequence { peer.envelopes.poll(30, java.util.concurrent.TimeUnit.SECONDS) }
            .filterIsInstance<MessageEnvelope.ProfileRefreshRequest>().first()
        peer.sendEnvelope(c.identityManager.addressName, MessageEnvelope.ProfileRefreshResponse(
            request.requestId, "Bob", peer.push.endpoint, peer.push.pubKey, peer.push.auth, true,
            peer.identity.store.identityKeyPair.publicKey.serialize(),
        ))
        val ready = onMain {
            while (c.reshareState.value !is ReshareState.Ready) kotlinx.coroutines.delay(50)
            c.reshareState.value as ReshareState.Ready
        }
        assertEquals("Bob", ready.displayName)
        assertEquals(peer.pairing, PairingCodec.decodeIdentityFromQr(ready.qrContent).copy(displayName = "Bob"))
    }

    @Test fun e_aContactFromASignalStaysUnverifiedWhenItsChatOpens() {
        val c = controller()
        val peer = Peer()
        c.onIncomingSignal(peer.signal(SignalKind.ANNOUNCE))
        val contact = onMain {
            var row = c.contactRepository.getByAddressName(peer.identity.addressName)
            while (row == null) { kotlinx.coroutines.delay(50); row = c.contactRepository.getByAddressName(peer.identity.addressName) }
            row
        }
        assertFalse(contact.isVerified)
        c.selectContact(contact)
        Thread.sleep(1_000)
        assertFalse(onMain { c.contactRepository.getByAddressName(peer.identity.addressName)!! }.isVerified)
    }

    @Test fun f_noSignalGoesToAPeerOverItsDailyQuota() {
        val c = controller()
        val peer = Peer()
        onMain {
            c.contactRepository.upsertFromPairing(peer.pairing)
            c.contactRepository.setNtfyQuotaBlockedUntil(peer.identity.addressName, System.currentTimeMillis() + 60_000)
        }
        c.onIncomingSignal(peer.signal(SignalKind.ANNOUNCE))
        assertNull(peer.nextSignal(timeoutMs = 3_000))
    }

    @Test fun g_aVideoCallAnsweredWithTheMicrophoneHeldAsksOnlyForTheCamera() {
        val c = controller()
        val peer = Peer()
        assertTrue(c.pairFromQrScan(PairingCodec.encodeIdentityForQr(peer.identity, peer.push)))
        onMain { while (c.contactsCache.none { it.addressName == peer.identity.addressName }) kotlinx.coroutines.delay(50) }
        c.callManager.onEnvelope(peer.identity.addressName, MessageEnvelope.CallInvite("call-1", video = true, sdp = ""))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        // Answered from the notification's "Video": the call screen asks for what is missing.
        val screen = Robolectric.buildActivity(CallActivity::class.java, Intent(app, CallActivity::class.java)
            .setAction(CallActivity.ACTION_ANSWER)).setup().get()
        val request = onMain {
            var r = shadowOf(screen).nextStartedActivityForResult
            while (r == null) { kotlinx.coroutines.delay(50); r = shadowOf(screen).nextStartedActivityForResult }
            r
        }.intent
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), allowRequestedPermissions(screen, request))
        // Answering starts the call's foreground service, with video.
        val service = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == CallService::class.java.name }
        assertTrue(service.getBooleanExtra("video", false))
    }

    /** Last: the destruct code wipes the profile (and halts the running controller). */
    @Test fun z_destructCodeWipesTheProfileAndLooksLikeAWrongPassword() {
        // As a phone does at process start (Robolectric leaves the manifest's providers to the test).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val c = controller()
        val peer = Peer()
        assertTrue(c.pairFromQrScan(PairingCodec.encodeIdentityForQr(peer.identity, peer.push)))
        onMain {
            assertTrue(c.identityRepository.setAppLockCredential(SecretType.PIN, "1234"))
            assertTrue(c.identityRepository.setDestructCredential(SecretType.PIN, "0000"))
            while (c.contactRepository.getByAddressName(peer.identity.addressName) == null) kotlinx.coroutines.delay(50)
        }
        assertTrue(onMain { c.verifyAppLockCredential("1234") })
        assertFalse(onMain { c.verifyAppLockCredential("0000") })
        // The contact was told GONE, then the profile went: no contacts, a new identity on the next load.
        assertTrue(generateSequence { peer.nextSignal() }.any { it.kind == SignalKind.GONE })
        assertTrue(onMain { c.contactRepository.getAll() }.isEmpty())
        val next = onMain { AppContainer.load(app).identityManager.addressName }
        assertTrue(next != c.identityManager.addressName)
        onMain { c.identityRepository.wipeProfile() }
        // wipeAndRestart ends the process; the next one starts with no controller.
        AppControllerHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(AppControllerHolder, null)
    }
}
