/*
 * Hands raw NFC bytes to the controller's group join and returns its nullable result.
 */
package nl.jalnevia.app

internal suspend fun joinGroupFromNfcBytes(controller: AppController, bytes: ByteArray): String? {
    return controller.joinGroupFromNfc(bytes)
}
