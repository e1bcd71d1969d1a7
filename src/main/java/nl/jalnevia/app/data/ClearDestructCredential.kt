/*
 * Removes the destruct credential's type, salt and hash together; removing a key that is already
 * absent does nothing.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearDestructCredential(prefs: MutablePreferences) {
    prefs.remove(IdentityRepository.Keys.DESTRUCT_TYPE)
    prefs.remove(IdentityRepository.Keys.DESTRUCT_SALT)
    prefs.remove(IdentityRepository.Keys.DESTRUCT_HASH)
}
