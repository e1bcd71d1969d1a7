package nl.jalnevia.app.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import nl.jalnevia.app.MainActivity
import nl.jalnevia.app.R
import nl.jalnevia.app.data.db.contactLabel

/**
 * Builds local notifications for incoming messages and contact events.
 *
 * Channels are created lazily on first use.
 */
object NotificationHelper {

    /** Extra key placed on a notification's tap Intent so we can deep-link to a contact. */
    const val EXTRA_OPEN_CONTACT = "open_contact_address_name"

    /**
     * No notification is ever posted to this channel. It only serves as the sound template that
     * new contact and group channels copy.
     */
    private const val DEFAULT_CHANNEL_ID = "default"

    /** Channel id for a given contact. Also used by deleteContactChannel. */
    private fun contactChannelId(addressName: String): String = "messages_$addressName"

    private fun notificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creates the "default" channel: appears under Settings as the starting sound
     * and settings for any new conversation's channel. Idempotent.
     */
    fun ensureDefaultChannel(context: Context) {
        val nm = notificationManager(context)
        // Channel creation is idempotent, and returning early avoids rebuilding a channel object
        // on every call.
        if (nm.getNotificationChannel(DEFAULT_CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            DEFAULT_CHANNEL_ID,
            "Default",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Starting sound/settings for any new contact's own notification channel."
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Creates a per-contact messages channel, cloning the default channel's sound
     * (re-read at creation time) so Settings starts out looking the same. The user
     * can change this per-contact channel independently afterward.
     */
    fun ensureContactChannel(context: Context, addressName: String, displayName: String) {
        val nm = notificationManager(context)
        val channelId = contactChannelId(addressName)
        // Channel sound and importance are fixed once a channel exists, so an existing per-contact
        // channel is returned untouched and keeps whatever the user set for it, even if the
        // default channel has since changed.
        if (nm.getNotificationChannel(channelId) != null) return

        ensureDefaultChannel(context)
        // Re-read on every new channel, so each new contact starts from the default channel's
        // current sound; a null sound there falls back to the system's default notification sound.
        val defaultSound = nm.getNotificationChannel(DEFAULT_CHANNEL_ID)?.sound
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val channel = NotificationChannel(
            channelId,
            displayName,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Messages from $displayName"
            setSound(
                defaultSound,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Posts (or updates) a notification for a new incoming message from [addressName].
     * Without [showPreview] the message text is replaced by a generic line.
     *
     * No-op if notification permission is not granted (API 33+).
     */
    fun notifyMessage(context: Context, addressName: String, displayName: String, text: String, showPreview: Boolean) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that no check is
        // needed, and without the grant the call returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // The channel must exist before posting on API 26+, or the notification is not shown.
        ensureContactChannel(context, addressName, displayName)

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP an existing MainActivity on top receives the Intent
            // through onNewIntent instead of a new instance. NEW_TASK allows launching from a
            // non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_OPEN_CONTACT, addressName)
        }
        // Intent equality ignores extras, so without a per-contact request code every contact
        // would share one PendingIntent and FLAG_UPDATE_CURRENT would overwrite its
        // EXTRA_OPEN_CONTACT. FLAG_IMMUTABLE is needed because API 31+ requires an explicit
        // mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            addressName.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, contactChannelId(addressName))
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle(displayName)
            .setContentText(if (showPreview) text else "New message")
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Notify and cancelContactNotification both use addressName.hashCode(), so a new message
        // replaces the contact's earlier entry and cancel removes it.
        NotificationManagerCompat.from(context).notify(addressName.hashCode(), notification)
    }

    /**
     * Fires when someone else used this user's invite code, i.e. a connection
     * was established without the user actively opening the share screen.
     */
    fun notifyUnverifiedConnection(context: Context, addressName: String, displayName: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // displayName may be null here, so the channel name goes through contactLabel rather than
        // using the raw value.
        ensureContactChannel(context, addressName, contactLabel(displayName))

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_OPEN_CONTACT, addressName)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            addressName.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // A null or blank name gets the generic line, so the text never starts with an empty name.
        val body = if (displayName.isNullOrBlank()) {
            "Someone connected using your code"
        } else {
            "$displayName connected using your code"
        }
        val notification = NotificationCompat.Builder(context, contactChannelId(addressName))
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle("New connection")
            .setContentText(body)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Reuses the contact's address-based notification id, so later
        // notifications for this contact replace this one instead of stacking.
        NotificationManagerCompat.from(context).notify(addressName.hashCode(), notification)
    }

    /**
     * Fires when a peer's profile changes their display name, so the user
     * sees that the contact's name changed.
     */
    fun notifyNameUpdated(context: Context, addressName: String, oldName: String, newName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Only names a channel that does not exist yet; an existing channel keeps the name it was
        // created with.
        ensureContactChannel(context, addressName, newName)

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_OPEN_CONTACT, addressName)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            addressName.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, contactChannelId(addressName))
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle("Name updated")
            .setContentText("$oldName is now $newName")
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Reuses the contact's address-based notification id, so this and a
        // following message notification end up as one replaced entry.
        NotificationManagerCompat.from(context).notify(addressName.hashCode(), notification)
    }

    /**
     * Fires when a contact shared this user's profile with someone else.
     */
    fun notifyProfileReshared(
        context: Context,
        addressName: String,
        requesterLabel: String,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // The channel name comes from requesterLabel only when this address has no channel yet.
        ensureContactChannel(context, addressName, requesterLabel)

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_OPEN_CONTACT, addressName)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            addressName.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, contactChannelId(addressName))
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle("Profile shared")
            .setContentText("$requesterLabel shared your profile with someone else")
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Reuses the contact's address-based notification id, so later
        // notifications for this contact replace this one instead of stacking.
        NotificationManagerCompat.from(context).notify(addressName.hashCode(), notification)
    }

    /**
     * Kept apart from the message channels so its low importance and silence do not affect message
     * alerts.
     */
    private const val BACKGROUND_SYNC_CHANNEL_ID = "background_sync"

    /**
     * Creates a dedicated, low-importance channel for the background sync
     * notification, kept separate from the per-contact message channels
     * (see [ensureContactChannel]).
     */
    fun ensureBackgroundSyncChannel(context: Context) {
        val nm = notificationManager(context)
        if (nm.getNotificationChannel(BACKGROUND_SYNC_CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            BACKGROUND_SYNC_CHANNEL_ID,
            "Background sync",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Brief, silent activity while JalneVia checks for a new message in the background."
            // The ongoing sync notification should not add a badge to the launcher icon.
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Builds the ongoing, silent notification shown while checking for a new
     * message in the background. Generic on purpose: it names no contact and
     * shows no message content.
     */
    fun buildBackgroundSyncNotification(context: Context): Notification {
        // Ensured on every build so a caller can post the result right away, even on a fresh
        // install.
        ensureBackgroundSyncChannel(context)
        // It has no content intent and no auto-cancel. The caller that posts it is the one that
        // removes it.
        return NotificationCompat.Builder(context, BACKGROUND_SYNC_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle("JalneVia")
            .setContentText("Checking for a new message…")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    /**
     * Builds the ongoing, silent notification shown while syncing with the
     * user's computer, on the background sync channel.
     */
    fun buildLinkSyncNotification(context: Context, mobileData: Boolean): Notification {
        ensureBackgroundSyncChannel(context)
        return NotificationCompat.Builder(context, BACKGROUND_SYNC_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle("Syncing with your computer")
            .setContentText(
                if (mobileData) "Over mobile data" else "Keep JalneVia running until it's done"
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun openChannelSettings(context: Context, channelId: String) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        }
        context.startActivity(intent)
    }

    /** Opens the system settings page for the default starting-sound channel. */
    fun openDefaultChannelSettings(context: Context) {
        // The default channel is created first so its settings page can open even before any
        // contact exists.
        ensureDefaultChannel(context)
        openChannelSettings(context, DEFAULT_CHANNEL_ID)
    }

    /** Opens the system settings page for [addressName]'s per-contact channel, creating it first if needed. */
    fun openContactChannelSettings(context: Context, addressName: String, displayName: String) {
        // The system settings page needs the channel to exist, so it is created first and starts
        // from the default sound.
        ensureContactChannel(context, addressName, displayName)
        openChannelSettings(context, contactChannelId(addressName))
    }

    /** Deletes [addressName]'s per-contact channel (no-op if it doesn't exist). */
    fun deleteContactChannel(context: Context, addressName: String) {
        // Android restores a deleted channel with its old settings if a channel with the same id
        // is created again, so re-adding this address brings back the user's earlier sound choice.
        notificationManager(context).deleteNotificationChannel(contactChannelId(addressName))
    }

    /** Cancels any currently-shown notification for [addressName]. */
    fun cancelContactNotification(context: Context, addressName: String) {
        NotificationManagerCompat.from(context).cancel(addressName.hashCode())
    }

    // --- Group chat ---
    //
    // The "group:" prefix lets a group notification's tap Intent reuse the
    // EXTRA_OPEN_CONTACT deep-link instead of needing a group-specific one.

    const val OPEN_GROUP_PREFIX = "group:"

    /**
     * "group_" channel ids are kept apart from the "messages_" contact channels, so a group and a
     * contact never share settings.
     */
    private fun groupChannelId(groupId: String) = "group_$groupId"

    /**
     * The prefix keeps a group's id apart from a contact whose address equals the group id: for
     * groupId "abc" this hashes "group:abc", not "abc". The same string is the tap extra, so the
     * id and the deep-link value stay in step.
     */
    private fun groupNotificationId(groupId: String) = (OPEN_GROUP_PREFIX + groupId).hashCode()

    private fun ensureGroupChannel(context: Context, groupId: String, groupName: String) {
        val nm = notificationManager(context)
        val channelId = groupChannelId(groupId)
        if (nm.getNotificationChannel(channelId) != null) return

        ensureDefaultChannel(context)
        // Same cloning rule as for contacts: read from the default channel only when this group's
        // channel is first created.
        val defaultSound = nm.getNotificationChannel(DEFAULT_CHANNEL_ID)?.sound
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val channel = NotificationChannel(
            channelId,
            groupName,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Messages in the group $groupName"
            setSound(
                defaultSound,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        nm.createNotificationChannel(channel)
    }

    fun notifyGroupMessage(
        context: Context,
        groupId: String,
        groupName: String,
        sender: String,
        text: String,
        showPreview: Boolean,
    ) {
        // Only the text is hidden without a preview; the sender still shows, as "$sender: New
        // message".
        notifyGroup(context, groupId, groupName, "$sender: ${if (showPreview) text else "New message"}")
    }

    fun notifyGroupEvent(
        context: Context,
        groupId: String,
        groupName: String,
        text: String,
    ) {
        notifyGroup(context, groupId, groupName, text)
    }

    private fun notifyGroup(
        context: Context,
        groupId: String,
        groupName: String,
        text: String,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Must run before posting, for the same reason as for contact channels.
        ensureGroupChannel(context, groupId, groupName)

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The group id is sent through the contact extra with the "group:" prefix, which is
            // how the receiver tells a group from a contact.
            putExtra(EXTRA_OPEN_CONTACT, OPEN_GROUP_PREFIX + groupId)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            groupNotificationId(groupId),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, groupChannelId(groupId))
            .setSmallIcon(R.drawable.ic_stat_jalnevia)
            .setContentTitle(groupName)
            .setContentText(text)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Notify and cancelGroupNotification use the same id, so each group keeps a single entry
        // that is replaced and cancelled together.
        NotificationManagerCompat.from(context).notify(groupNotificationId(groupId), notification)
    }

    fun cancelGroupNotification(context: Context, groupId: String) {
        NotificationManagerCompat.from(context).cancel(groupNotificationId(groupId))
    }

    fun openGroupChannelSettings(context: Context, groupId: String, groupName: String) {
        ensureGroupChannel(context, groupId, groupName)
        openChannelSettings(context, groupChannelId(groupId))
    }
}
