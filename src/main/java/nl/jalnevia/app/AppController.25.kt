package nl.jalnevia.app

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.data.db.PendingOutgoingKind

// The profile-picture and profile-refresh requests, their retry bursts and delivery jobs,
// and the reshare state they drive. Members used here but declared elsewhere in the class:
//   private fun isSelfNtfyBlockedNow(): Boolean
//   internal fun sendEnvelope(addressName: String, envelope: MessageEnvelope): Boolean
//   internal suspend fun resolveRetryIdentity(addressName: String): PairingIdentity?
//   private suspend fun deliverWithReconnect(identity: PairingIdentity, what: String,
//           stillWanted: () -> Boolean (has a default), burst: suspend (Int) -> Boolean): Boolean
class AppController(
    internal val scope: CoroutineScope,
    internal val contactRepository: ContactRepository,
    internal val pendingOutgoingRepository: PendingOutgoingRepository,
    internal var retrySettings: RetrySettings,
) {

    /**
     * Sends one request per attempt, one second apart; zero attempts sends nothing.
     */
    internal suspend fun attemptNameRequestBurst(identity: PairingIdentity, requestId: String, attempts: Int) {
        repeat(attempts) {
            sendEnvelope(identity.addressName, MessageEnvelope.NameRequest(requestId))
            delay(1_000L)
        }
    }

    // Per-requestId delivery jobs for profile-picture requests.
    private val profilePictureRequestJobs = mutableMapOf<String, Job>()

    // Per-requestId delivery jobs for profile refreshes (reshare).
    private val profileRefreshJobs = mutableMapOf<String, Job>()

    internal val pendingProfilePictureRequestIds = mutableSetOf<String>()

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
                addressName = addressName, id = requestId,
                timestamp = System.currentTimeMillis(), payloadEnvelope = "",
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
                reshareState.value = ReshareState.Failed("${identity.displayName.contactLabel()} is not online right now — their profile can't be shared at this moment.")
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

}
