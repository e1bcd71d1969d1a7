/*
 * Turns a preferences stream into a Boolean stream: each collect wraps the caller's collector in
 * AppLockShowCallerCollector and collects upstream through it.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the caller is shown. Default **on**. */
class AppLockShowCallerFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AppLockShowCallerCollector(collector))
    }
}
