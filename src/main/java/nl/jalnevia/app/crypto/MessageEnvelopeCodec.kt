/*
 * Serializes each MessageEnvelope variant to a byte array and parses such arrays back, using
 * DataOutputStream and DataInputStream big-endian primitives over in-memory buffers. encode writes
 * a type constant and then that variant's fields in a fixed order. decode switches on the first
 * byte and reads the same fields in the same order, so the two when blocks and the TYPE_ constants
 * must change together. Short strings use writeUTF's 2-byte length prefix. Byte arrays and SDP
 * text use a 4-byte int prefix, read back through readSizedBytes, readLongString or readLinkJson,
 * each of which bounds the length before allocating. The object keeps no state between calls.
 */
package nl.jalnevia.app.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Encodes/decodes the inner plaintext of a message: a type byte followed by that type's fields. Call
 * signaling rides the same channel. An unrecognized type byte decodes to [MessageEnvelope.Unknown].
 */
object MessageEnvelopeCodec {

    /**
     * Each record is one type byte plus that variant's fields. For example, Chat("ab", t, "hi")
     * takes 1 + (2 + 2) + 8 + (2 + 2) = 17 bytes, because writeUTF adds a 2-byte length and
     * writeLong writes 8 bytes. writeUTF throws UTFDataFormatException when a string's encoding
     * exceeds 65535 bytes.
     */
    fun encode(envelope: MessageEnvelope): ByteArray {
        val out = ByteArrayOutputStream()
        // Each branch writes its type byte first. The field order after that byte is the wire
        // format and must match the corresponding decode branch exactly.
        DataOutputStream(out).use { d ->
            when (envelope) {
                is MessageEnvelope.Chat -> {
                    d.writeByte(TYPE_CHAT.toInt())
                    d.writeUTF(envelope.messageId)
                    d.writeLong(envelope.timestamp)
                    d.writeUTF(envelope.text)
                }
                is MessageEnvelope.Receipt -> {
                    d.writeByte(TYPE_RECEIPT.toInt())
                    d.writeUTF(envelope.messageId)
                    d.writeBoolean(envelope.isAckOfAck)
                }
                is MessageEnvelope.NameRequest -> {
                    d.writeByte(TYPE_NAME_REQUEST.toInt())
                    d.writeUTF(envelope.requestId)
                }
                is MessageEnvelope.NameResponse -> {
                    d.writeByte(TYPE_NAME_RESPONSE.toInt())
                    d.writeUTF(envelope.requestId)
                    // A null displayName is sent as an empty string. decode turns an empty or
                    // blank string back into null, so a blank name does not survive the round
                    // trip.
                    d.writeUTF(envelope.displayName ?: "")
                }
                is MessageEnvelope.FileTransfer -> {
                    d.writeByte(TYPE_FILE_TRANSFER.toInt())
                    d.writeUTF(envelope.messageId)
                    d.writeUTF(envelope.fileName)
                    d.writeUTF(envelope.mimeType)
                    d.writeUTF(envelope.sha256)
                    // The byte count goes first as a 4-byte int so decode can size the array.
                    // decode rejects a count larger than the bytes left in the record.
                    d.writeInt(envelope.bytes.size)
                    d.write(envelope.bytes)
                }
                is MessageEnvelope.FileIntegrityFailed -> {
                    d.writeByte(TYPE_FILE_INTEGRITY_FAILED.toInt())
                    d.writeUTF(envelope.messageId)
                }
                is MessageEnvelope.ProfilePictureRequest -> {
                    d.writeByte(TYPE_PROFILE_PICTURE_REQUEST.toInt())
                    d.writeUTF(envelope.requestId)
                }
                is MessageEnvelope.ProfilePictureResponse -> {
                    d.writeByte(TYPE_PROFILE_PICTURE_RESPONSE.toInt())
                    d.writeUTF(envelope.requestId)
                    d.writeBoolean(envelope.hasImage)
                }
                is MessageEnvelope.ThreadDeleteRequest -> {
                    d.writeByte(TYPE_THREAD_DELETE_REQUEST.toInt())
                    d.writeUTF(envelope.requestId)
                }
                is MessageEnvelope.ThreadDeleteAck -> {
                    d.writeByte(TYPE_THREAD_DELETE_ACK.toInt())
                    d.writeUTF(envelope.requestId)
                }
                is MessageEnvelope.ProfileRefreshRequest -> {
                    d.writeByte(TYPE_PROFILE_REFRESH_REQUEST.toInt())
                    d.writeUTF(envelope.requestId)
                }
                is MessageEnvelope.ProfileRefreshResponse -> {
                    d.writeByte(TYPE_PROFILE_REFRESH_RESPONSE.toInt())
                    d.writeUTF(envelope.requestId)
                    d.writeUTF(envelope.displayName ?: "")
                    d.writeUTF(envelope.pushEndpoint ?: "")
                    d.writeUTF(envelope.pushPubKey ?: "")
                    d.writeUTF(envelope.pushAuth ?: "")
                    d.writeBoolean(envelope.allowReshare)
                    // Uses the same int-prefixed layout as file bodies and is read back through
                    // readSizedBytes.
                    d.writeInt(envelope.identityKeyBytes.size)
                    d.write(envelope.identityKeyBytes)
                }
                is MessageEnvelope.CallInvite -> {
                    d.writeByte(TYPE_CALL_INVITE.toInt())
                    d.writeUTF(envelope.callId)
                    d.writeBoolean(envelope.video)
                    // CallInvite and CallAnswer share one layout: the call id, the video flag,
                    // then the int-prefixed SDP.
                    writeLongString(d, envelope.sdp)
                }
                is MessageEnvelope.CallRinging -> {
                    d.writeByte(TYPE_CALL_RINGING.toInt())
                    d.writeUTF(envelope.callId)
                }

                is MessageEnvelope.CallAnswer -> {
                    d.writeByte(TYPE_CALL_ANSWER.toInt())
                    d.writeUTF(envelope.callId)
                    d.writeBoolean(envelope.video)
                    writeLongString(d, envelope.sdp)
                }
                is MessageEnvelope.CallEnd -> {
                    d.writeByte(TYPE_CALL_END.toInt())
                    d.writeUTF(envelope.callId)
                    // Only the reason's wire byte is sent, and decode maps it back with
                    // CallEndReason.fromWire.
                    d.writeByte(envelope.reason.wire.toInt())
                }
                is MessageEnvelope.CallRestart -> {
                    d.writeByte(TYPE_CALL_RESTART.toInt())
                    d.writeUTF(envelope.callId)
                    d.writeUTF(envelope.restartId)
                    writeLongString(d, envelope.sdp)
                    // isAnswer comes after the SDP, unlike the video flag in CallInvite, so decode
                    // must read it after readLongString.
                    d.writeBoolean(envelope.isAnswer)
                }
                is MessageEnvelope.CallMediaState -> {
                    d.writeByte(TYPE_CALL_MEDIA_STATE.toInt())
                    d.writeUTF(envelope.callId)
                    d.writeBoolean(envelope.cameraOn)
                    d.writeBoolean(envelope.onHold)
                }
                // ProfilePictureChanged, LinkCatchUp and LinkUnlinked are matched by identity
                // rather than with is, and encode to their type byte alone.
                MessageEnvelope.ProfilePictureChanged -> {
                    d.writeByte(TYPE_PROFILE_PICTURE_CHANGED.toInt())
                }
                is MessageEnvelope.TransferReceived -> {
                    d.writeByte(TYPE_TRANSFER_RECEIVED.toInt())
                    d.writeUTF(envelope.sha256)
                }
                is MessageEnvelope.TransferFinished -> {
                    d.writeByte(TYPE_TRANSFER_FINISHED.toInt())
                    d.writeUTF(envelope.sha256)
                }
                is MessageEnvelope.Group -> {
                    d.writeByte(TYPE_GROUP.toInt())
                    d.writeUTF(envelope.deliveryId)
                    d.writeUTF(envelope.groupId)
                    d.writeInt(envelope.body.size)
                    d.write(envelope.body)
                }
                is MessageEnvelope.GroupAck -> {
                    d.writeByte(TYPE_GROUP_ACK.toInt())
                    d.writeUTF(envelope.deliveryId)
                }
                is MessageEnvelope.ReadReceipt -> {
                    d.writeByte(TYPE_READ_RECEIPT.toInt())
                    d.writeUTF(envelope.receiptId)
                    // The id count comes before the ids. decode refuses counts above 10,000, so a
                    // longer list is written here but not accepted by this decode.
                    d.writeInt(envelope.messageIds.size)
                    envelope.messageIds.forEach { d.writeUTF(it) }
                }
                is MessageEnvelope.ReadReceiptAck -> {
                    d.writeByte(TYPE_READ_RECEIPT_ACK.toInt())
                    d.writeUTF(envelope.receiptId)
                }
                is MessageEnvelope.TransferHello -> {
                    d.writeByte(TYPE_TRANSFER_HELLO.toInt())
                    // TransferHello and LinkHello secrets are int-prefixed, and decode accepts at
                    // most 64 bytes for them.
                    d.writeInt(envelope.secret.size)
                    d.write(envelope.secret)
                }
                is MessageEnvelope.LinkHello -> {
                    d.writeByte(TYPE_LINK_HELLO.toInt())
                    d.writeInt(envelope.secret.size)
                    d.write(envelope.secret)
                    // writeByte keeps only the low 8 bits and decode reads them unsigned, so
                    // linkVersion round-trips only for 0..255; a value of 256 would come back as
                    // 0.
                    d.writeByte(envelope.linkVersion)
                }
                is MessageEnvelope.LinkOwner -> {
                    d.writeByte(TYPE_LINK_OWNER.toInt())
                    d.writeUTF(envelope.addressName)
                    d.writeInt(envelope.identityKeyBytes.size)
                    d.write(envelope.identityKeyBytes)
                    d.writeUTF(envelope.displayName ?: "")
                }
                is MessageEnvelope.LinkWelcome -> {
                    d.writeByte(TYPE_LINK_WELCOME.toInt())
                    d.writeBoolean(envelope.accepted)
                }
                is MessageEnvelope.LinkUpdate -> {
                    d.writeByte(TYPE_LINK_UPDATE.toInt())
                    d.writeLong(envelope.linkSeq)
                    // kind and op follow the same 0..255 rule. For example, a kind of 300 would
                    // decode as 44.
                    d.writeByte(envelope.kind)
                    d.writeByte(envelope.op)
                    d.writeInt(envelope.json.size)
                    d.write(envelope.json)
                }
                is MessageEnvelope.LinkUpdateAck -> {
                    d.writeByte(TYPE_LINK_UPDATE_ACK.toInt())
                    d.writeLong(envelope.linkSeq)
                }
                is MessageEnvelope.LinkAction -> {
                    d.writeByte(TYPE_LINK_ACTION.toInt())
                    d.writeUTF(envelope.actionId)
                    d.writeByte(envelope.kind)
                    d.writeInt(envelope.json.size)
                    d.write(envelope.json)
                }
                is MessageEnvelope.LinkActionAck -> {
                    d.writeByte(TYPE_LINK_ACTION_ACK.toInt())
                    d.writeUTF(envelope.actionId)
                }
                MessageEnvelope.LinkCatchUp -> d.writeByte(TYPE_LINK_CATCH_UP.toInt())
                is MessageEnvelope.LinkFileRequest -> {
                    d.writeByte(TYPE_LINK_FILE_REQUEST.toInt())
                    d.writeUTF(envelope.messageId)
                }
                is MessageEnvelope.LinkFileGone -> {
                    d.writeByte(TYPE_LINK_FILE_GONE.toInt())
                    d.writeUTF(envelope.messageId)
                }
                MessageEnvelope.LinkUnlinked -> d.writeByte(TYPE_LINK_UNLINKED.toInt())
                is MessageEnvelope.Unknown -> throw IllegalArgumentException("An Unknown envelope is never sent")
            }
        }
        // toByteArray runs after use has closed the DataOutputStream, which flushes it first, so
        // the array holds the whole record.
        return out.toByteArray()
    }

