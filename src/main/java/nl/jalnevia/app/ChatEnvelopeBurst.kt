package nl.jalnevia.app

import nl.jalnevia.app.crypto.MessageEnvelope

/**
 * Lambdaen `sendText` gir til `deliverWithReconnect`: sender
 * tekstmeldingen som en chat-envelope til kontakten.
 */
internal class ChatEnvelopeBurst(
  private val controller: AppController,
  private val contact: String,
  private val messageId: String,
  private val timestamp: Long,
  private val text: String,
) : suspend (Int) -> Boolean {
  /**
   * Every call builds a new Chat envelope with the same id and timestamp, so repeated attempts
   * send identical content.
   */
  override suspend fun invoke(attempt: Int): Boolean = controller.sendEnvelope(
    addressName = contact,
    envelope = MessageEnvelope.Chat(
      messageId = messageId,
      timestamp = timestamp,
      text = text,
    ),
  )
}
