package nl.jalnevia.app

import nl.jalnevia.app.data.ProfilePictureStorage

/** Remove a stored profile picture file. */
internal fun AppController.deleteProfilePicture(existingPath: String) {
    // handleProfilePictureResponse calls this inside Dispatchers.IO because it deletes a file.
    ProfilePictureStorage.delete(existingPath)
}
