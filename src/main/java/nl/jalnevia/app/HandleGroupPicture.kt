package nl.jalnevia.app

import android.content.Context
import android.net.Uri

/**
 * Decode a group invite QR from a picture and route it straight into the join flow, or show a
 * notice if no QR was found.
 */
internal suspend fun handleGroupPicture(controller: AppController, context: Context, uri: Uri) {
    val payload = scanGroupPictureQr(context, uri)
    // Null covers both "no QR" and a failed read, so one notice serves both.
    if (payload == null) {
        controller.notices.show("No JalneVia QR code found in that picture. Try a sharper one, or paste the code instead.")
    } else {
        // Reuses the scanned-QR join path.
        controller.joinGroupFromQrScan(payload)
    }
}
