/*
 * Suspends while the identity repository stores the given display name as passed.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

suspend fun AppContainer.setDisplayName(value: String) {
    identityRepository.setDisplayName(value)
}
