package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.UnsupportedPairingCodeException
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.group.GroupQr
import nl.jalnevia.app.link.LinkCode
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.pairing.ShareCode
import nl.jalnevia.app.push.PushSender
import nl.jalnevia.app.ui.common.NoticeCenter
import org.unifiedpush.android.connector.UnifiedPush

class AppController(
    private val context: Context,
    private val scope: CoroutineScope,
    val notices: NoticeCenter,
    val groups: GroupManager,
) {

    companion object

    private val identityManager = IdentityManager(context)
    private val identityRepository = IdentityRepository(context)
    private val contactRepository = ContactRepository(context)

    /**
     * Volatile so that coroutines on other threads see a supersede as soon as it is set.
     */
    @Volatile
    private var superseded = false

    private var deliveryJob: Job? = null
    private var outgoingDelivery: OutgoingDelivery? = null
    private var peerIdentity: PairingIdentity? = null

    private var onPeerIdentityKnown: () -> Unit = {}
    private var onPairingRejected: (String) -> Unit = {}

    private val sendState: MutableState<SendState> = mutableStateOf(SendState.Idle)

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

    private fun notePeerIdentity(identity: PairingIdentity) {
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
            if (contactRepository.upsertFromPairing(identity)) {
                requestProfilePictureRefresh(identity.addressName)
            }
        }
        onPeerIdentityKnown()
    }

    /** Makes [contact] the current peer. */
    fun selectContact(contact: ContactEntity) {
        notePeerIdentity(contactRepository.toPairingIdentity(contact))
    }

}
