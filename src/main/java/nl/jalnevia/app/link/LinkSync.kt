package nl.jalnevia.app.link

import android.util.Log
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.JalneViaDatabase
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.data.db.GroupMessageEntity
import nl.jalnevia.app.data.db.GroupReceiptEntity
import nl.jalnevia.app.data.db.GroupRequestEntity
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.data.db.LinkBaselineEntity
import nl.jalnevia.app.data.db.LinkDao
import nl.jalnevia.app.data.db.LinkOutboxEntity
import nl.jalnevia.app.data.db.MessageEntity
import nl.jalnevia.app.data.db.PendingOutgoingEntity
import nl.jalnevia.app.data.db.PendingOutgoingKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the paired computer up to date: local changes become numbered
 * [MessageEnvelope.LinkUpdate]s, found by comparing content hashes against the stored
 * [LinkBaselineEntity] rows.
 */
class LinkSync(
    private val scope: CoroutineScope,
    private val database: suspend () -> JalneViaDatabase,
    private val host: Host,
) {

    // Baseline of the last snapshot, adopted once the computer acknowledges it.
    @Volatile
    private var pendingBaseline: List<LinkBaselineEntity>? = null

    // Serialises baseline changes and comparisons.
    private val lock = Mutex()

    private suspend fun dao(): LinkDao = database().linkDao()

    /** Starts watching the local data and compares after each debounced change. */
    fun start() {
        scope.launch {
            val database = database()
            // combine emits only after each source has emitted at least once; debounce then merges
            // bursts into one comparison 400 ms after the last change.
            combine(
                database.contactDao().observeAll(),
                database.messageDao().observeChanges(),
                database.groupDao().observeChanges(),
                database.groupDao().observeRequests(),
                database.pendingOutgoingDao().observeAll(),
                host.settingsChanges(),
            ) { }.debounce(DEBOUNCE_MS).collect {
                // Catching here keeps one failed comparison from ending the collection, so later
                // changes are still compared.
                try {
                    compare()
                } catch (cause: Exception) {
                    Log.d(TAG, "Change not recorded: ${cause.javaClass.simpleName}")
                }
            }
        }
    }

    /** The device's complete synchronised state, freshly read. */
    suspend fun records(): Records {
        val database = database()
        val allContacts = database.contactDao().getAll()
        val contacts = allContacts.filter { it.isPerson }
        val contactNames = contacts.map(ContactEntity::addressName).toHashSet()

        // Active groups, plus the ended ones listed in SHOWN_ENDED.
        val groups = database.groupDao().getAllGroups()
            .filter { !it.status.isEnded() || it.status in SHOWN_ENDED }
        // Members, group messages and receipts are kept only for the groups selected above, so
        // hidden ended groups drop out entirely.
        val groupIds = groups.mapTo(hashSetOf(), GroupEntity::groupId)
        val groupMessages = database.groupDao().getAllMessages()
            .filter { it.groupId in groupIds }
        val eventIds = groupMessages.mapTo(hashSetOf(), GroupMessageEntity::eventId)

        return Records(
            contacts = contacts,
            messages = database.messageDao().getAll().filter { it.contactAddressName in contactNames },
            settings = host.settings(),
            selfPicture = host.selfPicture(),
            // Group-only contacts, without linked devices.
            groupContacts = allContacts.filter { it.groupOnly && !it.linkDevice },
            groups = groups,
            members = database.groupDao().getAllMembers().filter { it.groupId in groupIds },
            groupMessages = groupMessages,
            receipts = database.groupDao().getAllReceipts().filter { it.eventId in eventIds },
            requests = database.groupDao().getAllRequests(),
            // Person chats still waiting to be sent.
            pending = database.pendingOutgoingDao().getAll()
                .filter { it.kind == PendingOutgoingKind.CHAT && it.contactAddressName in contactNames },
        )
    }

    /** Stores the baseline that the snapshot built from [records] describes, as [pendingBaseline]. */
    fun snapshotMade(records: Records) {
        // Built from the same records as the snapshot, so the adopted baseline matches what the
        // computer received.
        pendingBaseline = entries(records).map { LinkBaselineEntity(it.key, it.hash) }
    }

    /** The computer confirmed the snapshot: the pending baseline becomes the stored one. */
    suspend fun snapshotAcknowledged(): Unit = lock.withLock {
        // Without a pending baseline, a repeated or unexpected acknowledgement changes nothing.
        val next = pendingBaseline ?: return@withLock
        pendingBaseline = null
        dao().resetTo(next)
        Log.d(TAG, "Baseline set: ${next.size} records.")
    }

    /** The computer confirmed the update [linkSeq]. */
    suspend fun acknowledged(linkSeq: Long) = dao().acknowledge(linkSeq)

    /** Forgets the pending and the stored baseline. */
    suspend fun reset() = lock.withLock {
        // With an empty baseline, the next compare queues every record as an upsert and no
        // deletions.
        pendingBaseline = null
        dao().resetTo(emptyList())
    }

    /** Compares the read with the baseline, records what changed and sends it. */
    suspend fun compare() {
        // Without a paired computer the baseline is left untouched, so differences stay visible
        // until a computer exists.
        val peer = host.syncedComputer() ?: return
        val now: List<Entry>
        val changed: List<LinkOutboxEntity>
        val baseline: List<LinkBaselineEntity>
        val removed: List<String>
        lock.withLock {
            baseline = dao().baseline()
            val seen = baseline.associate { it.recordKey to it.hash }

            now = entries(records())
            val outbox = mutableListOf<LinkOutboxEntity>()
            val fingerprints = mutableListOf<LinkBaselineEntity>()
            for (entry in now) {
                // A key absent from the baseline gives null, which never equals a hash, so new
                // records become upserts just like changed ones.
                if (seen[entry.key] == entry.hash) continue
                // Every upsert takes its own sequence number, in entry order: contacts, groups,
                // group messages, chats, requests, pending chats, then settings and picture.
                outbox.add(
                    LinkOutboxEntity(
                        entry.key,
                        host.nextLinkSeq(),
                        entry.kind,
                        OP_UPSERT,
                        entry.json,
                    ),
                )
                // The new hash is handed to record together with its queued update, so the next
                // compare sees it as known and does not queue it again.
                fingerprints.add(LinkBaselineEntity(entry.key, entry.hash))
            }

            // Records no longer present become deletions.
            val stillThere = now.mapTo(HashSet(), Entry::key)
            // Deletions are queued after all upserts and so get later sequence numbers.
            removed = seen.keys.filter { it !in stillThere }
            for (key in removed) {
                outbox.add(
                    LinkOutboxEntity(
                        key,
                        host.nextLinkSeq(),
                        kindOf(key),
                        OP_DELETE,
                        deleteJson(key),
                    ),
                )
            }
            // When nothing differs, nothing is written and the outbox stays as it was.
            if (outbox.isNotEmpty()) dao().record(outbox, fingerprints, removed)
            changed = outbox
        }
        // Sending happens outside the lock, so a slow delivery does not block another comparison
        // or a baseline reset.
        if (changed.isNotEmpty()) {
            Log.d(TAG, "${changed.size} change(s) for the computer.")
            flush(peer)
        }
    }

    /**
     * Sends the outbox in order to [computer], or to the synced computer when null: the first
     * update through [Host.deliver], the rest through [Host.send], stopping at the first failure.
     */
    suspend fun flush(computer: String? = null) {
        // An explicit computer takes precedence over the synced one; with neither, nothing is
        // sent.
        val peer = computer ?: host.syncedComputer() ?: return
        val outbox = dao().outbox()
        if (outbox.isEmpty()) return
        // The first update goes through deliver and the rest through send; any failure returns at
        // once, so no later update goes out ahead of an unsent earlier one.
        if (!host.deliver(peer, "Computer update", outbox.first().toEnvelope())) return
        for (update in outbox.drop(1)) {
            if (!host.send(peer, update.toEnvelope())) return
        }
    }

    private fun LinkOutboxEntity.toEnvelope(): MessageEnvelope.LinkUpdate =
        MessageEnvelope.LinkUpdate(linkSeq, kind, op, json)

    /** Flattens all records into one comparable entry list. */
    private fun entries(v: Records): List<Entry> {
        val membersOf = v.members.groupBy(GroupMemberEntity::groupId)
        val receiptsOf = v.receipts.groupBy(GroupReceiptEntity::eventId, GroupReceiptEntity::member)

        return buildList {
            for (contact in v.contacts) {
                // Person contacts and group-only contacts share the "c:" prefix and KIND_CONTACT;
                // only the groupOnly flag tells them apart.
                add(Entry("c:${contact.addressName}", KIND_CONTACT, ProfileSnapshot.contactToJson(contact).toString().toByteArray()))
            }
            for (contact in v.groupContacts) {
                add(
                    Entry(
                        "c:${contact.addressName}",
                        KIND_CONTACT,
                        ProfileSnapshot.contactToJson(contact).put("groupOnly", true).toString().toByteArray(),
                    ),
                )
            }
            for (group in v.groups) {
                add(Entry("g:${group.groupId}", KIND_GROUP, ProfileSnapshot.groupToJson(group, membersOf[group.groupId].orEmpty()).toString().toByteArray()))
            }
            // `receivedBy` is sorted so the hash stays stable.
            for (message in v.groupMessages) {
                add(
                    Entry(
                        "gm:${message.eventId}",
                        KIND_MESSAGE,
                        ProfileSnapshot.groupMessageToJson(message).put("groupId", message.groupId)
                            .put("receivedBy", JSONArray(receiptsOf[message.eventId].orEmpty().sorted()))
                            .toString()
                            .toByteArray(),
                    ),
                )
            }
            for (chat in v.messages) {
                add(Entry("m:${chat.messageId}", KIND_MESSAGE, ProfileSnapshot.messageToJson(chat).toString().toByteArray()))
            }
            for (request in v.requests) {
                add(
                    Entry(
                        "r:${request.groupId}|${request.addressName}|${request.kind.name}",
                        KIND_GROUP_REQUEST,
                        JSONObject()
                            .put("groupId", request.groupId)
                            .put("addressName", request.addressName)
                            .put("kind", request.kind.name)
                            .put("displayName", request.displayName ?: JSONObject.NULL)
                            .put("groupName", request.groupName)
                            .put("createdAt", request.createdAt)
                            .toString()
                            .toByteArray(),
                    ),
                )
            }
            // Chats not yet delivered, as pending rows.
            for (pending in v.pending) {
                // Keyed by "q:" apart from "m:", so once a pending chat leaves the queue its row
                // becomes a delete carrying pendingId.
                add(
                    Entry(
                        "q:${pending.messageId}",
                        KIND_MESSAGE,
                        JSONObject()
                            .put("pending", true)
                            .put("messageId", pending.messageId)
                            .put("contactAddressName", pending.contactAddressName)
                            .put("text", pending.text)
                            .put("timestamp", pending.timestamp)
                            .put("expired", pending.expired)
                            .toString()
                            .toByteArray(),
                    ),
                )
            }
            // Settings and picture always produce exactly one entry each.
            add(Entry(KEY_SETTINGS, KIND_SETTINGS, sorted(v.settings).toString().toByteArray()))
            // A missing picture is sent as JSON null inside an upsert, so the picture record is
            // never deleted while it exists here.
            add(Entry(KEY_PICTURE, KIND_PICTURE, JSONObject().put("picture", v.selfPicture ?: JSONObject.NULL).toString().toByteArray()))
        }
    }

    /** Settings JSON with sorted keys, so an unchanged map always yields the same hash. */
    private fun sorted(value: JSONObject): JSONObject {
        val result = JSONObject()
        // Only top-level keys are sorted; nested objects keep whatever order they already have.
        for (key in value.keys().asSequence().sorted()) result.put(key, value.get(key))
        return result
    }

    /** A compared, hashed record. */
    private class Entry(val key: String, val kind: Int, val json: ByteArray) {
        /**
         * Lowercase hex SHA-256, 64 characters. The baseline compares these strings, so any change
         * to this format or to a record's JSON makes every stored record differ once and be
         * re-sent.
         */
        val hash: String = MessageDigest.getInstance("SHA-256").digest(json).joinToString("") { "%02x".format(it) }
    }

    /** Sync kind from the key prefix, for deletions. */
    private fun kindOf(key: String): Int = when {
        key.startsWith("c:") -> KIND_CONTACT
        key.startsWith("g:") -> KIND_GROUP
        key.startsWith("r:") -> KIND_GROUP_REQUEST
        key == KEY_SETTINGS -> KIND_SETTINGS
        key == KEY_PICTURE -> KIND_PICTURE
        else -> KIND_MESSAGE
    }

    /** The minimal delete payload: the record's identity, not its content. */
    private fun deleteJson(key: String): ByteArray {
        // Everything after the first colon, for example "gm:e7" gives "e7" and "s:settings" gives
        // "settings".
        val id = key.substringAfter(':')
        val json = when {
            key.startsWith("c:") -> JSONObject().put("addressName", id)
            key.startsWith("g:") -> JSONObject().put("groupId", id)
            // "gm:" cannot match the "g:" branch above, because its second character is 'm', not
            // ':'.
            key.startsWith("gm:") -> JSONObject().put("eventId", id)
            key.startsWith("q:") -> JSONObject().put("pendingId", id)
            // `groupId|addressName|kind`
            key.startsWith("r:") -> id.split('|').let {
                // Relies on the three-part key built for requests in entries.
                JSONObject().put("groupId", it[0]).put("addressName", it[1]).put("kind", it[2])
            }
            else -> JSONObject().put("messageId", id)
        }
        return json.toString().toByteArray()
    }

    /** What the app provides to the sync. */
    interface Host {
        /** Next sequence number for an update. */
        suspend fun nextLinkSeq(): Long

        /** The synced settings. */
        suspend fun settings(): JSONObject

        /** Own profile picture, or null. */
        suspend fun selfPicture(): String?

        /** Address name of the paired computer, or null. */
        suspend fun syncedComputer(): String?

        /** Sends [envelope] to [addressName], returning whether that succeeded. */
        fun send(addressName: String, envelope: MessageEnvelope): Boolean

        /** Emits when the synced settings change. */
        fun settingsChanges(): Flow<Unit>

        /** Delivers [envelope] to [addressName]; [what] describes it. */
        suspend fun deliver(
            addressName: String,
            what: String,
            envelope: MessageEnvelope,
        ): Boolean
    }

    /** Everything that is synchronised, read from the device. */
    class Records(
        val contacts: List<ContactEntity>,
        val messages: List<MessageEntity>,
        val settings: JSONObject,
        val selfPicture: String?,
        val groupContacts: List<ContactEntity>,
        val groups: List<GroupEntity>,
        val members: List<GroupMemberEntity>,
        val groupMessages: List<GroupMessageEntity>,
        val receipts: List<GroupReceiptEntity>,
        val requests: List<GroupRequestEntity>,
        val pending: List<PendingOutgoingEntity>,
    )

    /**
     * Kind and op values travel in every LinkUpdate, so renumbering one changes its meaning for
     * the computer.
     */
    companion object {
        private const val TAG = "JalneViaLink"

        private const val DEBOUNCE_MS = 400L

        // Sync kinds.
        const val KIND_CONTACT = 1
        const val KIND_MESSAGE = 2
        const val KIND_GROUP = 3
        const val KIND_SETTINGS = 4
        const val KIND_PICTURE = 5
        const val KIND_INCOMING_CALL = 6
        const val KIND_GROUP_REQUEST = 7

        const val OP_UPSERT = 1
        const val OP_DELETE = 2

        private const val KEY_SETTINGS = "s:settings"
        private const val KEY_PICTURE = "s:picture"

        // Ended groups that are still mirrored.
        private val SHOWN_ENDED = setOf(GroupStatus.KICKED, GroupStatus.REMOVED_INACTIVE)
    }
}
