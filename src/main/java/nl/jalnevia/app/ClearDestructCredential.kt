/*
 * Suspends while the container's identity repository clears the destruct credential.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun clearDestructCredential(container: AppContainer) {
    container.identityRepository.clearDestructCredential()
}
