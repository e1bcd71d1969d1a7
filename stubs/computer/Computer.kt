// Stand-in for the linked computer (the desktop program a phone links to, which this project doesn't hold): the
// computer's side of link, sync, actions, unlink and profile transfer on the wire, built from the app's own classes:
// its identity (IdentityManager), a push topic of its own on the push server with signals sealed and opened by
// SignalingCodec/PushSender, the data link (WebRtcTransport), Signal sessions (SessionManager), envelopes
// (MessageEnvelopeCodec) and files (FileTransferManager). It prints what it receives; ComputerMain drives it.
package stubs.computer

import android.content.Context
import com.google.crypto.tink.apps.fixed_webpush.WebPushHybridDecrypt
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.Base64Url
import nl.jalnevia.app.crypto.GlareRule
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
import nl.jalnevia.app.group.bytesToHex
import nl.jalnevia.app.link.LinkCode
import nl.jalnevia.app.link.LinkSync
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.push.PushPayload
import nl.jalnevia.app.push.PushSender
import nl.jalnevia.app.transfer.TRANSFER_MIME
import nl.jalnevia.app.transport.FileTransferManager
import nl.jalnevia.app.transport.WebRtcTransport
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey

class Computer(
    context: Context,
    val identity: IdentityManager,
    private val pushUrl: String,
    private val name: String = "Computer",
    /** This computer's profile as a profile snapshot, for a transfer to a phone. */
    private val profile: suspend () -> ByteArray = { error("this computer has no profile to send") },
    private val folder: File = File(System.getProperty("java.io.tmpdir"), "computer-files"),
    private val out: (String) -> Unit = ::println,
) : WebRtcTransport.Listener {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val transport = WebRtcTransport(context, scope, this)
    private val files = FileTransferManager(scope, transport, { sessions[it] }, ::onFile)
    private val sessions = ConcurrentHashMap<String, SessionManager>()
    private val peers = ConcurrentHashMap<String, PairingIdentity>()

    // The push topic: a Web Push endpoint with its own keys, as a computer registers with a push server.
    private val topic = UUID.randomUUID().toString().replace("-", "").take(24)
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val auth = ByteArray(16).also { SecureRandom().nextBytes(it) }
    private val pubKey = (keys.public as ECPublicKey).w.let { byteArrayOf(4) + it.affineX.fixed() + it.affineY.fixed() }
    val push = PushRegistration("$pushUrl/up/$topic", Base64Url.encode(pubKey), Base64Url.encode(auth))

    private val linkSecret = ByteArray(LinkCode.SECRET_BYTES).also { SecureRandom().nextBytes(it) }
    /** The linked phone, or the one linking. */
    @Volatile var phone: String? = null
    @Volatile var linked = false
    @Volatile private var helloAt = 0L
    @Volatile private var owner: String? = null
    /** The phone's settings as the sync last gave them. */
    @Volatile private var settings = JSONObject()
    /** Display names of the phone's contacts, from the snapshot and the updates. */
    private val contactNames = ConcurrentHashMap<String, String>()

    private class Transfer(val role: TransferCode.Role, val secret: ByteArray) {
        @Volatile var peer: String? = null
        @Volatile var sha256: String? = null
    }
    @Volatile private var transfer: Transfer? = null

    fun start(): Computer = apply {
        check(http("PUT", "/topic/$topic") != null) { "push server $pushUrl not reachable" }
        thread(isDaemon = true, name = "computer-push") {
            while (true) try {
                val conn = URL("$pushUrl/poll/$topic").openConnection() as HttpURLConnection
                conn.readTimeout = 40_000
                when (conn.responseCode) {
                    200 -> conn.inputStream.readBytes().let { runCatching { onPush(it) }.onFailure { out("a push didn't open: ${it.message}") } }
                    404 -> http("PUT", "/topic/$topic") // the push server was started again: subscribe again
                }
                conn.disconnect()
            } catch (e: java.io.IOException) { Thread.sleep(1000) }
        }
    }

    private fun java.math.BigInteger.fixed() = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private fun http(method: String, path: String, timeoutMs: Int = 30_000): ByteArray? {
        val conn = URL(pushUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.readTimeout = timeoutMs
        return try {
            if (conn.responseCode == 200) conn.inputStream.readBytes() else null
        } catch (e: java.net.SocketTimeoutException) { null } finally { conn.disconnect() }
    }

    // --- Codes -----------------------------------------------------------------------------------------------------

    private fun pairingCode() = PairingCodec.encodeIdentityForNfc(identity, push)

    /** The link code (LinkCode: the secret, then this computer's pairing code); [secret] other than its own for a refused link. */
    fun linkCode(secret: ByteArray = linkSecret): String = String(LinkCode.encode(secret, pairingCode()), Charsets.ISO_8859_1)

    fun wrongLinkCode(): String = linkCode(ByteArray(LinkCode.SECRET_BYTES).also { SecureRandom().nextBytes(it) })

    /** Opens Transfer on this computer in [role]: the version 2 transfer code for the phone to scan or paste. */
    fun transferCode(role: TransferCode.Role): String {
        val t = Transfer(role, TransferCode.newSecret())
        transfer = t
        return String(TransferCode.encodeQr(role, t.secret, pairingCode()), Charsets.ISO_8859_1)
    }

    // --- Signalling ------------------------------------------------------------------------------------------------

    private fun onPush(body: ByteArray) {
        val plain = WebPushHybridDecrypt.Builder().withAuthSecret(auth).withRecipientPublicKey(pubKey)
            .withRecipientPrivateKey(keys.private as ECPrivateKey).build().decrypt(body, null)
        val signal = SignalingCodec.open(identity, PushPayload.decode(plain))
        scope.launch { runCatching { onSignal(signal) }.onFailure { out("signal ${signal.kind} failed: ${it.message}") } }
    }

    private suspend fun onSignal(m: SignalingMessage) {
        val known = peers[m.senderAddressName]
        val push = m.senderPushEndpoint?.let { PushRegistration(it, m.senderPushPubKey ?: return@let null, m.senderPushAuth ?: return@let null) }
        val key = if (m.senderIdentityKeyBytes.isNotEmpty()) IdentityKey(m.senderIdentityKeyBytes) else known?.identityKey ?: return
        val peer = PairingIdentity(m.senderAddressName, key, m.senderDisplayName ?: known?.displayName, push ?: known?.pushRegistration)
        peers[peer.addressName] = peer
        when (m.kind) {
            SignalKind.OFFER -> {
                // Both offered: the glare rule decides whose offer stands, as on the phone.
                val pending = transport.pendingOffer(peer.addressName)
                if (pending != null && pending.first != m.offerId && !weGiveWayTo(peer)) return
                if (!transport.isAnswering(peer.addressName, m.offerId)) sessions.remove(peer.addressName)
                signal(peer, SignalKind.ANSWER, m.offerId, transport.answerOffer(peer.addressName, m.offerId, m.sdp))
            }
            SignalKind.ANSWER -> transport.acceptAnswer(peer.addressName, m.offerId, m.sdp)
            SignalKind.ANNOUNCE -> signal(peer, SignalKind.ANNOUNCE_REPLY)
            SignalKind.RESTART_OFFER -> transport.answerRestart(peer.addressName, m.offerId, m.sdp, weGiveWayTo(peer))
                ?.let { signal(peer, SignalKind.RESTART_ANSWER, m.offerId, it) }
            SignalKind.RESTART_ANSWER -> transport.acceptRestartAnswer(peer.addressName, m.offerId, m.sdp)
            else -> out("signal ${m.kind} from ${peer.addressName}")
        }
    }

    private fun weGiveWayTo(peer: PairingIdentity) =
        GlareRule.weGiveWay(identity.store.identityKeyPair.publicKey.serialize(), peer.identityKey.serialize())

    private suspend fun signal(peer: PairingIdentity, kind: SignalKind, offerId: String = "", sdp: String = "") {
        val to = peer.pushRegistration ?: return out("no push address for ${peer.addressName}")
        val message = SignalingMessage(
            identity.addressName, kind, offerId, System.currentTimeMillis(), sdp,
            identity.store.identityKeyPair.publicKey.serialize(), name, push.endpoint, push.pubKey, push.auth,
        )
        val body = PushPayload.encode(SignalingCodec.seal(identity, peer.identityKey, message))
        val result = PushSender.send(to, body, peer.identityKey.serialize())
        if (result !is PushSender.SendResult.Sent) out("$kind to ${peer.addressName}: $result")
    }

    private fun isUp(address: String) = sessions[address] != null && transport.isOpen(address)

    /** A live link and session with [address]: offers one by push when there is none, for up to 30 s. */
    private suspend fun reach(address: String): Boolean {
        val peer = peers[address] ?: return false
        repeat(300) { i ->
            if (isUp(address)) return true
            if (i % 100 == 0 && !transport.isConnecting(address)) {
                sessions.remove(address)
                val (offerId, sdp) = transport.createOffer(address)
                signal(peer, SignalKind.OFFER, offerId, sdp)
            }
            delay(100)
        }
        return isUp(address)
    }

    private suspend fun send(address: String, envelope: MessageEnvelope): Boolean {
        if (!reach(address)) return false.also { out("can't reach $address") }
        return transport.send(address, 1, sessions[address]!!.encrypt(MessageEnvelopeCodec.encode(envelope)))
    }

    override fun onOpen(addressName: String) {
        transport.send(addressName, 2, PairingCodec.encodeBundle(identity.createPairingBundle()))
    }

    override fun onClosed(addressName: String) = Unit

    override fun onFrame(addressName: String, tag: Byte, payload: ByteArray) {
        when (tag.toInt()) {
            2, 5 -> {
                val bundle = PairingCodec.decodeBundle(payload)
                if (bundle.identityKey != peers[addressName]?.identityKey) return out("a bundle on $addressName's link with another key — ignored")
                sessions[addressName] = SessionManager(identity, addressName).apply { establishOutgoing(bundle) }
                // A resync request (5) is answered with a fresh bundle of our own.
                if (tag.toInt() == 5) onOpen(addressName)
            }
            1 -> {
                val envelope = MessageEnvelopeCodec.decode(sessions[addressName]?.decrypt(payload) ?: return)
                scope.launch { onEnvelope(addressName, envelope) }
            }
            3 -> files.handleIncomingChunk(addressName, payload)
            4 -> files.handleTransferDone(payload)
        }
    }

    // --- The computer's side of the link ---------------------------------------------------------------------------

    private suspend fun onEnvelope(from: String, e: MessageEnvelope) {
        when (e) {
            is MessageEnvelope.LinkHello -> {
                val ok = e.secret.contentEquals(linkSecret)
                // One answer a run of hellos (three, 300 ms apart).
                if (phone == from && linked == ok && System.currentTimeMillis() - helloAt < 5_000) return
                helloAt = System.currentTimeMillis()
                out("LinkHello from $from (link version ${e.linkVersion}): secret ${if (ok) "matches" else "doesn't match — refused"}")
                phone = from
                linked = ok
                send(from, MessageEnvelope.LinkWelcome(ok))
                if (ok) out("LinkWelcome sent: linked to $from")
            }
            is MessageEnvelope.LinkOwner -> if (from == phone && linked && owner != e.addressName) {
                owner = e.addressName
                out("LinkOwner: ${e.displayName} (${e.addressName})")
            }
            is MessageEnvelope.LinkUpdate -> {
                out("LinkUpdate seq=${e.linkSeq} kind=${KINDS.getOrElse(e.kind) { "${e.kind}" }} op=${if (e.op == LinkSync.OP_DELETE) "delete" else "upsert"} ${brief(JSONObject(e.json.toString(Charsets.UTF_8)))}")
                if (e.kind == LinkSync.KIND_CONTACT && e.op == LinkSync.OP_UPSERT) noteContact(JSONObject(e.json.toString(Charsets.UTF_8)))
                if (e.kind == LinkSync.KIND_SETTINGS && e.op == LinkSync.OP_UPSERT) settings = JSONObject(e.json.toString(Charsets.UTF_8))
                // The incoming-call notice (kind 6) is no numbered record of the sync: nothing to ack.
                if (e.kind != LinkSync.KIND_INCOMING_CALL) send(from, MessageEnvelope.LinkUpdateAck(e.linkSeq))
            }
            is MessageEnvelope.LinkActionAck -> out("LinkActionAck ${e.actionId}")
            is MessageEnvelope.LinkFileGone -> out("LinkFileGone ${e.messageId}")
            MessageEnvelope.LinkUnlinked -> {
                if (from == phone) linked = false
                out("LinkUnlinked: $from unlinked this computer")
            }
            is MessageEnvelope.TransferHello -> {
                val t = transfer ?: return out("TransferHello from $from, but Transfer isn't open here")
                if (t.peer != null) return
                if (!e.secret.contentEquals(t.secret)) return out("TransferHello from $from with a wrong secret — ignored")
                t.peer = from
                out("TransferHello from $from: secret matches; ${if (t.role == TransferCode.Role.SEND) "sending this computer's profile" else "waiting for the phone's profile"}")
                if (t.role == TransferCode.Role.SEND) sendProfile(from, t)
            }
            is MessageEnvelope.TransferReceived -> transfer?.takeIf { it.peer == from && it.sha256 == e.sha256 }?.let { t ->
                out("TransferReceived: the phone has this computer's profile (sha256 ${e.sha256.take(12)}…)")
                repeat(3) { send(from, MessageEnvelope.TransferFinished(e.sha256)); delay(300) }
                transfer = null
                out("Transfer finished: the profile moved to the phone")
            }
            is MessageEnvelope.TransferFinished -> if (transfer?.peer == from) {
                transfer = null
                out("TransferFinished from $from: the profile moved to this computer")
            }
            else -> out("${e::class.simpleName} from $from")
        }
    }

    private suspend fun sendProfile(to: String, t: Transfer) {
        val bytes = profile()
        t.sha256 = sha256(bytes)
        if (!reach(to)) return out("can't reach $to")
        files.sendFile(to, "transfer-${UUID.randomUUID()}", "profile", TRANSFER_MIME, bytes) { ok ->
            out(if (ok) "Profile sent (${bytes.size} bytes), waiting for the phone's confirmation" else "Profile not sent")
        }
    }

    private fun onFile(from: String, messageId: String, fileName: String, mime: String, bytes: ByteArray, ok: Boolean) {
        if (!ok) return out("file $fileName from $from failed its SHA-256 check")
        when {
            mime == SNAPSHOT_MIME && from == phone && linked -> scope.launch {
                val json = snapshotJson(bytes)
                out("Snapshot (${bytes.size} bytes, linkSeq ${json.optLong("linkSeq")}):")
                printRecords(json)
                send(from, MessageEnvelope.LinkUpdateAck(json.optLong("linkSeq")))
                out("snapshot acked")
            }
            mime == TRANSFER_MIME && transfer?.let { it.peer == from && it.role == TransferCode.Role.RECEIVE } == true -> scope.launch {
                out("Profile received (${bytes.size} bytes):")
                printRecords(snapshotJson(bytes))
                send(from, MessageEnvelope.TransferReceived(sha256(bytes)))
            }
            else -> {
                val file = File(folder.apply { mkdirs() }, "$messageId-${fileName.replace('/', '_')}").apply { writeBytes(bytes) }
                out("File $messageId: $fileName ($mime, ${bytes.size} bytes) saved as $file")
            }
        }
    }

    private fun snapshotJson(bytes: ByteArray) =
        JSONObject(GZIPInputStream(bytes.inputStream()).use { it.readBytes() }.toString(Charsets.UTF_8))

    private fun printRecords(json: JSONObject) {
        json.optJSONObject("settings")?.let { settings = it; out("  settings ${brief(it)}") }
        fun each(key: String, line: (JSONObject) -> String) =
            (json.optJSONArray(key) ?: JSONArray()).let { a -> for (i in 0 until a.length()) out("  " + line(a.getJSONObject(i))) }
        each("contacts") { noteContact(it); "contact ${it.optString("displayName")} (${it.getString("addressName")})" +
            (if (it.optBoolean("isBlocked")) " blocked" else "") + (if (it.optBoolean("isFavorite")) " favourite" else "") +
            (if (!it.optBoolean("isVerified", true)) " unconfirmed" else "") }
        each("messages") { "message ${it.getString("messageId")} ${if (it.getBoolean("outgoing")) "to" else "from"} " +
            "${contactNames[it.getString("contactAddressName")] ?: it.getString("contactAddressName")} [${it.getString("kind")}] " +
            (it.optString("fileName").takeIf { _ -> it.getString("kind") == "FILE" } ?: it.getString("text")) }
        each("groups") { "group ${it.getString("name")} (${it.getString("groupId")}) ${it.getString("status")}, ${it.optJSONArray("members")?.length() ?: 0} members" }
    }

    private fun noteContact(json: JSONObject) {
        json.optString("displayName").takeIf { it.isNotEmpty() && it != "null" }?.let { contactNames[json.getString("addressName")] = it }
    }

    private fun brief(json: JSONObject): String = JSONObject().also { b ->
        json.keys().forEach { k -> val v = json.get(k); b.put(k, if (v is String && v.length > 40) v.take(40) + "…" else v) }
    }.toString()

    // --- The computer's actions ------------------------------------------------------------------------------------

    /** A contact of the phone by display name (from the sync) or by address name. */
    fun contact(nameOrAddress: String): String =
        contactNames.entries.firstOrNull { it.value.equals(nameOrAddress, ignoreCase = true) }?.key ?: nameOrAddress

    private fun linkedPhone(): String? = phone.takeIf { linked }.also { if (it == null) out("no linked phone") }

    /** Sends a LinkAction of [kind] with [json]; the phone carries it out and acks it. */
    fun action(kind: Int, json: JSONObject): String {
        val id = UUID.randomUUID().toString()
        val to = linkedPhone() ?: return id
        scope.launch {
            if (send(to, MessageEnvelope.LinkAction(id, kind, json.toString().toByteArray()))) out("LinkAction $id sent (kind $kind)")
        }
        return id
    }

    fun sendText(contact: String, text: String) = action(1, JSONObject().put("contactAddressName", contact(contact))
        .put("messageId", UUID.randomUUID().toString()).put("timestamp", System.currentTimeMillis()).put("text", text))

    /** Action 2 and the file itself, which comes separately. */
    fun sendFile(contact: String, file: File, mime: String) {
        val messageId = UUID.randomUUID().toString()
        val to = linkedPhone() ?: return
        action(2, JSONObject().put("contactAddressName", contact(contact)).put("messageId", messageId))
        scope.launch {
            if (reach(to)) files.sendFile(to, messageId, file.name, mime, file.readBytes()) { out("File ${file.name} to the phone: ${if (it) "sent" else "not sent"}") }
        }
    }

    /**
     * Action 10: the phone's settings as the sync gave them, with [name] set to [value] of type [tag] (b, i, l, s);
     * the phone takes the settings it holds from them.
     */
    fun changeSetting(name: String, tag: String, value: String) = action(10, JSONObject().put("settings",
        JSONObject(settings.toString()).put(name, JSONArray().put(tag).put(when (tag) {
            "b" -> value.toBoolean(); "i" -> value.toInt(); "l" -> value.toLong(); else -> value }))))

    fun catchUp() { linkedPhone()?.let { scope.launch { if (send(it, MessageEnvelope.LinkCatchUp)) out("LinkCatchUp sent") } } }

    fun requestFile(messageId: String) { linkedPhone()?.let { scope.launch { send(it, MessageEnvelope.LinkFileRequest(messageId)) } } }

    fun unlink() {
        val to = linkedPhone() ?: return
        linked = false
        scope.launch { if (send(to, MessageEnvelope.LinkUnlinked)) out("LinkUnlinked sent: this computer is unlinked") }
    }

    fun stop() { scope.launch { transport.closeAll("computer stops") } }

    private fun sha256(bytes: ByteArray) = bytesToHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    companion object {
        /** LinkManager's snapshot type (private there). */
        private const val SNAPSHOT_MIME = "application/x-jalnevia-link-snapshot"
        private val KINDS = listOf("", "contact", "message", "group", "settings", "picture", "call", "group request")
    }
}
