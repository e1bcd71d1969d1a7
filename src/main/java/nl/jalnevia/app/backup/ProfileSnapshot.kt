package nl.jalnevia.app.backup

import android.content.Context
import android.util.Base64
import androidx.room.withTransaction
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.ProfilePictureStorage
import org.json.JSONArray
import org.json.JSONObject

/**
 * The profile content behind a profile backup: this install's settings, its own profile
 * picture, the contacts (identity key, display name, avatar) and the message history.
 * JSON, gzip-compressed, base64 avatars.
 */
object ProfileSnapshot {
    // Written into every snapshot; a reader rejects snapshots with a higher version.
    private const val SNAPSHOT_VERSION = 1

    /**
     * A backup's summary, shown before the destructive restore. [createdAt] is the
     * epoch-ms the backup was written; [addressName] the identity it carries;
     * [contactCount] / [messageCount] its contents.
     */
    class Parsed(
        val addressName: String,
        val createdAt: Long,
        val contactCount: Int,
        val messageCount: Int,
        internal val json: JSONObject,
    )

    /**
     * [excludeContact] leaves that contact and its messages out of the payload.
     */
    suspend fun create(
        context: Context,
        identityRepository: IdentityRepository,
        excludeContact: String? = null,
    ): ByteArray = build(context, identityRepository, excludeContact, identityRepository.exportSettings())

    /**
     * The link-sync payload: the same snapshot built from [records], plus the group
     * tables, group requests and pending outgoing messages, stamped with [linkSeq].
     */
    suspend fun createForLink(
        context: Context,
        identityRepository: IdentityRepository,
        linkSeq: Long,
        records: nl.jalnevia.app.link.LinkSync.Records,
    ): ByteArray {
        val membersByGroup = records.members.groupBy { it.groupId }
        val messagesByGroup = records.groupMessages.groupBy { it.groupId }
        // Per-member read receipts follow their parent message's group.
        val groupOfEvent = records.groupMessages.associate { it.eventId to it.groupId }
        /**
         * Receipts whose eventId matches no group message land under a null key. No group lookup
         * below asks for that key, so they are not written.
         */
        val receiptsByGroup = records.receipts.groupBy { groupOfEvent[it.eventId] }
        val groups = JSONArray(records.groups.map { group ->
            groupToJson(group, membersByGroup[group.groupId].orEmpty()).put(
                "messages",
                JSONArray((messagesByGroup[group.groupId].orEmpty()).map { message ->
                    groupMessageToJson(message)
                }),
            ).put(
                "receipts",
                JSONArray((receiptsByGroup[group.groupId].orEmpty()).map { receipt ->
                    JSONObject().put("eventId", receipt.eventId).put("member", receipt.member)
                }),
            )
        })
        /**
         * Settings and self picture come from the link records rather than this install. Nothing
         * is excluded.
         */
        return build(context, identityRepository, null, records.settings, records.contacts to records.messages, records.selfPicture) { json ->
            json.put("linkSeq", linkSeq)
            // Contacts of groups go under their own key, because "contacts" carries only
            // records.contacts.
            json.put("groupContacts", JSONArray(records.groupContacts.map(ProfileSnapshot::contactToJson)))
            json.put("groups", groups)
            json.put(
                "groupRequests",
                JSONArray(records.requests.map { request ->
                    JSONObject()
                        .put("groupId", request.groupId)
                        .put("addressName", request.addressName)
                        .put("kind", request.kind.name)
                        .put("displayName", request.displayName ?: JSONObject.NULL)
                        .put("groupName", request.groupName)
                        .put("createdAt", request.createdAt)
                }),
            )
            json.put(
                "pending",
                JSONArray(records.pending.map { pending ->
                    JSONObject()
                        .put("messageId", pending.messageId)
                        .put("contactAddressName", pending.contactAddressName)
                        .put("text", pending.text)
                        .put("timestamp", pending.timestamp)
                        .put("expired", pending.expired)
                }),
            )
        }
    }

