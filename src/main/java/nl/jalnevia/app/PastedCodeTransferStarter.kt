package nl.jalnevia.app

import nl.jalnevia.app.nfc.TransferCode

/** Starts a transfer from a pasted transfer code and returns the controller's result string. */
suspend fun startTransferFromPastedCode(
    controller: AppController,
    role: TransferCode.Role,
    base64: String,
): String = controller.startTransferFromPastedCode(role, base64)
