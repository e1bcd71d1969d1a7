/*
 * Hands the cropped JPEG bytes to ProfilePictureStorage.saveSelf with the controller's context.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.ProfilePictureStorage

fun AppController.saveSelfProfilePicture(croppedJpegBytes: ByteArray) =
    ProfilePictureStorage.saveSelf(context, croppedJpegBytes)
