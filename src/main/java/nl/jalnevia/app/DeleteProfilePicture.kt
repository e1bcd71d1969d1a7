package nl.jalnevia.app

import nl.jalnevia.app.data.ProfilePictureStorage

/** Delete the profile picture file at [path]. */
suspend fun deleteProfilePicture(path: String) {
    // This function adds no dispatcher switch of its own.
    ProfilePictureStorage.delete(path)
}
