/*
 * Reads from each preferences snapshot whether app lock is required before answering calls and
 * emits it downstream, emitting false when the key was never set.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ObserveAppLockRequiredToAnswerCallsCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[IdentityRepository.Keys.APP_LOCK_REQUIRED_TO_ANSWER_CALLS] ?: false)
    }
}
