package nl.jalnevia.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.pairing.ShareCode

/** Debug command: writes the share picture for our own code and logs its path, size and code text. */
suspend fun debugSharePicture(controller: AppController, context: Context) {
    // ISO-8859-1 maps each byte 0–255 to one char, so the code bytes survive the conversion
    // unchanged.
    val qr = String(controller.myNfcCode(), Charsets.ISO_8859_1)
    // Writing the file runs on the IO dispatcher, not the caller's thread.
    val file = withContext(Dispatchers.IO) { sharePictureFile(context, qr) }
    // If no file was written, the path and size both log as null.
    Log.d("JalneViaCrypto", "Debug share picture: ${file?.absolutePath} (${file?.length()} B), " +
        "code text: ${ShareCode.toText(qr)}")
}