    /** One group, with its members sorted by address name, as a link-sync JSON object. */
    fun groupToJson(g: nl.jalnevia.app.data.db.GroupEntity, members: List<nl.jalnevia.app.data.db.GroupMemberEntity>): JSONObject =
        JSONObject()
            .put("groupId", g.groupId)
            .put("status", g.status.name)
            .put("name", g.name)
            .put("description", g.description)
            .put("adminAddressName", g.adminAddressName)
            .put("adminEpoch", g.adminEpoch)
            .put("joinMode", g.joinMode.name)
            .put("absenceEnabled", g.absenceEnabled)
            .put("absenceDays", g.absenceDays)
            .put("lifetimeEnabled", g.lifetimeEnabled)
            .put("lifetimeDays", g.lifetimeDays)
            .put("createdAt", g.createdAt)
            .put("picture", readPicture(g.picturePath))
            .put("adminLastActiveAt", g.adminLastActiveAt)
            .put("joinedAt", g.joinedAt)
            .put("lastReadAt", g.lastReadAt)
            .put("muted", g.muted)
            .put("updatedAt", g.updatedAt)
            .put("endedAt", g.endedAt ?: JSONObject.NULL)
            .put(
                "members",
                JSONArray(members.sortedBy { it.addressName }.map { m ->
                    JSONObject()
                        .put("addressName", m.addressName)
                        .put("displayName", m.displayName ?: JSONObject.NULL)
                        .put("joinedAt", m.joinedAt)
                        .put("admissionEventId", m.admissionEventId)
                        .put("isAdmin", m.isAdmin)
                        .put("hiddenByMe", m.hiddenByMe)
                        .put("lastSeenAt", m.lastSeenAt)
                }),
            )

    /** One group message as a link-sync JSON object. */
    fun groupMessageToJson(m: nl.jalnevia.app.data.db.GroupMessageEntity): JSONObject =
        JSONObject()
            .put("eventId", m.eventId)
            .put("author", m.author)
            .put("text", m.text)
            .put("timestamp", m.timestamp)
            .put("outgoing", m.outgoing)

    /**
     * [records] non-null means a link sync — contacts/messages were already
     * collected and "selfPicture" is passed pre-read.
     */
    private suspend fun build(
        context: Context,
        identityRepository: IdentityRepository,
        excludeContact: String?,
        settings: JSONObject,
        records: Pair<List<nl.jalnevia.app.data.db.ContactEntity>, List<nl.jalnevia.app.data.db.MessageEntity>>? = null,
        selfPicture: String? = null,
        extra: (JSONObject) -> Unit = {},
    ): ByteArray {
        val database = DatabaseHolder.get(context)
        // Read on every call, but used only when no link records are passed.
        val selfPicturePath = identityRepository.observeProfilePicturePath().first()
        // Non-person contacts (groups) stay out, and so do their messages in the
        // one-on-one history.
        val groupAddressNames = database.contactDao().getAll()
            .filter { !it.isPerson }
            .mapTo(HashSet()) { it.addressName }
        // The Elvis binds looser than the call chain, so the filter applies only to the database
        // list. Link-sync records are used as given: excludeContact and the group filter do not
        // touch them.
        val contacts = records?.first ?: database.contactDao().getAll()
            .filter { it.addressName != excludeContact && it.isPerson }
        val messages = records?.second ?: database.messageDao().getAll()
            .filter { it.contactAddressName != excludeContact && it.contactAddressName !in groupAddressNames }

        // This createdAt is what read later returns as Parsed.createdAt.
        val payload = JSONObject()
            .put("snapshotVersion", SNAPSHOT_VERSION)
            .put("createdAt", System.currentTimeMillis())
            .put("appVersion", "0.20.211")
            .put("settings", settings)
            .put("selfPicture", if (records == null) readPicture(selfPicturePath) else selfPicture)
            .put(
                "contacts",
                JSONArray(
                    contacts.map { contact ->
                        contactToJson(contact)
                    },
                ),
            ).put(
                "messages",
                JSONArray(
                    messages.map { message ->
                        messageToJson(message)
                    },
                ),
            )
        // extra runs after the base keys, so a key it puts replaces one written above.
        extra(payload)

        val out = ByteArrayOutputStream()
        // The gzip stream must be closed (by use) before out.toByteArray(), because closing writes
        // the gzip trailer. Kotlin's toByteArray() defaults to UTF-8, which matches the UTF-8
        // decode in read.
        GZIPOutputStream(out).use { it.write(payload.toString().toByteArray()) }
        return out.toByteArray()
    }

    /**
     * Parse a backup's summary without writing anything — so the caller can show it (who, when,
     * how much) before the destructive [restore]. Throws only on malformed input, same as restore.
     */
    fun read(snapshot: ByteArray, identityRepository: IdentityRepository): Parsed {
        // The whole decompressed payload is held in memory. Bad gzip or bad JSON throws here,
        // before anything is read.
        val json = JSONObject(GZIPInputStream(snapshot.inputStream()).use { it.readBytes() }.toString(Charsets.UTF_8))
        // This check comes first, so a newer format is refused with its own message instead of a
        // parse error on some field. A missing snapshotVersion throws JSONException.
        if (json.getInt("snapshotVersion") > SNAPSHOT_VERSION) {
            throw IllegalArgumentException("This backup was made by a newer JalneVia version — update JalneVia first")
        }
        val settings = json.getJSONObject("settings")
        // A null from addressNameIn means the settings carry no identity, and the backup is
        // refused.
        val addressName = identityRepository.addressNameIn(settings)
            ?: throw IllegalArgumentException("The backup holds no identity")
        val contacts = json.getJSONArray("contacts")
        val messages = json.getJSONArray("messages")
        // Parse every entity up front: fail before we touch a single table.
        // The throwaway contact validates the identity key — a corrupt blob
        // must not half-import.
        for (i in 0 until contacts.length()) contactFromJson(contacts.getJSONObject(i), picturePath = "", now = 0)
        // MessageKind.valueOf and CallOutcome.valueOf throw on an unknown name, so a single bad
        // message rejects the whole backup here.
        for (i in 0 until messages.length()) messageFromJson(messages.getJSONObject(i))
        // The parsed JSON travels in Parsed, so restore works on exactly what was validated and
        // shown, without parsing again.
        return Parsed(addressName, json.getLong("createdAt"), contacts.length(), messages.length(), json)
    }

