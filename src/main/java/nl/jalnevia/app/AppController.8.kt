package nl.jalnevia.app

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import nl.jalnevia.app.backup.ProfileWipe
import nl.jalnevia.app.call.CallManager
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.transport.WebRtcTransport

/**
 * The application controller: owns identity, session crypto, the WebRTC transport,
 * group distribution and the calls.
 */
class AppController(private val context: Context) {

    companion object

    /**
     * SupervisorJob keeps one failed background job from cancelling the scope and the other jobs
     * launched in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val identityManager: IdentityManager
    private val identityRepository: IdentityRepository
    private val contactRepository: ContactRepository
    private val sessionManagers: MutableMap<String, SessionManager> = ConcurrentHashMap()

    private val transport: WebRtcTransport
    val callManager: CallManager
    val groups: GroupManager

    /**
     * Encrypts the envelope with the contact's session and sends it. Returns false if there is
     * no session or the connection is not open.
     */
    private fun sendEnvelope(addressName: String, envelope: MessageEnvelope): Boolean {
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
        scope.launch { deliverGroups(addressNames, this@AppController) }
    }

    /** True while silenced; the caller then skips the work without a notice. */
    private fun refuseQuietlyWhileSilenced(): Boolean =
        getSilenced()

    /** Sets the app lock PIN directly (debug only). */
    fun debugSetLockPin(pin: String) {
        scope.launch {
            identityRepository.setAppLockCredential(SecretType.PIN, pin)
        }
    }

    /** Sets a call lock preference directly (debug only). */
    fun debugSetCallLockPref(key: String, value: Boolean) {
        scope.launch { applyCallLockPref(key, value, this@AppController) }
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
            val myAddress = identityManager.getAddressName()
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
        withTimeoutOrNull(5_000) { notifyPairings(partners, this@AppController) }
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
}
