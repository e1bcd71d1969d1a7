/*
 * Adapts the link protocol's host interface onto AppController: each override forwards to the
 * controller's identity, contact, message and pending-outgoing repositories, its session helpers,
 * its group manager or its file transfer manager. Sends that need a live session first resolve a
 * retry identity and return false or do nothing when there is none. A file send to a linked device
 * reconnects first if needed, then turns the transfer manager's completion callback into a
 * suspending result. Chat text and files from the computer are skipped when a stored message
 * already has their id, and group actions arrive as an op name plus a JSON field map handled in
 * one dispatch.
 */
package nl.jalnevia.app

import android.util.Base64
import android.util.Log
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.MessageKind
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.link.LinkSync
import nl.jalnevia.app.link.LinkSyncService
import org.json.JSONObject

/**
 * Lets [LinkManager] use the controller's sessions, send queue, stores and file transfers.
 */
internal class AppControllerLinkHost(private val controller: AppController) : LinkManager.Host {
    override val myAddressName: String
        get() = controller.identityManager.addressName
    /**
     * Serialized from the identity store's key pair on each read.
     */
    override val myIdentityKey: ByteArray
        get() = controller.identityManager.store.getIdentityKeyPair().publicKey.serialize()
    override suspend fun myDisplayName(): String = controller.identityRepository.observeDisplayName().first()

    override fun observeLinkedComputer(): Flow<Pair<String, Long>?> =
        controller.identityRepository.observeLinkedComputer()

    override suspend fun setLinkedComputer(
        addressName: String,
        at: Long,
    ) = controller.identityRepository.setLinkedComputer(addressName, at)

    override suspend fun clearLinkedComputer() = controller.identityRepository.clearLinkedComputer()

    override suspend fun addLinkDevice(peer: PairingIdentity) {
        controller.contactRepository.upsertFromPairing(peer, true, linkDevice = true)
    }

    override fun removeLinkDevice(addressName: String) = deleteContact(addressName)

    override suspend fun connect(peer: PairingIdentity): Boolean {
        // The signal attempt is capped at five seconds and its result is dropped, since
        // withTimeoutOrNull yields null on timeout; whether the peer counts as connected is
        // decided only by waitForReconnect.
        withTimeoutOrNull(5_000) { controller.signalPeer(peer) }
        return controller.waitForReconnect(peer)
    }

    override fun send(
        addressName: String,
        envelope: MessageEnvelope,
    ): Boolean = controller.sendEnvelope(addressName, envelope)

    override suspend fun deliver(
        addressName: String,
        what: String,
        envelope: MessageEnvelope,
    ): Boolean {
        val identity = controller.resolveRetryIdentity(addressName) ?: return false
        // The send is passed as a lambda rather than run here, so deliverWithReconnect decides
        // when it runs relative to its reconnect handling.
        return controller.deliverWithReconnect(identity, what) {
            controller.sendEnvelope(addressName, envelope)
        }
    }

    override fun notice(text: String) {
        controller.notices.show(text)
    }

    override suspend fun linkSnapshot(linkSeq: Long, records: LinkSync.Records): ByteArray =
        withContext(Dispatchers.IO) { LinkSnapshotBuilder(controller, linkSeq, records)(this) }

    override suspend fun isSynced(addressName: String): Boolean =
        controller.identityRepository.isLinkedComputerSynced(addressName)

    override suspend fun setSynced(addressName: String) =
        controller.identityRepository.setLinkedComputerSynced(addressName)

    override suspend fun chatFile(messageId: String): Triple<String, String, ByteArray>? {
        // Only FILE messages with a local path yield data; any other case returns null so the
        // caller can treat it as not found.
        val message = controller.messageRepository.getByMessageId(messageId) ?: return null
        if (message.kind != MessageKind.FILE) return null
        val path = message.localPath ?: return null
        // A path (sent file) or content URI (received file) that no longer opens gives null, the same as a missing message.
        val data = withContext(Dispatchers.IO) { controller.readAttachmentBytes(path) } ?: return null
        // A missing name or MIME type falls back to "file" and "application/octet-stream"; the
        // bytes are returned as read.
        return Triple(message.fileName ?: "file", message.mimeType ?: "application/octet-stream", data)
    }

