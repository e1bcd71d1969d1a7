/*
 * Runs a profile-refresh burst for this attempt, then returns false regardless.
 */
package nl.jalnevia.app

import nl.jalnevia.app.crypto.PairingIdentity

suspend fun AppController.deliverProfileRefresh(
    identity: PairingIdentity,
    id: String,
    attempt: Int,
): Boolean {
    attemptProfileRefreshBurst(identity, id, attempt)
    return false
}
