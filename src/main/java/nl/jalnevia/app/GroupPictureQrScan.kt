package nl.jalnevia.app

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nl.jalnevia.app.pairing.readQrFromPicture

/**
 * Decode a group invite QR out of a picture on the IO dispatcher. Returns the QR payload string,
 * or null if the image has no readable QR or reading it fails.
 */
internal suspend fun scanGroupPictureQr(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    // runCatching turns any error from reading the picture into null, so callers get one failure
    // value.
    runCatching { readQrFromPicture(context, uri) }.getOrNull()
}
