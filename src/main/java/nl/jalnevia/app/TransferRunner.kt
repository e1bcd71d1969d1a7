package nl.jalnevia.app

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.nfc.TransferCode

class TransferRunner(
    private val transfer: AppController.ActiveTransfer,
    private val controller: AppController,
    private val myRole: TransferCode.Role,
    private val peer: PairingIdentity,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Wait up to five seconds for the peer to show up among the contacts.
            withTimeoutOrNull(5_000) {
                // On timeout withTimeoutOrNull returns null and the transfer goes ahead anyway.
                PeerContactWaiter(controller, peer)(this)
            }
            // Only a QR session proves the transfer code first.
            if (transfer.qrSecret != null && !controller.proveTransferCode(transfer)) return
            if (myRole == TransferCode.Role.SEND) {
                controller.runTransferSend(transfer)
            } else {
                controller.runTransferReceive(transfer)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception from proving, sending or receiving is logged, then reported through
            // failTransfer.
            Log.e("JalneViaCrypto", "Transfer failed", e)
            controller.failTransfer(transfer, "The transfer failed: ${e.message}")
        }
    }
}
