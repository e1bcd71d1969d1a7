/*
 * Passes days to the identity repository as given, suspending until it returns.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setUpdateCheckIntervalDays(container: AppContainer, days: Int) {
    container.identityRepository.setUpdateCheckIntervalDays(days)
}
