package nl.jalnevia.app

import nl.jalnevia.app.nfc.TransferCode

/** Starts a transfer with the peer's transfer code and returns the controller's result (null: started, else the error). */
suspend fun startTransfer(
    controller: AppController,
    role: TransferCode.Role,
    peerCode: ByteArray,
): String? = controller.startTransfer(role, peerCode)
