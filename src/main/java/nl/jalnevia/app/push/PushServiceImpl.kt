package nl.jalnevia.app.push

import android.content.Intent
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.jalnevia.app.AppControllerHolder
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.crypto.SignalingCodec
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.notifications.NotificationHelper
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

private const val FOREGROUND_NOTIFICATION_ID = 7301
private const val FOREGROUND_WINDOW_MS = 50000L
private const val TAG = "JalneViaPush"

/**
 * UnifiedPush entry point. A distributor delivers encrypted blobs via this service.
 *
 * Each blob is decoded and handed to [nl.jalnevia.app.AppController], even if the UI isn't open.
 * Signals from contacts the user has blocked are dropped before [nl.jalnevia.app.AppController]
 * ever sees them.
 */
class PushServiceImpl : PushService() {
    /** Survives individual messages but is cancelled when the service is destroyed. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Ref-count of open foreground windows; the foreground notification is dropped only once it hits 0. */
    private val activeWindows = AtomicInteger(0)

    override fun onDestroy() {
        // Cancelling the scope also cancels pending window coroutines, so their decrements and
        // stopForeground calls never run.
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command opens its own window, and the decrement at the end of the window is
        // its pair. Pushes at 0s and 30s close at 50s (count 1, kept) and at 80s (count 0,
        // removed).
        activeWindows.incrementAndGet()
        ServiceCompat.startForeground(
            this,
            FOREGROUND_NOTIFICATION_ID,
            NotificationHelper.buildBackgroundSyncNotification(applicationContext),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
        )
        // Keep the service in the foreground for a fixed window, then remove the notification
        // once no other window is still open.
        scope.launch {
            delay(FOREGROUND_WINDOW_MS)
            // Only the last window to expire removes the notification, so an earlier window cannot
            // end foreground while a later push is still being handled.
            if (activeWindows.decrementAndGet() == 0) {
                ServiceCompat.stopForeground(this@PushServiceImpl, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
        }
        // If the process is killed, it is not restarted without a new intent.
        return START_NOT_STICKY
    }

    /** Starts this service in the foreground so the push can be handled while the app is in the background. */
    private fun beginForegroundWindow() {
        val intent = Intent(this, PushServiceImpl::class.java)
        ContextCompat.startForegroundService(this, intent)
    }

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        val keys = endpoint.pubKeySet
        if (keys == null) {
            // The library leaves the key set optional; without it the endpoint can't carry signaling.
            Log.w(TAG, "New endpoint ${endpoint.url} has no pubKeySet — can't be used for signaling.")
            return
        }
        Log.d(TAG, "New UnifiedPush endpoint registered: ${endpoint.url}")
        val registration = PushRegistration(endpoint.url, keys.pubKey, keys.auth)
        // This runs on the app-wide scope rather than the service scope, so it is not cancelled
        // when this service is destroyed.
        AppControllerHolder.scope.launch {
            IdentityRepository(applicationContext).setPushRegistration(registration)
        }
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        Log.w(TAG, "UnifiedPush registration failed: $reason")
    }

    override fun onUnregistered(instance: String) {
        Log.d(TAG, "UnifiedPush unregistered — clearing stored registration.")
        AppControllerHolder.scope.launch {
            IdentityRepository(applicationContext).setPushRegistration(null)
        }
    }

    override fun onMessage(message: PushMessage, instance: String) {
        // Foreground is requested before any work is launched.
        beginForegroundWindow()
        AppControllerHolder.scope.launch {
            Log.d(TAG, "onMessage: handling push")
            val repo = IdentityRepository(applicationContext)
            val self = repo.loadOrCreate()
            // Any failure to decode or open the payload drops the message.
            val signal = try {
                val payload = PushPayload.decode(message.content)
                SignalingCodec.open(self, payload)
            } catch (e: Exception) {
                Log.w(TAG, "Signaling push didn't decode — ignoring.", e)
                return@launch
            }

            // Blocked contacts: drop before anything else (incl. creating the controller) sees it.
            val contact = DatabaseHolder.get(applicationContext).contactDao().getByAddressName(signal.senderAddressName)
            // An unknown sender (null contact) is not treated as blocked.
            if (contact?.isBlocked == true) {
                Log.d(TAG, "Signal from blocked contact ${signal.senderAddressName} — ignoring.")
                return@launch
            }

            Log.d(TAG, "Signal from ${signal.senderAddressName}: ${signal.kind}${if (contact == null) " — not a stored contact yet, forwarding as a possible new connection." else ""}")
            // The controller is created only after the block check has passed.
            AppControllerHolder.getOrCreate(applicationContext).onIncomingSignal(signal)
        }
    }
}
