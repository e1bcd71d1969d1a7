/*
 * Declares a Context-scoped Preferences DataStore in its own named file, which holds the encrypted
 * database passphrase.
 */
@file:JvmName("DatabaseKeyRepositoryKt")

package nl.jalnevia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.databaseKeyDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "jalnevia_database_key",
)
