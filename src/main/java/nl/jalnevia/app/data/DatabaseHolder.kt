/*
 * Opens the encrypted database once per process, fetching or creating its passphrase on first use,
 * then returns the same cached instance to every caller.
 */
package nl.jalnevia.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.db.JalneViaDatabase

/**
 * Process-wide database holder.
 *
 * Construction is lazy + serialized via Mutex so concurrent callers don't race.
 */
object DatabaseHolder {
    private var instance: JalneViaDatabase? = null
    private val mutex = Mutex()

    suspend fun get(context: Context): JalneViaDatabase {
        return mutex.withLock {
            // The null check sits inside the lock, so a caller waiting on the mutex gets the
            // stored instance instead of building a second database.
            instance ?: withContext(Dispatchers.IO) {
                val passphrase = DatabaseKeyRepository(context.applicationContext).loadOrCreate()
                JalneViaDatabase.build(context.applicationContext, passphrase).also {
                    instance = it
                }
            }
        }
    }
}
