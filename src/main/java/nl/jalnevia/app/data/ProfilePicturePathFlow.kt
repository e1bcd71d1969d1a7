package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the profile picture path, or null when none is stored.
class ProfilePicturePathFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits once per upstream change, including unrelated keys, so the same path can repeat.
        upstream.collect { prefs -> collector.emit(prefs[IdentityRepository.Keys.PROFILE_PICTURE_PATH]) }
    }
}
