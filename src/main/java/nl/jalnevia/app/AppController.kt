package nl.jalnevia.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.call.CallManager
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.InstallClaim
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.link.LinkSync
import nl.jalnevia.app.transfer.TransferState
import nl.jalnevia.app.transport.FileTransferManager
import nl.jalnevia.app.transport.WebRtcTransport
import nl.jalnevia.app.ui.common.NoticeCenter
import nl.jalnevia.app.update.UpdateManager

// Central controller that links the data layer, crypto, UI and the WebRTC transport.
@Suppress("LargeClass", "TooManyFunctions")
class AppController {
    /**
     * These lateinit fields are not set by any constructor, so each must be assigned before first
     * use. Reading one earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var scope: CoroutineScope
    internal lateinit var identityManager: IdentityManager
    internal lateinit var context: Context
    internal lateinit var identityRepository: IdentityRepository
    internal lateinit var contactRepository: ContactRepository
    internal lateinit var messageRepository: MessageRepository
    internal lateinit var pendingOutgoingRepository: PendingOutgoingRepository
    private var myIdentityCode: String? = null
    private var onPeerIdentityKnown: (() -> Unit)? = null
    private var onSessionEstablished: (() -> Unit)? = null
    private var onPairingRejected: ((reason: String) -> Unit)? = null
    private var onPeerCleared: (() -> Unit)? = null
    internal lateinit var sessionManagers: Map<String, SessionManager>
    private lateinit var sendState: MutableState<SendState>
    private lateinit var deliveredTick: MutableIntState
    private lateinit var notices: NoticeCenter
    internal lateinit var retrySettings: RetrySettings
    private lateinit var pendingAckResends: MutableMap<String, Job>
    private lateinit var nameRequestJobs: MutableMap<String, Job>
    private lateinit var profilePictureRequestJobs: MutableMap<String, Job>
    private lateinit var threadDeleteRequestJobs: MutableMap<String, Job>
    internal lateinit var readReceiptJobs: MutableMap<String, Job>
    private lateinit var profileRefreshJobs: MutableMap<String, Job>
    private lateinit var reshareState: MutableState<ReshareState>
    internal lateinit var pendingProfilePictureRequestIds: MutableSet<String>
    private lateinit var pendingIncomingData: MutableMap<String, MutableList<ByteArray>>
    private lateinit var lastSessionResyncSentAt: MutableMap<String, Long>
    /**
     * A kotlinx Mutex is not reentrant: a coroutine that locks it again while already holding it
     * suspends forever.
     */
    private lateinit var pushAnnounceMutex: Mutex
    private lateinit var pushMarkMutex: Mutex
    private lateinit var transport: WebRtcTransport
    internal lateinit var fileTransferManager: FileTransferManager
    private lateinit var callManager: CallManager
    private lateinit var groups: GroupManager
    internal lateinit var contactsCache: List<ContactEntity>
    private lateinit var readMarkLock: Mutex
    /**
     * As a ConcurrentHashMap, concurrent per-key lookups and inserts need no outside lock. The
     * Mutex values it holds are kotlinx Mutexes, which are not reentrant.
     */
    private lateinit var signalLocks: ConcurrentHashMap<String, Mutex>
    private lateinit var transferState: MutableStateFlow<TransferState>
    private lateinit var linkSync: LinkSync
    private lateinit var link: LinkManager
    private lateinit var lastOfferCreatedAt: MutableMap<String, Long>
    private lateinit var signalsInFlight: MutableSet<String>
    private lateinit var restartJobs: MutableMap<String, Job>
    private lateinit var notificationAppSwitching: MutableState<String>
    private lateinit var updates: UpdateManager
    private lateinit var backups: BackupManager
    private lateinit var lastConnectionResetAt: MutableMap<String, Long>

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
        private const val GROUP_DELIVERY_BATCH = 10
        private const val GROUP_DELIVERY_BATCH_PAUSE_MS = 1000L
        private const val NOTIFICATION_APP_SWITCH_TIMEOUT_MS = 20000L
        private const val NTFY_DISTRIBUTOR_PACKAGE = "io.heckel.ntfy"
        private const val ONE_SIDED_SESSION_GRACE_MS = 2000L
        private const val PROFILE_PICTURE_FILE_WAIT_MS = 20000L
        private const val PROFILE_PICTURE_SESSION_WAIT_MS = 5000L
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
    }

    @Volatile
    private var activeTransfer: ActiveTransfer? = null
    @Volatile
    private var halted: Boolean = false
    @Volatile
    internal var superseded: Boolean = false
    @Volatile
    private var debugDropNextBundle: Boolean = false
    @Volatile
    private var debugSkipPictureSendsUntil: Long = 0L
    private var peerIdentity: PairingIdentity? = null
    private var deliveryJob: Job? = null
    private var outgoingDelivery: OutgoingDelivery? = null
    internal var selfNtfyBlockedUntil: Long? = null
    private var visibleContactAddressName: String? = null

    private var cachedInstallClaim: InstallClaim? = null
}
