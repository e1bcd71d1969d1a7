/*
 * Forwards the show-caller flag unchanged to the container's identity repository.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setAppLockShowCaller(container: AppContainer, show: Boolean) {
    container.identityRepository.setAppLockShowCaller(show)
}
