package nl.jalnevia.app

import android.util.Base64
import android.util.Log
import nl.jalnevia.app.nfc.TransferCode

/** Debug command: logs our own transfer code for the given role as Base64. */
suspend fun debugTransferCode(arg: String, controller: AppController) {
    // Any argument other than exactly "send" selects the RECEIVE role.
    val send = arg == "send"
    val code = controller.myTransferCode(if (send) TransferCode.Role.SEND else TransferCode.Role.RECEIVE)
    // NO_WRAP keeps the whole code on a single log line.
    Log.d("JalneViaCrypto", "Debug transfer code: ${Base64.encodeToString(code, Base64.NO_WRAP)}")
}
