package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the app-lock is required to answer an incoming call, mapped from the stored preferences. */
class AppLockRequiredToAnswerCallsFlow(private val upstream: Flow<Preferences>) :
    Flow<Boolean> {
    /**
     * Each collect call starts its own collection of upstream, wrapped in this flow's collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ObserveAppLockRequiredToAnswerCallsCollector(collector))
    }
}
