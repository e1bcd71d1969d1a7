package nl.jalnevia.app.link

import android.util.Base64
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import org.json.JSONException
import org.json.JSONObject

/**
 * The phone's side of linking a computer.
 *
 * A computer is linked from a scanned link code. Afterwards this class carries out the computer's
 * actions on the phone, sends it the snapshot and the chat files it asks for, and handles unlinking
 * from either side.
 */
class LinkManager(
    private val scope: CoroutineScope,
    internal val host: Host,
    internal val sync: LinkSync,
) {
    /** What the app provides to the link manager. */
    interface Host {
        fun send(addressName: String, envelope: MessageEnvelope): Boolean
        fun observeLinkedComputer(): Flow<Pair<String, Long>?>
        suspend fun setLinkedComputer(addressName: String, at: Long)
        suspend fun clearLinkedComputer()
        suspend fun addUnlinked(addressName: String)
        suspend fun isUnlinked(addressName: String): Boolean
        /** Connect to the computer; false if it couldn't be reached. */
        suspend fun connect(peer: PairingIdentity): Boolean
        // This phone's own details, sent to the computer as LinkOwner.
        val myAddressName: String
        suspend fun myDisplayName(): String
        val myIdentityKey: ByteArray
        // Register or drop the computer as a link device.
        suspend fun addLinkDevice(peer: PairingIdentity)
        fun removeLinkDevice(addressName: String)
        // Whether the computer has acknowledged the snapshot.
        suspend fun isSynced(addressName: String): Boolean
        suspend fun setSynced(addressName: String)
        /** Deliver an envelope to the address; returns whether it was delivered. [what] describes it. */
        suspend fun deliver(addressName: String, what: String, envelope: MessageEnvelope): Boolean
        /** Show the user a short notice. */
        fun notice(text: String)
        /** Build the snapshot of the given records. */
        suspend fun linkSnapshot(linkSeq: Long, records: LinkSync.Records): ByteArray
        suspend fun sendFile(addressName: String, messageId: String, fileName: String, mimeType: String, bytes: ByteArray): Boolean
        /** Carry out the computer's actions as if they were done on the phone. */
        suspend fun sendText(contact: String, messageId: String, timestamp: Long, text: String)
        suspend fun sendChatFile(contact: String, messageId: String, fileName: String, mimeType: String, bytes: ByteArray)
        suspend fun markRead(contact: String)
        fun deleteChat(contact: String, forEveryone: Boolean)
        suspend fun cancelMessages(messageIds: List<String>)
        suspend fun chatFile(messageId: String): Triple<String, String, ByteArray>?
        fun addFromCode(code: ByteArray)
        fun renameContact(contact: String, displayName: String)
        fun setBlocked(contact: String, blocked: Boolean)
        fun setFavorite(contact: String, favorite: Boolean)
        fun confirmContact(contact: String)
        fun deleteContact(contact: String)
        /** Group operation named by [op]; its details are in [fields]. */
        @Throws(JSONException::class)
        suspend fun groupAction(op: String, fields: JSONObject)
        /** Apply settings sent by the computer. */
        suspend fun applySettings(settings: JSONObject)
        /** Set the phone's own name and picture. */
        suspend fun setOwnName(displayName: String?)
        fun setOwnPicture(jpeg: ByteArray?)
        /** Whether sending to the computer is in progress. */
        fun syncing(active: Boolean)
    }

    sealed class State {
        data object Idle : State()
        data object Connecting : State()
        /** Hello sent; the computer's answer is awaited. */
        data object Waiting : State()
        data class Failed(val message: String) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    /** The state of the single active setup run; whoever is linked is watched via [linkedComputer]. */
    val state: StateFlow<State> = _state

    val linkedComputer: Flow<Pair<String, Long>?>
        get() = host.observeLinkedComputer()

    /** Address of the linked computer, or null. */
    suspend fun linkedAddress(): String? = host.observeLinkedComputer().first()?.first
    /** Whether the address is the linked computer or the one currently being linked. */
    suspend fun isLinkDevice(addressName: String): Boolean =
        active?.peer?.addressName == addressName || linkedAddress() == addressName

    /** The linking run in progress: the computer, the link secret and the computer's answer. */
    internal class Active(val peer: PairingIdentity, val secret: ByteArray) {
        val welcome = CompletableDeferred<Boolean>()
    }

    @Volatile
    private var active: Active? = null

    /** Starts linking a computer. Null means it started; otherwise the text to show. */
    suspend fun linkFromQrScan(scanned: String): String? {
        if (active != null) return "A computer is being linked already."
        if (linkedAddress() != null) return "This phone already has a linked computer. Unlink it first."
        // ISO-8859-1 maps each character 0–255 to the single byte of the same value, so a scanned
        // string carrying raw bytes comes back byte for byte; UTF-8 would expand every character
        // above 127 into two bytes.
        val code = LinkCode.decode(scanned.toByteArray(Charsets.ISO_8859_1))
            ?: return "That isn't a link code. On the computer, choose Link to your phone and scan the QR code it shows."
        val identity = try {
            PairingCodec.decodeIdentityFromNfc(code.pairingCode)
        } catch (e: Exception) {
            return "That wasn't a valid JalneVia code. Try again."
        }
        if (identity.addressName == host.myAddressName) return "That's this phone's own code."
        // Without a push registration the computer can't be reached.
        if (identity.pushRegistration == null) return "The computer has no notification connection yet. Wait a moment and scan again."

        // The run is published before the coroutine starts, so a second scan is refused and
        // onEnvelope accepts envelopes from this peer from the first one on.
        val run = Active(identity, code.secret)
        active = run
        _state.value = State.Connecting
        // Register the computer as a link device; fail() drops it again.
        host.addLinkDevice(identity)
        scope.launch { run(run) }
        return null
    }

    private suspend fun run(run: Active) {
        try {
            if (!host.connect(run.peer)) {
                fail(run, "Couldn't reach the computer. Keep it online with the QR code on screen, and try again.")
                return
            }
            _state.value = State.Waiting
            val owner = MessageEnvelope.LinkOwner(host.myAddressName, host.myIdentityKey, host.myDisplayName())
            // Say hello a few times, then wait for the computer's welcome.
            repeat(HELLO_REPEATS) {
                // The computer gets the link secret, then the own contact data.
                host.send(run.peer.addressName, MessageEnvelope.LinkHello(run.secret, LINK_VERSION))
                host.send(run.peer.addressName, owner)
                delay(HELLO_GAP_MS)
            }
            val accepted = withTimeoutOrNull(WELCOME_TIMEOUT_MS) {
                run.welcome.await()
            }
            when (accepted) {
                null -> fail(run, "The computer didn't answer. Keep it online with the QR code on screen, and try again.")
                false -> fail(run, "The computer said no to the link.")
                else -> {
                    // The link is stored before active is cleared, so the peer always counts as
                    // either the run's peer or the linked address, and no welcome-time envelope
                    // from it is ignored as "not our computer".
                    host.setLinkedComputer(run.peer.addressName, System.currentTimeMillis())
                    active = null
                    _state.value = State.Idle
                    Log.d(TAG, "Linked to computer ${run.peer.addressName}.")
                    host.notice("Computer linked")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Linking failed", e)
            fail(run, "Linking failed: ${e.message}")
        }
    }

    private fun fail(run: Active, message: String) {
        Log.w(TAG, "Linking failed: $message")
        // Only the run that set active may clear it; a late failure of an old run leaves a newer
        // run's state alone.
        if (active === run) active = null
        host.removeLinkDevice(run.peer.addressName)
        _state.value = State.Failed(message)
    }

    fun reset() {
        // While a run is in progress, Connecting or Waiting is kept; only a finished or failed
        // run's state can be reset.
        if (active == null) _state.value = State.Idle
    }

    /** Unlinks the computer, locally and by telling the computer. */
    fun unlink() {
        scope.launch {
            val address = linkedAddress() ?: return@launch
            // The link is cleared and the address marked unlinked first, so anything the computer
            // sends after this gets a LinkUnlinked reply instead of being handled.
            host.clearLinkedComputer()
            sync.reset()
            host.addUnlinked(address)
            // The computer stays a link device until the notice has gone out over the connection.
            if (host.deliver(address, "Unlink notice", MessageEnvelope.LinkUnlinked)) {
                delay(UNLINKED_TELL_MS)
                host.removeLinkDevice(address)
            }
            Log.d(TAG, "Unlinked computer $address.")
        }
    }

    /** The linked computer's notification address is gone: treat it as unlinked. */
    suspend fun onComputerGone(address: String) {
        if (linkedAddress() != address) return
        computerUnlinkedItself(address, "its notification address is gone")
    }

    /** The computer unlinked itself: forget it locally and tell the user. */
    private suspend fun computerUnlinkedItself(address: String, how: String) {
        // Unlike unlink(), nothing is sent back, and the link device is dropped at once.
        host.clearLinkedComputer()
        sync.reset()
        host.addUnlinked(address)
        host.removeLinkDevice(address)
        Log.d(TAG, "Computer $address unlinked itself ($how).")
        host.notice("Your computer was unlinked")
    }

    /**
     * Handles a link envelope from [from]; only the computer being linked and the linked computer are
     * listened to.
     */
    suspend fun onEnvelope(from: String, envelope: MessageEnvelope) {
        // The volatile field is read once, so the peer check and the welcome completion below use
        // the same run.
        val active = active
        // The run in progress answers from its own peer; a linked computer from the stored address.
        val linked = linkedAddress()
        if (from != active?.peer?.addressName && from != linked) {
            // An unlinked computer is told so, and stays a link device long enough for that to go out.
            if (host.isUnlinked(from)) {
                host.send(from, MessageEnvelope.LinkUnlinked)
                Log.d(TAG, "Told unlinked computer $from that it's unlinked.")
                scope.launch { delay(UNLINKED_TELL_MS); host.removeLinkDevice(from) }
                return
            }
            Log.w(TAG, "Ignoring ${envelope::class.simpleName} from $from — not our computer.")
            return
        }
        when (envelope) {
            is MessageEnvelope.LinkWelcome -> active?.welcome?.complete(envelope.accepted)
            // The computer unlinked itself.
            MessageEnvelope.LinkUnlinked -> if (from == linked) { computerUnlinkedItself(from, "its notice") }
            // The computer asks for the snapshot.
            MessageEnvelope.LinkCatchUp -> scope.launch { if (from == linked) sendSnapshot(from) }
            // An ack with seq 0 is the snapshot's; any other one is for an update.
            is MessageEnvelope.LinkUpdateAck -> if (from == linked) {
                // Seq 0 is SNAPSHOT_SEQ, the seq the snapshot is built with.
                if (envelope.linkSeq == SNAPSHOT_SEQ) {
                    host.setSynced(from)
                    sync.snapshotAcknowledged()
                    Log.d(TAG, "The computer has the snapshot.")
                    sync.compare()
                } else sync.acknowledged(envelope.linkSeq)
            }
            // The computer asks for a chat file.
            is MessageEnvelope.LinkFileRequest ->
                if (from == linked) scope.launch { sendChatFile(from, envelope.messageId) }
            // An action the computer wants carried out on the phone.
            is MessageEnvelope.LinkAction -> if (from == linked) onAction(from, envelope)
            else -> Log.d(TAG, "${envelope::class.simpleName} from the computer — not handled in this version.")
        }
    }

    /** Tells the linked computer about an incoming call, once it has the snapshot. */
    fun incomingCall(contactAddressName: String, video: Boolean) {
        scope.launch {
            val computer = linkedAddress() ?: return@launch
            // No call notice goes out before the computer has acknowledged the snapshot.
            if (!host.isSynced(computer)) return@launch
            val json = JSONObject()
                .put("contactAddressName", contactAddressName)
                .put("video", video)
                .toString().toByteArray(Charsets.UTF_8)
            host.deliver(computer, "Call notice", MessageEnvelope.LinkUpdate(0, LinkSync.KIND_INCOMING_CALL, LinkSync.OP_UPSERT, json))
        }
    }

    /** Carries out the computer's action and acknowledges it, also when it failed. */
    private suspend fun onAction(from: String, envelope: MessageEnvelope.LinkAction) {
        try {
            val j = JSONObject(envelope.json.toString(Charsets.UTF_8))
            // Lazy, so kinds whose JSON has no contactAddressName (5, 6, 9, 10, 11) don't throw on
            // reading it.
            val peer by lazy { j.getString("contactAddressName") }
            when (envelope.kind) {
                ACTION_SEND_TEXT -> host.sendText(peer, j.getString("messageId"), j.optLong("timestamp", System.currentTimeMillis()), j.getString("text"))
                // The file itself comes separately: if it is here already it is sent now, otherwise
                // onComputerFile sends it when it arrives.
                ACTION_SEND_FILE -> {
                    val messageId = j.getString("messageId")
                    // Whichever of action and file arrives second sends the file: the action takes
                    // an early file, otherwise records the contact for onComputerFile.
                    synchronized(earlyFiles) {
                        earlyFiles.remove(messageId)?.let { f ->
                            scope.launch { host.sendChatFile(peer, messageId, f.first, f.second, f.third) }
                        } ?: run { announcedFiles[messageId] = peer }
                    }
                }
                ACTION_MARK_READ -> host.markRead(peer)
                // A missing forEveryone counts as true.
                ACTION_DELETE_CHAT -> host.deleteChat(peer, j.optBoolean("forEveryone", true))
                ACTION_CANCEL_MESSAGES -> host.cancelMessages((0 until j.getJSONArray("messageIds").length()).map { j.getJSONArray("messageIds").getString(it) })
                // The code is URL-safe Base64 without padding, unlike the picture in kind 11,
                // which is standard Base64.
                ACTION_ADD_FROM_CODE -> host.addFromCode(Base64.decode(j.getString("code"), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                // Only the fields present are changed.
                ACTION_CHANGE_CONTACT -> {
                    if (j.has("displayName")) host.renameContact(peer, j.optString("displayName"))
                    if (j.has("blocked")) host.setBlocked(peer, j.getBoolean("blocked"))
                    if (j.has("favorite")) host.setFavorite(peer, j.getBoolean("favorite"))
                    // Confirming happens only when confirm is true; a missing or false value never
                    // undoes a confirmation.
                    if (j.optBoolean("confirm")) host.confirmContact(peer)
                }
                ACTION_DELETE_CONTACT -> host.deleteContact(peer)
                ACTION_GROUP -> host.groupAction(j.getString("op"), j)
                ACTION_CHANGE_SETTINGS -> host.applySettings(j.getJSONObject("settings"))
                // Only the fields present are changed; a blank name or a null picture clears it.
                ACTION_OWN_PROFILE -> {
                    if (j.has("displayName")) {
                        val n = j.optString("displayName")
                        host.setOwnName(n.ifBlank { null })
                    }
                    if (j.has("picture")) {
                        host.setOwnPicture(if (j.isNull("picture")) null else Base64.decode(j.getString("picture"), Base64.NO_WRAP))
                    }
                }
                else -> Log.d(TAG, "Action kind ${envelope.kind} from the computer isn't handled in this version.")
            }
        } catch (e: Exception) {
            // Any failure, including a missing or malformed JSON field, ends here and still falls
            // through to the ack.
            Log.w(TAG, "Action ${envelope.actionId} from the computer couldn't be carried out: ${e.message}")
        }
        // The computer gets the ack either way.
        host.send(from, MessageEnvelope.LinkActionAck(envelope.actionId))
    }

    /**
     * A chat file from the computer: if its action has come already, it is sent at once; otherwise it
     * is kept briefly for the action.
     */
    fun onComputerFile(messageId: String, fileName: String, mimeType: String, bytes: ByteArray) {
        synchronized(earlyFiles) {
            val to = announcedFiles.remove(messageId)
            if (to != null) {
                scope.launch { host.sendChatFile(to, messageId, fileName, mimeType, bytes) }
                return
            }
            earlyFiles[messageId] = Triple(fileName, mimeType, bytes)
        }
        // An early file is dropped after 60 s; if its action comes later, only the contact is
        // recorded and the file is not sent.
        scope.launch { delay(EARLY_FILE_KEEP_MS); earlyFiles.remove(messageId) }
    }

    private val announcedFiles = ConcurrentHashMap<String, String>()
    private val earlyFiles = ConcurrentHashMap<String, Triple<String, String, ByteArray>>()

    // Sends to the computer go one at a time.
    private val sendLock = Mutex()

    /**
     * Runs a send under [sendLock]. The host is told syncing while sends run, and told to stop
     * [IDLE_STOP_MS] after the last one ended.
     */
    private suspend fun sending(block: suspend () -> Unit) {
        sendLock.withLock {
            // A stop scheduled by the previous send is cancelled, so syncing(false) can't fire
            // while this send runs.
            idleStop?.cancel()
            if (busy++ == 0) host.syncing(true)
            try {
                block()
            } catch (e: Exception) {
                Log.e(TAG, "Sending to the computer failed", e)
            } finally {
                // syncing(false) comes only after 30 s without a new send starting; each new send
                // cancels the pending stop.
                if (--busy == 0) idleStop = scope.launch {
                    delay(IDLE_STOP_MS)
                    host.syncing(false)
                }
            }
        }
    }
    /**
     * busy and idleStop are only read and written while sendLock is held.
     */
    private var busy = 0
    private var idleStop: Job? = null

    private suspend fun sendChatFile(address: String, messageId: String) {
        sending {
            // The link may have been unlinked while the computer was still asking.
            if (linkedAddress() != address) return@sending
            val file = host.chatFile(messageId)
            if (file == null) {
                // The file is gone on the phone.
                host.deliver(address, "File gone", MessageEnvelope.LinkFileGone(messageId))
                return@sending
            }
            val ok = host.sendFile(address, messageId, file.first, file.second, file.third)
            Log.d(TAG, "File $messageId (${file.third.size} bytes) to the computer: ${if (ok) "sent" else "not sent — it asks again"}.")
        }
    }

    internal suspend fun sendSnapshot(address: String) {
        sending {
            // The computer has the snapshot already.
            if (host.isSynced(address)) return@sending
            // The link could have been unlinked in the meantime.
            if (linkedAddress() != address) return@sending
            // The same records are used for the snapshot and passed to snapshotMade, so the sync
            // state matches exactly what the snapshot holds.
            val records = sync.records()
            val bytes = host.linkSnapshot(SNAPSHOT_SEQ, records)
            sync.snapshotMade(records)
            // A fresh id for each attempt, so a repeated snapshot is never mistaken for an earlier
            // one.
            val messageId = "link-snapshot-${UUID.randomUUID()}"
            val ok = host.sendFile(address, messageId, "snapshot", SNAPSHOT_MIME, bytes)
            Log.d(TAG, "Snapshot (${bytes.size} bytes) to the computer: ${if (ok) "sent" else "not sent — it asks again"}.")
        }
    }

    private companion object {
        /**
         * Must stay 0: an ack with seq 0 is taken as the snapshot's in onEnvelope.
         */
        const val SNAPSHOT_SEQ = 0L
        /**
         * The wait starts after the hellos, which take about 3 × 300 ms.
         */
        const val WELCOME_TIMEOUT_MS = 120_000L
        const val HELLO_GAP_MS = 300L
        const val HELLO_REPEATS = 3
        /**
         * This gives the LinkUnlinked reply time to go out before the computer stops being a link
         * device.
         */
        const val UNLINKED_TELL_MS = 5_000L
        const val EARLY_FILE_KEEP_MS = 60_000L
        const val IDLE_STOP_MS = 30_000L
        const val LINK_VERSION = 1
        const val TAG = "JalneViaLink"

        /** MIME type of a snapshot file. */
        const val SNAPSHOT_MIME = "application/x-jalnevia-link-snapshot"

        // Action kinds of the computer (MessageEnvelope.LinkAction) and their JSON fields:
        // 1 send text {contactAddressName, messageId, timestamp, text}
        // 2 send file {contactAddressName, messageId} — the bytes come as a separate file
        // 3 mark read {contactAddressName} 4 delete chat {contactAddressName, forEveryone}
        // 5 cancel messages {messageIds[]} 6 add from code {code: base64}
        // 7 change contact {contactAddressName, displayName?, blocked?, favorite?, confirm?}
        // 8 delete contact {contactAddressName}
        // 9 group {op, ...}
        // 10 change settings {settings: JSON}
        // 11 change own profile {displayName?, picture?: base64 or null}
        const val ACTION_SEND_TEXT = 1
        const val ACTION_SEND_FILE = 2
        const val ACTION_MARK_READ = 3
        const val ACTION_DELETE_CHAT = 4
        const val ACTION_CANCEL_MESSAGES = 5
        const val ACTION_ADD_FROM_CODE = 6
        const val ACTION_CHANGE_CONTACT = 7
        const val ACTION_DELETE_CONTACT = 8
        const val ACTION_GROUP = 9
        const val ACTION_CHANGE_SETTINGS = 10
        const val ACTION_OWN_PROFILE = 11
    }
}