    /**
     * Apply a backup by wiping and replacing the profile — destructive, so the caller must have
     * shown the [parsed] summary and obtained confirmation first.
     */
    suspend fun restore(context: Context, identityRepository: IdentityRepository, parsed: Parsed) {
        // Contact pictures are taken from the payload.
        val json = parsed.json
        // One timestamp for the whole restore, shared by the contact rows and startNewInstall.
        val now = System.currentTimeMillis()
        val database = DatabaseHolder.get(context)

        // Old pictures and old sent files are wiped only once the new rows have committed.
        // Contact pictures are written to disk while the rows are built, before the transaction
        // below runs.
        val contactsJson = json.getJSONArray("contacts")
        val contacts = (0 until contactsJson.length()).map { i ->
            val item = contactsJson.getJSONObject(i)
            // optString returns "" for a missing key; takeIf maps that to null, so the contact
            // gets no picture path.
            val picture = item.optString("picture").takeIf(String::isNotEmpty)
            val picturePath = picture?.let {
                ProfilePictureStorage.save(context, item.getString("addressName"), Base64.decode(it, Base64.NO_WRAP))
            }
            contactFromJson(item, picturePath, now)
        }
        val messagesJson = json.getJSONArray("messages")
        val messages = (0 until messagesJson.length()).map { messageFromJson(messagesJson.getJSONObject(it)) }

        // Old rows are deleted and new rows inserted in one transaction, so a failed insert leaves
        // the old tables in place.
        database.withTransaction {
            database.pendingOutgoingDao().deleteAll()
            database.messageDao().deleteAll()
            database.contactDao().deleteAll()
            // Groups are deleted outright like the rest of the old profile.
            database.groupDao().wipeAll()
            database.contactDao().insertAll(contacts)
            database.messageDao().insertAll(messages)
        }
        // Wipe: old sent files, and old pictures that no restored contact uses.
        File(context.filesDir, "sent_files").deleteRecursively()
        val keptPictures = contacts.mapNotNullTo(HashSet()) { contact -> contact.profilePicturePath?.let { File(it).canonicalPath } }
        File(context.filesDir, "profile_pictures").walkBottomUp()
            .filter { it.isFile && it.canonicalPath !in keptPictures }
            .forEach { it.delete() }
        // Settings are imported only after the tables have committed.
        identityRepository.importSettings(json.getJSONObject("settings"))
        // The restore's timestamp marks the new install.
        identityRepository.startNewInstall(now)
        // Last, so no failure above can leave a picture on disk that no
        // identity references.
        val selfPicturePath = json.optString("selfPicture").takeIf(String::isNotEmpty)?.let {
            ProfilePictureStorage.saveSelf(context, Base64.decode(it, Base64.NO_WRAP))
        }
        // Called with null when the backup has no self picture, which clears the previous path.
        identityRepository.setProfilePicturePath(selfPicturePath)
    }

    /**
     * A picture file read back as base64, or null when there is no path or the file
     * cannot be read.
     */
    fun readPicture(path: String?): String? = path?.let {
        // Any read failure gives null instead of throwing, so a missing file costs only the
        // picture, not the backup. A null put into JSON removes the key.
        runCatching { Base64.encodeToString(File(it).readBytes(), Base64.NO_WRAP) }.getOrNull()
    }

    /**
     * One contact as a JSON object, including its picture and push reference.
     * [contactFromJson] is the inverse.
     */
    fun contactToJson(contact: nl.jalnevia.app.data.db.ContactEntity): JSONObject = JSONObject()
        .put("addressName", contact.addressName)
        .put("identityKey", Base64.encodeToString(contact.identityKeyBytes, Base64.NO_WRAP))
        .put("displayName", contact.displayName)
        .put("createdAt", contact.createdAt)
        .put("isBlocked", contact.isBlocked)
        .put("pushEndpoint", contact.pushEndpoint)
        .put("pushPubKey", contact.pushPubKey)
        .put("pushAuth", contact.pushAuth)
        .put("isVerified", contact.isVerified)
        .put("lastReadTimestamp", contact.lastReadTimestamp)
        .put("isFavorite", contact.isFavorite)
        .put("hasConnected", contact.hasConnected)
        .put("picture", readPicture(contact.profilePicturePath))
        .put("peerInstallId", contact.peerInstallId)
        .put("peerInstallRestoredAt", contact.peerInstallRestoredAt)
        .put("peerInstallSignature", contact.peerInstallSignature?.let { Base64.encodeToString(it, Base64.NO_WRAP) })

