package nl.jalnevia.app

import kotlinx.coroutines.delay
import nl.jalnevia.app.crypto.PairingIdentity

/**
 * Suspends until contactsCache contains peer (poll at 50ms).
 */
internal suspend fun AppController.waitForContact(peer: PairingIdentity) {
    // There is no timeout. This returns only once the peer appears or the coroutine is cancelled.
    while (contactsCache.none { it.addressName == peer.addressName }) {
        delay(50L)
    }
}
