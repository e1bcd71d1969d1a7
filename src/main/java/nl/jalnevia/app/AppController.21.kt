package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.crypto.SignalKind
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.transport.WebRtcTransport

/**
 * Central orchestrator. Exposes identity, contacts, the relay connection, WebRTC, push registration and
 * the decoy engine to the UI as observable state. Background work runs on [scope].
 */
class AppController(
    private val appContext: Context,
    private val identityRepository: IdentityRepository,
    private val contactRepository: ContactRepository
) {
    /**
     * SupervisorJob keeps one failed background job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val connection = RelayConnection()
    private val push = PushManager(appContext)
    val transport: WebRtcTransport = WebRtcTransportFactory.create(appContext)
    private val attachments = AttachmentStore(appContext)
    private val backups = BackupStore(appContext).also {
        // Runs in the background at construction and does not delay setup.
        scope.launch { it.purgeStale(contactRepository) }
    }
    private val decoySvg = DecoySvgProvider(appContext)
    private val decoyConfigRepository = DecoyConfigRepository(appContext)
    private val decoyEngine = DecoyEngine(scope, decoyConfigRepository)
    private val callEngine = CallEngine(scope, transport, connection, this::recallPeer)
    private val restartJobs = mutableMapOf<String, Job>()
    private val pushMarkMutex = Mutex()

    private val _identity = MutableStateFlow<IdentityKeys?>(null)
    val identity: StateFlow<IdentityKeys?> = _identity.asStateFlow()
    private var groupTtlRetryJob: Job? = null
    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val _protocolBanner = MutableStateFlow<ProtocolBanner?>(null)

    val activeCallState = callEngine.state

    val activeCallAction: StateFlow<CallAction?> = callEngine.pendingAction

    val pushNavigation: StateFlow<PushOpenAction?> = push.openAction

    /** Whether the user has denied the notification permission. */
    private val _notificationsDeclined = MutableStateFlow(false)
    val notificationsDeclined: StateFlow<Boolean> = _notificationsDeclined.asStateFlow()

    val decoySvgUrl: StateFlow<String?> = decoySvg.svgDataUrl
    val decoyConfig = decoyConfigRepository.config
    val decoyScreenEnabled: StateFlow<Boolean> = decoyEngine.screenEnabled

    val livePeers: StateFlow<Set<String>> = connection.livePeers

    /** Unread-message count per contact address name. */
    val unreadCounts: StateFlow<Map<String, Int>> = contactRepository.unreadCounts
        .map { counts -> counts.mapKeys { it.key.addressName } }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    private val _banner = MutableStateFlow<String?>(null)

    val notificationAppSwitching: MutableState<String?> = mutableStateOf(null)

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
}
