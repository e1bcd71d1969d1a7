/*
 * Suspends while the identity repository stores the whole retry settings object.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer
import nl.jalnevia.app.data.RetrySettings

suspend fun AppContainer.setRetrySettings(settings: RetrySettings) {
    identityRepository.setRetrySettings(settings)
}
