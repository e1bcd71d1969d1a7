package nl.jalnevia.app.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

/**
 * Ueberwacht Netz-Wechsel und meldet Aenderungen. NICHT jede Netz-Verfuegbarkeit ist ein Wechsel:
 * Beim Start laesst der Monitor das beim Registrieren sofort feuernde onAvailable fuer das
 * bereits aktive Startnetz still; danach loest jedes onAvailable aus.
 */
internal class NetworkMonitor(context: Context, private val onNetworkChanged: () -> Unit) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile private var firstCallbackSeen = false
    @Volatile private var initialNetwork: Network? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Das erste Callback nach dem Registrieren meldet das bereits aktive Startnetz —
            // kein Wechsel, still ignorieren. Jedes weitere Callback loest einen Re-Connect aus.
            val isInitialActive = !firstCallbackSeen && network == initialNetwork
            // Set on every call, so only the very first callback can be suppressed; later
            // callbacks for the same network still trigger.
            firstCallbackSeen = true

            if (isInitialActive) {
                Log.d("JalneViaTransport", "Network available: $network — already active at start, not a change")
                return
            }

            Log.d("JalneViaTransport", "Network available: $network — triggering re-discovery")
            onNetworkChanged()
        }

        override fun onLost(network: Network) {
            Log.d("JalneViaTransport", "Network lost: $network")
        }
    }

    fun start() {
        // Read before registering, because registration fires onAvailable at once and that call is
        // compared against this value. If no network is active, this is null and the first
        // callback triggers.
        initialNetwork = connectivityManager.activeNetwork
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun stop() {
        try {
            // This throws if the callback is not registered, for example on stop() before start()
            // or a second stop(); that case is ignored.
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
    }
}
