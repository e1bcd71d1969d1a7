package nl.jalnevia.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import nl.jalnevia.app.backup.AutoBackup
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.update.UpdateManager

class AppController(ctx: Context) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others started on this scope.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The application context outlives any Activity, so holding it here doesn't keep a screen
     * alive.
     */
    private val context = ctx.applicationContext
    private val identityRepository = IdentityRepository(context)
    /**
     * The contact store opens with a passphrase from the identity repository, so that property
     * must stay declared above this one.
     */
    private val contactRepository = ContactRepository(context, identityRepository.databasePassphrase())

    private var myIdentityCode: String = identityRepository.getOrCreateIdentityCode()

    private val pushAnnounceMutex = Mutex()

    val updates: UpdateManager = UpdateManager(context)

    val backups: BackupManager = BackupManager(context, identityRepository)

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

    /**
     * 604_800_000 = 7 × 24 × 60 × 60 × 1000; 900_000 = 15 × 60 × 1000.
     */
    companion object {
        // 7 days
        private const val PUSH_ANNOUNCE_MAX_AGE_MS = 604_800_000L

        // 15 minutes
        private const val PUSH_ANNOUNCE_RETRY_INTERVAL_MS = 900_000L
    }

}