    override suspend fun sendFile(
        addressName: String,
        messageId: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): Boolean {
        val identity = controller.resolveRetryIdentity(addressName) ?: return false
        // A reconnect is attempted only when there is no session manager or the link is not alive;
        // the connection is reset first so waitForReconnect waits on a fresh connection, and
        // failure returns false without starting a transfer.
        if (controller.sessionManagers[addressName] == null || !controller.isLinkAlive(addressName)) {
            controller.resetConnection(addressName)
            if (!controller.waitForReconnect(identity)) return false
        }
        // The transfer manager reports completion through a callback, so this deferred carries the
        // callback's sent flag back to the suspending caller, which waits on it below.
        val done = CompletableDeferred<Boolean>()
        controller.fileTransferManager.sendFile(
            addressName, messageId, fileName, mimeType, bytes,
        ) { sent -> done.complete(sent) }
        return done.await()
    }

    override fun syncing(active: Boolean) {
        LinkSyncService.set(controller.context, active)
    }

    override suspend fun sendText(
        contact: String,
        messageId: String,
        timestamp: Long,
        text: String,
    ) {
        // Both checks make a repeated request with the same message id a no-op, whether the
        // message is already stored or still queued.
        if (controller.messageRepository.getByMessageId(messageId) != null) return
        if (controller.pendingOutgoingRepository.getAll().any { it.messageId == messageId }) return
        val identity = controller.resolveRetryIdentity(contact) ?: return
        // Staging happens before the delivery is launched, so the message is already in the
        // pending list that cancelMessages checks.
        controller.pendingOutgoingRepository.stage(contact, messageId, timestamp, text, 0L)
        // Delivery runs in the controller's scope, so sendText returns once the message is staged,
        // without waiting for it to be sent.
        controller.scope.launch { ComputerTextDelivery(controller, identity, messageId, contact, timestamp, text)(this) }
    }

    override suspend fun markRead(contact: String) {
        controller.markChatRead(contact)
    }

    override fun deleteChat(
        contact: String,
        forEveryone: Boolean,
    ) {
        // Deleting for everyone is handed to the controller directly, while a local delete is
        // launched in the controller's scope because deleteChat is called from inside a coroutine
        // there.
        if (forEveryone) controller.deleteThreadsForEveryone(listOf(contact))
        else controller.scope.launch { controller.deleteChat(contact) }
    }

    /**
     * ISO-8859-1 maps each byte to the char with the same value from 0 to 255, so the raw code
     * bytes pass unchanged into the string that pairFromQrScan parses.
     */
    override fun addFromCode(code: ByteArray) { controller.pairFromQrScan(String(code, Charsets.ISO_8859_1)) }

    override fun renameContact(
        contact: String,
        displayName: String,
    ) {
        controller.renameContact(contact, displayName)
    }

    override fun setBlocked(
        contact: String,
        blocked: Boolean,
    ) = controller.setContactBlocked(contact, blocked)

    override fun setFavorite(
        contact: String,
        favorite: Boolean,
    ) = controller.setContactFavorite(contact, favorite)

    override fun confirmContact(contact: String) = controller.confirmContact(contact)

    override fun deleteContact(contact: String) = controller.deleteContact(contact)

    override suspend fun setOwnName(displayName: String?) = controller.identityRepository.setDisplayName(displayName)

    override fun setOwnPicture(jpeg: ByteArray?) {
        // A null picture removes the profile picture instead of setting one.
        if (jpeg == null) controller.removeSelfProfilePicture() else controller.setSelfProfilePicture(jpeg)
    }

    override suspend fun applySettings(settings: JSONObject) =
        controller.identityRepository.applySettingsFromComputer(settings)

    override suspend fun cancelMessages(messageIds: List<String>) {
        // Ids that are not pending, such as already sent or unknown ones, are ignored rather than
        // passed to cancel.
        val pending = controller.pendingOutgoingRepository.getAll().map { it.messageId }.toSet()
        messageIds.filter { it in pending }.forEach { controller.pendingOutgoingRepository.cancel(it) }
    }

    override suspend fun addUnlinked(addressName: String) =
        controller.identityRepository.addUnlinkedComputer(addressName)

    override suspend fun isUnlinked(addressName: String): Boolean =
        controller.identityRepository.isUnlinkedComputer(addressName)

