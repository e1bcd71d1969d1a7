package nl.jalnevia.app.ui.config

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nl.jalnevia.app.ui.common.readPickedFile

/**
 * Reads a picked image file and returns its raw bytes.
 *
 * @param context the context
 * @param uri the URI of the picked image file
 * @return the raw bytes of the picked image file
 */
internal suspend fun readPickedPictureBytes(context: Context, uri: Uri): ByteArray =
  withContext(Dispatchers.IO) { readPickedFile(context, uri).bytes }
