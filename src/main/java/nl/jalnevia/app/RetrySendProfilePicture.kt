package nl.jalnevia.app

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull

/** Waits up to five seconds for a session with [addressName], then sends
 *  the picture again with one retry fewer. */
suspend fun AppController.retrySendProfilePicture(
    addressName: String,
    requestId: String,
    path: String,
    retriesLeft: Int,
) {
    // The timeout result is ignored, so the send is retried even when no session appeared within
    // five seconds.
    withTimeoutOrNull(AppController.PROFILE_PICTURE_SESSION_WAIT_MS) { awaitSession(addressName) }
    Log.d("JalneViaCrypto", "Profile picture send to $addressName failed — retrying once.")
    // Each retry lowers retriesLeft by one, e.g. 2 becomes 1.
    sendProfilePicture(addressName, requestId, path, retriesLeft - 1)
}
