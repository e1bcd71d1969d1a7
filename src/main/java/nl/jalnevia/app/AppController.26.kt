package nl.jalnevia.app

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.db.AppDatabase

class AppController(private val appContext: Context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val identityRepository = IdentityRepository(appContext)
    private val db = AppDatabase.get(appContext)
    internal val contactRepository = ContactRepository(db.contactDao())
    internal val pendingOutgoingRepository = PendingOutgoingRepository(db.pendingOutgoingDao())
    /**
     * This must be assigned before any thread-delete delivery finishes, or reading intervalMs
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var retrySettings: RetrySettings

    private val threadDeleteRequestJobs = mutableMapOf<String, Job>()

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
                attemptThreadDeleteRequestBurst(identity, requestId, attempts)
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
                val file = File(appContext.filesDir, "profile_picture.jpg")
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
}
