/*
 * Stores or clears the profile picture path in preferences, depending on whether a path was
 * passed.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetProfilePicturePath(
    private val path: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // Null deletes the stored key instead of writing an empty path.
        if (path == null) {
            preferences.remove(Keys.PROFILE_PICTURE_PATH)
        } else {
            preferences[Keys.PROFILE_PICTURE_PATH] = path
        }
    }
}
