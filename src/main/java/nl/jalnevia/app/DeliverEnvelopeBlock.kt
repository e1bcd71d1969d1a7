package nl.jalnevia.app

import nl.jalnevia.app.crypto.MessageEnvelope

/**
 * Chunk-delivery closure: ignores the chunk index and sends the envelope over [sendEnvelope].
 */
internal fun AppController.deliverEnvelopeBlock(
    addressName: String,
    envelope: MessageEnvelope,
): suspend (Int) -> Boolean = { sendEnvelope(addressName, envelope) }
