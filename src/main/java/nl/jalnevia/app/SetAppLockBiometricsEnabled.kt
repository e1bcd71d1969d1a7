/*
 * Passes the biometrics flag unchanged to the container's identity repository, suspending
 * meanwhile.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setAppLockBiometricsEnabled(container: AppContainer, enabled: Boolean) {
    container.identityRepository.setAppLockBiometricsEnabled(enabled)
}
