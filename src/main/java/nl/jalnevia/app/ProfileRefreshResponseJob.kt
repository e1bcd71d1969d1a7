package nl.jalnevia.app

import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.data.db.contactLabel
import org.signal.libsignal.protocol.IdentityKey

/**
 * Applies an inbound [MessageEnvelope.ProfileRefreshResponse]: builds the peer's pairing blob and
 * offers it for resharing through [AppController.reshareState].
 */
internal fun AppController.handleProfileRefreshResponse(response: MessageEnvelope.ProfileRefreshResponse, addressName: String) {
    // A push block is all-or-nothing: reassemble one only when every part arrived.
    val push = if (response.pushEndpoint != null && response.pushPubKey != null && response.pushAuth != null) {
        PushRegistration(response.pushEndpoint, response.pushPubKey, response.pushAuth)
    } else {
        null
    }
    // addressName comes from the sender, not from the response body, so the blob names the peer it
    // arrived from.
    val peer = PairingIdentity(
        addressName = addressName,
        identityKey = IdentityKey(response.identityKeyBytes),
        displayName = response.displayName,
        pushRegistration = push,
    )
    val blob = PairingCodec.encodeIdentityForQr(peer)
    // This replaces any earlier reshare state; the label is derived from the response's display
    // name.
    reshareState.value = ReshareState.Ready(blob, contactLabel(response.displayName))
}
