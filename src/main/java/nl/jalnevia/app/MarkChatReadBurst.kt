package nl.jalnevia.app

import kotlinx.coroutines.delay
import nl.jalnevia.app.crypto.MessageEnvelope

/** Sends [receipt] to [addressName] [count] times, a second apart. Always returns false. */
internal suspend fun AppController.markChatReadBurst(addressName: String, receipt: MessageEnvelope.ReadReceipt, count: Int): Boolean {
    repeat(count) {
        sendEnvelope(addressName, receipt)
        // The pause also follows the last send, so a burst of 3 takes about 3 s.
        delay(1_000)
    }
    return false
}
