package nl.jalnevia.app

import android.content.Context
import android.net.Uri
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scan a QR code out of a picture and pair from it.
 *
 * The picture is read off the main thread with [scanPictureQr]. A found payload goes to
 * [AppController.pairFromQrScan], and on success the pairing result screen is opened. If no code
 * is found, the user is told so through the notices.
 */
suspend fun scanPictureAndPair(
    context: Context,
    uri: Uri,
    controller: AppController,
    navController: NavHostController,
) {
    val payload = withContext(Dispatchers.IO) { scanPictureQr(context, uri) }
    when {
        // Checked first, so pairFromQrScan is only ever called with a non-null payload.
        payload == null ->
            controller.notices.show(
                "No JalneVia QR code found in that picture. Try a sharper one, or paste the code instead.",
            )
        // A false result does nothing here; this function shows no failure notice of its own.
        controller.pairFromQrScan(payload) -> navController.navigate("pairing_result")
        else -> Unit
    }
}
