/*
 * Forwards the thread-preview flag unchanged to the container's identity repository.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setShowThreadPreview(container: AppContainer, show: Boolean) {
    container.identityRepository.setShowThreadPreview(show)
}
