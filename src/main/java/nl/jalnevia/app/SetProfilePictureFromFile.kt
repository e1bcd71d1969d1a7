package nl.jalnevia.app

import java.io.File

/**
 * Debug: set the own profile picture from the bytes of the file at [path]
 * through [AppController.setSelfProfilePicture].
 */
fun setProfilePictureFromFile(controller: AppController, path: String) {
    // The whole file is read into memory on the calling thread; a missing file throws.
    controller.setSelfProfilePicture(File(path).readBytes())
}
