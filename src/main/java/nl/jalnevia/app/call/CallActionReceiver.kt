/*
 * Passes decline and hang-up broadcasts to the shared call manager, keeping the broadcast open
 * while the work runs on the shared coroutine scope.
 */
package nl.jalnevia.app.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import nl.jalnevia.app.AppControllerHolder

/**
 * Receiver voor decline/hang-up acties van een gesprek.
 * Gebruikt goAsync zodat de coroutine kan afmaken voordat de broadcast wordt gekilled.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        AppControllerHolder.scope.launch {
            try {
                val callManager = AppControllerHolder.getOrCreate(context).callManager
                // Any other action does nothing, but the broadcast is still finished.
                when (intent.action) {
                    ACTION_DECLINE -> callManager.decline()
                    ACTION_HANG_UP -> callManager.hangUp()
                }
            } finally {
                // This runs even if decline or hangUp throws, so the pending result is never left
                // open.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_DECLINE = "nl.jalnevia.app.call.DECLINE"
        const val ACTION_HANG_UP = "nl.jalnevia.app.call.HANG_UP"
    }
}
