package nl.jalnevia.app

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nl.jalnevia.app.pairing.readQrFromPicture

/**
 * Decode a JalneVia QR out of a gallery picture, off the main thread. Returns null if no QR is
 * found or reading it fails.
 */
internal suspend fun scanPictureQr(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    // Any exception from reading the picture yields null instead of propagating to the caller.
    runCatching { readQrFromPicture(context, uri) }.getOrNull()
}
