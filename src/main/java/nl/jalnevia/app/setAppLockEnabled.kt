/*
 * Suspends while the identity repository stores the app lock on/off flag.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

suspend fun AppContainer.setAppLockEnabled(value: Boolean) {
    identityRepository.setAppLockEnabled(value)
}