    override suspend fun groupAction(
        op: String,
        fields: JSONObject,
    ) {
        // optString returns an empty string for an absent key, so ops that do not use groupId or
        // addressName simply get empty values.
        val groupId = fields.optString("groupId")
        val addressName = fields.optString("addressName")
        // Required fields are read with getString, getBoolean or getJSONArray, which throw
        // JSONException when a key is missing, and GroupJoinMode.valueOf throws
        // IllegalArgumentException for an unknown mode name; neither is caught here.
        when (op) {
            "create" -> controller.groups.createGroup(
                fields.getString("name"),
                fields.optString("description"),
                GroupJoinMode.valueOf(fields.getString("joinMode")),
            )
            "settings" -> controller.groups.updateSettings(groupId) { s ->
                s.copy(
                    name = fields.optString("name", s.name),
                    description = fields.optString("description", s.description),
                    joinMode = fields.optString("joinMode").takeIf { it.isNotEmpty() }
                        ?.let { GroupJoinMode.valueOf(it) } ?: s.joinMode,
                    absenceEnabled = fields.optBoolean("absenceEnabled", s.absenceEnabled),
                    absenceDays = fields.optInt("absenceDays", s.absenceDays),
                    lifetimeEnabled = fields.optBoolean("lifetimeEnabled", s.lifetimeEnabled),
                    lifetimeDays = fields.optInt("lifetimeDays", s.lifetimeDays),
                )
            }
            "picture" -> controller.groups.setPicture(
                groupId,
                if (fields.isNull("picture")) null
                else Base64.decode(fields.getString("picture"), Base64.NO_WRAP),
            )
            "invite" -> controller.groups.invite(
                groupId,
                (0 until fields.getJSONArray("contacts").length())
                    .map { i -> fields.getJSONArray("contacts").getString(i) },
            )
            "kick" -> controller.groups.kick(groupId, addressName)
            "handOver" -> controller.groups.handOver(groupId, addressName)
            "answerInvite" -> controller.groups.answerInvite(groupId, addressName, fields.getBoolean("accept"))
            "cancelJoin" -> controller.groups.cancelJoin(groupId)
            "answerJoinRequest" -> controller.groups.answerJoinRequest(
                groupId,
                addressName,
                fields.getBoolean("approve"),
            )
            "resetCode" -> controller.groups.resetCode(groupId)
            "mute" -> controller.groups.setMuted(groupId, fields.getBoolean("muted"))
            "hide" -> controller.groups.setMemberHidden(groupId, addressName, fields.getBoolean("hidden"))
            "read" -> controller.groups.markRead(groupId)
            "leave" -> controller.groups.leave(groupId)
            "send" -> controller.groups.sendMessage(groupId, fields.getString("text"))
            "handOverAndLeave" -> {
                // The handover runs first, while this device is still a member of the group, and
                // leaving follows it.
                controller.groups.handOver(groupId, addressName)
                controller.groups.leave(groupId)
            }
            "delete" -> controller.groups.deleteGroup(groupId)
            else -> Log.d("JalneViaCrypto", "Group action '$op' from the computer isn't known.")
        }
    }

    override suspend fun sendChatFile(
        contact: String,
        messageId: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ) {
        // Unlike sendText, only stored messages are checked here, not the pending-outgoing queue.
        if (controller.messageRepository.getByMessageId(messageId) != null) return
        val identity = controller.resolveRetryIdentity(contact) ?: return
        val localPath =
            withContext(Dispatchers.IO) {
                // Any failure creating the directory or writing the file is caught and leaves
                // localPath null; the send still goes ahead with the bytes in memory.
                runCatching {
                    val dir = File(controller.context.filesDir, "files").apply { mkdirs() }
                    // The message id prefix keeps files with the same name apart, and slashes are
                    // replaced so the name cannot point into a subdirectory; for example, id m1
                    // and name a/b.txt give m1-a_b.txt.
                    val name = "$messageId-$fileName".replace('/', '_')
                    File(dir, name).also { it.writeBytes(bytes) }.absolutePath
                }.getOrNull()
            }
        // The size is passed as a Long taken from the byte count, alongside the bytes themselves
        // and the possibly null local copy.
        controller.beginFileSend(messageId, fileName, mimeType, bytes.size.toLong(), localPath, bytes, identity)
    }

}
