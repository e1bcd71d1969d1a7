package nl.jalnevia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.ProfilePictureStorage

/** Save [bytes] as the contact's profile picture on IO, set the DB path,
 * and mark the queued message [messageId] delivered. */
suspend fun AppController.storeProfilePictureAndMarkDelivered(
        addressName: String,
        messageId: String,
        bytes: ByteArray,
    ) {
        // The file write runs on IO, and the DB stores the path it returns.
        val path = withContext(Dispatchers.IO) { ProfilePictureStorage.save(context, addressName, bytes) }
        contactRepository.setProfilePicturePath(addressName, path)
        // If saving throws, this is never reached and the message stays queued.
        pendingOutgoingRepository.delivered(messageId)
    }
