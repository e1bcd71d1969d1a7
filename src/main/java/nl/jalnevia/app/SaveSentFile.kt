/*
 * Saves a copy of a sent file through FileStorage and returns its nullable string result.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.FileStorage

fun AppController.saveSentFile(messageId: String, fileName: String, bytes: ByteArray): String? =
    FileStorage.saveSentFileCopy(context, messageId, fileName, bytes)
