/*
 * Adapts the call manager's signaling needs to the app controller, so connection checks, envelope
 * sending, ring notification, tie-breaking and contact lookup all delegate to controller state.
 */
package nl.jalnevia.app

import nl.jalnevia.app.call.CallManager
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.data.db.contactLabel

internal class CallManagerSignaling(private val controller: AppController) : CallManager.Signaling {
    override suspend fun ensureConnected(addressName: String): Boolean {
        // Returns true at once if the address is already reconnected; an unresolvable retry
        // identity gives false, and only after resetting the connection does it wait for the
        // reconnect result.
        if (controller.isReconnected(addressName)) return true
        val id = controller.resolveRetryIdentity(addressName) ?: return false
        controller.resetConnection(addressName)
        return controller.waitForReconnect(id)
    }

    override fun send(addressName: String, envelope: MessageEnvelope): Boolean =
        controller.sendEnvelope(addressName, envelope)

    override fun ringing(addressName: String, video: Boolean) =
        controller.link.incomingCall(addressName, video)

    override fun weGiveWayTo(addressName: String): Boolean {
        // An address with no cached contact means we never give way.
        val contact = controller.contactsCache.firstOrNull { it.addressName == addressName } ?: return false
        return controller.weGiveWayTo(controller.contactRepository.toPairingIdentity(contact))
    }

    override fun contactInfo(addressName: String): CallManager.ContactInfo? {
        // Addresses with no cached contact yield null rather than a placeholder contact.
        val contact = controller.contactsCache.firstOrNull { it.addressName == addressName } ?: return null
        return CallManager.ContactInfo(
            label = contactLabel(contact.displayName),
            picturePath = contact.profilePicturePath,
            // Only verified, unblocked persons ring.
            canRing = contact.isVerified && !contact.isBlocked && contact.isPerson,
        )
    }
    }
