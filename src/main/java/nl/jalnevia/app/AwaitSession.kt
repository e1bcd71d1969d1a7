/*
 * Polls every 250 ms until a session manager exists for addressName.
 */
package nl.jalnevia.app

import kotlinx.coroutines.delay

suspend fun AppController.awaitSession(addressName: String) {
    while (sessionManagers[addressName] == null) delay(250)
}