    /**
     * @throws java.io.IOException for a truncated record.
     * @throws IllegalArgumentException for a length outside its bound.
     */
    fun decode(bytes: ByteArray): MessageEnvelope =
        DataInputStream(ByteArrayInputStream(bytes)).use { d ->
            when (val type = d.readByte()) {
                // Kotlin evaluates call arguments left to right, so the argument order here is the
                // read order. It must match encode: message id, then timestamp, then text.
                TYPE_CHAT -> MessageEnvelope.Chat(d.readUTF(), d.readLong(), d.readUTF())
                TYPE_RECEIPT -> MessageEnvelope.Receipt(d.readUTF(), d.readBoolean())
                TYPE_NAME_REQUEST -> MessageEnvelope.NameRequest(d.readUTF())
                // An empty or blank name becomes null, mirroring the empty string that encode
                // writes for null.
                TYPE_NAME_RESPONSE -> MessageEnvelope.NameResponse(d.readUTF(), d.readUTF().takeIf(String::isNotBlank))
                TYPE_FILE_TRANSFER -> {
                    val messageId = d.readUTF()
                    val fileName = d.readUTF()
                    val mimeType = d.readUTF()
                    val sha256 = d.readUTF()
                    // readSizedBytes checks the length against the bytes still unread before
                    // allocating. A negative or oversized length throws IllegalArgumentException,
                    // as documented above.
                    val bytes = readSizedBytes(d, "File body")
                    MessageEnvelope.FileTransfer(messageId, fileName, mimeType, sha256, bytes)
                }
                TYPE_FILE_INTEGRITY_FAILED -> MessageEnvelope.FileIntegrityFailed(d.readUTF())
                TYPE_PROFILE_PICTURE_REQUEST -> MessageEnvelope.ProfilePictureRequest(d.readUTF())
                TYPE_PROFILE_PICTURE_RESPONSE -> MessageEnvelope.ProfilePictureResponse(d.readUTF(), d.readBoolean())
                TYPE_THREAD_DELETE_REQUEST -> MessageEnvelope.ThreadDeleteRequest(d.readUTF())
                TYPE_THREAD_DELETE_ACK -> MessageEnvelope.ThreadDeleteAck(d.readUTF())
                TYPE_PROFILE_REFRESH_REQUEST -> MessageEnvelope.ProfileRefreshRequest(d.readUTF())
                TYPE_PROFILE_REFRESH_RESPONSE -> {
                    val requestId = d.readUTF()
                    // Each of the four optional strings maps empty or blank to null, so the
                    // sender's null and "" are indistinguishable here.
                    val displayName = d.readUTF().takeIf(String::isNotBlank)
                    val pushEndpoint = d.readUTF().takeIf(String::isNotBlank)
                    val pushPubKey = d.readUTF().takeIf(String::isNotBlank)
                    val pushAuth = d.readUTF().takeIf(String::isNotBlank)
                    val allowReshare = d.readBoolean()
                    val identityKeyBytes = readSizedBytes(d, "Identity key")
                    MessageEnvelope.ProfileRefreshResponse(
                        requestId,
                        displayName,
                        pushEndpoint,
                        pushPubKey,
                        pushAuth,
                        allowReshare,
                        identityKeyBytes
                    )
                }
                TYPE_CALL_INVITE -> MessageEnvelope.CallInvite(d.readUTF(), d.readBoolean(), readLongString(d))
                TYPE_CALL_RINGING -> MessageEnvelope.CallRinging(d.readUTF())
                TYPE_CALL_ANSWER -> MessageEnvelope.CallAnswer(d.readUTF(), d.readBoolean(), readLongString(d))
                // The reason byte is read signed and passed unchanged to CallEndReason.fromWire.
                TYPE_CALL_END -> MessageEnvelope.CallEnd(d.readUTF(), CallEndReason.fromWire(d.readByte()))
                // Reads the call id, the restart id, the SDP and then isAnswer, the same order
                // encode writes them.
                TYPE_CALL_RESTART -> MessageEnvelope.CallRestart(d.readUTF(), d.readUTF(), readLongString(d), d.readBoolean())
                TYPE_CALL_MEDIA_STATE -> MessageEnvelope.CallMediaState(d.readUTF(), d.readBoolean(), d.readBoolean())
                TYPE_PROFILE_PICTURE_CHANGED -> MessageEnvelope.ProfilePictureChanged
                TYPE_TRANSFER_RECEIVED -> MessageEnvelope.TransferReceived(d.readUTF())
                TYPE_TRANSFER_FINISHED -> MessageEnvelope.TransferFinished(d.readUTF())
                // The secret is checked only against the 64-byte bound. If the record is shorter
                // than the stated size, readFully throws EOFException, which is an IOException.
                TYPE_TRANSFER_HELLO -> {
                    val size = d.readInt()
                    require(size in 0..MAX_TRANSFER_SECRET_BYTES) { "Transfer secret of $size bytes" }
                    val s = ByteArray(size)
                    d.readFully(s)
                    MessageEnvelope.TransferHello(s)
                }
                TYPE_LINK_HELLO -> {
                    val size = d.readInt()
                    require(size in 0..MAX_TRANSFER_SECRET_BYTES) { "Link secret of $size bytes" }
                    val s = ByteArray(size)
                    d.readFully(s)
                    // The version byte follows the secret and is read unsigned, giving a value in
                    // 0..255.
                    MessageEnvelope.LinkHello(s, d.readUnsignedByte())
                }
                TYPE_LINK_OWNER -> {
                    val addressName = d.readUTF()
                    val keySize = d.readInt()
                    // This identity key uses the same 64-byte bound as the secrets. The
                    // ProfileRefreshResponse key is instead bounded by the bytes left in the
                    // record.
                    require(keySize in 0..MAX_TRANSFER_SECRET_BYTES) { "Identity key of $keySize bytes" }
                    val key = ByteArray(keySize)
                    d.readFully(key)
                    MessageEnvelope.LinkOwner(addressName, key, d.readUTF().takeIf(String::isNotBlank))
                }
                TYPE_LINK_WELCOME -> MessageEnvelope.LinkWelcome(d.readBoolean())
                // Named arguments are still evaluated in the order they are written, so linkSeq,
                // kind, op and json must stay in wire order.
                TYPE_LINK_UPDATE -> MessageEnvelope.LinkUpdate(
                    linkSeq = d.readLong(),
                    kind = d.readUnsignedByte(),
                    op = d.readUnsignedByte(),
                    json = readLinkJson(d),
                )
                TYPE_LINK_UPDATE_ACK -> MessageEnvelope.LinkUpdateAck(d.readLong())
                TYPE_LINK_ACTION -> MessageEnvelope.LinkAction(d.readUTF(), d.readUnsignedByte(), readLinkJson(d))
                TYPE_LINK_ACTION_ACK -> MessageEnvelope.LinkActionAck(d.readUTF())
                TYPE_LINK_CATCH_UP -> MessageEnvelope.LinkCatchUp
                TYPE_LINK_FILE_REQUEST -> MessageEnvelope.LinkFileRequest(d.readUTF())
                TYPE_LINK_FILE_GONE -> MessageEnvelope.LinkFileGone(d.readUTF())
                TYPE_LINK_UNLINKED -> MessageEnvelope.LinkUnlinked
                TYPE_GROUP -> {
                    val deliveryId = d.readUTF()
                    val groupId = d.readUTF()
                    val body = readSizedBytes(d, "Group body")
                    MessageEnvelope.Group(deliveryId, groupId, body)
                }
                TYPE_GROUP_ACK -> MessageEnvelope.GroupAck(d.readUTF())
                TYPE_READ_RECEIPT -> {
                    val receiptId = d.readUTF()
                    val count = d.readInt()
                    // Bounding count before List(count) keeps a peer-supplied number from sizing
                    // the list. Each id still costs at least its 2-byte length, so a truncated
                    // list ends in EOFException.
                    require(count in 0..MAX_READ_RECEIPT_IDS) { "Read receipt with $count ids" }
                    MessageEnvelope.ReadReceipt(receiptId, List(count) { d.readUTF() })
                }
                // Each branch stops after its last field. Any bytes after that field are left
                // unread and are not reported.
                TYPE_READ_RECEIPT_ACK -> MessageEnvelope.ReadReceiptAck(d.readUTF())
                else -> MessageEnvelope.Unknown(type)
            }
        }

