/*
 * Passes minutes to the identity repository as given, suspending until it returns.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setAppLockTimeoutMinutes(container: AppContainer, minutes: Int) {
    container.identityRepository.setAppLockTimeoutMinutes(minutes)
}
