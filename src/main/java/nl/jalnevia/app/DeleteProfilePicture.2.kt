package nl.jalnevia.app

import nl.jalnevia.app.data.ProfilePictureStorage

/**
 * Removal is left entirely to ProfilePictureStorage; nothing is checked here.
 */
fun deleteProfilePicture(path: String) {
    ProfilePictureStorage.delete(path)
}
