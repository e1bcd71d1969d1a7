package nl.jalnevia.app

import kotlinx.coroutines.CoroutineScope
import nl.jalnevia.app.crypto.PairingIdentity

/**
 * Leveringsforløpet for `sendText`: leverer tekstmeldingen med
 * gjentilkobling.
 */
internal class ComputerTextDelivery(
  private val controller: AppController,
  private val identity: PairingIdentity,
  private val messageId: String,
  private val contact: String,
  private val timestamp: Long,
  private val text: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The label carries the message id, and the envelope is left to ChatEnvelopeBurst, which
    // deliverWithReconnect invokes with an attempt number.
    controller.deliverWithReconnect(
      identity = identity,
      what = "Computer's message ${messageId}",
      burst = ChatEnvelopeBurst(controller, contact, messageId, timestamp, text),
    )
  }
}
