/*
 * Replaces every preference except device keys with values read from a JSON settings object, using
 * tag-value arrays. Unlike the computer merge, every allowed name must be present with a string
 * tag. Names in SECURE_KEYS are re-encrypted with this device's secureStorage before they are
 * stored. Auto backup is switched on afterwards when a folder was imported.
 */
package nl.jalnevia.app.data

import android.util.Base64

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import org.json.JSONObject

internal fun importSettings(prefs: MutablePreferences, allowed: List<String>, root: JSONObject, repo: IdentityRepository) {
    // Removal runs before any write, so keys absent from the import do not survive. filter builds
    // a separate list, so the removals do not touch the collection being iterated.
    prefs.asMap().keys.filter { it.name !in IdentityRepository.DEVICE_KEYS }.forEach { prefs.remove(it) }
    for (name in allowed) {
        // getJSONArray and getString throw when an allowed name is missing or malformed. The
        // import then stops partway, after the removal above has already run.
        val pair = root.getJSONArray(name)
        when (pair.getString(0)) {
            "b" -> prefs[booleanPreferencesKey(name)] = pair.getBoolean(1)
            "i" -> prefs[intPreferencesKey(name)] = pair.getInt(1)
            "l" -> prefs[longPreferencesKey(name)] = pair.getLong(1)
            "f" -> prefs[floatPreferencesKey(name)] = pair.getDouble(1).toFloat()
            "d" -> prefs[doublePreferencesKey(name)] = pair.getDouble(1)
            "s" -> {
                val value = pair.getString(1)
                // The imported value is Base64 text. It is decoded, encrypted, and encoded as
                // Base64 again, without wrapping.
                prefs[stringPreferencesKey(name)] =
                    if (name in IdentityRepository.SECURE_KEYS) Base64.encodeToString(repo.secureStorage.encrypt(Base64.decode(value, Base64.NO_WRAP)), Base64.NO_WRAP) else value
            }
            "set" -> {
                val arr = pair.getJSONArray(1)
                prefs[stringSetPreferencesKey(name)] = buildSet { for (i in 0 until arr.length()) add(arr.getString(i)) }
            }
        }
    }
    // This only sets the flag to true. Without a folder, the flag keeps whatever value the loop
    // wrote, or stays absent.
    if (prefs[IdentityRepository.Keys.AUTO_BACKUP_FOLDER] != null) prefs[IdentityRepository.Keys.AUTO_BACKUP_ON] = true
}
