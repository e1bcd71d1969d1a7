package nl.jalnevia.app.link

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

// Emits Unit every time any of the flows emits, once all of them have emitted.
internal class LinkSyncCombinedFlow(
    private val flowArray: Array<out Flow<Any>>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // The transform drops the values, so the collector learns only that some flow emitted, not
        // which or what.
        combine(*flowArray) { }.collect(collector)
    }
}
