package nl.jalnevia.app.ui.groups

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.ui.common.readPickedFile

private suspend fun loadPickedPicture(
    context: Context,
    uri: Uri,
    pickedForCrop: MutableState<ByteArray?>,
) {
    // Off the main thread.
    // Set on the caller's context; if the read throws, the previous value stays.
    pickedForCrop.value = withContext(Dispatchers.IO) { readPickedFile(context, uri).bytes }
}
