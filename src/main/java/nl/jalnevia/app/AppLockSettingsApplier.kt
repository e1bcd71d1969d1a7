/*
 * Collects lock settings from a flow and applies each emitted value to AppLockSession as soon as
 * it arrives.
 */
package nl.jalnevia.app

import kotlinx.coroutines.flow.FlowCollector
import nl.jalnevia.app.data.AppLockSession

object AppLockSettingsApplier : FlowCollector<AppLockSession.Settings> {
    override suspend fun emit(value: AppLockSession.Settings) {
        AppLockSession.applySettings(value)
    }
}