    // Most message ids in one read receipt; the count comes from the peer, so it is bounded before the loop.
    private const val MAX_READ_RECEIPT_IDS = 10_000

    // Upper bound on a secret or identity key length; a larger length is rejected before allocating.
    private const val MAX_TRANSFER_SECRET_BYTES = 64

    // Upper bound on a serialized link payload.
    private const val MAX_LINK_JSON_BYTES = 16 * 1024 * 1024

    /**
     * Checks the length against MAX_LINK_JSON_BYTES, which is 16 * 1024 * 1024 = 16,777,216,
     * rather than against the bytes remaining. A record shorter than the stated length ends in
     * EOFException from readFully.
     */
    private fun readLinkJson(d: DataInputStream): ByteArray {
        val size = d.readInt()
        require(size in 0..MAX_LINK_JSON_BYTES) { "Link body of $size bytes" }
        val json = ByteArray(size)
        d.readFully(json)
        return json
    }

    // writeUTF is limited to 65535 bytes; an SDP may be longer, so it gets an int length prefix instead.
    private fun writeLongString(d: DataOutputStream, value: String) {
        // The prefix counts UTF-8 bytes, not characters. For example, "é" is one character but two
        // bytes, so its prefix is 2.
        val bytes = value.toByteArray(Charsets.UTF_8)
        d.writeInt(bytes.size)
        d.write(bytes)
    }

