package nl.jalnevia.app

import nl.jalnevia.app.nfc.TransferCode

/** This device's transfer code for the given role. */
suspend fun myTransferCode(
    controller: AppController,
    role: TransferCode.Role,
): ByteArray = controller.myTransferCode(role)
