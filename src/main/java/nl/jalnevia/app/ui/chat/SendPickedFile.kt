package nl.jalnevia.app.ui.chat

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nl.jalnevia.app.ui.common.readPickedFile

/** Reads a picked file off the main thread, then passes it to [onSendFile]. */
internal suspend fun sendPickedFile(
    context: Context,
    uri: Uri,
    onSendFile: (fileName: String, mimeType: String, bytes: ByteArray) -> Unit,
) {
    // Reading runs on the IO dispatcher; onSendFile then runs back on the caller's context.
    val picked = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
    onSendFile(picked.fileName, picked.mimeType, picked.bytes)
}
