/*
 * Forwards the update-check flag unchanged to the container's identity repository.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setUpdateCheckEnabled(container: AppContainer, enabled: Boolean) {
    container.identityRepository.setUpdateCheckEnabled(enabled)
}
