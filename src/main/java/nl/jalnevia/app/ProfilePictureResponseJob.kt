package nl.jalnevia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.crypto.MessageEnvelope

/**
 * Applies an inbound [MessageEnvelope.ProfilePictureResponse]. When the peer has an image we keep the
 * original request pending and push its next retry back. When they have none we stop waiting and, if a
 * picture was stored for them, drop it.
 */
internal suspend fun AppController.handleProfilePictureResponse(
    response: MessageEnvelope.ProfilePictureResponse,
    addressName: String
) {
    if (response.hasImage) {
        // The request stays pending; hold off retrying it for 20s while the image arrives.
        pendingOutgoingRepository.updateNextAttempt(response.requestId, System.currentTimeMillis() + AppController.PROFILE_PICTURE_FILE_WAIT_MS)
    } else {
        // The peer has no image, so the request counts as answered and its id is no longer
        // tracked.
        pendingOutgoingRepository.delivered(response.requestId)
        pendingProfilePictureRequestIds.remove(response.requestId)
        // Nothing to remove when the contact is unknown or has no stored picture.
        val path = contactRepository.getByAddressName(addressName)?.profilePicturePath ?: return
        // The contact stops pointing at the path before the file is deleted.
        contactRepository.setProfilePicturePath(addressName, null)
        withContext(Dispatchers.IO) { deleteProfilePicture(path) }
    }
}
