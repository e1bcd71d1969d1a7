package nl.jalnevia.app

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import nl.jalnevia.app.backup.AutoBackup
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.backup.ProfileWipe
import nl.jalnevia.app.call.CallManager
import nl.jalnevia.app.crypto.GlareRule
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.InstallClaim
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.crypto.SignalKind
import nl.jalnevia.app.crypto.SignalingCodec
import nl.jalnevia.app.crypto.SignalingMessage
import nl.jalnevia.app.crypto.UnsupportedPairingCodeException
import nl.jalnevia.app.crypto.isLink
import nl.jalnevia.app.data.AppLockSession
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.FileMessageStatus
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.data.db.PendingOutgoingEntity
import nl.jalnevia.app.data.db.PendingOutgoingKind
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.group.GroupQr
import nl.jalnevia.app.link.LinkCode
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.link.LinkSync
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.notifications.NotificationHelper
import nl.jalnevia.app.pairing.ShareCode
import nl.jalnevia.app.push.PushPayload
import nl.jalnevia.app.push.PushRegistrar
import nl.jalnevia.app.push.PushSender
import nl.jalnevia.app.transfer.TRANSFER_MIME
import nl.jalnevia.app.transfer.TransferState
import nl.jalnevia.app.transport.FileTransferManager
import nl.jalnevia.app.transport.Frame
import nl.jalnevia.app.transport.WebRtcTransport
import nl.jalnevia.app.ui.common.NoticeCenter
import nl.jalnevia.app.update.UpdateManager
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.unifiedpush.android.connector.UnifiedPush

/**
 * The application controller: owns the long-lived managers (session crypto, WebRTC transport,
 * file transfer, groups, identity, ntfy, link, update/backup) and wires them together.
 */