    /**
     * A missing isVerified or hasConnected means true.
     */
    private fun contactFromJson(item: JSONObject, picturePath: String?, now: Long): nl.jalnevia.app.data.db.ContactEntity = nl.jalnevia.app.data.db.ContactEntity(
        addressName = item.getString("addressName"),
        identityKeyBytes = Base64.decode(item.getString("identityKey"), Base64.NO_WRAP),
        displayName = item.optStringOrNull("displayName"),
        createdAt = item.getLong("createdAt"),
        isBlocked = item.optBoolean("isBlocked"),
        pushEndpoint = item.optStringOrNull("pushEndpoint"),
        pushPubKey = item.optStringOrNull("pushPubKey"),
        pushAuth = item.optStringOrNull("pushAuth"),
        isVerified = item.optBoolean("isVerified", true),
        lastReadTimestamp = item.optLong("lastReadTimestamp"),
        isFavorite = item.optBoolean("isFavorite"),
        profilePicturePath = picturePath,
        hasConnected = item.optBoolean("hasConnected", true),
        peerInstallId = item.optStringOrNull("peerInstallId"),
        peerInstallRestoredAt = if (item.isNull("peerInstallRestoredAt")) null else item.optLong("peerInstallRestoredAt"),
        peerInstallSignature = item.optStringOrNull("peerInstallSignature")?.let { Base64.decode(it, Base64.NO_WRAP) },
    )

    fun messageToJson(message: nl.jalnevia.app.data.db.MessageEntity): JSONObject = JSONObject()
        .put("messageId", message.messageId)
        .put("contactAddressName", message.contactAddressName)
        .put("text", message.text)
        .put("timestamp", message.timestamp)
        .put("outgoing", message.outgoing)
        .put("kind", message.kind.name)
        .put("fileName", message.fileName)
        .put("mimeType", message.mimeType)
        .put("fileSizeBytes", message.fileSizeBytes)
        .put("callVideo", message.callVideo)
        .put("callOutcome", message.callOutcome?.name)
        .put("callDurationSec", message.callDurationSec)
        .put("readAt", message.readAt ?: JSONObject.NULL)

    private fun messageFromJson(item: JSONObject): nl.jalnevia.app.data.db.MessageEntity {
        val kind = nl.jalnevia.app.data.db.MessageKind.valueOf(item.getString("kind"))
        return nl.jalnevia.app.data.db.MessageEntity(
            messageId = item.getString("messageId"),
            contactAddressName = item.getString("contactAddressName"),
            text = item.getString("text"),
            timestamp = item.getLong("timestamp"),
            outgoing = item.getBoolean("outgoing"),
            kind = kind,
            fileName = item.optStringOrNull("fileName"),
            mimeType = item.optStringOrNull("mimeType"),
            fileSizeBytes = if (item.isNull("fileSizeBytes")) null else item.optLong("fileSizeBytes"),
            // File contents do not travel; a file row restores as not transferred.
            localPath = null,
            fileStatus =
                if (kind == nl.jalnevia.app.data.db.MessageKind.FILE) nl.jalnevia.app.data.db.FileMessageStatus.NOT_TRANSFERRED else null,
            callVideo = if (item.isNull("callVideo")) null else item.optBoolean("callVideo"),
            callOutcome =
                item.optStringOrNull("callOutcome")?.let { nl.jalnevia.app.data.db.CallOutcome.valueOf(it) },
            callDurationSec = if (item.isNull("callDurationSec")) null else item.optLong("callDurationSec"),
            // Without a readAt key, inbound messages count as read at their
            // timestamp and outbound ones stay null.
            readAt =
                when {
                    // messageToJson writes JSONObject.NULL rather than leaving the key out. That
                    // keeps an unread message null here instead of falling to the timestamp
                    // branch.
                    item.has("readAt") && !item.isNull("readAt") -> item.getLong("readAt")
                    !item.has("readAt") && !item.getBoolean("outgoing") -> item.getLong("timestamp")
                    else -> null
                },
        )
    }

    /**
     * isNull is true both for a missing key and for JSONObject.NULL. org.json drops a key when put
     * with a Kotlin null, so both cases must read back as null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)
}
