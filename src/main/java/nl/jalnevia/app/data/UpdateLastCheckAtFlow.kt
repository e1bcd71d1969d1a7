package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the stored preferences to the time of the last update check.
class UpdateLastCheckAtFlow(
	private val upstream: Flow<Preferences>,
) : Flow<Long?> {
	/**
	 * Each collect starts a new upstream collection, wrapped in UpdateLastCheckAtCollector.
	 */
	override suspend fun collect(collector: FlowCollector<Long?>) {
		upstream.collect(UpdateLastCheckAtCollector(collector))
	}
}
