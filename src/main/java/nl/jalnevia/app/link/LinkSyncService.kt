package nl.jalnevia.app.link

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import nl.jalnevia.app.notifications.NotificationHelper

/**
 * Lets the compare-for-the-computer work finish when the window isn't in the foreground, by holding
 * a foreground service typed `dataSync`. `startForeground` runs as soon as the service starts.
 * The work itself runs elsewhere; this service only holds the foreground seat.
 */
class LinkSyncService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Runs on every start command: the system expects startForeground soon after
        // startForegroundService, and each call rebuilds the notification with the current
        // mobile-data state.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            NotificationHelper.buildLinkSyncNotification(applicationContext, onMobileData(applicationContext)),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        // If the process is killed, the service isn't recreated; only another set(context, true)
        // starts it again.
        return START_NOT_STICKY
    }

    private fun onMobileData(context: Context): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        // A network with both transports counts as not on mobile data; no active network or no
        // capabilities also gives false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    companion object {
        private const val TAG = "JalneViaLink"

        /**
         * A fixed ID, so each start replaces the same notification rather than adding another.
         */
        private const val NOTIFICATION_ID = 0x4c494e4b // "LINK"

        fun set(context: Context, active: Boolean) {
            val intent = Intent(context, LinkSyncService::class.java)
            if (!active) {
                context.stopService(intent)
                return
            }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                // The system may refuse the foreground start.
                Log.w(TAG, "Couldn't keep the phone awake for the sync: ${e.message}")
            }
        }
    }
}
