/*
 * Runs a thread-delete request burst for this attempt, then returns false regardless.
 */
package nl.jalnevia.app

import nl.jalnevia.app.crypto.PairingIdentity

suspend fun AppController.deliverThreadDeleteRequest(
    identity: PairingIdentity,
    id: String,
    attempt: Int,
): Boolean {
    attemptThreadDeleteRequestBurst(identity, id, attempt)
    return false
}
