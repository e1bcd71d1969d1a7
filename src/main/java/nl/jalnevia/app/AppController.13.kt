package nl.jalnevia.app

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.InstallClaim
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.crypto.SignalKind
import nl.jalnevia.app.crypto.SignalingMessage
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.db.AppDatabase
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.transfer.TransferState
import nl.jalnevia.app.transport.WebRtcTransport
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidKeyException

class AppController(context: Context) {
    /** The transfer that is running, if any. */
    @Volatile
    private var activeTransfer: ActiveTransfer? = null

    /** This install's own claim, built once by [ownInstallClaim]. */
    private var cachedInstallClaim: InstallClaim? = null

    /** Set when another phone has taken over this profile; see [onSupersededSignal]. */
    @Volatile
    internal var superseded: Boolean = false
    /**
     * SupervisorJob keeps one failed background send from cancelling the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val identityManager = IdentityManager(context)
    private val identityRepository = IdentityRepository(context, identityManager)
    private val contactRepository = ContactRepository(
        db = AppDatabase.get(context),
        identityRepository = identityRepository,
        identityManager = identityManager,
    )
    private val transport = WebRtcTransport(context, scope)

    /** One mutex per contact address. */
    private val signalLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so every caller for one address gets the
     * same Mutex.
     */
    private fun signalLock(addressName: String): Mutex =
        signalLocks.computeIfAbsent(addressName) { Mutex() }

    /** Progress of the running transfer. */
    val transferState = MutableStateFlow<TransferState>(TransferState.Idle)
    val link = LinkManager(context, scope)

    /** Set by [haltForRestart]; no more signals or connections after that. */
    @Volatile private var halted = false

    /** Keys of signals being sent in the background, so each one is in flight only once. */
    private val signalsInFlight = java.util.Collections.synchronizedSet(HashSet<String>())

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
            selfIdentity = identityManager.store.identityKeyPair,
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
                                    pushRegistration = registration,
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
    suspend fun startTransfer(myRole: TransferCode.Role, peerBytes: ByteArray): String {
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
    suspend fun startTransferFromQrScan(myRole: TransferCode.Role, scanned: String): String =
        startTransferFromQr(myRole, scanned.toByteArray(Charsets.ISO_8859_1))

    /** A transfer code pasted as text. */
    suspend fun startTransferFromPastedCode(myRole: TransferCode.Role, pasted: String): String {
        val bytes = nl.jalnevia.app.pairing.ShareCode.fromText(pasted)
            ?.toByteArray(Charsets.ISO_8859_1)
            ?: return "That isn't a JalneVia code."
        return startTransferFromQr(myRole, bytes)
    }

    private suspend fun startTransferFromQr(myRole: TransferCode.Role, bs: ByteArray): String {
        activeTransfer?.let { return "A transfer is already running." }
        val decoded = TransferCode.decode(bs)
            ?.takeIf { it.version == 2 }
            ?: return "That isn't a Transfer code. On the other device, open Transfer and choose Send or Receive."
        if (decoded.role == myRole) return if (myRole == TransferCode.Role.SEND)
            "Both devices chose Send. On the other device, choose Receive."
        else "Both devices chose Receive. On the other device, choose Send."

        return beginTransfer(myRole, decoded, "device")
    }

    companion object

}
