/*
 * Suspends while the identity repository stores the name-update notification flag.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

suspend fun AppContainer.setShowNameUpdateNotifications(value: Boolean) {
    identityRepository.setShowNameUpdateNotifications(value)
}
