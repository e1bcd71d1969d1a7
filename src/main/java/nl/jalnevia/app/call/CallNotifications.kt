/*
 * Builds and posts the notifications for a call: a full-screen incoming-call CallStyle, a quieter
 * ongoing or dialing CallStyle, and a separate missed-call notice. The incoming and ongoing
 * notifications share CALL_NOTIFICATION_ID, so posting one replaces the other. showOngoing also
 * keeps its notification in ongoing for CallService, and cancel clears both the field and the
 * posted notification. Every show method calls ensureChannels first. Taps and buttons go through
 * PendingIntents to CallActivity, CallActionReceiver or MainActivity, and their request codes come
 * from string hashes so that different actions don't overwrite each other.
 */
package nl.jalnevia.app.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import nl.jalnevia.app.MainActivity
import nl.jalnevia.app.R
import nl.jalnevia.app.notifications.NotificationHelper

/**
 * Call notifications using CallStyle. The *incoming* call uses a HIGH-importance
 * channel + full-screen intent so it pops over the lock screen.
 */
object CallNotifications {
    /**
     * These are channel ids. ensureChannels fixes each channel's importance and sound only when it
     * first creates the channel, and it never re-creates an existing one.
     */
    private const val CHANNEL_INCOMING = "calls_incoming"
    private const val CHANNEL_ONGOING = "calls_ongoing"
    private const val CHANNEL_MISSED = "calls_missed"

    /** Single notification id for the current call (ringing or ongoing). */
    const val CALL_NOTIFICATION_ID = 7400

    /**
     * The ongoing-call notification kept for [CallService] to promote to a
     * foreground service. Set while a call is up and cleared on cancel.
     */
    @Volatile
    var ongoing: Notification? = null
        /**
         * Only showOngoing sets this and only cancel clears it. showIncoming leaves it unchanged,
         * so an earlier ongoing notification stays referenced until one of those runs.
         */
        private set

    /** Incoming call: full-screen CallStyle with Decline / Answer. */
    fun showIncoming(
        context: Context,
        callId: String,
        peerName: String,
        picturePath: String?,
        video: Boolean,
    ) {
        // The channel must exist before a notification is posted to it.
        ensureChannels(context)
        val caller = person(peerName, picturePath)
        // The full-screen intent and the content intent both call activityIntent with a null
        // action. Both therefore get request code "open".hashCode() and resolve to the same
        // PendingIntent.
        val notification = NotificationCompat.Builder(context, CHANNEL_INCOMING)
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle(peerName)
            .setContentText(if (video) "Incoming video call" else "Incoming voice call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(activityIntent(context, callId, null), true)
            .setContentIntent(activityIntent(context, callId, null))
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    actionIntent(context, CallActionReceiver.ACTION_DECLINE),
                    activityIntent(context, callId, CallActivity.ACTION_ANSWER),
                ).setIsVideo(video),
            )
            .build()
        // This replaces anything already posted under CALL_NOTIFICATION_ID.
        notify(context, notification)
    }

    /** Ongoing / dialing call: non-heads-up CallStyle with Hang up. */
    fun showOngoing(
        context: Context,
        callId: String,
        peerName: String,
        picturePath: String?,
        outgoing: Boolean,
    ) {
        ensureChannels(context)
        // CHANNEL_ONGOING is IMPORTANCE_LOW, so this notification shows without a heads-up or a
        // sound.
        val notification = NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle(peerName)
            .setContentText(if (outgoing) "Calling…" else "Call in progress")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(activityIntent(context, callId, null))
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(
                    person(peerName, picturePath),
                    actionIntent(context, CallActionReceiver.ACTION_HANG_UP),
                ),
            )
            .build()
        // The field is assigned before posting. notify swallows failures, so CallService can still
        // find the notification even if posting throws.
        ongoing = notification
        notify(context, notification)
    }

    /**
     * Missed call. Tapping it opens that contact. Posted under its own tag and
     * per-contact id, so it doesn't replace the call notification or touch the
     * [ongoing] reference.
     */
    fun showMissed(context: Context, addressName: String, peerName: String, video: Boolean) {
        ensureChannels(context)
        val open = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already at the top of its task is
            // reused instead of a new one being stacked.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(NotificationHelper.EXTRA_OPEN_CONTACT, addressName)
        }
        // The request code is built per contact so that FLAG_UPDATE_CURRENT doesn't rewrite
        // another contact's EXTRA_OPEN_CONTACT. Two names with equal hashes share the same
        // PendingIntent.
        val pending = PendingIntent.getActivity(
            context, addressName.hashCode() + 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle(peerName)
            .setContentText(if (video) "Missed video call" else "Missed voice call")
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any exception from posting is dropped, and the missed call is then simply not shown.
        runCatching {
            // The "missed-call" tag keeps this notification apart from the untagged call
            // notification, even if a name hashes to 7400.
            NotificationManagerCompat.from(context)
                .notify("missed-call", addressName.hashCode(), notification)
        }
    }

    /** Tear down whatever is currently shown. */
    fun cancel(context: Context) {
        // The field is cleared first, so a CallService start arriving after this finds null and
        // stops itself.
        ongoing = null
        // This cancels only the untagged call id, so missed-call notifications stay.
        NotificationManagerCompat.from(context).cancel(CALL_NOTIFICATION_ID)
    }

    /**
     * Whether a full-screen-intent (lock-screen takeover) is permitted on this
     * device. Always true below Android 14.
     */
    fun canUseFullScreen(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    /**
     * Posting failures are swallowed here, and the caller is not told.
     */
    private fun notify(context: Context, notification: Notification) {
        runCatching {
            NotificationManagerCompat.from(context).notify(CALL_NOTIFICATION_ID, notification)
        }
    }

    /**
     * If the path is null or the file won't decode, the Person is built with no icon.
     */
    private fun person(name: String, picturePath: String?): Person {
        val builder = Person.Builder().setName(name).setImportant(true)
        picturePath?.let { path ->
            BitmapFactory.decodeFile(path)?.let { bmp ->
                builder.setIcon(IconCompat.createWithBitmap(bmp))
            }
        }
        return builder.build()
    }

    /**
     * The request code depends only on the action: null gives "open".hashCode() and answer gives
     * ACTION_ANSWER's hash. callId is only an extra, so FLAG_UPDATE_CURRENT gives the existing
     * PendingIntent for that action this call's id.
     */
    private fun activityIntent(context: Context, callId: String, action: String?): PendingIntent {
        val intent = Intent(context, CallActivity::class.java).apply {
            this.action = action
            putExtra(CallActivity.EXTRA_CALL_ID, callId)
            // NEW_TASK is needed because the activity is launched from outside any activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            context, (action ?: "open").hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The broadcast carries only the action and no call id, so CallActionReceiver has to act on
     * whichever call is current.
     */
    private fun actionIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, CallActionReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context, action.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun ensureChannels(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java)
        // Each channel is checked and created separately, so a channel the user deleted comes back
        // on the next show call.
        if (mgr.getNotificationChannel(CHANNEL_INCOMING) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_INCOMING,
                    "Incoming calls",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply { setSound(null, null); enableVibration(false) },
            )
        }
        if (mgr.getNotificationChannel(CHANNEL_ONGOING) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_ONGOING, "Ongoing calls", NotificationManager.IMPORTANCE_LOW),
            )
        }
        if (mgr.getNotificationChannel(CHANNEL_MISSED) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
    }
}