    /**
     * Decodes with UTF-8 to match writeLongString, and the length is bounded by readSizedBytes
     * against the unread bytes.
     */
    private fun readLongString(d: DataInputStream): String {
        val bytes = readSizedBytes(d, "Long string")
        return String(bytes, Charsets.UTF_8)
    }

    // Reads an int length prefix and that many bytes; the length cannot exceed what is left of the record.
    private fun readSizedBytes(d: DataInputStream, what: String): ByteArray {
        val size = d.readInt()
        // available() reports the unread bytes of the underlying ByteArrayInputStream. So a size
        // of 20 with 10 bytes left is rejected before allocating, and a negative size is rejected
        // too.
        require(size in 0..d.available()) { "$what of $size bytes" }
        val bytes = ByteArray(size)
        d.readFully(bytes)
        return bytes
    }

    /**
     * Type bytes are the wire identifiers both peers rely on. Each must stay unique and keep its
     * value, since decode matches on them and anything unmatched becomes Unknown. They are
     * compared with the signed byte from readByte; every value here is below 0x80, so the sign
     * never matters.
     */
    private const val TYPE_CHAT: Byte = 0x00
    private const val TYPE_RECEIPT: Byte = 0x01
    private const val TYPE_NAME_REQUEST: Byte = 0x02
    private const val TYPE_NAME_RESPONSE: Byte = 0x03
    private const val TYPE_FILE_TRANSFER: Byte = 0x04
    private const val TYPE_FILE_INTEGRITY_FAILED: Byte = 0x05
    private const val TYPE_PROFILE_PICTURE_REQUEST: Byte = 0x06
    private const val TYPE_PROFILE_PICTURE_RESPONSE: Byte = 0x07
    private const val TYPE_THREAD_DELETE_REQUEST: Byte = 0x08
    private const val TYPE_THREAD_DELETE_ACK: Byte = 0x09
    private const val TYPE_PROFILE_REFRESH_REQUEST: Byte = 0x0a
    private const val TYPE_PROFILE_REFRESH_RESPONSE: Byte = 0x0b
    private const val TYPE_CALL_INVITE: Byte = 0x0c
    private const val TYPE_CALL_RINGING: Byte = 0x0d
    private const val TYPE_CALL_ANSWER: Byte = 0x0e
    private const val TYPE_CALL_END: Byte = 0x0f
    private const val TYPE_CALL_RESTART: Byte = 0x10
    private const val TYPE_CALL_MEDIA_STATE: Byte = 0x11
    private const val TYPE_PROFILE_PICTURE_CHANGED: Byte = 0x12
    /**
     * The link types 0x1a through 0x24 are listed before 0x13 through 0x19. Their order in the
     * source has no effect; only the values count.
     */
    private const val TYPE_LINK_HELLO: Byte = 0x1a
    private const val TYPE_LINK_OWNER: Byte = 0x1b
    private const val TYPE_LINK_WELCOME: Byte = 0x1c
    private const val TYPE_LINK_UPDATE: Byte = 0x1d
    private const val TYPE_LINK_UPDATE_ACK: Byte = 0x1e
    private const val TYPE_LINK_ACTION: Byte = 0x1f
    private const val TYPE_LINK_ACTION_ACK: Byte = 0x20
    private const val TYPE_LINK_CATCH_UP: Byte = 0x21
    private const val TYPE_LINK_FILE_REQUEST: Byte = 0x22
    private const val TYPE_LINK_FILE_GONE: Byte = 0x23
    private const val TYPE_LINK_UNLINKED: Byte = 0x24
    private const val TYPE_TRANSFER_RECEIVED: Byte = 0x13
    private const val TYPE_TRANSFER_FINISHED: Byte = 0x14
    private const val TYPE_GROUP: Byte = 0x15
    private const val TYPE_GROUP_ACK: Byte = 0x16
    private const val TYPE_READ_RECEIPT: Byte = 0x17
    private const val TYPE_READ_RECEIPT_ACK: Byte = 0x18
    private const val TYPE_TRANSFER_HELLO: Byte = 0x19
}
