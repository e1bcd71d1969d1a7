/*
 * Stores whether the profile picture is shared in groups, overwriting the previous flag in one
 * preferences edit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetSharePictureInGroups(
    private val share: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.SHARE_PICTURE_IN_GROUPS] = share
    }
}
