/*
 * Suspends until a contact whose addressName matches the peer's appears in the controller's
 * contactsCache.
 */
package nl.jalnevia.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import nl.jalnevia.app.crypto.PairingIdentity

class PeerContactWaiter(
    private val controller: AppController,
    private val peer: PairingIdentity,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Checks again every 50 ms with no limit of its own, returning only once a match exists or
        // the coroutine is cancelled.
        while (controller.contactsCache.none { it.addressName == peer.addressName }) {
            delay(50)
        }
    }
}
