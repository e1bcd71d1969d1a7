package nl.jalnevia.app

import nl.jalnevia.app.nfc.TransferCode

/** Starts a transfer from a scanned QR code value and returns the controller's result (null: started, else the error). */
suspend fun startTransferFromQrScan(
    controller: AppController,
    role: TransferCode.Role,
    scanned: String,
): String? = controller.startTransferFromQrScan(role, scanned)
