package nl.jalnevia.app

import nl.jalnevia.app.crypto.MessageEnvelope

/**
 * Lambdaen i `deliver` i `linkSync`: sender envelopen til adressen.
 */
private class EnvelopeBurst(
  private val controller: AppController,
  private val addressName: String,
  private val envelope: MessageEnvelope,
) : suspend (Int) -> Boolean {
  /**
   * Every attempt sends the same envelope instance to the contact named by the address.
   */
  override suspend fun invoke(attempt: Int): Boolean = controller.sendEnvelope(
    addressName = addressName,
    envelope = envelope,
  )
}
