/*
 * Runs one compare of the LinkSync for each Unit it receives, and logs any throwable instead of
 * rethrowing it, so collection continues after a failed compare.
 */
package nl.jalnevia.app.link

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class LinkSyncCompareCollector(
    private val scope: CoroutineScope,
    private val sync: LinkSync,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        try {
            sync.compare()
        } catch (e: Throwable) {
            Log.e("JalneViaLink", "Comparing for the computer failed", e)
        }
    }
}
