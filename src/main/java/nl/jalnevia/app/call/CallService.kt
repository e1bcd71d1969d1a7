package nl.jalnevia.app.call

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that runs the ongoing call notification in the
 * foreground while a call is up. It declares the `phoneCall` type, plus
 * `microphone` / `camera` once those permissions are granted.
 */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification must already be posted by showOngoing before start() is called.
        val notification = CallNotifications.ongoing
        if (notification == null) {
            // Nothing to show — don't promote to foreground for a stale start.
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing intent is treated as a voice call.
        val isVideo = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
        try {
            // After startForegroundService the system expects startForeground promptly, so every
            // path either promotes or stops the service.
            ServiceCompat.startForeground(this, CallNotifications.CALL_NOTIFICATION_ID, notification, types(isVideo))
        } catch (e: Exception) {
            // Fall back to the phoneCall type alone before giving up.
            Log.w(
                "JalneViaCall",
                "Call foreground service refused with microphone/camera — retrying as phone call only: " + e.message,
            )
            // A failure with microphone/camera types is retried with phoneCall alone.
            try {
                ServiceCompat.startForeground(
                    this, CallNotifications.CALL_NOTIFICATION_ID, notification, phoneCallOnly(),
                )
            } catch (e1: Exception) {
                Log.w("JalneViaCall", "Couldn't start the call's foreground service", e1)
                stopSelf()
            }
        }
        // Not sticky, since a restarted service would find no in-memory notification anyway.
        return START_NOT_STICKY
    }

    /**
     * The foreground-service types to declare: `phoneCall` from Android 10, and
     * from Android 11 `microphone` / `camera` only once RECORD_AUDIO / CAMERA
     * are actually held.
     */
    private fun types(isVideo: Boolean): Int {
        // Below Android 10 no types are passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (granted(Manifest.permission.RECORD_AUDIO)) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            // Camera type only once CAMERA is actually held, and only for video.
            if (isVideo && granted(Manifest.permission.CAMERA)) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
        }
        return types
    }

    private fun phoneCallOnly(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val EXTRA_VIDEO = "video"

        /** Promote the posted call notification to a foreground service. */
        fun start(context: Context, video: Boolean) {
            // The start can throw, e.g. when started from the background on Android 12+; the
            // failure is only logged.
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CallService::class.java).putExtra(EXTRA_VIDEO, video),
                )
            }.onFailure { Log.w("JalneViaCall", "Couldn't start CallService", it) }
        }

        /** Stop the foreground service. */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
