package nl.jalnevia.app

import android.util.Base64
import android.util.Log
import nl.jalnevia.app.nfc.TransferCode

/** Debug command: starts a transfer with a Base64 peer code and logs the error or "started". */
suspend fun debugTransferStart(controller: AppController, role: String, code: String) {
    // Any role other than exactly "send" means RECEIVE.
    val r = if (role == "send") TransferCode.Role.SEND else TransferCode.Role.RECEIVE
    // Invalid Base64 makes decode throw before startTransfer is called.
    val error = controller.startTransfer(r, Base64.decode(code, Base64.NO_WRAP))
    Log.d("JalneViaCrypto", "Debug transfer start: ${error ?: "started"}")
}
