/*
 * Copies settings from a JSON object into preferences. Each allowed name maps to a two-element
 * array holding a type tag and a value. Names missing from the object keep their current values.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import org.json.JSONObject

internal fun applySettingsFromComputer(prefs: MutablePreferences, root: JSONObject, allowed: Set<String>) {
    val keys = root.keys()
    while (keys.hasNext()) {
        val name = keys.next()
        if (name !in allowed) continue
        // Names whose value is not an array are skipped. A missing or unknown tag matches no
        // branch, so that name stays unchanged.
        val pair = root.optJSONArray(name) ?: continue
        // The getX(1) calls throw JSONException when the value is absent or of the wrong type,
        // which stops the loop.
        when (pair.optString(0)) {
            "b" -> prefs[booleanPreferencesKey(name)] = pair.getBoolean(1)
            "i" -> prefs[intPreferencesKey(name)] = pair.getInt(1)
            "l" -> prefs[longPreferencesKey(name)] = pair.getLong(1)
            "f" -> prefs[floatPreferencesKey(name)] = pair.getDouble(1).toFloat()
            "d" -> prefs[doublePreferencesKey(name)] = pair.getDouble(1)
            "s" -> prefs[stringPreferencesKey(name)] = pair.getString(1)
            "set" -> {
                val arr = pair.getJSONArray(1)
                // Duplicate strings in the array collapse into one set entry.
                prefs[stringSetPreferencesKey(name)] = buildSet { for (i in 0 until arr.length()) add(arr.getString(i)) }
            }
        }
    }
}
