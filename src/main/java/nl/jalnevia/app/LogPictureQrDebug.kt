package nl.jalnevia.app

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.group.GroupQr
import nl.jalnevia.app.pairing.readQrFromPicture
import java.io.File

/**
 * Debug: read a QR code from the picture at [path] off the main thread via
 * [readQrFromPicture], log its length and whether it is a group QR (or
 * `no QR found`), then pair from it through [AppController.pairFromQrScan]
 * on the main thread.
 */
suspend fun logPictureQrDebug(context: Context, path: String, controller: AppController) {
    val text = withContext(Dispatchers.IO) {
        // Any exception from opening or decoding the picture becomes null, which is logged as no
        // QR found.
        runCatching { readQrFromPicture(context, Uri.fromFile(File(path))) }.getOrNull()
    }
    Log.d(
        "JalneViaCrypto",
        "Debug pair from picture: " + (
            if (text == null) "no QR found" else "${text.length} bytes, group=${GroupQr.isGroupQr(text)}"
            ),
    )
    if (text != null) {
        // Pairing is attempted only when a QR was decoded, and its call runs on the main thread.
        withContext(Dispatchers.Main) {
            Log.d("JalneViaCrypto", "Debug pair from picture: pairFromQrScan=${controller.pairFromQrScan(text)}")
        }
    }
}
