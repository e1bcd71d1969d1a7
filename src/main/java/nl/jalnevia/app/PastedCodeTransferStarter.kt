package nl.jalnevia.app

import nl.jalnevia.app.nfc.TransferCode

/** Starts a transfer from a pasted transfer code and returns the controller's result (null: started, else the error). */
suspend fun startTransferFromPastedCode(
    controller: AppController,
    role: TransferCode.Role,
    base64: String,
): String? = controller.startTransferFromPastedCode(role, base64)
