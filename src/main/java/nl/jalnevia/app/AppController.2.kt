package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.call.CallManager
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.link.LinkSync
import nl.jalnevia.app.transfer.TransferState
import nl.jalnevia.app.transport.FileTransferManager
import nl.jalnevia.app.transport.WebRtcTransport
import nl.jalnevia.app.ui.common.NoticeCenter
import nl.jalnevia.app.update.UpdateManager
import org.signal.libsignal.protocol.ecc.ECPrivateKey

/**
 * The application controller: owns the long-lived managers (session crypto, WebRTC transport,
 * file transfer, groups, identity, ntfy, link, update/backup) and wires them together.
 */
class AppController(
    private val scope: CoroutineScope,
    private val context: Context,
    private val identityManager: IdentityManager,
    private val identityRepository: IdentityRepository,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
    groupDao: GroupDao,
    var myIdentityCode: String,
    /** A peer's identity became known. */
    private var onPeerIdentityKnown: () -> Unit,
    /** A Signal session was established. */
    private var onSessionEstablished: () -> Unit,
    /** A pairing was rejected. */
    private var onPairingRejected: (peerShortId: String) -> Unit,
    /** The peer's state was cleared. */
    private var onPeerCleared: () -> Unit,
) {
    /** Read on the WebRTC callback thread. Debug-only: drops the next incoming bundle. */
    @Volatile var debugDropNextBundle = false

    /** Per-contact Signal session managers, in memory. */
    private val sessionManagers = mutableMapOf<String, SessionManager>()

    private val sendState = mutableStateOf<SendState>(SendState.Idle)

    /** Bumped to refresh the chat view's delivery checkmarks. */
    private val deliveredTick = mutableIntStateOf(0)

    /** Transient status notices. */
    val notices = NoticeCenter(scope)
    /** Retry/backoff timing, kept in sync with the stored settings. */
    private var retrySettings: RetrySettings = RetrySettings.DEFAULT
    private val pendingAckResends = mutableMapOf<String, Job>()
    private val nameRequestJobs = mutableMapOf<String, Job>()
    private val profilePictureRequestJobs = mutableMapOf<String, Job>()
    private val threadDeleteRequestJobs = mutableMapOf<String, Job>()

    /** Pending outgoing read-receipt jobs, per contact. */
    private val readReceiptJobs = mutableMapOf<String, Job>()

    /** Pending profile refresh jobs, per contact. */
    private val profileRefreshJobs = mutableMapOf<String, Job>()

    private val reshareState = mutableStateOf<ReshareState>(ReshareState.Idle)

    /** Message ids of profile picture requests still pending. */
    private val pendingProfilePictureRequestIds = mutableSetOf<String>()

    private val pendingIncomingData = mutableMapOf<String, List<ByteArray>>()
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
    val transport = WebRtcTransport(
        context = context,
        scope = scope,
        listener = object : WebRtcTransport.Listener {
            // Sends under tag 2, the pairing-bundle tag that onFrame routes to
            // handleIncomingBundle on the other side.
            override fun onOpen(addressName: String) {
                // Channel open: send our pairing bundle so the peer can start a session to us.
                transport.send(addressName, 2.toByte(), PairingCodec.encodeBundle(identityManager.createPairingBundle()))
            }
            override fun onClosed(addressName: String) {
                Log.d("JalneViaCrypto", "Connection to $addressName closed — the next send reconnects via push.")
            }
            // Frame tags: 1 data, 2 pairing bundle, 3 file chunk, 4 file done, 5 session resync request.
            override fun onFrame(addressName: String, tag: Byte, payload: ByteArray) {
                if (tag == 2.toByte()) {
                    // The flag is reset before returning, so only one bundle is dropped per
                    // arming.
                    if (debugDropNextBundle) {
                        debugDropNextBundle = false
                        Log.w("JalneViaCrypto", "Debug: dropping this incoming bundle on purpose (simulated lost bundle).")
                        return
                    }
                    handleIncomingBundle(addressName, payload)
                } else if (tag == 5.toByte()) {
                    handleSessionResyncRequest(addressName, payload)
                } else if (tag == 1.toByte()) {
                    onDataReceived(addressName, payload)
                } else if (tag == 3.toByte()) {
                    fileTransferManager.handleIncomingChunk(addressName, payload)
                } else if (tag == 4.toByte()) {
                    fileTransferManager.handleTransferDone(payload)
                } else {
                    Log.w("JalneViaCrypto", "Unrecognized frame tag $tag (${payload.size}B) from $addressName — ignoring.")
                }
            }
        },
        tokenProvider = { fcmToken }
    )
    private val fileTransferManager = FileTransferManager(
        scope = scope,
        transport = transport,
        getSessionManager = { sessionManagers[it] },
        onDoneSent = { addr, mid, name, mime, data, asImageRequest ->
            val chatMsg = if (asImageRequest) {
                // For a profile-picture request, the message shows the requested-picture text and
                // no data bytes are kept.
                ChatMessage(text = context.getString(R.string.message_requested_profile_picture), mediaPath = name, mediaType = mime, messageIdentifier = mid, contentKind = NotificationFilters.KIND_IMAGE_REQUEST)
            } else {
                // For an ordinary file, the bytes are stored and the kind is derived from the MIME
                // type.
                ChatMessage(text = "", mediaPath = name, mediaType = mime, mediaData = data, messageIdentifier = mid, contentKind = fileKind(mime))
            }
            scope.launch {
                insertAndSaveNewMessage(addr, chatMsg)
            }
        },
    )

    private val callManager = CallManager(context, scope, messageRepository, CallManagerSignaling(this))

    private val groups: GroupManager = GroupManager(
        context, scope, groupDao, contactRepository, pendingOutgoingRepository, identityRepository,
        object : GroupManager.Host {
            override fun getMyAddress(): String = identityManager.addressName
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
    private var contactsCache: List<ContactEntity> = emptyList()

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
            contactRepository.observeAll().collect { contactsCache = it }
        }
        // combine emits only once both flows have emitted, then again whenever either one changes.
        scope.launch {
            combine(
                identityRepository.observeDisplayName(),
                identityRepository.observePushRegistration(),
            ) { displayName, registration -> displayName to registration }
                .collect { (displayName, registration) -> onOwnProfileChanged(displayName, registration) }
        }
        scope.launch {
            identityRepository.observeRetrySettings().collect { retrySettings = it }
        }
        scope.launch {
            identityRepository.observeNtfyQuotaBlockedUntil().collect { onNtfyQuotaBlockedUntilChanged(it) }
        }
        scope.launch {
            identityRepository.observeSupersededAt().collect { onSupersededAtChanged(it) }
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
                AppLockConfig(enabled, timeoutMinutes, requiredToAnswerCalls, showCaller, credentialType, biometricsEnabled)
            }.collect { AppLockState.update(it) }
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

    private val readMarkLock = Mutex()

    /** Per-peer locks serializing Signal session operations. */
    private val signalLocks = ConcurrentHashMap<String, Mutex>()
    private val transferState = MutableStateFlow<TransferState>(TransferState.Idle)

    /**
     * Sync starts here during construction, so its observers run before link is built.
     */
    private val linkSync: LinkSync = LinkSync(
        scope,
        db = { DatabaseHolder.get(context) },
        host = LinkSyncHostAdapter(),
    ).also { it.start() }

    private val link: LinkManager = run {
        val manager = LinkManager(scope, LinkHostAdapter(), linkSync)
        manager
    }

    private val lastOfferCreatedAt: MutableMap<String, Long> = mutableMapOf()
    private val signalsInFlight: MutableSet<String> = mutableSetOf()
    private val restartJobs = mutableMapOf<String, Job>()
    private val notificationAppSwitching = mutableStateOf<String?>(null)
    private val updates = UpdateManager(context, identityRepository, scope)
    private val backups = BackupManager(context, identityRepository)
    private val lastConnectionResetAt = mutableMapOf<String, Long>()

    companion object
}
