package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the onboarding flag, defaulting to false when unset.
class OnboardingCompleteFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once for every upstream preferences change, even unrelated keys, so equal flags
        // can repeat.
        upstream.collect { prefs -> collector.emit(prefs[IdentityRepository.Keys.ONBOARDING_COMPLETE] ?: false) }
    }
}
