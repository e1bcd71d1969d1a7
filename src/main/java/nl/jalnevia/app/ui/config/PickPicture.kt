package nl.jalnevia.app.ui.config

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Reads the picked image on the IO dispatcher and stores its bytes for cropping.
 */
internal suspend fun pickPicture(context: Context, uri: Uri, pickedForCrop: MutableState<ByteArray?>) {
  // Reads on Dispatchers.IO; the state write below runs on the caller's dispatcher.
  pickedForCrop.value = readPickedPictureBytes(context, uri)
}
