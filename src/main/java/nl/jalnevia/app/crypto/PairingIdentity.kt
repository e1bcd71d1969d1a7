package nl.jalnevia.app.crypto

import org.signal.libsignal.protocol.IdentityKey

/**
 * Identiteit van een gepairde peer.
 */
data class PairingIdentity(
    val addressName: String,
    val identityKey: IdentityKey,
    val displayName: String?,
    val pushRegistration: PushRegistration?,
)
