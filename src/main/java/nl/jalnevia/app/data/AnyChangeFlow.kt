package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits Unit each time the preferences emit a new value.
class AnyChangeFlow(private val upstream: Flow<Preferences>) : Flow<Unit> {
    /**
     * Each upstream preferences value produces exactly one Unit, collected in the caller's
     * coroutine.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) = upstream.collect(AnyChangeCollector<Any>(collector))
}
