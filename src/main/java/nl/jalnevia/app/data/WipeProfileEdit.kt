package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Drops every key except those whose name is in [IdentityRepository.KEEP_ON_WIPE].
 */
internal suspend fun wipeProfileEdit(preferences: MutablePreferences) {
    // filterNot builds a separate list, so removals never alter the keys being iterated.
    preferences.asMap().keys
        .filterNot { it.name in IdentityRepository.KEEP_ON_WIPE }
        .forEach { preferences.remove(it) }
}
