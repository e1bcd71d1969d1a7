/*
 * Sends a ProfilePictureChanged envelope to one paired identity's address and returns the Boolean
 * result of controller.sendEnvelope.
 */
package nl.jalnevia.app

import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity

class ProfilePictureEnvelopeSender(
    private val controller: AppController,
    private val identity: PairingIdentity,
) {
    suspend operator fun invoke(attempt: Int): Boolean {
        return controller.sendEnvelope(identity.addressName, MessageEnvelope.ProfilePictureChanged)
    }
}
