/*
 * Runs a profile-picture request burst for this attempt, then returns false regardless.
 */
package nl.jalnevia.app

import nl.jalnevia.app.crypto.PairingIdentity

suspend fun AppController.deliverProfilePictureRequest(
    identity: PairingIdentity,
    id: String,
    attempt: Int,
): Boolean {
    attemptProfilePictureRequestBurst(identity, id, attempt)
    return false
}
