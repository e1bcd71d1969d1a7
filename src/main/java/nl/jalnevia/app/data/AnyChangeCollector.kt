/*
 * Forwards each preferences snapshot downstream as Unit, dropping its contents and signalling only
 * that a change arrived.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AnyChangeCollector<T>(private val downstream: FlowCollector<Unit>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = downstream.emit(Unit)
}
