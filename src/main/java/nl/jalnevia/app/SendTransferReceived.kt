package nl.jalnevia.app

import kotlinx.coroutines.delay
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity

/**
 * Sends nothing if finished is already complete; otherwise returns only after it completes.
 */
suspend fun AppController.sendTransferReceived(
    transfer: AppController.ActiveTransfer,
    peer: PairingIdentity,
    sha256: String,
) {
    // Repeat the acknowledgement once a second until the transfer is finished.
    while (!transfer.finished.isCompleted) {
        sendEnvelope(peer.addressName, MessageEnvelope.TransferReceived(sha256))
        delay(1_000L)
    }
}