@Suppress("LargeClass", "TooManyFunctions")
class AppController(
    internal val scope: CoroutineScope,
    internal val context: Context,
    internal val identityManager: IdentityManager,
    internal val identityRepository: IdentityRepository,
    internal val contactRepository: ContactRepository,
    internal val messageRepository: MessageRepository,
    internal val pendingOutgoingRepository: PendingOutgoingRepository,
    groupDao: GroupDao,
    var myIdentityCode: String,
    /** A peer's identity became known. */
    var onPeerIdentityKnown: () -> Unit = {},
    /** A Signal session was established. */
    var onSessionEstablished: () -> Unit = {},
    /** A pairing was rejected. */
    var onPairingRejected: (String) -> Unit = {},
    /** The peer's state was cleared. */
    var onPeerCleared: () -> Unit = {},
) {
    @Volatile
    private var activeTransfer: ActiveTransfer? = null

    /** Read on the WebRTC callback thread. Debug-only: drops the next incoming bundle. */
    @Volatile
    var debugDropNextBundle: Boolean = false

    @Volatile
    var debugSkipPictureSendsUntil: Long = 0L

    private var peerIdentity: PairingIdentity? = null

    fun getPeerAddressName(): String? = peerIdentity?.addressName

    internal var selfNtfyBlockedUntil: Long? = null

    // Address name of the chat currently on screen, or null; switching to a chat marks it read.
    var visibleContactAddressName: String? = null
        set(value) {
            // Setting null or the same address name again never marks anything read; only
            // switching to a different, non-null chat does.
            val changed = value != field && value != null
            field = value
            if (changed) scope.launch { markChatRead(value!!) }
        }

    /** This install's own claim, built once by [ownInstallClaim]. */
    private var cachedInstallClaim: InstallClaim? = null

    /** Set when another phone has taken over this profile; see [onSupersededSignal]. */
    @Volatile
    internal var superseded: Boolean = false

    /** Set by [haltForRestart]; no more signals or connections after that. */
    @Volatile private var halted = false

    private var deliveryJob: Job? = null
    private var outgoingDelivery: OutgoingDelivery? = null

    /** Per-contact Signal session managers, in memory, keyed by addressName. */
    internal val sessionManagers: MutableMap<String, SessionManager> = ConcurrentHashMap()

    val sendState = mutableStateOf<SendState>(SendState.Idle)

    /** Bumped to refresh the chat view's delivery checkmarks. */
    val deliveredTick = mutableIntStateOf(0)

    /** Transient status notices. */
    val notices = NoticeCenter(scope)
    /** Retry/backoff timing, kept in sync with the stored settings. */
    internal var retrySettings: RetrySettings = RetrySettings.DEFAULT
    private val pendingAckResends = mutableMapOf<String, Job>()
    private val nameRequestJobs = mutableMapOf<String, Job>()
    private val profilePictureRequestJobs = mutableMapOf<String, Job>()
    private val threadDeleteRequestJobs = mutableMapOf<String, Job>()

    /** Pending outgoing read-receipt jobs, per contact. */
    internal val readReceiptJobs = mutableMapOf<String, Job>()

    /** Pending profile refresh jobs, per contact. */
    private val profileRefreshJobs = mutableMapOf<String, Job>()

    /** Message ids of profile picture requests still pending. */
    internal val pendingProfilePictureRequestIds = mutableSetOf<String>()

    private val pendingIncomingData: MutableMap<String, MutableList<ByteArray>> = ConcurrentHashMap()
    private val lastSessionResyncSentAt = mutableMapOf<String, Long>()

    /** Serializes push channel announcements. */
    private val pushAnnounceMutex = Mutex()
    /** Serializes push mark updates. */
    private val pushMarkMutex = Mutex()

    /**
     * The listener also calls fileTransferManager, which is declared below and built after
     * transport because it takes transport as an argument. Keep that order, and remember frames
     * can reach the listener only after construction has passed fileTransferManager's initializer.
     */
    val transport: WebRtcTransport = WebRtcTransport(
        context = context,
        scope = scope,
        listener = object : WebRtcTransport.Listener {
            // Sends under tag 2, the pairing-bundle tag that onFrame routes to
            // handleIncomingBundle on the other side.
            override fun onOpen(addressName: String) {
                // Channel open: send our pairing bundle so the peer can start a session to us.
                transport.send(addressName, Frame.BUNDLE, PairingCodec.encodeBundle(identityManager.createPairingBundle()))
            }
            override fun onClosed(addressName: String) {
                Log.d("JalneViaCrypto", "Connection to $addressName closed — the next send reconnects via push.")
            }
            override fun onFrame(addressName: String, tag: Byte, payload: ByteArray) {
                if (tag == Frame.BUNDLE) {
                    // The flag is reset before returning, so only one bundle is dropped per
                    // arming.
                    if (debugDropNextBundle) {
                        debugDropNextBundle = false
                        Log.w("JalneViaCrypto", "Debug: dropping this incoming bundle on purpose (simulated lost bundle).")
                        return
                    }
                    handleIncomingBundle(addressName, payload)
                } else if (tag == Frame.SESSION_RESYNC_BUNDLE) {
                    handleSessionResyncRequest(addressName, payload)
                } else if (tag == Frame.DATA) {
                    onDataReceived(addressName, payload)
                } else if (tag == Frame.FILE_CHUNK) {
                    fileTransferManager.handleIncomingChunk(addressName, payload)
                } else if (tag == Frame.FILE_DONE) {
                    fileTransferManager.handleTransferDone(payload)
                } else {
                    Log.w("JalneViaCrypto", "Unrecognized frame tag $tag (${payload.size}B) from $addressName — ignoring.")
                }
            }
        },
        // A link stays in use while a file transfer or a call with that peer is running.
        keepOpen = { fileTransferManager.isActive(it) || callManager.isInCallWith(it) },
    )

    internal val fileTransferManager: FileTransferManager = FileTransferManager(
        scope = scope,
        transport = transport,
        sessionFor = { sessionManagers[it] },
        onFileReceived = { addressName, messageId, fileName, mimeType, bytes, verified ->
            if (mimeType == TRANSFER_MIME) {
                // A profile snapshot is handed to the waiting receiver, or null when it failed verification.
                val transfer = activeTransfer
                // A profile snapshot is accepted only while we are receiving one from this same
                // peer; an unverified one completes the wait with null instead of leaving it
                // hanging.
                if (transfer?.role == TransferCode.Role.RECEIVE && transfer.peer.addressName == addressName) {
                    transfer.snapshot.complete(if (verified) bytes else null)
                } else {
                    Log.w(TAG, "A profile transfer from $addressName arrived while not receiving one — dropped.")
                }
            } else {
                // A linked computer's files are routed before the profile-picture check, so a
                // matching request id from that device never reaches storeProfilePicture.
                val known = contactsCache.find { it.addressName == addressName }
                if (known?.linkDevice == true) {
                    // Files from a linked computer go to the LinkManager instead of the chat.
                    if (verified) {
                        link.onComputerFile(messageId, fileName, mimeType, bytes)
                    } else {
                        Log.e(TAG, "A file from the linked computer failed its SHA-256 check — dropped.")
                    }
                } else if (pendingProfilePictureRequestIds.contains(messageId)) {
                    // The id leaves the pending set once stored, which ends the request's burst.
                    if (verified) scope.launch {
                        storeProfilePictureAndMarkDelivered(addressName, messageId, bytes)
                        pendingProfilePictureRequestIds.remove(messageId)
                    }
                    else Log.e(TAG, "Received a profile picture from $addressName but SHA-256 verification failed — discarding.")
                } else if (!verified) {
                    Log.e(TAG, "Received $fileName from $addressName but SHA-256 verification failed — not saving or recording.")
                } else {
                    scope.launch { saveReceivedFile(addressName, messageId, fileName, mimeType, bytes) }
                }
            }
        },
    )

    val callManager = CallManager(context, scope, messageRepository, CallManagerSignaling(this))

    val groups: GroupManager = GroupManager(
        context, scope, groupDao, contactRepository, pendingOutgoingRepository, identityRepository,
        object : GroupManager.Host {
            override val myAddress: String get() = identityManager.addressName
            override fun signingKey(): ECPrivateKey = identityManager.store.identityKeyPair.privateKey
            override fun selfIdentity(): PairingIdentity = PairingCodec.decodeIdentity(myIdentityCode)
            override fun sendDirect(addressName: String, envelope: MessageEnvelope): Boolean =
                sendEnvelope(addressName, envelope)
            override fun startDelivery(addressNames: List<String>) = startGroupDelivery(addressNames)
            override fun notice(text: String) { notices.show(text) }
            override fun requestProfilePicture(addressName: String) = requestProfilePictureRefresh(addressName)
        }
    )

    /** Snapshot of the current contacts, kept in sync by [contactRepository] observer. */
    internal var contactsCache: List<ContactEntity> = emptyList()

    /**
     * Kotlin runs initializers in textual order, so properties declared after this block
     * (readMarkLock, signalLocks, linkSync, link, updates and the rest) are still unset while it
     * runs. Code that runs synchronously here must not touch them.
     */
    init {
        scope.launch { messageRepository.failStuckSendingFiles() }
        scope.launch { selfCheckNtfyQuota() }
        // Every five minutes, re-check the ntfy quota while this device's own channel is blocked.
        scope.launch {
            // The loop never exits on its own; it stops only when scope is cancelled, because
            // delay throws then.
            while (true) {
                delay(300_000L)
                if (isSelfNtfyBlockedNow()) selfCheckNtfyQuota()
            }
        }
        scope.launch {
            // The cache is replaced wholesale on each emission and stays empty until the first one
            // arrives.
            contactRepository.observeAll().collect(ContactsCollector(this@AppController))
        }
        // combine emits only once both flows have emitted, then again whenever either one changes.
        scope.launch {
            combine(
                identityRepository.observeDisplayName(),
                identityRepository.observePushRegistration(),
            ) { displayName, registration -> displayName to registration }
                .collect(PushRegistrationCollector(this@AppController))
        }
        scope.launch {
            identityRepository.observeRetrySettings().collect(RetrySettingsCollector(this@AppController))
        }
        scope.launch {
            identityRepository.observeNtfyQuotaBlockedUntil().collect(SelfNtfyBlockedUntilCollector(this@AppController))
        }
        scope.launch {
            identityRepository.observeSupersededAt().collect(SupersededCollector(this@AppController))
        }
        scope.launch {
            // The typed combine overloads take at most five flows, so the three lock settings are
            // packed into a Triple first so that all six fit.
            combine(
                combine(
                    identityRepository.observeAppLockEnabled(),
                    identityRepository.observeAppLockTimeoutMinutes(),
                    identityRepository.observeAppLockRequiredToAnswerCalls(),
                ) { enabled, timeoutMinutes, requiredToAnswerCalls ->
                    Triple(enabled, timeoutMinutes, requiredToAnswerCalls)
                },
                identityRepository.observeAppLockShowCaller(),
                identityRepository.observeAppLockCredentialType(),
                identityRepository.observeAppLockBiometricsEnabled(),
            ) { (enabled, timeoutMinutes, requiredToAnswerCalls), showCaller, credentialType, biometricsEnabled ->
                AppLockSession.Settings(enabled, timeoutMinutes, requiredToAnswerCalls, showCaller, credentialType, biometricsEnabled)
            }.collect(AppLockSettingsApplier)
        }
        groups.start()
        // Retry loop: every 15 seconds, one tick; a failing tick is logged and the loop goes on.
        scope.launch {
            while (true) {
                // The delay comes first, so the first tick runs 15 seconds after start rather than
                // at once.
                delay(15_000L)
                try {
                    retryLoopTick()
                } catch (e: Exception) {
                    Log.e("JalneViaCrypto", "Retry loop tick failed", e)
                }
            }
        }
    }

    /** Serialises [markChatRead] passes so the mark-read + receipt stage is atomic and concurrent
     * chat-opens can't stage duplicate receipts. */
    private val readMarkLock = Mutex()

    /** Per-peer locks serializing Signal session operations. */
    private val signalLocks = ConcurrentHashMap<String, Mutex>()
    /** Progress of the running transfer. */
    val transferState = MutableStateFlow<TransferState>(TransferState.Idle)

    /**
     * Sync starts here during construction, so its observers run before link is built.
     */
    private val linkSync: LinkSync = LinkSync(
        scope,
        database = { DatabaseHolder.get(context) },
        host = AppControllerLinkSyncHost(this),
    ).also { it.start() }

    val link: LinkManager = run {
        val manager = LinkManager(scope, AppControllerLinkHost(this), linkSync)
        manager
    }

    /** Per-contact createdAt of the last offer handled — a push can arrive late. */
    private val lastOfferCreatedAt: MutableMap<String, Long> = mutableMapOf()
    /** Keys of signals being sent in the background, so each one is in flight only once. */
    private val signalsInFlight = java.util.Collections.synchronizedSet(HashSet<String>())
    private val restartJobs = mutableMapOf<String, Job>()
    /**
     * Label of the notification app a switch is in progress to, or null when no switch runs.
     */
    val notificationAppSwitching: MutableState<String?> = mutableStateOf(null)
    val updates: UpdateManager = UpdateManager(context, identityRepository, scope)

    val backups: BackupManager = BackupManager(context, identityRepository)
    private val lastConnectionResetAt = mutableMapOf<String, Long>()

    private fun notifyFailure(text: String) {
        notices.show(text)
    }

    private fun isSelfNtfyBlockedNow(): Boolean {
        val until = selfNtfyBlockedUntil
        // Null means not blocked; a blocked-until time equal to now also counts as expired.
        return until != null && until > System.currentTimeMillis()
    }

    internal fun isLinkAlive(addressName: String) = transport.isOpen(addressName)

    private fun onDataReceived(addressName: String, data: ByteArray) {
        val session = sessionManagers[addressName]
        if (session == null) {
            Log.w(TAG, "Received ${data.size}B of data from $addressName with no active session yet — buffering.")
            val pending = pendingIncomingData.getOrPut(addressName) { mutableListOf() }
            // Only the first buffered packet starts the repair timer; once the repair clears the
            // buffer, the next arrival starts a new one.
            if (pending.isEmpty()) repairOneSidedSessionIfStillMissing(addressName)
            // At most 20 packets are buffered per peer; anything past that is dropped without a
            // log entry.
            if (pending.size < 20) pending.add(data)
            return
        }
        decryptAndHandleIncoming(session, addressName, data)
    }

    /** Verifies a peer's pre-key bundle against the stored contacts and establishes an outgoing session with it. */
    private fun handleIncomingBundle(addressName: String, data: ByteArray) {
        try {
            val bundle = PairingCodec.decodeBundle(data)
            val incomingIdentityKeyBytes = bundle.identityKey.serialize()

            val known = contactsCache.find { it.identityKeyBytes.contentEquals(incomingIdentityKeyBytes) }
            if (known == null) {
                Log.e(TAG, "Received a bundle whose identity key doesn't match any stored contact — ignoring.")
                return
            }
            // The key match alone could let one contact's bundle set up a session on another
            // contact's connection, so the connection's address name must match too.
            if (known.addressName != addressName) {
                Log.e(TAG, "Bundle on $addressName's connection carries ${known.addressName}'s identity key — ignoring.")
                return
            }
            if (known.isBlocked) return

            val peerIdentity = contactRepository.toPairingIdentity(known)
            // A second bundle never replaces an existing session; a resync has to remove the old
            // session first.
            if (sessionManagers.containsKey(peerIdentity.addressName)) {
                Log.d(TAG, "Ignoring redundant bundle from ${peerIdentity.addressName} — session already established.")
                return
            }
            val session = SessionManager(identityManager, peerIdentity.addressName)
            session.establishOutgoing(bundle)
            // The session is stored only after establishOutgoing returns, so a throwing bundle
            // leaves no half-built session behind.
            sessionManagers[peerIdentity.addressName] = session
            Log.d(TAG, "Session established with verified peer ${peerIdentity.addressName}")
            if (!known.hasConnected) scope.launch { contactRepository.setHasConnected(peerIdentity.addressName) }

            // The callback fires only when the session is with the currently selected peer; other
            // peers still get the flush below.
            if (peerIdentity.addressName == this.peerIdentity?.addressName) onSessionEstablished()
            flushPendingOnSession(peerIdentity.addressName)

            // Only now — a session exists, so this can be decrypted and handled.
            pendingIncomingData.remove(peerIdentity.addressName)?.forEach { decryptAndHandleIncoming(session, peerIdentity.addressName, it) }
        } catch (e: Exception) {
            // Decode and session errors are logged and swallowed, so a bad bundle never takes down
            // the data callback.
            Log.e(TAG, "Bundle processing failed", e)
        }
    }

    /** Replaces a stale session with the peer's new bundle and answers with our own bundle. */
    private fun handleSessionResyncRequest(addressName: String, data: ByteArray) {
        Log.w(TAG, "Session resync bundle from $addressName — our previous session for them was stale, replacing it.")
        // Without this removal, handleIncomingBundle would treat the new bundle as redundant and
        // keep the stale session.
        sessionManagers.remove(addressName)
        handleIncomingBundle(addressName, data)
        // Our fresh bundle is sent whether or not the incoming one was accepted above.
        transport.send(addressName, Frame.BUNDLE, PairingCodec.encodeBundle(identityManager.createPairingBundle()))
    }

    /** If data keeps arriving without a session for 2 seconds, drops it and asks the peer for a resync. */
    private fun repairOneSidedSessionIfStillMissing(addressName: String) {
        scope.launch {
            delay(2000L)
            // The retry is skipped if a bundle arrived during the delay, or if the buffer was
            // already consumed.
            if (sessionManagers[addressName] == null) {
                val pending = pendingIncomingData[addressName]
                if (!pending.isNullOrEmpty()) {
                    Log.w(TAG, "Still no session with $addressName 2000 ms after their data started arriving — one-sided handshake, asking for a resync.")
                    // Buffered packets are discarded rather than kept, since they belong to the
                    // stale handshake the resync replaces.
                    pendingIncomingData.remove(addressName)
                    requestSessionResyncWith(addressName)
                }
            }
        }
    }

    fun sendFile(fileName: String, mimeType: String, bytes: ByteArray) {
        if (refuseWhileSuperseded()) return
        // Refresh the quota state in the background; the check below uses
        // whatever value is already known.
        scope.launch { selfCheckNtfyQuota() }
        if (isSelfNtfyBlockedNow()) {
            notifyFailure(
                "Can't send right now — your own ntfy registration is blocked " +
                    "until its daily limit resets."
            )
            return
        }
        scope.launch {
            // The setting is in megabytes and the multiplication is done in Long, so 25 MB gives
            // 26,214,400 bytes without Int overflow.
            val maxBytes = identityRepository.observeMaxFileSizeMb().first() * 1024L * 1024L
            if (bytes.size > maxBytes) {
                notifyFailure(
                    "That file is larger than the current ${maxBytes / (1024 * 1024)}MB limit — " +
                        "change it in Settings if you want to try anyway."
                )
                return@launch
            }
            // The id is chosen before saving, so the local copy and the message row are keyed by
            // the same value.
            val messageId = UUID.randomUUID().toString()
            val localPath = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                saveSentFile(messageId, fileName, bytes)
            }
            beginFileSend(
                messageId = messageId,
                fileName = fileName,
                mimeType = mimeType,
                fileSizeBytes = bytes.size.toLong(),
                localPath = localPath,
                fileBytes = bytes,
            )
        }
    }

    /**
     * Re-sends a previously sent file message (`originalMessageId`) under a
     * new message id, reading its bytes back from the local copy. Does
     * nothing when the message or its local copy is missing.
     */
    fun resendFile(originalMessageId: String) {
        if (refuseWhileSuperseded()) return
        scope.launch { selfCheckNtfyQuota() }
        if (isSelfNtfyBlockedNow()) {
            notifyFailure(
                "Can't retry right now — your own ntfy registration is blocked until " +
                    "its daily limit resets."
            )
            return
        }
        scope.launch {
            val failed = messageRepository.getByMessageId(originalMessageId)
            if (failed == null) {
                Log.w("JalneViaCrypto", "resendFile: original message $originalMessageId not found.")
                return@launch
            }
            val localPath = failed.localPath ?: return@launch // No local copy left: nothing to retry from.
            // If the local copy can't be read, the retry is dropped with only a log entry, and no
            // row is created.
            val bytes = try {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    File(localPath).readBytes()
                }
            } catch (e: Exception) {
                Log.e("JalneViaCrypto", "resendFile: couldn't re-read $localPath", e)
                return@launch
            }
            // A fresh id leaves the original failed row untouched, and the retry gets its own row.
            val newMessageId = UUID.randomUUID().toString()
            // Missing metadata falls back to a generic name and type, and to the size of the bytes
            // just read.
            beginFileSend(
                messageId = newMessageId,
                fileName = failed.fileName ?: "file",
                mimeType = failed.mimeType ?: "application/octet-stream",
                fileSizeBytes = failed.fileSizeBytes ?: bytes.size.toLong(),
                localPath = localPath,
                fileBytes = bytes,
            )
        }
    }

    internal suspend fun beginFileSend(
        messageId: String,
        fileName: String,
        mimeType: String,
        fileSizeBytes: Long,
        localPath: String?,
        fileBytes: ByteArray,
        target: PairingIdentity? = peerIdentity,
    ) {
        // The target defaults to peerIdentity as read when this call starts. With no open chat it
        // is null, and the send stops before any message row is written.
        val peer = target ?: run {
            notifyFailure("No active chat — open a chat with someone first.")
            return
        }
        // The row is written as SENDING before the link check so that a failed reconnect has a row
        // to mark FAILED.
        messageRepository.recordFile(
            contactAddressName = peer.addressName,
            messageId = messageId,
            timestamp = System.currentTimeMillis(),
            outgoing = true,
            fileName = fileName,
            mimeType = mimeType,
            fileSizeBytes = fileSizeBytes,
            localPath = localPath,
            status = FileMessageStatus.SENDING,
        )
        // Without a live session, reconnect via push before sending.
        if (sessionManagers[peer.addressName] == null || !isLinkAlive(peer.addressName)) {
            // A reconnect is attempted both when no SessionManager exists for this pairing and
            // when one exists but its link is down.
            Log.d(
                "JalneViaCrypto",
                "No live link to ${peer.addressName} — reconnecting via push before sending $fileName.",
            )
            resetConnection(peer.addressName)
            // A transfer can't start without a session, so mark the row
            // FAILED instead of leaving it at SENDING.
            if (!waitForReconnect(peer)) {
                Log.w(
                    "JalneViaCrypto",
                    "File send $messageId to ${peer.addressName}: couldn't establish a session — giving up.",
                )
                messageRepository.updateFileStatus(messageId, FileMessageStatus.FAILED)
                return
            }
        }

        fileTransferManager.sendFile(
            addressName = peer.addressName,
            messageId = messageId,
            fileName = fileName,
            mimeType = mimeType,
            fileBytes = fileBytes,
            onResult = { delivered ->
                // The result is recorded in a coroutine on `scope`.
                scope.launch { FileSendStatusUpdater(this@AppController, messageId, delivered)(this) }
            },
        )
    }

    private fun decryptAndHandleIncoming(sm: SessionManager, addressName: String, bs: ByteArray) {
        try {
            // This shadows the ciphertext parameter with the plaintext.
            val bs = sm.decrypt(bs)
            val env = MessageEnvelopeCodec.decode(bs)
            // Once a peer is linked as one of our own devices, only the link protocol is
            // accepted from them.
            val contact = contactsCache.firstOrNull { it.addressName == addressName }
            // The check runs only after a successful decrypt. An unknown contact (null) is not
            // treated as a linked device.
            if (contact?.linkDevice == true && !env.isLink()) {
                Log.w("JalneViaCrypto",
                    "Ignoring ${env::class.simpleName} from our linked computer $addressName.")
                return
            }
            when (env) {
                is MessageEnvelope.Chat -> onChatReceived(addressName, env)
                is MessageEnvelope.Receipt -> onReceiptReceived(addressName, env)
                is MessageEnvelope.NameRequest -> onNameRequestReceived(addressName, env)
                is MessageEnvelope.NameResponse -> onNameResponseReceived(addressName, env)
                is MessageEnvelope.ProfilePictureRequest ->
                    onProfilePictureRequestReceived(addressName, env)
                is MessageEnvelope.ProfilePictureResponse ->
                    onProfilePictureResponseReceived(addressName, env)
                is MessageEnvelope.ThreadDeleteRequest -> onThreadDeleteRequestReceived(addressName, env)
                is MessageEnvelope.ThreadDeleteAck -> onThreadDeleteAckReceived(addressName, env)
                is MessageEnvelope.ProfileRefreshRequest ->
                    onProfileRefreshRequestReceived(addressName, env)
                is MessageEnvelope.ProfileRefreshResponse ->
                    onProfileRefreshResponseReceived(addressName, env)
                is MessageEnvelope.FileTransfer ->
                    Log.w(
                        "JalneViaCrypto",
                        "Received a FileTransfer envelope via the single-packet path — unexpected, ignoring."
                    )
                is MessageEnvelope.FileIntegrityFailed -> onFileIntegrityFailedReceived(env)
                is MessageEnvelope.TransferReceived -> {
                    // Read the volatile field once, so the checks and complete() act on the same
                    // transfer even if it is replaced meanwhile.
                    val transfer = activeTransfer
                    // This completes only for the sending side of the matching peer and file hash.
                    // A stale or foreign receipt is ignored.
                    if (transfer != null && transfer.role == TransferCode.Role.SEND &&
                        transfer.peer.addressName == addressName && transfer.sha256 == env.sha256
                    ) {
                        transfer.received?.complete(Unit)
                    }
                }
                is MessageEnvelope.TransferFinished -> {
                    val transfer = activeTransfer
                    // The receiving side matches on role and peer only; TransferFinished carries
                    // no hash check here.
                    if (transfer != null && transfer.role == TransferCode.Role.RECEIVE &&
                        transfer.peer.addressName == addressName
                    ) {
                        transfer.finished?.complete(Unit)
                    }
                }
                is MessageEnvelope.TransferHello -> Log.w(
                    "JalneViaCrypto",
                    "Ignoring a TransferHello from $addressName — this phone shows no Transfer QR."
                )
                // This is an object case, matched by equality rather than by type.
                MessageEnvelope.ProfilePictureChanged -> onProfilePictureChangedReceived(addressName)
                is MessageEnvelope.Group -> groups.onEnvelope(addressName, env)
                is MessageEnvelope.GroupAck -> groups.onAck(addressName, env.deliveryId)
                is MessageEnvelope.ReadReceipt -> onReadReceiptReceived(addressName, env)
                is MessageEnvelope.ReadReceiptAck -> onReadReceiptAckReceived(addressName, env)
                is MessageEnvelope.LinkHello,
                is MessageEnvelope.LinkOwner,
                is MessageEnvelope.LinkWelcome,
                is MessageEnvelope.LinkUpdate,
                is MessageEnvelope.LinkUpdateAck,
                is MessageEnvelope.LinkAction,
                is MessageEnvelope.LinkActionAck,
                MessageEnvelope.LinkCatchUp,
                is MessageEnvelope.LinkFileRequest,
                is MessageEnvelope.LinkFileGone,
                MessageEnvelope.LinkUnlinked ->
                    scope.launch { link.onEnvelope(addressName, env) }
                is MessageEnvelope.Unknown ->
                    Log.w(
                        "JalneViaCrypto",
                        "Ignoring an envelope of unknown type ${env.type} from $addressName (sent by a newer version?)."
                    )
                is MessageEnvelope.CallInvite,
                is MessageEnvelope.CallRinging,
                is MessageEnvelope.CallAnswer,
                is MessageEnvelope.CallEnd,
                is MessageEnvelope.CallRestart,
                is MessageEnvelope.CallMediaState -> callManager.onEnvelope(addressName, env)
            }
        } catch (e: Exception) {
            // Decrypt/decode failed: offer the peer a fresh session.
            Log.e("JalneViaCrypto", "Decrypt/decode failed", e)
            // This catch also covers the synchronous parts of the dispatch, so an exception thrown
            // by a handler triggers a resync just like a failed decrypt.
            requestSessionResyncWith(addressName)
        }
    }

    // MARK: - Session resync

    /** Send a peer our current pairing bundle after an undecryptable packet, at most once every 3 seconds. */
    private fun requestSessionResyncWith(addressName: String) {
        // When the transport is closed nothing is sent or recorded, so the 3-second window only
        // starts once a bundle actually goes out.
        if (transport.isOpen(addressName)) {
            val currentTime = System.currentTimeMillis()
            val last = lastSessionResyncSentAt[addressName] ?: 0L
            // The throttle is per address: with failures at 10000, 12000 and 13000 ms, bundles go
            // out at 10000 and 13000 only. A missing entry counts as 0, so the first failure
            // always sends.
            if (currentTime - last < 3000) return
            lastSessionResyncSentAt[addressName] = currentTime
            Log.w(
                "JalneViaCrypto",
                "Requesting a session resync with $addressName — sending them our current bundle."
            )
            val bundle = identityManager.createPairingBundle()
            transport.send(addressName, Frame.SESSION_RESYNC_BUNDLE, PairingCodec.encodeBundle(bundle))
        }
    }

    private fun onChatReceived(addressName: String, env: MessageEnvelope.Chat) {
        Log.d("JalneViaCrypto", "Decrypted a chat message from $addressName.")

        scope.launch {
            // A group-only contact sending a direct chat is no longer group-only.
            contactsCache.firstOrNull { it.addressName == addressName }?.let {
                if (it.groupOnly) contactRepository.clearGroupOnly(addressName)
            }
            try {
                messageRepository.record(addressName, env.text, false, env.messageId, env.timestamp)
                Log.d("JalneViaCrypto", "Recorded incoming message from $addressName.")
            } catch (e: Exception) {
                Log.e("JalneViaCrypto",
                    "Failed to record incoming message from $addressName — decrypted but not saved", e)
            }
            // This runs after the record attempt and reads the visible contact at that point, so a
            // newly stored message can be marked read.
            if (visibleContactAddressName == addressName) markChatRead(addressName)
        }

        // Ack the delivery.
        startAckResend(addressName, env.messageId)

        // Notify for incoming messages while not actively viewing this contact.
        if (visibleContactAddressName != addressName) {
            // Whether to notify was decided synchronously at receipt, using the visible contact at
            // that moment.
            val contact = contactsCache.firstOrNull { it.addressName == addressName }
            val contactLabel = contactLabel(contact?.displayName)
            scope.launch {
                // Take the preference's current value once per notification.
                val previewsEnabled = identityRepository.observeShowThreadPreview().first()
                NotificationHelper.notifyMessage(
                    context,
                    addressName,
                    contactLabel,
                    env.text,
                    previewsEnabled
                )
            }
        }
    }

    private fun onReceiptReceived(addressName: String, receipt: MessageEnvelope.Receipt) {
        if (receipt.isAckOfAck) {
            // The other side confirms it got our ack — stop re-sending ours.
            Log.d(TAG, "Ack-of-ack for ${receipt.messageId} — stopping our ack resends.")
            // A repeated ack-of-ack finds no job under this id, so remove returns null and nothing
            // is cancelled.
            pendingAckResends.remove(receipt.messageId)?.cancel()
            return
        }
        Log.d(TAG, "Ack for ${receipt.messageId}.")
        // If it confirms the message we are still waiting on, the reliable send is done.
        // (Compared by id, so an ack for an earlier message does not mark the current one delivered.)
        if (outgoingDelivery?.messageId == receipt.messageId) {
            outgoingDelivery = null
            sendState.value = SendState.Idle
            deliveredTick.intValue++
        }
        // Record it as delivered: the outgoing message is looked up by id over the whole outbox,
        // not just the foreground address, and its text is taken from the outbox row itself.
        scope.launch {
            // If no outbox row has this id, nothing is recorded. That is the case for an ack of an
            // already handled message. The ack-of-ack below is still sent.
            val pending = pendingOutgoingRepository.getAll().firstOrNull {
                it.messageId == receipt.messageId
            } ?: return@launch
            // The row is marked delivered before the message is recorded, so a failing record is
            // only logged and not retried here.
            pendingOutgoingRepository.delivered(pending.messageId)
            try {
                messageRepository.record(
                    addressName,
                    pending.text,
                    true,
                    pending.messageId,
                    pending.timestamp,
                )
                Log.d(TAG, "Delivery confirmed for ${pending.messageId} — recorded as sent.")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to record our own delivered message ${pending.messageId}", e)
            }
        }
        // Confirm with an ack-of-ack so the other side stops resending theirs, too.
        sendAckOfAckResend(addressName, receipt.messageId)
    }

    /**
     * The contact asked for our display name: reply with it.
     */
    private fun onNameRequestReceived(addressName: String, request: MessageEnvelope.NameRequest) {
        scope.launch {
            // first() takes the name current at this moment rather than following later changes.
            val displayName = identityRepository.observeDisplayName().first()
            sendEnvelope(addressName, MessageEnvelope.NameResponse(request.requestId, displayName))
        }
    }

    /**
     * Our contact answered with their display name: store it. Only when it actually changed, and
     * name update notifications are enabled, a notification is shown.
     */
    private fun onNameResponseReceived(addressName: String, response: MessageEnvelope.NameResponse) {
        Log.d(TAG, "Name response for ${response.requestId} from $addressName: ${response.displayName}")
        // A duplicate response finds no job to cancel, and the equality check below then skips the
        // notification.
        nameRequestJobs.remove(response.requestId)?.cancel()
        scope.launch {
            // The request id doubles as the outbox id of the name request.
            pendingOutgoingRepository.delivered(response.requestId)
            val contact = contactRepository.getByAddressName(addressName) ?: return@launch
            val oldName = contact.displayName
            if (oldName == response.displayName) return@launch
            contactRepository.setDisplayName(addressName, response.displayName)
            if (identityRepository.observeShowNameUpdateNotifications().first()) {
                NotificationHelper.notifyNameUpdated(
                    context,
                    addressName,
                    contactLabel(oldName),
                    contactLabel(response.displayName),
                )
            }
        }
    }

    private fun onProfilePictureRequestReceived(addressName: String, request: MessageEnvelope.ProfilePictureRequest) {
        scope.launch {
            // For group-only contacts the picture is shared only if sharing in groups is enabled.
            val isContact = contactsCache.firstOrNull { it.addressName == addressName }
            // An address missing from contactsCache counts as not group-only, so the plain picture
            // rule applies.
            val groupOnly = isContact?.groupOnly ?: false
            val picturePath = identityRepository.observeProfilePicturePath().first()
            // Because of the short-circuit, the group-sharing setting is read only for group-only
            // contacts.
            val pictureAllowed = picturePath != null &&
                    (!groupOnly || identityRepository.observeSharePictureInGroups().first())
            val path: String? = if (pictureAllowed) picturePath else null
            // The answer goes out before any file and is sent even without a picture, so the
            // requester learns hasImage either way.
            sendEnvelope(addressName, MessageEnvelope.ProfilePictureResponse(request.requestId, path != null))
            // Until this millisecond timestamp passes, the answer claims an image but no transfer
            // follows.
            if (path != null && System.currentTimeMillis() < debugSkipPictureSendsUntil) {
                // Debug: simulate a failed file transfer.
                Log.w(TAG, "Debug: answered hasImage=true but NOT sending the picture (simulated failed transfer).")
            } else if (path != null) {
                sendProfilePicture(addressName, request.requestId, path)
            }
        }
    }

    /**
     * Sends the profile picture at [path] to [addressName] as a file transfer under [requestId],
     * retrying a failed send up to [retriesLeft] times.
     */
    internal fun sendProfilePicture(
        addressName: String,
        requestId: String,
        path: String,
        retriesLeft: Int = 1,
    ) {
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // An unreadable file ends the send silently with no retry, even though
                // hasImage=true was already answered.
                runCatching { File(path).readBytes() }.getOrNull()
            } ?: return@launch
            fileTransferManager.sendFile(
                addressName,
                requestId,
                "profile.jpg",
                "image/jpeg",
                bytes,
            ) { ok ->
                if (!ok) {
                    // With the default of 1 there are at most two attempts. Each retry reads the
                    // file again.
                    if (retriesLeft > 0) {
                        scope.launch {
                            sendProfilePicture(addressName, requestId, path, retriesLeft - 1)
                        }
                    } else {
                        Log.w(TAG, "Profile picture send to $addressName failed — the requester will ask again.")
                    }
                }
            }
        }
    }

    private fun onProfilePictureResponseReceived(addressName: String, response: MessageEnvelope.ProfilePictureResponse) {
        Log.d(TAG, "Profile picture response for ${response.requestId} from $addressName: hasImage=${response.hasImage}")
        profilePictureRequestJobs.remove(response.requestId)?.cancel()
        scope.launch {
            handleProfilePictureResponse(response, addressName)
        }
    }

    // MARK: - incoming

    // Called when a peer tells us they changed their profile picture. Unless they're blocked,
    // fetch it again.
    private fun onProfilePictureChangedReceived(addressName: String) {
        Log.d("JalneViaCrypto", "$addressName changed their profile picture — fetching it again.")
        scope.launch {
            val contact = contactRepository.getByAddressName(addressName) ?: return@launch
            if (contact.isBlocked) return@launch
            requestProfilePictureRefresh(addressName)
        }
    }

    // A contact said to erase their thread for both of us. Drop it locally and confirm
    // back.
    private fun onThreadDeleteRequestReceived(
        addressName: String,
        request: MessageEnvelope.ThreadDeleteRequest,
    ) {
        scope.launch {
            messageRepository.deleteForContact(addressName)
            pendingOutgoingRepository.deleteForContact(addressName)
            sendEnvelope(addressName, MessageEnvelope.ThreadDeleteAck(requestId = request.requestId))
        }
    }

    // Our thread-delete request reached them — stop retrying it and mark the pending
    // request as delivered.
    private fun onThreadDeleteAckReceived(
        addressName: String,
        ack: MessageEnvelope.ThreadDeleteAck,
    ) {
        Log.d("JalneViaCrypto", "Thread-delete ack for ${ack.requestId} from $addressName.")
        threadDeleteRequestJobs.remove(ack.requestId)?.cancel()
        scope.launch { pendingOutgoingRepository.delivered(ack.requestId) }
    }

    // A contact asked for our current profile. We reply with our display name, push
    // registration and identity key, and whether we allow them to reshare it.
    private fun onProfileRefreshRequestReceived(
        addressName: String,
        request: MessageEnvelope.ProfileRefreshRequest,
    ) {
        scope.launch {
            val displayName = identityRepository.observeDisplayName().first()
            val registration = identityRepository.observePushRegistration().first()
            val doNotReshare = identityRepository.observeDoNotReshareProfile().first()
            sendEnvelope(
                addressName,
                MessageEnvelope.ProfileRefreshResponse(
                    requestId = request.requestId,
                    displayName = displayName,
                    pushEndpoint = registration?.endpoint,
                    pushPubKey = registration?.pubKey,
                    pushAuth = registration?.auth,
                    allowReshare = !doNotReshare,
                    identityKeyBytes = identityManager.store.identityKeyPair.publicKey.serialize(),
                ),
            )

            // Unless we opted out of resharing, notify that our profile was shared with this contact.
            if (!doNotReshare) {
                val contact = contactRepository.getByAddressName(addressName)
                NotificationHelper.notifyProfileReshared(
                    context,
                    addressName,
                    contactLabel(contact?.displayName),
                )
            }
        }
    }

    // The other half of the pull above: the contact's current profile. Stop retrying the
    // request; if they don't allow resharing, report that, otherwise offer what they sent for resharing.
    private fun onProfileRefreshResponseReceived(
        addressName: String,
        response: MessageEnvelope.ProfileRefreshResponse,
    ) {
        Log.d(
            "JalneViaCrypto",
            "Profile-refresh response for ${response.requestId} from $addressName: allowReshare=${response.allowReshare}",
        )
        profileRefreshJobs.remove(response.requestId)?.cancel()

        if (!response.allowReshare) {
            reshareState.value = ReshareState.Failed("This profile can't be shared.")
            return
        }

        scope.launch {
            val existing = contactRepository.getByAddressName(addressName)

            // A blocked contact's response is dropped.
            if (existing == null || existing.isBlocked) return@launch

            handleProfileRefreshResponse(response, addressName)
        }
    }

    // A contact's integrity check on one of our file sends failed. Flip the row to FAILED.
    private fun onFileIntegrityFailedReceived(result: MessageEnvelope.FileIntegrityFailed) {
        Log.w("JalneViaCrypto", "Peer reported a failed integrity check for our file send ${result.messageId} — flipping to FAILED.")
        scope.launch { messageRepository.updateFileStatus(result.messageId, FileMessageStatus.FAILED) }
    }

    // MARK: - ACK resend
    // Resend the receipt for a message five times, a second apart.
    private fun startAckResend(addressName: String, messageId: String) {
        pendingAckResends[messageId]?.cancel()
        pendingAckResends[messageId] = scope.launch {
            var attempt = 0
            while (attempt < 5) {
                sendEnvelope(addressName, MessageEnvelope.Receipt(messageId, false))
                delay(1000)
                attempt++
            }
            pendingAckResends.remove(messageId)
        }
    }

    // Ack the receiver's receipt five times too, a second apart.
    private fun sendAckOfAckResend(addressName: String, messageId: String) {
        scope.launch {
            var attempt = 0
            while (attempt < 5) {
                sendEnvelope(addressName, MessageEnvelope.Receipt(messageId, true))
                delay(1000)
                attempt++
            }
        }
    }

    /**
     * Encrypts the envelope with the contact's session and sends it. Returns false if there is
     * no session or the connection is not open.
     */
    internal fun sendEnvelope(addressName: String, envelope: MessageEnvelope): Boolean {
        val sessionManager = sessionManagers[addressName]
        val connected = transport.isOpen(addressName)
        // Both a session and an open connection are needed; if either is missing, the envelope is
        // dropped with only a warning.
        if (sessionManager == null || !connected) {
            Log.w(
                "JalneViaCrypto",
                "Can't send to $addressName — session=${sessionManager != null}, " +
                    "connection open=$connected."
            )
            return false
        }
        // The whole encoded envelope is encrypted, so none of its fields are sent in plaintext.
        val encrypted = sessionManager.encrypt(MessageEnvelopeCodec.encode(envelope))
        // Kind 1: encrypted envelope.
        return transport.send(addressName, 1, encrypted)
    }

    /** Fans the group sending to all members in the background. */
    private fun startGroupDelivery(addressNames: List<String>) {
        // While silenced, group delivery is skipped for every member and the caller gets no
        // signal.
        if (refuseQuietlyWhileSilenced()) return
        scope.launch { deliverGroupsInChunks(addressNames) }
    }

    /** True while silenced; the caller then skips the work without a notice. */
    private fun refuseQuietlyWhileSilenced(): Boolean =
        silenced

    /** Sets the app lock PIN directly (debug only). */
    fun debugSetLockPin(pin: String) {
        scope.launch {
            identityRepository.setAppLockCredential(SecretType.PIN, pin)
        }
    }

    /**
     * Checks a password/PIN against the app lock — the emergency destruct as a second, hidden
     * credential. A match against the destruct code starts the complete destruct; every other
     * input returns false exactly like a wrong app lock password.
     */
    suspend fun verifyAppLockCredential(secret: String): Boolean {
        // The app lock is checked first, so a secret that matches both unlocks instead of
        // destroying.
        if (identityRepository.verifyAppLockCredential(secret)) return true
        if (identityRepository.verifyDestructCredential(secret)) {
            destruct()
        }
        // Returning false after a destruct makes the destruct code look exactly like a wrong
        // password.
        return false
    }

    /**
     * Emergency destruct: deletes the active groups this profile administers and leaves the other
     * active ones, gives the paired contacts that have a push endpoint up to five seconds of notice,
     * then wipes the profile and restarts the app.
     */
    private suspend fun destruct(): Unit = withContext(NonCancellable) {
        // NonCancellable lets the wipe finish even if the caller's coroutine is cancelled partway
        // through.
        Log.w("JalneViaCrypto", "Destruct code entered — wiping this profile.")
        // Dissolve own groups, leave the others
        runCatching {
            // A failure in this block is only logged, so the notice and the wipe still run.
            val myAddress = identityManager.addressName
            val db = DatabaseHolder.get(context)
            db.groupDao().getAllGroups()
                .filter { it.status == GroupStatus.ACTIVE }
                .forEach { entity ->
                    if (entity.adminAddressName == myAddress) groups.deleteGroup(entity.groupId)
                    else groups.leave(entity.groupId)
                }
        }.onFailure { Log.w("JalneViaCrypto", "Destruct: leaving the groups failed", it) }
        // Only contacts with a push endpoint can be notified; the others are skipped.
        val partners = contactRepository.getAll()
            .filter { it.pushEndpoint != null }
            .map { contactRepository.toPairingIdentity(it) }
        // The notice is cut off after 5 seconds so an unreachable contact cannot delay the wipe.
        withTimeoutOrNull(5_000) { destructAll(partners) }
        ProfileWipe.wipeAndRestart(context, identityRepository, true)
    }

    /** A contact destroyed their profile: removes them silently, unless it is a linked device. */
    private fun onContactGone(contact: ContactEntity) {
        // A linked device is kept even when it reports its profile destroyed.
        if (contact.linkDevice) return
        Log.d("JalneViaCrypto", "${contact.addressName} destroyed their profile — removing them.")
        deleteContact(contact.addressName)
    }

    /**
     * When superseded, the call manager is never asked to start the call.
     */
    fun startCall(addressName: String, video: Boolean): Boolean =
        !refuseWhileSuperseded() && callManager.startCall(addressName, video)

    private suspend fun retryLoopTick() {
        if (isSelfNtfyBlockedNow()) return
        // The settings and clock are read once, so every row in this tick sees the same period and
        // the same "now".
        val settings = retrySettings
        val nowMs = System.currentTimeMillis()
        val pending = pendingOutgoingRepository.getAll().filter { !it.expired }.groupBy { it.contactAddressName }
        for ((address, items) in pending) {
            // Rows whose address resolves to no retry identity are skipped before the expiry
            // check, so they neither expire nor get cancelled this tick.
            val target = resolveRetryIdentity(address) ?: continue
            val contact = contactsCache.firstOrNull { it.addressName == address }
            // Worked out once per contact: the contact must be cached, marked push-gone, and lack
            // a live session.
            val skipReconnect = contact != null &&
                contact.isPushGone &&
                (sessionManagers[address] == null || !isLinkAlive(address))
            for (item in items) {
                // Hard stop after the configured period.
                if (settings.periodMs != 0L) {
                    val age = nowMs - item.createdAt
                    if (age > settings.periodMs) {
                        Log.d("JalneViaCrypto", "Retry period elapsed for ${item.messageId} — giving up automatically.")
                        // Group and read-receipt rows are cancelled; every other
                        // kind is only marked expired.
                        when (item.kind) {
                            PendingOutgoingKind.CHAT,
                            PendingOutgoingKind.NAME_REQUEST,
                            PendingOutgoingKind.PROFILE_PICTURE_REQUEST,
                            PendingOutgoingKind.THREAD_DELETE_REQUEST -> {
                                pendingOutgoingRepository.markExpired(item.messageId)
                            }
                            else -> pendingOutgoingRepository.cancel(item.messageId)
                        }
                        continue
                    }
                }
                // The expiry check above runs before this skip, so rows for a contact whose push
                // is gone and who has no live link still age out.
                if (item.nextAttemptAt > nowMs || skipReconnect) continue
                // Skip the message that is currently being delivered.
                if (outgoingDelivery?.messageId == item.messageId) continue
                val envelope = envelopeFor(item) ?: run {
                    // The stored row can't be turned into an envelope; drop it.
                    pendingOutgoingRepository.cancel(item.messageId)
                    continue
                }
                val sessionForTarget = sessionManagers[address]
                if (sessionForTarget != null && isLinkAlive(address)) {
                    sendEnvelope(address, envelope)
                } else {
                    // No live link: reset the connection, signal the peer and
                    // send only if a session comes up shortly.
                    resetConnection(address)
                    signalPeer(target)
                    if (awaitSessionBriefly(address)) {
                        sendEnvelope(address, envelope)
                    }
                }
                // Schedule the next attempt.
                val delay = fastTailRetryDelayMs(item.createdAt, nowMs, settings)
                pendingOutgoingRepository.updateNextAttempt(item.messageId, nowMs + delay)
            }
        }
    }

    /**
     * Rebuild a [MessageEnvelope] from a stored [item], reusing the messageId
     * the original send used. Returns null when a stored group envelope
     * cannot be decoded.
     */
    private fun envelopeFor(item: PendingOutgoingEntity): MessageEnvelope? = when (item.kind) {
        PendingOutgoingKind.CHAT ->
            MessageEnvelope.Chat(item.messageId, item.timestamp, item.text)
        PendingOutgoingKind.NAME_REQUEST ->
            MessageEnvelope.NameRequest(item.messageId)
        PendingOutgoingKind.PROFILE_PICTURE_REQUEST -> {
            // Each rebuild adds this id to the set again; a set keeps repeats from piling up.
            pendingProfilePictureRequestIds.add(item.messageId)
            MessageEnvelope.ProfilePictureRequest(item.messageId)
        }
        PendingOutgoingKind.THREAD_DELETE_REQUEST ->
            MessageEnvelope.ThreadDeleteRequest(item.messageId)
        PendingOutgoingKind.GROUP ->
            runCatching { MessageEnvelopeCodec.decode(Base64.decode(item.text, Base64.NO_WRAP)) }.getOrNull()
        PendingOutgoingKind.READ_RECEIPT ->
            MessageEnvelope.ReadReceipt(item.messageId, readReceiptIds(item.text))
    }

    // Read-receipt rows store one message id per line.
    private fun readReceiptIds(text: String): List<String> =
        text.split('\n').filter { it.isNotEmpty() }

    suspend fun markChatRead(addressName: String) {
        NotificationHelper.cancelContactNotification(context, addressName)
        readMarkLock.withLock {
            val messageIds = messageRepository.markIncomingRead(addressName)
            // Nothing was newly read, so no receipt is staged. Returning inside withLock still
            // releases the lock.
            if (messageIds.isEmpty()) return
            if (!identityRepository.observeSendReadReceipts().first()) return
            val identity = resolveRetryIdentity(addressName) ?: return
            // Supersede any read receipts already queued for this contact with a single receipt
            // carrying the cumulative (deduped) set of ids, folding in the discarded receipts' ids.
            val existing = pendingOutgoingRepository.getForContact(addressName)
                .filter { it.kind == PendingOutgoingKind.READ_RECEIPT }
            // Cancel the in-flight sends and the queued rows first, so only the replacement
            // receipt stays pending for this contact.
            existing.forEach {
                readReceiptJobs.remove(it.messageId)?.cancel()
                pendingOutgoingRepository.cancel(it.messageId)
            }
            // Fold in the ids from the superseded receipts, so the peer still learns of them.
            // Example: queued [a, b] plus newly read [b, c] stages [a, b, c].
            val toStage = (existing.flatMap { readReceiptIds(it.text) } + messageIds).distinct()
            val receiptId = UUID.randomUUID().toString()
            pendingOutgoingRepository.stage(
                addressName,
                receiptId,
                System.currentTimeMillis(),
                toStage.joinToString("\n"),
                0L,
                PendingOutgoingKind.READ_RECEIPT,
            )
            Log.d(
                "JalneViaCrypto",
                "Read ${messageIds.size} message(s) from $addressName — sending read receipt $receiptId (${toStage.size} id(s)).",
            )
            // The job is kept under its receipt id so a matching ack, or a later superseding pass,
            // can cancel it.
            readReceiptJobs[receiptId] = scope.launch {
                sendEnvelope(addressName, MessageEnvelope.ReadReceipt(receiptId, toStage))
            }
        }
    }

    private fun onReadReceiptReceived(addressName: String, receipt: MessageEnvelope.ReadReceipt) {
        // The ack goes out even when our own receipt setting is off, so the sender stops resending
        // this receipt.
        sendEnvelope(addressName, MessageEnvelope.ReadReceiptAck(receipt.receiptId))
        scope.launch {
            if (!identityRepository.observeSendReadReceipts().first()) return@launch
            messageRepository.markOutgoingRead(addressName, receipt.messageIds)
            Log.d(
                "JalneViaCrypto",
                "$addressName read ${receipt.messageIds.size} of our message(s).",
            )
        }
    }

    private fun onReadReceiptAckReceived(addressName: String, ack: MessageEnvelope.ReadReceiptAck) {
        Log.d("JalneViaCrypto", "Read receipt ${ack.receiptId} arrived at $addressName.")
        // An ack ends the send job for that receipt and marks its queued row delivered.
        readReceiptJobs.remove(ack.receiptId)?.cancel()
        scope.launch { pendingOutgoingRepository.delivered(ack.receiptId) }
    }

    /** Sends queued items for a contact right away once its session is up, skipping items that are
     *  expired or already handled by an in-flight delivery or request job. */
    internal fun flushPendingOnSession(addressName: String) {
        scope.launch {
            // Items owned by an in-flight delivery or request job are left out so they are not
            // sent twice.
            val pending = pendingOutgoingRepository.getForContact(addressName).filter { entity: PendingOutgoingEntity ->
                !entity.expired &&
                    entity.messageId != outgoingDelivery?.messageId &&
                    !nameRequestJobs.containsKey(entity.messageId) &&
                    !profilePictureRequestJobs.containsKey(entity.messageId) &&
                    !threadDeleteRequestJobs.containsKey(entity.messageId) &&
                    !readReceiptJobs.containsKey(entity.messageId)
            }
            if (pending.isEmpty()) return@launch
            Log.d(
                "JalneViaCrypto",
                "Session with $addressName is up \u2014 sending ${pending.size} pending item(s) now instead of waiting for the retry timer.",
            )
            // One timestamp for the whole batch, so every delay is measured from the same moment.
            val now = System.currentTimeMillis()
            for (entity in pending) {
                val envelope: MessageEnvelope? = envelopeFor(entity)
                if (envelope != null) {
                    sendEnvelope(addressName, envelope)
                }
                // The next attempt is pushed back even when no envelope could be built, so such
                // items wait for the timer.
                pendingOutgoingRepository.updateNextAttempt(
                    entity.messageId,
                    fastTailRetryDelayMs(entity.createdAt, now, retrySettings) + now,
                )
            }
        }
    }

    /** Shorter retry delays for recently created items, never longer than the configured interval. */
    private fun fastTailRetryDelayMs(createdAt: Long, now: Long, settings: RetrySettings): Long {
        // Delay grows with the item's age: under 2 min gives 15 s, under 5 min 30 s, under 15 min
        // 60 s, and after that the configured interval. A createdAt in the future gives a negative
        // age and so 15 s.
        val age = now - createdAt
        val delayMs = when {
            age < 120_000L -> 15_000L
            age < 300_000L -> 30_000L
            age >= 900_000L -> return settings.intervalMs
            else -> 60_000L
        }
        // Example: an item 3 min old gets 30 s, but with intervalMs of 20 s it gets 20 s.
        return minOf(delayMs, settings.intervalMs)
    }

    /** Polls for up to five seconds until the session with [addressName] is back up. */
    private suspend fun awaitSessionBriefly(addressName: String): Boolean {
        val deadline = System.currentTimeMillis() + 5_000L
        while (!isReconnected(addressName) && System.currentTimeMillis() < deadline) {
            delay(500L)
        }
        // Checked again after the loop, so a link that comes up during the last wait still counts.
        // The wait can overrun the deadline by up to 500 ms.
        return isReconnected(addressName)
    }

    /**
     * Needs both a session manager and a live link.
     */
    internal fun isReconnected(addressName: String): Boolean =
        sessionManagers[addressName] != null && isLinkAlive(addressName)

    internal suspend fun resolveRetryIdentity(addressName: String): PairingIdentity? {
        val peer = peerIdentity
        // The cached peer is used only when it matches this address.
        if (peer != null && peer.addressName == addressName) {
            return peer
        }
        val entity: ContactEntity = contactRepository.getByAddressName(addressName) ?: return null
        // A blocked contact yields null, the same as an unknown one.
        if (entity.isBlocked) {
            return null
        }
        return contactRepository.toPairingIdentity(entity)
    }

    // === Incoming ===

    fun onIncomingSignal(message: SignalingMessage) {
        // The call returns at once and the signal is handled later. The lock is per sender, so
        // signals from one sender run in arrival order while different senders run side by side.
        scope.launch {
            // Signals from the same sender are handled one at a time.
            signalLock(message.senderAddressName).withLock {
            // While silenced (replaced by another phone or restarting), incoming signals are ignored.
            if (silenced) {
                android.util.Log.d(
                    "JalneViaCrypto",
                    "Replaced by another phone or restarting — ignoring ${message.kind} from ${message.senderAddressName}.",
                )
                // The check sits inside the lock, so a signal queued behind another one sees the
                // silenced state at the time it runs, not when it arrived.
                return@withLock
            }
            if (message.kind == nl.jalnevia.app.crypto.SignalKind.SUPERSEDED) {
                // This runs before the contact lookup, so it does not need a stored contact or any
                // identity key.
                onSupersededSignal(message)
                return@withLock
            }
            // The sender's push registration, if it sent all three parts.
            val senderPush =
                message.senderPushEndpoint?.let { endpoint ->
                    val pub = message.senderPushPubKey
                    val auth = message.senderPushAuth
                    if (pub != null && auth != null) {
                        nl.jalnevia.app.crypto.PushRegistration(endpoint, pub, auth)
                    } else {
                        // A partial registration counts as none, so the stored registration is
                        // left as it is.
                        null
                    }
                }
            // The existing contact, or one created on first contact.
            var contact = contactRepository.getByAddressName(message.senderAddressName)
            if (contact != null) {
                // Stop if the sender's install isn't accepted.
                if (!acceptSenderInstall(contact, message, senderPush)) return@withLock
                // Adopt the push registration the sender offers and clear any endpoint marked gone.
                if (senderPush != null) {
                    contactRepository.setPushRegistration(contact.addressName, senderPush)
                    // A fresh registration replaces any endpoint earlier marked gone.
                    contactRepository.setPushGoneEndpoint(contact.addressName, null)
                    // The local copy carries the new push fields, so later steps need not read the
                    // contact again.
                    contact = contact.copy(
                        pushEndpoint = senderPush.endpoint,
                        pushPubKey = senderPush.pubKey,
                        pushAuth = senderPush.auth,
                    )
                }
            } else if (identityRepository.isUnlinkedComputer(message.senderAddressName)) {
                // Signals from an unlinked computer are ignored.
                android.util.Log.d(
                    "JalneViaCrypto",
                    "Signal from unlinked computer ${message.senderAddressName} — ignored.",
                )
                // This applies only when there is no stored contact for the sender.
                return@withLock
            } else if (message.groupHint != null && message.senderIdentityKeyBytes.isNotEmpty()) {
                // A group member we have no contact with yet: remember them as a group member,
                // without a notification.
                val pairing = nl.jalnevia.app.crypto.PairingIdentity(
                    message.senderAddressName, IdentityKey(message.senderIdentityKeyBytes),
                    message.senderDisplayName, senderPush,
                )
                // A group hint with a key takes this branch instead of the unverified-contact
                // branch below, so no notification is shown.
                contactRepository.ensureGroupMember(pairing)
                message.senderInstall?.let {
                    // A claim that fails to verify is dropped without a log entry.
                    if (it.verify(pairing.addressName, pairing.identityKey)) {
                        contactRepository.setPeerInstall(pairing.addressName, it)
                    }
                }
                // Read back the stored row so later steps use the repository's version. If none
                // exists, stop.
                contact = contactRepository.getByAddressName(message.senderAddressName)
                    ?: return@withLock
                android.util.Log.d(
                    "JalneViaCrypto",
                    "New group-only member from incoming signal: ${contact.addressName} (group ${message.groupHint})",
                )
                requestProfilePictureRefresh(contact.addressName)
            } else if (message.senderIdentityKeyBytes.isNotEmpty()) {
                val pairing = nl.jalnevia.app.crypto.PairingIdentity(
                    message.senderAddressName, IdentityKey(message.senderIdentityKeyBytes),
                    message.senderDisplayName, senderPush,
                )
                // The contact is created unverified, so it is flagged by the notification below.
                contactRepository.upsertFromPairing(pairing, verified = false)
                // Store the sender's install claim if it verifies against their identity key.
                message.senderInstall?.let {
                    if (it.verify(pairing.addressName, pairing.identityKey)) {
                        contactRepository.setPeerInstall(pairing.addressName, it)
                    }
                }
                contact = contactRepository.getByAddressName(message.senderAddressName)
                    ?: return@withLock
                android.util.Log.d(
                    "JalneViaCrypto",
                    "New unverified contact from incoming signal: ${contact.addressName}",
                )
                NotificationHelper.notifyUnverifiedConnection(
                    context,
                    contact.addressName,
                    contact.displayName,
                )
                requestProfilePictureRefresh(contact.addressName)
            } else {
                // No identity key: nothing to create a contact from.
                return@withLock
            }

            // Take the sender's display name if the contact has none yet.
            val incomingName = message.senderDisplayName?.takeIf { it.isNotBlank() }
            // An existing name is never overwritten, and blank incoming names are ignored.
            if (contact.displayName.isNullOrBlank() && incomingName != null) {
                contactRepository.setDisplayName(contact.addressName, incomingName)
                contact = contact.copy(displayName = incomingName)
            }

            // A contact that is gone is handled by onContactGone.
            if (message.kind == nl.jalnevia.app.crypto.SignalKind.GONE) {
                // This check comes before the blocked check, so a GONE signal is acted on even
                // from a blocked contact.
                onContactGone(contact)
                return@withLock
            }

            // Signals from a blocked contact are ignored.
            if (contact.isBlocked) return@withLock

            // Note this person as the peer if none is known yet.
            if (peerIdentity == null && contact.isPerson) {
                // Only a person can fill an empty peer slot, and only while that slot is still
                // null.
                notePeerIdentity(contactRepository.toPairingIdentity(contact), verified = false)
            }
            // The identity comes from the stored contact, not from the key in the message. For a
            // known contact the message key is not used here.
            val senderIdentity = contactRepository.toPairingIdentity(contact)
            when (message.kind) {
                nl.jalnevia.app.crypto.SignalKind.OFFER -> onIncomingOffer(senderIdentity, message)
                nl.jalnevia.app.crypto.SignalKind.ANSWER -> {
                    // The peer's answer to our offer.
                    if (transport.acceptAnswer(contact.addressName, message.offerId, message.sdp)) {
                        android.util.Log.d(
                            "JalneViaCrypto",
                            "Answer from ${contact.addressName} applied — connecting.",
                        )
                    }
                    // This runs whether or not the answer was applied.
                    clearPushAnnounceIfConfirmed(contact)
                }
                nl.jalnevia.app.crypto.SignalKind.ANNOUNCE -> {
                    // Reply to their announce.
                    sendSignal(senderIdentity, nl.jalnevia.app.crypto.SignalKind.ANNOUNCE_REPLY)
                }
                nl.jalnevia.app.crypto.SignalKind.ANNOUNCE_REPLY -> {
                    // Their reply to our announce.
                    clearPushAnnounceIfConfirmed(contact)
                }
                nl.jalnevia.app.crypto.SignalKind.RESTART_OFFER -> {
                    // An ICE restart offer: answered unless there's no open connection or we give way.
                    val restartAnswer =
                        try {
                            transport.answerRestart(
                                contact.addressName,
                                message.offerId,
                                message.sdp,
                                weGiveWay = weGiveWayTo(senderIdentity),
                            )
                        } catch (e: Exception) {
                            // Any failure counts as "not answered". It is logged here, so it does
                            // not propagate out of the lock.
                            android.util.Log.e(
                                "JalneViaCrypto",
                                "Couldn't answer ${contact.addressName}'s ICE restart",
                                e,
                            )
                            null
                        }
                    if (restartAnswer != null) {
                        // The reply reuses the offer's offerId so the other side can match it to
                        // its offer.
                        sendSignal(senderIdentity, nl.jalnevia.app.crypto.SignalKind.RESTART_ANSWER, message.offerId, restartAnswer)
                    } else {
                        android.util.Log.d(
                            "JalneViaCrypto",
                            "ICE restart from ${contact.addressName} not answered — no open connection, or they give way.",
                        )
                    }
                }
                nl.jalnevia.app.crypto.SignalKind.RESTART_ANSWER ->
                    // The answer to our ICE restart offer.
                    transport.acceptRestartAnswer(contact.addressName, message.offerId, message.sdp)
                // These kinds always returned earlier. The branch only keeps the when exhaustive
                // over SignalKind.
                nl.jalnevia.app.crypto.SignalKind.SUPERSEDED,
                nl.jalnevia.app.crypto.SignalKind.GONE,
                    -> Unit // handled above
            }
            } // signalLock(...).withLock
        }
    }

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so every caller for one address gets the
     * same Mutex.
     */
    private fun signalLock(addressName: String): Mutex =
        signalLocks.computeIfAbsent(addressName) { Mutex() }

    /** True once this copy must stay silent: replaced by another phone or halted for a restart. */
    private val silenced: Boolean get() = superseded || halted

    fun haltForRestart() {
        Log.d("JalneViaCrypto", "Halting for restart — no more signals or connections.")
        // The flag is raised before connections close, so nothing new starts while they shut down.
        halted = true
        transport.closeAll("profile replaced, restarting")
    }

    private suspend fun ownInstallClaim(): InstallClaim {
        // Built once; later calls return the same claim.
        cachedInstallClaim?.let { return it }
        val (installId, restoredAt) = identityRepository.installIdentity()
        return InstallClaim.create(
            addressName = identityManager.addressName,
            identityKeyPair = identityManager.store.identityKeyPair,
            installId = installId,
            restoredAt = restoredAt,
        ).also { cachedInstallClaim = it }
    }

    /** Accept, ignore, or fence off a signal according to the sender's install claim. */
    @Throws(InvalidKeyException::class)
    private suspend fun acceptSenderInstall(
        contact: ContactEntity,
        message: SignalingMessage,
        registration: PushRegistration?,
    ): Boolean {
        val claim = message.senderInstall
        val known = contact.peerInstallClaim()
        if (claim == null) {
            // Without a claim, only a contact whose phone we don't know yet gets through.
            if (known != null) {
                Log.w("JalneViaCrypto", "${message.kind} from ${contact.addressName} without an install claim, but we know a newer phone of theirs — ignoring.")
            }
            // A signal without a claim is accepted only while no install is recorded for this
            // contact.
            return known == null
        }
        // The claim must be signed by the identity key stored for the contact. An identity key
        // that can't be parsed throws InvalidKeyException instead of returning false.
        if (!claim.verify(contact.addressName, IdentityKey(contact.identityKeyBytes))) {
            Log.w("JalneViaCrypto", "${message.kind} from ${contact.addressName} carries an install claim their key didn't sign — ignoring.")
            return false
        }
        // A claim that is not newer either repeats the known install, which is accepted, or comes
        // from an older phone of the same profile. The older phone is refused so that only the
        // latest install can signal.
        if (known != null && !claim.isNewerThan(known)) {
            // Not newer than the claim we know: the same install is fine; another
            // install is an old phone and is told that it was replaced.
            if (claim.installId != known.installId) {
                Log.w("JalneViaCrypto", "${message.kind} from a phone ${contact.addressName} moved away from — telling it so, ignoring the signal.")
                // Only one such notice per contact is sent at a time.
                if (registration != null) {
                    // The key covers the contact and the signal kind, so a burst of signals from
                    // an old phone starts at most one SUPERSEDED send at a time.
                    val once = "${contact.addressName}/${SignalKind.SUPERSEDED}"
                    if (signalsInFlight.add(once)) {
                        scope.launch {
                            try {
                                doSendSignal(
                                    contactRepository.toPairingIdentity(contact),
                                    SignalKind.SUPERSEDED,
                                    newerInstall = known,
                                    to = registration,
                                )
                            } finally {
                                // Removing the key in finally, even if sending fails, lets a later
                                // signal from the old phone try the notice again.
                                signalsInFlight.remove(once)
                            }
                        }
                    }
                }
                return false
            }
            return true
        }
        // A newer claim: that phone now holds their profile, so remember it.
        if (known != null) {
            Log.d("JalneViaCrypto", "${contact.addressName} moved to another phone (restored ${claim.restoredAt}).")
        }
        // Recording the newer claim makes later signals from the contact's previous phone fail the
        // isNewerThan check above.
        contactRepository.setPeerInstall(contact.addressName, claim)
        return true
    }

    /**
     * A phone that believed it was active has just learned that the profile moved.
     * Trust the claim only if it is both signed by this profile and newer than ours.
     */
    private suspend fun onSupersededSignal(message: SignalingMessage) {
        val newer = message.newerInstall ?: return
        val ours = ownInstallClaim()
        // The claim must name a different install and be newer than this one. Otherwise a replayed
        // or stale notice could silence the active phone.
        if (newer.installId == ours.installId || !newer.isNewerThan(ours)) {
            Log.w("JalneViaCrypto", "SUPERSEDED from ${message.senderAddressName} with a claim that isn't newer than ours — ignoring.")
            return
        }
        val selfIdentity = identityManager.store.identityKeyPair
        // The notice must be signed by this profile's own key. A contact can forward the claim,
        // but only the profile's owner can have produced it.
        if (!newer.verify(identityManager.addressName, selfIdentity.publicKey)) {
            Log.w("JalneViaCrypto", "SUPERSEDED from ${message.senderAddressName} with a claim our key didn't sign — ignoring.")
            return
        }
        Log.w("JalneViaCrypto", "This profile is now active on another phone (restored ${newer.restoredAt}) — stopping.")
        // The in-memory flag is set first, so signalling checks made during the slower persist and
        // close already see this copy as replaced.
        superseded = true
        identityRepository.setSuperseded(System.currentTimeMillis())
        transport.closeAll("profile moved to another phone")
    }

    /** Reports and returns whether this profile has moved to another device. */
    private fun refuseWhileSuperseded(): Boolean {
        // Also returns the flag, so callers can both warn the user and stop in one check.
        if (superseded) notifyFailure("This profile is now active on another device.")
        return superseded
    }

    /** This phone's transfer code for the given role. */
    suspend fun myTransferCode(role: TransferCode.Role): ByteArray =
        TransferCode.encode(role, myNfcCode())

    /** Start a transfer from the other phone's transfer code and a chosen role. */
    suspend fun startTransfer(myRole: TransferCode.Role, peerBytes: ByteArray): String? {
        activeTransfer?.let { return "A transfer is already running." }
        // Only version-1 codes are accepted on this path. QR and pasted codes must be version 2.
        val decoded = TransferCode.decode(peerBytes)
            ?.takeIf { it.version == 1 }
            ?: return "The other phone isn't in Transfer. Open Transfer on both phones."
        // A transfer needs one sender and one receiver, so matching roles are refused.
        if (decoded.role == myRole) return if (myRole == TransferCode.Role.SEND)
            "Both phones chose Send. On the new phone, choose Receive."
        else "Both phones chose Receive. On the old phone, choose Send."

        return beginTransfer(myRole, decoded, "phone")
    }

    /** Start a transfer from the other device's scanned QR code. */
    suspend fun startTransferFromQrScan(myRole: TransferCode.Role, scanned: String): String? =
        startTransferFromQr(myRole, scanned.toByteArray(Charsets.ISO_8859_1))

    /** A transfer code pasted as text. */
    suspend fun startTransferFromPastedCode(myRole: TransferCode.Role, pasted: String): String? {
        val bytes = nl.jalnevia.app.pairing.ShareCode.fromText(pasted)
            ?.toByteArray(Charsets.ISO_8859_1)
            ?: return "That isn't a JalneVia code."
        return startTransferFromQr(myRole, bytes)
    }

    private suspend fun startTransferFromQr(myRole: TransferCode.Role, bs: ByteArray): String? {
        activeTransfer?.let { return "A transfer is already running." }
        val decoded = TransferCode.decode(bs)
            ?.takeIf { it.version == 2 }
            ?: return "That isn't a Transfer code. On the other device, open Transfer and choose Send or Receive."
        if (decoded.role == myRole) return if (myRole == TransferCode.Role.SEND)
            "Both devices chose Send. On the other device, choose Receive."
        else "Both devices chose Receive. On the other device, choose Send."

        return beginTransfer(myRole, decoded, "device")
    }

    /**
     * Validates a scanned transfer code, stores the other phone as a contact, starts the live
     * session, and takes over [transferState].
     *
     * @param myRole what THIS phone does in the flow.
     * @param decoded the decoded transfer code: both the pairing code and the secret.
     * @param other how the other device is named in user-facing messages.
     * @return a user-facing error string on a reject, null once the scan was accepted.
     */
    private suspend fun beginTransfer(
        myRole: TransferCode.Role,
        decoded: TransferCode.Decoded,
        other: String,
    ): String? {
        // Any decode failure is reported to the user as an invalid code.
        val pairing = try {
            PairingCodec.decodeIdentityFromNfc(decoded.pairingCode)
        } catch (e: Exception) {
            return "That wasn't a valid JalneVia code. Try again."
        }

        // An equal address name means the other phone already holds this profile.
        if (pairing.addressName == identityManager.addressName) {
            return "That $other holds this same profile already."
        }
        if (pairing.pushRegistration == null) {
            return if (myRole == TransferCode.Role.SEND) {
                "The new $other has no notification app set up yet. Set one up there first."
            } else {
                "The old $other has no notification app set up."
            }
        }

        // Remember whether the other phone was already a contact before storing it as one.
        val peerWasContact = contactRepository.getByAddressName(pairing.addressName) != null
        contactRepository.upsertFromPairing(pairing, true)

        val transfer = ActiveTransfer(myRole, pairing, peerWasContact, qrSecret = decoded.secret)
        // Set before launching so that resetTransfer cannot put the state back to Idle while this
        // transfer runs.
        activeTransfer = transfer
        transferState.value = TransferState.Connecting
        Log.d(
            "JalneViaCrypto",
            "Transfer started: we ${myRole.name.lowercase()}, other phone ${pairing.addressName}.",
        )

        scope.launch {
            // The old (SEND) phone goes on to push the snapshot; the receiving phone waits for it.
            TransferRunner(transfer, this@AppController, myRole, pairing)(this)
        }
        return null
    }

    fun resetTransfer() {
        // Only clears a finished flow; while a transfer is active, its state is left alone.
        if (activeTransfer == null) {
            transferState.value = TransferState.Idle
        }
    }

    internal suspend fun proveTransferCode(transfer: ActiveTransfer): Boolean {
        val peer = transfer.peer
        val reachable = waitForReconnect(peer)
        if (!reachable) {
            failTransfer(transfer, "Couldn't reach the other device. Keep both online with Transfer open, and try again.")
            return false
        }
        // Send the hello three times, 300 ms apart.
        repeat(3) {
            // qrSecret always comes from the scanned code in beginTransfer, so it is set here.
            sendEnvelope(transfer.peer.addressName, MessageEnvelope.TransferHello(transfer.qrSecret!!))
            delay(300)
        }
        return true
    }

    /**
     * OLD side: sends the profile snapshot to the new phone, waits for its confirmation, tells it
     * the transfer finished, and then wipes and restarts this phone.
     */
    internal suspend fun runTransferSend(transfer: ActiveTransfer) {
        val peer = transfer.peer
        val reachable = waitForReconnect(peer)
        if (!reachable) {
            failTransfer(transfer, "Couldn't reach the new ${transfer.other}. Keep both ${transfer.other}s online with the Transfer view open, and try again.")
            return
        }
        transferState.value = TransferState.Sending

        // Leave the new phone out of the snapshot unless it was already a contact.
        val exclude = if (transfer.peerWasContact) null else peer.addressName
        val snapshot = withContext(Dispatchers.IO) {
            ProfileSnapshot.create(context, identityRepository, exclude)
        }
        // Lowercase hex, two characters per byte (byte 0x0f becomes "0f"), so 64 characters for
        // SHA-256. It is sent in TransferFinished.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(snapshot)
            .joinToString("") { "%02x".format(it) }
        transfer.sha256 = sha256

        // Turns the send callback into a value this coroutine can suspend on until the file send
        // reports its result.
        val deferred = CompletableDeferred<Boolean>()
        fileTransferManager.sendFile(
            peer.addressName,
            "transfer-${UUID.randomUUID()}",
            "profile",
            TRANSFER_MIME,
            snapshot,
        ) { ok -> deferred.complete(ok) }
        // Failing here returns before any wipe, so this phone keeps its profile.
        if (!deferred.await()) {
            failTransfer(transfer, "Sending stopped halfway. Nothing was removed from this phone \u2014 try again.")
            return
        }

        transferState.value = TransferState.WaitingForConfirmation
        // Waits up to 60 s; withTimeoutOrNull yields null when no confirmation arrives in time.
        val confirmed = withTimeoutOrNull(60000L) {
            transfer.awaitReceived()
        }
        if (confirmed == null) {
            failTransfer(
                transfer,
                "The new ${transfer.other} didn't confirm. Nothing was removed from this phone. If the new ${transfer.other} did get your profile, this phone notices that soon and offers to clear itself.",
            )
            return
        }

        Log.d("JalneViaCrypto", "Transfer confirmed by ${peer.addressName} \u2014 clearing this phone.")
        transferState.value = TransferState.Clearing
        // Sent before the wipe, because once wipeAndRestart runs this phone cannot resend it.
        repeat(3) {
            sendEnvelope(peer.addressName, MessageEnvelope.TransferFinished(sha256))
            delay(300)
        }
        // Reached only after the new phone confirmed, so the profile is removed only once the
        // other side has it.
        ProfileWipe.wipeAndRestart(context, identityRepository)
    }

    /** The new device's side of a transfer: wait for the snapshot, check it, confirm it, then restore. */
    internal suspend fun runTransferReceive(transfer: ActiveTransfer) {
        val peer = transfer.peer
        // Moves the screen from Connecting to Receiving once the channel to the peer is up.
        val progress = scope.launch {
            while (!isReconnected(peer.addressName)) {
                delay(200L)
            }
            // Only advance from Connecting, so a Failed or later state set meanwhile is not
            // overwritten.
            if (transferState.value == TransferState.Connecting) {
                transferState.value = TransferState.Receiving
            }
        }
        val bytes = withTimeoutOrNull(120000L) { transfer.snapshot.await() }
        // Stop the polling loop whether or not bytes arrived, so it cannot flip the state to
        // Receiving afterwards.
        progress.cancel()
        if (bytes == null) {
            // A null result with the deferred completed means the snapshot arrived but yielded no
            // bytes; otherwise the 120 s (120000 ms) wait ran out.
            val message = if (transfer.snapshot.isCompleted) "The profile arrived damaged. Try again."
            else "Nothing arrived from the old ${transfer.other}. Try again."
            failTransfer(transfer, message)
            return
        }
        val parsed = try {
            ProfileSnapshot.read(bytes, identityRepository)
        } catch (e: Exception) {
            failTransfer(transfer, "The profile couldn't be read: ${e.message}")
            return
        }
        if (parsed.addressName != peer.addressName) {
            failTransfer(transfer, "The other ${transfer.other} sent a different profile than its own.")
            return
        }
        // Lowercase hex, 64 characters for the 32-byte SHA-256 digest.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // The confirmation is capped at 6 s and its result is not checked, so restoring goes ahead
        // even if the old side never hears back.
        withTimeoutOrNull(6000L) { sendTransferReceived(transfer, peer, digest) }
        Log.d(
            "JalneViaCrypto",
            "Transfer from ${peer.addressName} received (${parsed.contactCount} contacts, " +
                "${parsed.messageCount} messages) \u2014 restoring."
        )
        transferState.value = TransferState.Restoring
        backups.restoreAndRestart(parsed)
    }

    internal suspend fun failTransfer(transfer: ActiveTransfer, message: String) {
        Log.w("JalneViaCrypto", "Transfer failed: $message")
        // Only clear the slot if it still holds this transfer; a newer one may have replaced it.
        if (activeTransfer === transfer) {
            activeTransfer = null
        }
        transport.close(transfer.peer.addressName, "transfer ended")
        sessionManagers.remove(transfer.peer.addressName)
        // A peer that was only added for the transfer goes again.
        if (!transfer.peerWasContact) {
            deleteContact(transfer.peer.addressName)
        }
        transferState.value = TransferState.Failed(message)
    }

    private suspend fun clearPushAnnounceIfConfirmed(contact: ContactEntity) {
        // Both timestamps must be set: a pending announcement that has actually been attempted.
        if (contact.pushAnnouncePendingSince == null || contact.pushAnnounceLastAttemptAt == null) {
            return
        }
        Log.d(
            "JalneViaCrypto",
            "Reply from ${contact.addressName} \u2014 they have our current push registration."
        )
        contactRepository.clearPushAnnouncePending(contact.addressName)
        clearSwitchNoticeIfNobodyWaits()
    }

    private suspend fun onIncomingOffer(peer: PairingIdentity, message: SignalingMessage) {
        val addressName = peer.addressName
        val lastCreatedAt = lastOfferCreatedAt[addressName]
        // Strict less-than, so an offer carrying the same createdAt as the last one handled is
        // still processed; only strictly older ones are dropped.
        if (lastCreatedAt != null && message.createdAt < lastCreatedAt) {
            Log.d(
                "JalneViaCrypto",
                "Offer from $addressName is older than one already handled \u2014 a late push, ignoring."
            )
            return
        }
        lastOfferCreatedAt[addressName] = message.createdAt
        // Both sides offered at once: the glare rule decides whose offer is answered.
        val pending = transport.pendingOffer(addressName)
        // A pending offer with the same offerId is our own answer in progress, not glare, so only
        // a different id counts as both sides offering.
        if (pending != null && pending.first != message.offerId) {
            if (!weGiveWayTo(peer)) {
                Log.d("JalneViaCrypto", "Both sides offered \u2014 $addressName gives way, ignoring their offer.")
                return
            }
            Log.d("JalneViaCrypto", "Both sides offered \u2014 giving way to $addressName, answering their offer.")
        }
        val answerSdp = try {
            val answering = transport.isAnswering(addressName, message.offerId)
            // A repeat of an offer we are already answering skips the reset, so the connection
            // being built for it survives.
            if (!answering) {
                forceResetConnection(addressName)
            }
            transport.answerOffer(addressName, message.offerId, message.sdp)
        } catch (e: Exception) {
            Log.e("JalneViaCrypto", "Couldn't answer $addressName's offer", e)
            return
        }
        sendSignal(peer, SignalKind.ANSWER, message.offerId, answerSdp)
    }

    internal fun weGiveWayTo(peer: PairingIdentity): Boolean {
        val ourKey = identityManager.store.identityKeyPair.publicKey.serialize()
        val theirKey = peer.identityKey.serialize()
        return GlareRule.weGiveWay(ourKey, theirKey)
    }

    /** Send our connection offer to a peer, reusing a pending one if there is one. */
    fun signalPeer(peer: PairingIdentity) {
        // Same "address/kind" format as sendSignal, so an offer sent by either path blocks a
        // duplicate from the other.
        val key = "${peer.addressName}/${SignalKind.OFFER}"
        if (!signalsInFlight.add(key)) {
            Log.d("JalneViaCrypto", "Offer to ${peer.addressName} already being sent — skipping duplicate.")
            return
        }
        scope.launch {
            try {
                val lock = signalLock(peer.addressName)
                // The per-peer lock makes the open, pending and connecting checks plus offer
                // creation one step, so two launches for the same peer can't both create an offer.
                val offer = lock.withLock {
                    // Early returns from inside the lock still run the finally below, so the
                    // in-flight key is cleared.
                    if (transport.isOpen(peer.addressName)) return@launch
                    transport.pendingOffer(peer.addressName)
                        ?: if (transport.isConnecting(peer.addressName)) {
                            // The peer already offered and we're connecting — don't
                            // disturb that negotiation with an offer of our own.
                            Log.d("JalneViaCrypto", "Already answering ${peer.addressName}'s offer — no offer of our own.")
                            return@launch
                        } else {
                            // No offer pending and not connecting — start completely fresh.
                            sessionManagers.remove(peer.addressName)
                            // Recorded only when starting fresh, not when a pending offer is
                            // reused.
                            lastConnectionResetAt[peer.addressName] = System.currentTimeMillis()
                            transport.createOffer(peer.addressName)
                        }
                }
                // The offer is sent after the lock is released.
                doSendSignal(peer, SignalKind.OFFER, offer.first, offer.second)
            } catch (e: Exception) {
                Log.e("JalneViaCrypto", "Couldn't offer a connection to ${peer.addressName}", e)
            } finally {
                // Cleared on success, early return or failure; otherwise every later offer to this
                // peer would be skipped.
                signalsInFlight.remove(key)
            }
        }
    }

    /** Sends a signal to [peer] without waiting for it. Deduped per (peer, kind). */
    private fun sendSignal(
        peer: PairingIdentity,
        kind: SignalKind,
        offerId: String = "",
        sdp: String = "",
    ) {
        val key = "${peer.addressName}/$kind"
        if (!signalsInFlight.add(key)) {
            Log.d("JalneViaCrypto", "$kind to ${peer.addressName} already in flight — skipping duplicate.")
            return
        }
        scope.launch {
            try {
                doSendSignal(peer, kind, offerId, sdp)
            } finally {
                // Runs even if the send throws, so later signals of this kind to this peer aren't
                // blocked.
                signalsInFlight.remove(key)
            }
        }
    }

    /**
     * Seals one signaling message for [peer] and pushes it to [to]. Nothing is sent while
     * this install is silenced, while its own ntfy registration is blocked, when no push
     * address is known, while the peer's push address is marked as gone, or while the peer's
     * notification app is blocked by its daily quota.
     */
    internal suspend fun doSendSignal(
        peer: PairingIdentity,
        kind: SignalKind,
        offerId: String = "",
        sdp: String = "",
        newerInstall: InstallClaim? = null,
        to: PushRegistration? = null,
    ) {
        if (silenced) {
            // The wording depends on halted, but the send stops either way.
            Log.d("JalneViaCrypto", "${if (halted) "Restarting" else "This phone was replaced by another one"} — not signaling ${peer.addressName}.")
            return
        }
        // Checked before building or sealing anything, so a blocked registration costs no work.
        if (isSelfNtfyBlockedNow()) {
            Log.d("JalneViaCrypto", "This device's own ntfy registration is known-blocked — skipping signal to ${peer.addressName} rather than sending a doomed request.")
            return
        }
        // Without an explicit target the peer's own push registration is used.
        val push = to ?: peer.pushRegistration
        if (push == null) {
            Log.w("JalneViaCrypto", "No push registration known for ${peer.addressName} — can't signal.")
            return
        }
        val peerContact = contactRepository.getByAddressName(peer.addressName)
        // Skip while the stored gone endpoint still matches the address we would push to
        if (peerContact?.pushGoneEndpoint == push.endpoint) {
            Log.d("JalneViaCrypto", "Push address of ${peer.addressName} is gone — not signaling until they have a new one.")
            return
        }
        // Skip while the peer's notification app refuses with its daily quota (until UTC midnight)
        if ((peerContact?.ntfyQuotaBlockedUntil ?: 0L) > System.currentTimeMillis()) {
            Log.d("JalneViaCrypto", "Notification app of ${peer.addressName} is over its daily quota — not signaling until it resets.")
            return
        }
        // The push fields come from the current identity code on each send, so they are null when
        // that identity has no push registration.
        val me = PairingCodec.decodeIdentity(myIdentityCode)
        val message = SignalingMessage(
            senderAddressName = identityManager.addressName,
            kind = kind,
            offerId = offerId,
            createdAt = System.currentTimeMillis(),
            sdp = sdp,
            senderIdentityKeyBytes = me.identityKey.serialize(),
            senderDisplayName = me.displayName,
            senderPushEndpoint = me.pushRegistration?.endpoint,
            senderPushPubKey = me.pushRegistration?.pubKey,
            senderPushAuth = me.pushRegistration?.auth,
            senderInstall = ownInstallClaim(),
            newerInstall = newerInstall,
            groupHint = groups.signalHintFor(peer.addressName),
        )
        val sealed = SignalingCodec.seal(identityManager, peer.identityKey, message)
        val body = PushPayload.encode(sealed)
        // Larger bodies are only logged; the send is still attempted
        if (body.size > 3993) {
            Log.w("JalneViaCrypto", "Signal ${message.kind} to ${peer.addressName} is ${body.size} bytes as text — more than a push can carry.")
        }
        val result = PushSender.send(push, body, peer.identityKey.serialize())
        if (result is PushSender.SendResult.NtfyQuotaExceeded) {
            // Block this peer until the next UTC midnight
            return contactRepository.setNtfyQuotaBlockedUntil(peer.addressName, nextMidnightUtcMillis())
        }
        // Only 404 and 410 count as gone. Any other rejection falls through to the next check and
        // leaves both markers as they were.
        if (result is PushSender.SendResult.Rejected && (result.httpCode == 404 || result.httpCode == 410)) {
            // The push endpoint no longer exists
            val contact = contactsCache.firstOrNull { it.addressName == peer.addressName }
            // For a link device the loss is left to the link manager, and no gone endpoint is
            // recorded.
            if (contact != null && contact.linkDevice) {
                return link.onComputerGone(peer.addressName)
            }
            Log.w("JalneViaCrypto", "Push address of ${peer.addressName} is gone (HTTP ${result.httpCode}) — pausing until they have a new one.")
            // Storing the failed endpoint rather than a flag means a later, different endpoint no
            // longer matches the check above, so signaling resumes by itself.
            return contactRepository.setPushGoneEndpoint(peer.addressName, push.endpoint)
        }
        // Failed results that are neither quota nor gone change no stored state, so an earlier
        // block or gone marker stays in place.
        if (result !is PushSender.SendResult.Sent) return
        // A delivered push clears both the quota block and the gone marker
        contactRepository.setNtfyQuotaBlockedUntil(peer.addressName, null)
        return contactRepository.setPushGoneEndpoint(peer.addressName, null)
    }

    /** Epoch millis of the next midnight in UTC. */
    private fun nextMidnightUtcMillis(): Long =
        Instant.now().atZone(ZoneOffset.UTC).toLocalDate().plusDays(1)
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * Checks whether the ntfy distributor's quota is exhausted by sending one
     * real push and reading the result. A quota rejection blocks sending until
     * the next UTC midnight; a successful send clears any recorded block.
     * Anything else leaves the state as it is.
     */
    private suspend fun selfCheckNtfyQuota() {
        val distributor = UnifiedPush.getSavedDistributor(context)
        // A null saved distributor also counts as "not ntfy" and clears any block.
        if (distributor != "io.heckel.ntfy") {
            // Not on ntfy: a recorded block no longer applies.
            if (identityRepository.observeNtfyQuotaBlockedUntil().first() != null) {
                identityRepository.setNtfyQuotaBlockedUntil(null)
            }
            return
        }

        // With no push registration there is nothing to probe, so any recorded block is left
        // unchanged.
        val registration = identityRepository.observePushRegistration().first() ?: return

        // A small fixed probe payload.
        val result = PushSender.send(registration, "ntfy-self-check".toByteArray(Charsets.UTF_8), null)
        when (result) {
            is PushSender.SendResult.NtfyQuotaExceeded -> {
                // The block ends at the next UTC midnight. A rejection at 23:30 UTC blocks for 30
                // minutes, and one at 00:10 UTC blocks for 23h50m.
                identityRepository.setNtfyQuotaBlockedUntil(nextMidnightUtcMillis())
            }
            is PushSender.SendResult.Sent -> {
                // A successful send disproves an earlier block.
                if (identityRepository.observeNtfyQuotaBlockedUntil().first() != null) {
                    identityRepository.setNtfyQuotaBlockedUntil(null)
                }
            }
            else -> { /* no conclusion */ }
        }
    }

    /** Tries to interpret [pasted] — in any of its accepted formats — as a JalneVia pairing code. */
    fun pairFromPastedCode(pasted: String): Boolean {
        val bytes = ShareCode.fromText(pasted)
        if (bytes == null) {
            onPairingRejected("That isn't a valid JalneVia code.")
            return false
        }
        // Group codes are routed from here too; they are joined and return false without calling
        // onPairingRejected, so false doesn't always mean a rejection was reported.
        return pairFromQrScan(bytes)
    }

    /** Interprets [pasted] — any accepted format — as a JalneVia group code and asks to join. */
    fun joinGroupFromPastedCode(pasted: String) {
        val bytes = ShareCode.fromText(pasted)
        // Checked before the group test so that Transfer and link codes get their own explanation
        // instead of the generic "not a group code".
        codeElsewhere(bytes)?.let { notices.show(it); return }
        if (bytes == null || !GroupQr.isGroupQr(bytes)) {
            notices.show("That isn't a JalneVia group code.")
            return
        }
        joinGroupFromQrScan(bytes)
    }

    /**
     * Given a scanned QR code, figures out what it contains and routes it to the
     * right place. Returns true if it was a pairing code (going into 1:1 pairing);
     * group codes are handled here and return false (joining a group, or surfacing
     * why it can't be joined).
     */
    fun pairFromQrScan(scanned: String): Boolean {
        // Group codes are tested first, so they never reach the pairing decoder.
        if (GroupQr.isGroupQr(scanned)) {
            joinGroupFromQrScan(scanned)
            return false
        }
        // A code meant for another flow must never surface as a cryptic
        // "corrupt payload" pairing error.
        codeElsewhere(scanned)?.let { onPairingRejected(it); return false }
        val identity = try {
            PairingCodec.decodeIdentityFromQr(scanned)
        } catch (e: UnsupportedPairingCodeException) {
            // A JalneVia code of another version — say so explicitly.
            onPairingRejected(e.message ?: "This pairing code is from a different JalneVia version.")
            return false
        } catch (e: Exception) {
            Log.w("JalneViaCrypto", "Not a valid JalneVia pairing code", e)
            onPairingRejected("That isn't a valid JalneVia pairing code.")
            return false
        }
        notePeerIdentity(identity)
        return true
    }

    /** Explains where [scanned] belongs if it is a Transfer or computer-link code, else null. */
    private fun codeElsewhere(scanned: String?): String? {
        // ISO-8859-1 maps each char 0..255 to exactly one byte, so the decoders see the same bytes
        // the scanned string carries.
        val bytes = scanned?.toByteArray(Charsets.ISO_8859_1) ?: return null
        if (TransferCode.decode(bytes) != null) {
            return "That\u2019s a Transfer code, for moving a profile to another device. Use it in Settings \u2192 Backup & transfer \u2192 Transfer to/from another device."
        }
        if (LinkCode.isLinkCode(bytes)) {
            return "That's a code for linking a computer to this phone. Use it in Settings \u2192 Linked computer \u2192 Link a computer."
        }
        return null
    }

    /** Joins a group from its QR code by asking to join. */
    fun joinGroupFromQrScan(scanned: String) {
        if (refuseWhileSuperseded()) return
        codeElsewhere(scanned)?.let { notices.show(it); return }
        // Any decode failure, whatever its exception, is treated as "not a group code".
        val invite = runCatching { GroupQr.decodeFromQr(scanned) }.getOrNull()
        if (invite == null) {
            notices.show("That isn't a JalneVia group code.")
            return
        }
        // The "Asking to join" notice appears only after joinFromQr returns. A non-null rejection
        // is shown instead.
        scope.launch {
            val rejection = groups.joinFromQr(invite)
            notices.show(rejection ?: "Asking to join ${invite.groupName}…")
        }
    }

    /**
     * Joins a group from an NFC tap — the same group code as a QR code, carried over NFC instead.
     * Returns null on success (the join request went out), or a reason to show.
     */
    suspend fun joinGroupFromNfc(invitePayload: ByteArray): String? {
        // Unlike the QR path, this returns the reason rather than showing it, so the caller
        // decides how to surface it.
        if (superseded) return "This profile is now active on another device."
        val invite = runCatching { GroupQr.decode(invitePayload) }.getOrNull()
        if (invite == null) {
            return "That phone didn't share a group — ask them to open the group and tap Share group → NFC."
        }
        val rejection = groups.joinFromQr(invite)
        // Only success is announced here. A rejection is returned for the caller to show, so it
        // isn't shown twice.
        if (rejection == null) notices.show("Asking to join ${invite.groupName}…")
        return rejection
    }

    /** Attempts to decode scanned NFC bytes as a JalneVia pairing code. Returns true if successful. */
    fun pairFromNfc(code: ByteArray): Boolean = pairFrom { PairingCodec.decodeIdentityFromNfc(code) }

    /** The bytes this phone sends when another device performs an NFC tap. */
    suspend fun myNfcCode(): ByteArray =
        PairingCodec.encodeIdentityForNfc(identityManager, identityRepository.observePushRegistration().first())

    /** Decodes with [decode] — returns true on valid identity, false if rejected (already reported). */
    private inline fun pairFrom(decode: () -> PairingIdentity): Boolean {
        val identity = try {
            decode()
        } catch (e: UnsupportedPairingCodeException) {
            onPairingRejected(e.message ?: "This pairing code is from a different JalneVia version.")
            return false
        } catch (e: Exception) {
            Log.w("JalneViaCrypto", "Not a valid JalneVia pairing code", e)
            onPairingRejected("That isn't a valid JalneVia pairing code.")
            return false
        }
        notePeerIdentity(identity)
        return true
    }

    /** Only pairing by this phone ([verified]) verifies the contact; a stored one keeps its mark. */
    private fun notePeerIdentity(identity: PairingIdentity, verified: Boolean = true) {
        // If the peer changed, drop per-peer state: don't let an in-flight delivery
        // meant for the previous peer leak onto the new connection.
        if (peerIdentity?.addressName != identity.addressName) {
            deliveryJob?.cancel()
            outgoingDelivery = null
            sendState.value = SendState.Idle
        }
        peerIdentity = identity
        Log.d("JalneViaCrypto", "Peer identity known: ${identity.addressName} — connect next to exchange full bundles.")
        // The upsert runs asynchronously, so onPeerIdentityKnown below fires before the contact is
        // stored.
        scope.launch {
            // Store the contact; refresh its profile picture when the upsert asks for it.
            if (contactRepository.upsertFromPairing(identity, verified)) {
                requestProfilePictureRefresh(identity.addressName)
            }
        }
        onPeerIdentityKnown()
    }

    /** Makes [contact] the current peer. */
    fun selectContact(contact: ContactEntity) {
        notePeerIdentity(contactRepository.toPairingIdentity(contact), verified = false)
    }

    /**
     * Returns before the write runs in scope, so the change is not yet stored on return.
     */
    fun renameContact(addressName: String, displayName: String) {
        scope.launch {
            // A blank or whitespace-only name is passed as null, not as an empty string.
            contactRepository.setDisplayName(addressName, displayName.ifBlank { null })
        }
    }

    fun renamePeer(displayName: String) {
        // With no peer address the rename is silently dropped.
        val name = getPeerAddressName() ?: return
        renameContact(name, displayName)
    }

    fun confirmContact(addressName: String) {
        scope.launch { contactRepository.confirm(addressName) }
    }

    fun setContactBlocked(addressName: String, blocked: Boolean) {
        scope.launch {
            contactRepository.setBlocked(addressName, blocked)
            // A changed blocked state may leave a switch notice that nobody waits for any more.
            clearSwitchNoticeIfNobodyWaits()
        }
    }

    fun setContactFavorite(addressName: String, favorite: Boolean) {
        scope.launch { contactRepository.setFavorite(addressName, favorite) }
    }


    /**
     * Only the repository work runs inside the coroutine; the session, transport and peer cleanup
     * below runs at once on the calling thread, usually before any of it finishes.
     */
    fun deleteContact(addressName: String) {
        scope.launch {
            // Cancel the running request jobs of this contact's pending deliveries.
            pendingOutgoingRepository.getForContact(addressName).forEach { pending ->
                when (pending.kind) {
                    // remove() returns null when no job is running for that id, so cancel is
                    // skipped; removing also leaves no stale entry in the map.
                    PendingOutgoingKind.NAME_REQUEST -> nameRequestJobs.remove(pending.messageId)?.cancel()
                    PendingOutgoingKind.PROFILE_PICTURE_REQUEST -> profilePictureRequestJobs.remove(pending.messageId)?.cancel()
                    PendingOutgoingKind.THREAD_DELETE_REQUEST -> threadDeleteRequestJobs.remove(pending.messageId)?.cancel()
                    PendingOutgoingKind.READ_RECEIPT -> readReceiptJobs.remove(pending.messageId)?.cancel()
                    // CHAT and GROUP rows have no request job to cancel.
                    PendingOutgoingKind.CHAT, PendingOutgoingKind.GROUP -> Unit
                }
            }
            if (groups.isInAnyGroup(addressName)) {
                // Still a group member: keep the contact as group-only, but drop the
                // 1:1 thread and its staged non-group deliveries; the GROUP rows stay.
                contactRepository.makeGroupOnly(addressName)
                messageRepository.deleteForContact(addressName)
                // The pending rows are read again because the first read was only used to cancel
                // jobs; GROUP rows are kept for group delivery.
                pendingOutgoingRepository.getForContact(addressName).forEach { pending ->
                    if (pending.kind != PendingOutgoingKind.GROUP) {
                        pendingOutgoingRepository.cancel(pending.messageId)
                    }
                }
                clearSwitchNoticeIfNobodyWaits()
            } else {
                // Read the picture path before the row is deleted, since it cannot be looked up
                // afterwards.
                val staleProfilePicturePath = contactRepository.getByAddressName(addressName)?.profilePicturePath
                contactRepository.delete(addressName)
                staleProfilePicturePath?.let { oldPath ->
                    withContext(Dispatchers.IO) { File(oldPath).delete() }
                }
                clearSwitchNoticeIfNobodyWaits()
                messageRepository.deleteForContact(addressName)
                pendingOutgoingRepository.deleteForContact(addressName)
            }
        }
        NotificationHelper.deleteContactChannel(context, addressName)
        // Drop the session manager, buffered incoming data and offer timestamp so nothing for this
        // address outlives the contact.
        sessionManagers.remove(addressName)
        pendingIncomingData.remove(addressName)
        transport.close(addressName, reason = "contact deleted")
        lastOfferCreatedAt.remove(addressName)
        // Delivery state is reset only when the deleted contact is the current peer.
        if (peerIdentity?.addressName == addressName) {
            peerIdentity = null
            deliveryJob?.cancel()
            outgoingDelivery = null
            sendState.value = SendState.Idle
            onPeerCleared()
        }
    }

    /**
     * Deletes the local thread with each contact and stages a request asking the
     * peer to delete theirs. Contacts without a retry identity only get the local
     * deletion.
     */
    fun deleteThreadsForEveryone(addressNames: List<String>) {
        addressNames.forEach { addressName ->
            scope.launch {
                messageRepository.deleteForContact(addressName)
                // Clearing staged rows must come before staging the delete request, or that
                // request would be removed with them.
                pendingOutgoingRepository.deleteForContact(addressName)
                // Without a retry identity, stop here; the local deletion above has already
                // happened.
                val identity = resolveRetryIdentity(addressName) ?: return@launch
                val messageId = UUID.randomUUID().toString()
                pendingOutgoingRepository.stage(
                    addressName,
                    messageId,
                    System.currentTimeMillis(),
                    "",
                    0L,
                    PendingOutgoingKind.THREAD_DELETE_REQUEST
                )
                startThreadDeleteRequestDelivery(identity, messageId)
            }
        }
    }

    /**
     * Restarts ICE on every open connection after the local network changed and
     * retries the pending push announcements.
     */
    fun onLocalNetworkChanged() {
        scope.launch {
            // Close connections that had not opened yet.
            transport.closeUnopened(reason = "network changed before it connected")
            // Taken after closing unopened connections, so only open ones get an ICE restart.
            val connected = transport.openAddressNames()
            Log.d("JalneViaCrypto", "Local network changed — ICE restart for ${connected.size} open connection(s).")
            connected.forEach { addressName -> restartConnection(addressName) }
            callManager.onNetworkChanged()
            retryPendingPushAnnouncements()
        }
    }

    private fun restartConnection(addressName: String) {
        // Only one restart loop runs per peer: a new request cancels the previous job before
        // replacing it.
        restartJobs.remove(addressName)?.cancel()
        restartJobs[addressName] = scope.launch {
            try {
                val identity: PairingIdentity = resolveRetryIdentity(addressName) ?: return@launch
                var offer = transport.restartOffer(addressName) ?: return@launch
                var attempts = 1
                // Keep regenerating the offer until it carries ICE candidates, up to five attempts.
                while (!offer.second.contains("a=candidate") && attempts < 5) {
                    Log.d(
                        "JalneViaCrypto",
                        "ICE restart offer for $addressName has no candidates yet \u2014 gathering again."
                    )
                    delay(500L)
                    offer = transport.restartOffer(addressName) ?: return@launch
                    attempts++
                }
                val (offerId, sdp) = offer
                // One 20-second deadline, starting after candidate gathering, bounds both the
                // resend loop and the settle wait, so roughly 28 resends at most at 700 ms each.
                val deadline = System.currentTimeMillis() + 20000L
                // Resend the offer while it is still the pending restart and the deadline has not passed.
                while (transport.pendingRestart(addressName)?.first == offerId &&
                    System.currentTimeMillis() < deadline
                ) {
                    sendSignal(identity, SignalKind.RESTART_OFFER, offerId, sdp)
                    delay(700L)
                }
                // Wait for the restart to settle or time out.
                while (transport.isRestarting(addressName) && System.currentTimeMillis() < deadline) {
                    delay(200L)
                }
                // Reached both when the restart settled and when the deadline ran out.
                transport.abandonRestart(addressName)
            } catch (e: Exception) {
                Log.e("JalneViaCrypto", "ICE restart with $addressName failed", e)
                transport.close(addressName, "ICE restart failed")
            }
        }
    }

    internal suspend fun announcePushRegistrationIfChanged(push: PushRegistration) {
        markContactsIfPushRegistrationChanged(push)
        // Runs even when nothing changed, so contacts still pending from earlier get another try.
        retryPendingPushAnnouncements()
    }

    private suspend fun markContactsIfPushRegistrationChanged(push: PushRegistration) {
        // The lock makes the compare and the store one step, so concurrent calls cannot both see
        // the old fingerprint and mark contacts twice.
        pushMarkMutex.withLock {
            val fingerprint = "${push.endpoint}|${push.pubKey}|${push.auth}"
            if (identityRepository.getLastAnnouncedPushRegistration() != fingerprint) {
                Log.d("JalneViaCrypto", "Push registration changed \u2014 marking every contact as needing it.")
                // Contacts are marked before the fingerprint is stored; if marking throws, the old
                // fingerprint stays and the next call marks again.
                contactRepository.markPushAnnouncePending(System.currentTimeMillis())
                identityRepository.setLastAnnouncedPushRegistration(fingerprint)
                identityRepository.setNotificationAppSwitchNotice(null)
            }
        }
    }


    /**
     * Activates [target] as the notification app and waits for a new push registration.
     * If none arrives in time, the previous notification app is activated again.
     */
    fun switchNotificationApp(target: String) {
        if (notificationAppSwitching.value != null) return
        val previous = PushRegistrar.activeNotificationApp(context)
        if (previous == target) return
        val targetLabel = PushRegistrar.labelOf(context, target)
        notificationAppSwitching.value = targetLabel
        scope.launch {
            try {
                // The registration before the switch, so a new one can be told apart.
                val mark = identityRepository.observePushRegistration().first()
                withContext(Dispatchers.Main) { switchNotificationAppTo(target) }
                val arrived = withTimeoutOrNull(NotificationAppActivationWaitTimeoutMillis) {
                    awaitRegistrationChange(this@AppController, mark)
                }
                if (arrived != null) {
                    markContactsIfPushRegistrationChanged(arrived)
                    // Keep a notice while contacts still await confirmation of our push registration.
                    if (contactRepository.observeAll().first()
                            .any { it.awaitsPushConfirmation() }
                    ) {
                        identityRepository.setNotificationAppSwitchNotice(targetLabel)
                    } else {
                        notices.show("JalneVia now uses $targetLabel.")
                    }
                } else {
                    Log.w(
                        TAG,
                        "No endpoint from $target within $NotificationAppActivationWaitTimeoutMillis ms " +
                            "— switching back to $previous.",
                    )
                    // Fall back to the previous notification app
                    if (previous != null) {
                        withContext(Dispatchers.Main) {
                            revertNotificationApp(previous)
                        }
                    }
                    val previousLabel = previous?.let { PushRegistrar.labelOf(context, it) }
                    notices.show(
                        "Couldn't switch to $targetLabel — it didn't respond. If you've " +
                            "never opened it, open it once and try again." +
                            (previousLabel?.let { " JalneVia still uses $previousLabel." } ?: ""),
                    )
                }
            } finally {
                notificationAppSwitching.value = null
            }
        }
    }

    /**
     * Removes the switch notice once no contact, group-only ones aside, still awaits
     * confirmation of our push registration.
     */
    private suspend fun clearSwitchNoticeIfNobodyWaits() {
        val waiting = contactRepository.observeAll().first().any {
            it.awaitsPushConfirmation() && !it.groupOnly
        }
        if (!waiting) {
            Log.d(TAG, "No contact left waiting for our push registration — switch notice cleared.")
            identityRepository.setNotificationAppSwitchNotice(null)
        }
    }

    fun dismissNotificationAppSwitchNotice() {
        scope.launch {
            identityRepository.setNotificationAppSwitchNotice(null)
        }
    }

    /**
     * Round-trips own identity through the pairing codec and logs the results, for
     * testing/debugging purposes.
     */
    fun debugPairingCodecRoundTrip() {
        scope.launch {
            val push = identityRepository.observePushRegistration().first()
            val qr = PairingCodec.encodeIdentityForQr(identityManager, push)
            val fromQr = PairingCodec.decodeIdentityFromQr(qr)
            val fromPaste = PairingCodec.decodeIdentity(myIdentityCode)
            Log.d(
                TAG, "codectest: QR ${qr.length} bytes, share code " +
                        "${PairingCodec.encodeShareCode(identityManager, push).length} chars, internal code " +
                        "${myIdentityCode.length} chars (name='${fromPaste.displayName}')"
            )
            // compare the decoded QR identity with our own
            val addressOk = fromQr.addressName == identityManager.addressName
            val identityKeyOk = fromQr.identityKey == identityManager.store.identityKeyPair.publicKey
            val nameNull = fromQr.displayName == null
            val endpointOk = fromQr.pushRegistration?.endpoint == push?.endpoint
            val pubKeyOk = fromQr.pushRegistration?.pubKey?.trimEnd(*charArrayOf()) ==
                    push?.pubKey?.trimEnd(*charArrayOf())
            val authOk = fromQr.pushRegistration?.auth?.trimEnd(*charArrayOf()) ==
                    push?.auth?.trimEnd(*charArrayOf())
            // log output
            Log.d(TAG, "codectest: address $addressOk, " +
                    "identityKey $identityKeyOk, " +
                    "name null $nameNull, endpoint $endpointOk" + ", pubKey " + "$pubKeyOk" +
                    ", auth $authOk")
        }
    }

    /**
     * Debug-only accessor to the identity repository, for tests.
     */
    val debugIdentityRepository: IdentityRepository
        get() = identityRepository

    /**
     * Debug-only: marks push announces as pending as of now and immediately runs
     * [retryPendingPushAnnouncements].
     */
    fun debugSimulatePushRegistrationChange() {
        scope.launch {
            contactRepository.markPushAnnouncePending(System.currentTimeMillis())
            retryPendingPushAnnouncements()
        }
    }

    /**
     * Debug-only: shifts the stored push-announce timestamps by [minutes].
     */
    fun debugShiftPushAnnounceTimes(minutes: Long) {
        scope.launch {
            // Example: 30 minutes becomes 1_800_000 ms.
            contactRepository.debugShiftPushAnnounceTimes(minutes * 60_000L)
        }
    }


    /**
     * Called whenever the app comes to the foreground: retries pending push announcements,
     * runs the group manager's foreground check, checks for an update if one is due
     * ([UpdateManager.checkIfDue]) and makes sure the automatic backup is scheduled
     * ([AutoBackup.ensureScheduled]).
     */
    fun onAppForegrounded() {
        scope.launch { retryPendingPushAnnouncements() }
        // Caught here so a group failure is only logged and doesn't reach the scope's
        // uncaught-exception handling.
        scope.launch {
            runCatching { groups.onAppForegrounded() }
                .onFailure { Log.e("JalneViaCrypto", "Group foreground check failed", it) }
        }
        scope.launch { updates.checkIfDue() }
        scope.launch { AutoBackup.ensureScheduled(context, identityRepository) }
    }

    /**
     * Re-announces this device's current push registration to every unblocked contact whose
     * announce is still pending, was marked pending less than a week ago and wasn't attempted
     * in the last 15 minutes. Skipped while self-ntfy is blocked or while silenced.
     */
    private suspend fun retryPendingPushAnnouncements() {
        // Only one retry at a time; a concurrent call just skips.
        if (!pushAnnounceMutex.tryLock()) return
        // Every return inside the try still releases the lock; unlock is reached only after
        // tryLock succeeded.
        try {
            if (isSelfNtfyBlockedNow() || silenced) return

            // Bail out if the registration in our identity code isn't the one currently stored.
            val registration = PairingCodec.decodeIdentity(myIdentityCode).pushRegistration
            if (registration != identityRepository.observePushRegistration().first()) return

            val now = System.currentTimeMillis()
            // Example: a contact marked pending 8 days ago is dropped, and one last attempted 10
            // minutes ago waits, since 10 is under 15.
            val pendingContacts = contactRepository.observeAll().first().filter { contact ->
                val since = contact.pushAnnouncePendingSince ?: return@filter false
                val lastTry = contact.pushAnnounceLastAttemptAt
                !contact.isBlocked &&
                    now - since < PUSH_ANNOUNCE_MAX_AGE_MS &&
                    (lastTry == null || now - lastTry >= PUSH_ANNOUNCE_RETRY_INTERVAL_MS)
            }.map { contactRepository.toPairingIdentity(it) }
                .filter { it.pushRegistration != null }
            if (pendingContacts.isEmpty()) return

            Log.d("JalneViaCrypto", "Announcing our push registration to ${pendingContacts.size} contact(s) that haven't confirmed it yet: ${pendingContacts.joinToString { it.addressName }}")
            // Record the attempt before sending.
            for (peer in pendingContacts) {
                // Because the attempt time is saved first, a send that throws still keeps that
                // contact out of retries for the next 15 minutes.
                contactRepository.setPushAnnounceAttempted(peer.addressName, now)
            }
            announceTo(pendingContacts)
        } finally {
            pushAnnounceMutex.unlock()
        }
    }

    // MARK: - Identity + peers

    // Announces to the peers in chunks of 10, pausing a second after each chunk.
    private suspend fun announceTo(peers: List<PairingIdentity>) {
        for (chunk in peers.chunked(10)) {
            for (contact in chunk) sendSignal(contact, SignalKind.ANNOUNCE)
            // The pause also follows the last chunk.
            kotlinx.coroutines.delay(1_000)
        }
    }

    fun send(text: String) {
        if (refuseWhileSuperseded()) {
            return
        }
        val identity = peerIdentity ?: return
        // Launched without waiting, so the block check below may still see the state from before
        // this quota check.
        scope.launch { selfCheckNtfyQuota() }
        if (isSelfNtfyBlockedNow()) {
            notifyFailure("Can't send right now — your own ntfy registration is blocked until its daily limit resets.")
            return
        }
        val messageId = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()

        startOutgoingDelivery(identity, messageId, ts, text)
    }

    fun retryPendingNow(item: PendingOutgoingEntity) {
        scope.launch { selfCheckNtfyQuota() }
        if (isSelfNtfyBlockedNow()) {
            notifyFailure("Can't retry right now — your own ntfy registration is blocked until its daily limit resets.")
            return
        }
        val identity = peerIdentity ?: return
        // A pending item for any contact other than the current peer is ignored without notice.
        if (identity.addressName != item.contactAddressName) {
            return
        }
        // Reuses the stored id and timestamp instead of minting new ones as send does.
        startOutgoingDelivery(identity, item.messageId, item.timestamp, item.text)
    }

    fun retryOldestPending() {
        val identity = peerIdentity ?: return
        scope.launch {
            // Picks the oldest unexpired CHAT item for the current peer; NAME_REQUEST items are
            // never picked, and nothing happens when none match.
            val oldest = pendingOutgoingRepository.getAll()
                .filter {
                    it.contactAddressName == identity.addressName &&
                        !it.expired &&
                        it.kind == PendingOutgoingKind.CHAT
                }
                .minByOrNull { it.timestamp }
                ?: return@launch
            retryPendingNow(oldest)
        }
    }

    // Sends a NAME_REQUEST to one contact, staged as a pending outgoing item
    // so the background retry can pick it up if it goes unanswered.
    fun requestNameRefresh(addressName: String) {
        // When blocked, the request is dropped without being staged.
        if (isSelfNtfyBlockedNow()) {
            return
        }
        scope.launch {
            val identity = resolveRetryIdentity(addressName) ?: return@launch
            val messageId = UUID.randomUUID().toString()
            // Staged before delivery starts, so the updateNextAttempt after an unanswered burst
            // finds a row under this same id.
            pendingOutgoingRepository.stage(
                contactAddressName = addressName,
                messageId = messageId,
                timestamp = System.currentTimeMillis(),
                text = "",
                nextAttemptAt = 0L,
                kind = PendingOutgoingKind.NAME_REQUEST
            )
            startNameRequestDelivery(identity, messageId)
        }
    }

    // Refreshes the names of all unblocked person contacts, 10 at a time,
    // pausing a second after each chunk.
    fun requestNameRefreshAll() {
        scope.launch {
            // Works on one snapshot of the contacts. Each requestNameRefresh launches its own
            // coroutine, so the delay paces launches, not completions: 25 contacts give chunks of
            // 10, 10 and 5, about three seconds.
            for (chunk in contactRepository.observeAll().first().filter { !it.isBlocked && it.isPerson }.chunked(10)) {
                for (contact in chunk) requestNameRefresh(contact.addressName)
                kotlinx.coroutines.delay(1_000)
            }
        }
    }

    // Delivers a NAME_REQUEST with reconnect; if it stays unanswered, hands it off to
    // the background retry by scheduling its next attempt one retry interval from now.
    private fun startNameRequestDelivery(identity: PairingIdentity, requestId: String) {
        // Cancels any delivery already running for this id before replacing it, so only one job
        // per request id is kept in the map.
        nameRequestJobs[requestId]?.cancel()
        nameRequestJobs[requestId] = scope.launch {
            deliverWithReconnect(
                identity,
                "Name-request $requestId",
                burst = { attempts -> deliverNameRequest(identity, requestId, attempts) }
            )
            Log.w(
                "JalneViaCrypto",
                "Name-request $requestId to ${identity.addressName} unanswered after burst + reconnect + retry — handing off to background retry."
            )
            pendingOutgoingRepository.updateNextAttempt(
                messageId = requestId,
                nextAttemptAt = System.currentTimeMillis() + retrySettings.intervalMs
            )
            nameRequestJobs.remove(requestId)
        }
    }

    /**
     * Sends one request per attempt, one second apart; zero attempts sends nothing.
     */
    internal suspend fun attemptNameRequestBurst(identity: PairingIdentity, requestId: String, attempts: Int) {
        repeat(attempts) {
            sendEnvelope(identity.addressName, MessageEnvelope.NameRequest(requestId))
            delay(1_000L)
        }
    }

    // Reshare state — drives visual feedback for the manual reshare action.
    val reshareState: MutableState<ReshareState> = mutableStateOf<ReshareState>(ReshareState.Idle)

    fun requestProfilePictureRefresh(addressName: String){
        // When blocked, nothing is staged or sent.
        if(isSelfNtfyBlockedNow()) return
        scope.launch {
            val identity = resolveRetryIdentity(addressName) ?: return@launch
            val requestId = UUID.randomUUID().toString()
            // Registered before staging and delivery so the burst check below sees the request as
            // still unanswered; removing the id ends the burst.
            pendingProfilePictureRequestIds.add(requestId)
            // Stage for durable retry before starting the delivery job.
            pendingOutgoingRepository.stage(
                contactAddressName = addressName, messageId = requestId,
                timestamp = System.currentTimeMillis(), text = "",
                nextAttemptAt = 0L, kind = PendingOutgoingKind.PROFILE_PICTURE_REQUEST
            )
            startProfilePictureRequestDelivery(identity, requestId)
        }
    }

    fun requestProfilePictureRefreshAll(){
        scope.launch {
            // Non-blocked person contacts only
            val allContacts = contactRepository.observeAll().first()
            val contacts = allContacts.filter { !it.isBlocked && it.isPerson }

            // Stagger in waves of 10, one second apart
            contacts.chunked(10).forEach { chunk ->
                chunk.forEach { entity ->
                    requestProfilePictureRefresh(entity.addressName)
                }
                delay(1_000L)
            }
        }
    }

    fun requestReshare(addressName: String) {
        // Set before launching so the UI shows loading at once and stillWanted is already true
        // when delivery starts.
        reshareState.value = ReshareState.Loading(addressName)
        scope.launch {
            val identity = resolveRetryIdentity(addressName)
            if (identity == null) {
                reshareState.value = ReshareState.Failed("Contact not found.")
                return@launch
            }
            val requestId = UUID.randomUUID().toString()
            startProfileRefreshDelivery(identity, requestId)
        }
    }

    fun clearReshareState() {
        reshareState.value = ReshareState.Idle
    }

    private fun startProfileRefreshDelivery(identity: PairingIdentity, requestId: String) {
        // Cancels any job already under this id, so at most one delivery job runs per id.
        profileRefreshJobs[requestId]?.cancel()
        profileRefreshJobs[requestId] = scope.launch {
            deliverWithReconnect(
                identity, "Profile-refresh $requestId",
                stillWanted = { reshareState.value is ReshareState.Loading },
                burst = { attempts ->
                    attemptProfileRefreshBurst(identity, requestId, attempts)
                    reshareState.value !is ReshareState.Loading
                }
            )
            profileRefreshJobs.remove(requestId)
            // Still Loading after delivery means nothing moved the state on, so the wait ends as a
            // failure.
            if (reshareState.value is ReshareState.Loading) {
                reshareState.value = ReshareState.Failed("${contactLabel(identity.displayName)} is not online right now — their profile can't be shared at this moment.")
            }
        }
    }

    internal suspend fun attemptProfileRefreshBurst(identity: PairingIdentity, requestId: String, attempts: Int) {
        repeat(attempts) {
            // Checked before every send so that leaving Loading, e.g. through clearReshareState,
            // stops the burst part-way.
            if (reshareState.value !is ReshareState.Loading) return
            sendEnvelope(identity.addressName, MessageEnvelope.ProfileRefreshRequest(requestId))
            delay(1_000L)
        }
    }

    private fun startProfilePictureRequestDelivery(identity: PairingIdentity, requestId: String) {
        profilePictureRequestJobs[requestId]?.cancel()
        profilePictureRequestJobs[requestId] = scope.launch {
            deliverWithReconnect(
                identity, "Profile-picture-request $requestId",
                burst = { attempts ->
                    attemptProfilePictureRequestBurst(identity, requestId, attempts)
                    requestId !in pendingProfilePictureRequestIds
                }
            )
            // Hand off to the durable store's periodic retry pass.
            Log.w("JalneViaCrypto", "Profile-picture-request $requestId to ${identity.addressName} unanswered after burst + reconnect + retry — handing off to background retry.")
            // The durable row was staged with nextAttemptAt 0; it now waits one interval, e.g. an
            // intervalMs of 60_000 means one minute after this job ends.
            val nextAttemptAt = System.currentTimeMillis() + retrySettings.intervalMs
            pendingOutgoingRepository.updateNextAttempt(requestId, nextAttemptAt)
            profilePictureRequestJobs.remove(requestId)
        }
    }

    /** Sends the profile-picture request [attempts] times, one second apart. */
    internal suspend fun attemptProfilePictureRequestBurst(identity: PairingIdentity, requestId: String, attempts: Int) {
        // An attempts value of zero or less sends nothing; the delay also follows the last send.
        for (i in 0 until attempts) {
            sendEnvelope(identity.addressName, MessageEnvelope.ProfilePictureRequest(requestId))
            delay(1000L)
        }
    }

    /**
     * Delivers a thread-delete request; when the burst, reconnect and retry are
     * done, the request is handed to the background retry.
     */
    private fun startThreadDeleteRequestDelivery(identity: PairingIdentity, requestId: String) {
        // Cancelling the earlier job for the same requestId leaves one delivery loop per request,
        // so a repeat call restarts delivery instead of running two loops side by side.
        threadDeleteRequestJobs[requestId]?.cancel()
        threadDeleteRequestJobs[requestId] = scope.launch {
            deliverWithReconnect(identity, "Thread-delete-request $requestId") { attempts ->
                deliverThreadDeleteRequest(identity, requestId, attempts)
            }
            Log.w(
                "JalneViaCrypto",
                "Thread-delete-request $requestId to ${identity.addressName}" +
                    " unanswered after burst + reconnect + retry \u2014 handing off to background retry."
            )
            // The background retry picks this up one interval from now, e.g. intervalMs 60000
            // schedules it a minute later.
            pendingOutgoingRepository.updateNextAttempt(
                requestId,
                System.currentTimeMillis() + retrySettings.intervalMs
            )
            threadDeleteRequestJobs.remove(requestId)
        }
    }

    /** Sends the thread-delete request [attempts] times, one second apart. */
    internal suspend fun attemptThreadDeleteRequestBurst(identity: PairingIdentity, requestId: String, attempts: Int) {
        for (i in 0 until attempts) {
            sendEnvelope(identity.addressName, MessageEnvelope.ThreadDeleteRequest(requestId))
            delay(1000L)
        }
    }

    fun setSelfProfilePicture(croppedJpegBytes: ByteArray) {
        scope.launch {
            val path = withContext(Dispatchers.IO) {
                // The fixed name means each new picture overwrites the previous file.
                val file = File(context.filesDir, "profile_picture.jpg")
                file.writeBytes(croppedJpegBytes)
                file.absolutePath
            }
            identityRepository.setProfilePicturePath(path)
            announceProfilePictureChanged()
        }
    }

    fun removeSelfProfilePicture() {
        scope.launch {
            // The path is read before it is cleared; reading it afterwards would yield null and
            // leave the file on disk.
            val path = identityRepository.observeProfilePicturePath().first()
            identityRepository.setProfilePicturePath(null)
            withContext(Dispatchers.IO) {
                path?.let { File(it).delete() }
            }
            announceProfilePictureChanged()
        }
    }

    /**
     * Tells every unblocked, non-linked contact that the picture changed,
     * in groups of 10 with a one-second pause after each group.
     */
    private suspend fun announceProfilePictureChanged() {
        if (isSelfNtfyBlockedNow()) return
        val contacts = contactRepository.observeAll().first()
            .filter { !it.isBlocked && !it.linkDevice }
        // 25 contacts give groups of 10, 10 and 5, about three seconds in all. Sends are launched
        // without waiting, so the pause only spaces out their starts.
        for (chunk in contacts.chunked(10)) {
            for (contact in chunk) {
                scope.launch {
                    // Contacts whose identity cannot be resolved are skipped.
                    val identity = resolveRetryIdentity(contact.addressName) ?: return@launch
                    val sent = deliverWithReconnect(identity, "Picture-change notice") {
                        sendEnvelope(identity.addressName, MessageEnvelope.ProfilePictureChanged)
                    }
                    if (!sent) {
                        Log.d(
                            "JalneViaCrypto",
                            "Picture-change notice to ${identity.addressName}" +
                                " not delivered \u2014 they keep the old picture until a manual re-fetch."
                        )
                    }
                }
            }
            delay(1000L)
        }
    }

    /**
     * Cancel the in-flight send and drop its pending record. Clearing `outgoingDelivery`
     * makes the burst loop exit on its next tick.
     */
    fun cancelSend() {
        // Captured before `outgoingDelivery` is cleared so its pending record can still be
        // cancelled.
        val stuck = outgoingDelivery
        deliveryJob?.cancel()
        outgoingDelivery = null
        sendState.value = SendState.Idle
        if (stuck != null) scope.launch { pendingOutgoingRepository.cancel(stuck.messageId) }
    }

    /**
     * Stop retrying one not-yet-delivered message. If it is the send currently in-flight,
     * cancel that too so the burst loop stops re-attempting it.
     */
    fun cancelPending(messageId: String) {
        // The pending record is cancelled whether or not this message is the one in flight.
        scope.launch { pendingOutgoingRepository.cancel(messageId) }
        val stuck = outgoingDelivery
        if (stuck?.messageId == messageId) {
            deliveryJob?.cancel()
            outgoingDelivery = null
            sendState.value = SendState.Idle
        }
    }

    private fun startOutgoingDelivery(identity: PairingIdentity, messageId: String, timestamp: Long, text: String) {
        val delivery = OutgoingDelivery(messageId, timestamp, text)
        outgoingDelivery = delivery
        sendState.value = SendState.Sending(messageId = messageId, text = text)
        // `outgoingDelivery` is already set to the new delivery, so a loop from an older job stops
        // on its next check even before this cancel reaches it.
        deliveryJob?.cancel()
        deliveryJob = scope.launch {
            // Stage the message in the pending outbox first, so it can still be retried later
            // if this delivery fails.
            pendingOutgoingRepository.stage(identity.addressName, messageId, timestamp, text, 0L)
            val delivered = deliverWithReconnect(identity, what = "Delivery $messageId", stillWanted = {
                outgoingDelivery == delivery
            }) { attempts ->
                attemptBurst(identity, delivery, attempts)
            }
            // Acts only if this delivery is still current; a replacement or cancel has already
            // taken over the send state.
            if (!delivered && outgoingDelivery == delivery) {
                // Hand the message off to the background retry and clear the in-flight send.
                Log.w("JalneViaCrypto", "Delivery failed for $messageId after burst + reconnect + retry \u2014 handing off to background retry.")
                outgoingDelivery = null
                sendState.value = SendState.Idle
                // Bumped even though nothing was delivered, so observers of the tick refresh and
                // show the message as pending.
                deliveredTick.intValue++
                notifyFailure("Not delivered yet \u2014 will keep retrying automatically.")
                // Schedule the next background attempt after the fast-tail retry delay.
                val now = System.currentTimeMillis()
                pendingOutgoingRepository.updateNextAttempt(
                    messageId,
                    now + fastTailRetryDelayMs(timestamp, now, retrySettings),
                )
            }
        }
    }

    /**
     * Send [delivery]'s chat message every second, up to [attempts] times. Returns true as soon
     * as the delivery has been cleared (acknowledged), false when it was replaced by another
     * delivery or every attempt went unanswered.
     */
    internal suspend fun attemptBurst(
        identity: PairingIdentity,
        delivery: OutgoingDelivery,
        attempts: Int,
    ): Boolean {
        repeat(attempts) {
            // Null means the send was cleared, which counts as success; a different non-null
            // delivery means it was replaced, and the burst then reports false.
            if (outgoingDelivery != delivery) return outgoingDelivery == null
            // With no session or no open transport, nothing is sent, but the attempt still counts
            // and still waits out its delay.
            sessionManagers[identity.addressName]?.takeIf { transport.isOpen(identity.addressName) }?.let { encryptedSession ->
                val wire = encryptedSession.encrypt(
                    MessageEnvelopeCodec.encode(
                        MessageEnvelope.Chat(delivery.messageId, delivery.timestamp, delivery.text),
                    ),
                )
                transport.send(identity.addressName, Frame.DATA, wire)
            }
            // The delay also follows the last attempt, so a burst of 3 lasts about 3 seconds and
            // leaves time for the final reply.
            delay(OUTGOING_DELIVERY_RETRY_DELAY_MS)
        }
        return false
    }

    /**
     * Get one delivery attempt through to [identity]:
     *
     *  1. If the link is alive, burst over the existing channel for
     *     [RECONNECT_CONFIRMATION_SECONDS] attempts. If ICE is restarting, wait for it and burst
     *     again once the link is back.
     *  2. Otherwise tear the connection down, reconnect via push, and burst once more over the
     *     fresh channel.
     *
     * [stillWanted] lets the caller bail out cleanly if the delivery stopped being wanted while
     * we were waiting.
     */
    internal suspend fun deliverWithReconnect(
        identity: PairingIdentity,
        what: String,
        stillWanted: () -> Boolean = { true },
        burst: suspend (attempts: Int) -> Boolean,
    ): Boolean {
        val addressName = identity.addressName

        if (isLinkAlive(addressName)) {
            if (burst(RECONNECT_CONFIRMATION_SECONDS)) return true
            // ICE is already restarting: wait for it instead of tearing the link down.
            if (transport.isRestarting(addressName)) {
                Log.d("JalneViaCrypto", "$what: connection to $addressName is restarting ICE \u2014 waiting for it.")
                // Polls every 100 ms; only the transport or stillWanted can end the wait, since
                // there is no timeout here.
                while (transport.isRestarting(addressName) && stillWanted()) delay(100)
                if (isLinkAlive(addressName) && stillWanted()) {
                    // 30 one-second attempts, about 30 seconds, to allow for a slower recovered
                    // link.
                    if (burst(30)) return true
                }
            }
            Log.d("JalneViaCrypto", "$what: no answer from $addressName within ${RECONNECT_CONFIRMATION_SECONDS}s \u2014 reconnecting via push.")
        } else {
            // No point burst-probing a link already known to be dead — go straight for the
            // nudge.
            Log.d("JalneViaCrypto", "$what: link to $addressName isn't alive \u2014 reconnecting via push straight away.")
        }

        // Checked before the teardown so an abandoned send never resets a connection.
        if (!stillWanted()) return false
        resetConnection(addressName)
        val reconnected = waitForReconnect(identity)
        // A failed reconnect returns false without another burst; the caller then hands the
        // message to background retry.
        if (!reconnected || !stillWanted()) return false
        // One final burst attempt over the fresh channel before giving up on this send for now.
        return burst(30)
    }

    suspend fun resetConnection(addressName: String) {
        // Hold the per-peer lock across the whole reset so two resets of the
        // same peer can't interleave and kill each other's fresh handshake.
        signalLock(addressName).withLock {
            // Cooldown: if this peer was reset recently, keep that attempt
            // instead of tearing it down again.
            val now = System.currentTimeMillis()
            // The window counts from the last reset that actually ran, because only
            // forceResetConnection records the time. Calls skipped here never extend it, so a
            // reset at 0s blocks later calls until 30s.
            lastConnectionResetAt[addressName]?.let { last ->
                if (now - last < CONNECTION_RESET_COOLDOWN_MS) {
                    Log.d("JalneViaCrypto", "Connection to $addressName was reset ${(now - last) / 1000}s ago — keeping that fresh attempt.")
                    return
                }
            }
            forceResetConnection(addressName)
        }
    }

    /** Force-reset a peer's connection: drop its session and close the transport so the
     *  next connection starts with a fresh handshake. */
    private fun forceResetConnection(addressName: String) {
        // Record the reset so a duplicate resetConnection call backs off.
        lastConnectionResetAt[addressName] = System.currentTimeMillis()
        Log.d("JalneViaCrypto", "Resetting connection state for $addressName — fresh handshake on the next connection.")
        sessionManagers.remove(addressName)
        transport.close(addressName, reason = "reset for a fresh handshake")
    }

    suspend fun waitForReconnect(identity: PairingIdentity): Boolean {
        // Bounded by a real clock. Hold up to 30s for the peer to come back online.
        val deadline = System.currentTimeMillis() + 30_000L
        // Starting at 0 makes the first pass signal at once. After that the peer is signalled
        // every 3s and checked every 100ms, so about ten signals fit in the 30s wait.
        var nextSignal = 0L
        while (!isReconnected(identity.addressName) && System.currentTimeMillis() < deadline) {
            // Keep signalling the peer at a fixed interval while waiting.
            if (System.currentTimeMillis() >= nextSignal) {
                signalPeer(identity)
                nextSignal = System.currentTimeMillis() + SIGNAL_INTERVAL_MS
            }
            delay(POLL_INTERVAL_MS)
        }
        // Check once more after the loop, so a reconnect that lands just as the deadline passes
        // still counts as success.
        return isReconnected(identity.addressName)
    }

    companion object {
        // 5 attempts at 1000 ms apart span about 5 s.
        private const val ACK_OF_ACK_RESEND_ATTEMPTS = 5
        private const val ACK_OF_ACK_RESEND_INTERVAL_MS = 1000L
        // 30 attempts at 1000 ms apart span about 30 s, the same as DELIVERY_RECONNECT_TIMEOUT_MS.
        private const val DELIVERY_BURST_ATTEMPTS = 30
        private const val DELIVERY_BURST_INTERVAL_MS = 1000L
        private const val DELIVERY_RECONNECT_SIGNAL_INTERVAL_MS = 3000L
        private const val DELIVERY_RECONNECT_TIMEOUT_MS = 30000L
        private const val DESTRUCT_NOTIFY_MS = 5000L
        private const val FAST_BURST_ATTEMPTS = 3
        internal const val GROUP_DELIVERY_BATCH = 10
        internal const val GROUP_DELIVERY_BATCH_PAUSE_MS = 1000L
        private const val NOTIFICATION_APP_SWITCH_TIMEOUT_MS = 20000L
        private const val NTFY_DISTRIBUTOR_PACKAGE = "io.heckel.ntfy"
        private const val ONE_SIDED_SESSION_GRACE_MS = 2000L
        internal const val PROFILE_PICTURE_FILE_WAIT_MS = 20000L
        internal const val PROFILE_PICTURE_SESSION_WAIT_MS = 5000L
        // 900000 ms is 15 minutes.
        private const val PUSH_ANNOUNCE_RETRY_INTERVAL_MS = 900000L
        private const val RECONNECT_SESSION_POLL_MS = 100L
        // 30000 ms is 30 s.
        private const val RESET_COOLDOWN_MS = 30000L
        // 5 attempts at 500 ms apart span about 2.5 s.
        private const val RESTART_GATHER_ATTEMPTS = 5
        private const val RESTART_GATHER_RETRY_MS = 500L
        private const val RESTART_RESEND_MS = 700L
        // 15000 ms is 15 s.
        private const val RETRY_LOOP_TICK_MS = 15000L
        private const val RETRY_SESSION_GRACE_MS = 5000L
        private const val RETRY_SESSION_GRACE_POLL_MS = 500L
        // 300000 ms is 5 minutes.
        private const val SELF_NTFY_CHECK_INTERVAL_MS = 300000L
        private const val SESSION_RESYNC_MIN_INTERVAL_MS = 3_000L
        private const val TRANSFER_CONFIRM_TIMEOUT_MS = 60000L
        private const val TRANSFER_FINISH_WAIT_MS = 6000L
        // 120000 ms is 2 minutes, twice TRANSFER_CONFIRM_TIMEOUT_MS.
        private const val TRANSFER_RECEIVE_TIMEOUT_MS = 120000L
        private const val TAG = "JalneViaCrypto"
        private const val NotificationAppActivationWaitTimeoutMillis = 20_000L

        /**
         * 604_800_000 = 7 × 24 × 60 × 60 × 1000; 900_000 = 15 × 60 × 1000.
         */
        // 7 days
        private const val PUSH_ANNOUNCE_MAX_AGE_MS = 604_800_000L
        private const val POLL_INTERVAL_MS = 100L
        private const val SIGNAL_INTERVAL_MS = 3_000L
        private const val CONNECTION_RESET_COOLDOWN_MS = 30_000L
    }

    class ActiveTransfer(
        val role: TransferCode.Role,
        val peer: PairingIdentity,
        val peerWasContact: Boolean,
        val qrSecret: ByteArray? = null,
    ) {
        @Volatile var sha256: String? = null
        /**
         * Each deferred can complete only once, and any later complete call returns false.
         */
        val snapshot = CompletableDeferred<ByteArray?>()

        val received = CompletableDeferred<Unit>()

        val finished = CompletableDeferred<Unit>()

        /** How the other end is named: "device" when a QR secret is set, else "phone". */
        val other: String get() = if (qrSecret != null) "device" else "phone"
    }

    data class OutgoingDelivery(
        val messageId: String,
        val timestamp: Long,
        val text: String,
    )
}

/** How many one-second attempts to burst over an existing channel before concluding it's
 * silently dead (see [AppController.deliverWithReconnect] step 1). */
private const val RECONNECT_CONFIRMATION_SECONDS = 3

/** Pause between re-sends of an unacked outgoing message within a burst. */
private const val OUTGOING_DELIVERY_RETRY_DELAY_MS = 1_000L
