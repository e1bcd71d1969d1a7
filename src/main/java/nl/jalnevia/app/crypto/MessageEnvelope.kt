package nl.jalnevia.app.crypto

/**
 * The decoded payloads exchanged with peers and linked devices.
 */
sealed class MessageEnvelope {
    data class Chat(
        val messageId: String,
        val timestamp: Long,
        val text: String,
    ) : MessageEnvelope()

    data class Receipt(
        val messageId: String,
        val isAckOfAck: Boolean,
    ) : MessageEnvelope()

    /**
     * Being a data class, equals and hashCode compare bytes by reference, not content, so two
     * decodes of the same file are unequal and toString shows only the array's identity.
     */
    data class FileTransfer(
        val messageId: String,
        val fileName: String,
        val mimeType: String,
        val sha256: String,
        val bytes: ByteArray,
    ) : MessageEnvelope()

    /** Tells that the file of [messageId] failed its integrity check. */
    data class FileIntegrityFailed(
        val messageId: String,
    ) : MessageEnvelope()

    /**
     * CallInvite and CallAnswer carry the same fields; callId is what pairs an answer with its
     * invite.
     */
    data class CallInvite(
        val callId: String,
        val video: Boolean,
        val sdp: String,
    ) : MessageEnvelope()

    data class CallAnswer(
        val callId: String,
        val video: Boolean,
        val sdp: String,
    ) : MessageEnvelope()

    /**
     * Reason is a CallEndReason value, so an end without a reason cannot be built.
     */
    data class CallEnd(
        val callId: String,
        val reason: CallEndReason,
    ) : MessageEnvelope()

    /**
     * Both flags travel in every message, so each one states the full media state rather than a
     * change to it.
     */
    data class CallMediaState(
        val callId: String,
        val cameraOn: Boolean,
        val onHold: Boolean,
    ) : MessageEnvelope()

    data class NameRequest(
        val requestId: String,
    ) : MessageEnvelope()

    /**
     * displayName is nullable, so handlers must accept a response that names nobody. requestId
     * ties it to its NameRequest.
     */
    data class NameResponse(
        val requestId: String,
        val displayName: String?,
    ) : MessageEnvelope()

    /**
     * A single receiptId covers the whole messageIds list, and ReadReceiptAck carries only that
     * id, so one ack confirms every listed message together. The list may be empty.
     */
    data class ReadReceipt(
        val receiptId: String,
        val messageIds: List<String>,
    ) : MessageEnvelope()

    /**
     * Carries only the receiptId of the ReadReceipt it confirms, not the message ids.
     */
    data class ReadReceiptAck(
        val receiptId: String,
    ) : MessageEnvelope()

    /**
     * Carries only callId, so it can refer only to a call already identified by an invite.
     */
    data class CallRinging(
        val callId: String,
    ) : MessageEnvelope()

    /**
     * Keeps only the raw type byte. Nothing else from the payload is retained, so it cannot be
     * re-encoded or forwarded with its content.
     */
    data class Unknown(
        val type: Byte,
    ) : MessageEnvelope()

    // Renegotiation during a call: an offer (isAnswer=false) or an answer (true), identified by restartId.
    data class CallRestart(
        val callId: String,
        val restartId: String,
        val sdp: String,
        val isAnswer: Boolean,
    ) : MessageEnvelope()

    /** Request a refresh of the recipient's profile data. */
    data class ProfileRefreshRequest(
        val requestId: String,
    ) : MessageEnvelope()

    /** Reply to [ProfileRefreshRequest] containing the current profile data. */
    data class ProfileRefreshResponse(
        val requestId: String,
        val displayName: String?,
        val pushEndpoint: String?,
        val pushPubKey: String?,
        val pushAuth: String?,
        val allowReshare: Boolean,
        // The sender's identity public key.
        val identityKeyBytes: ByteArray,
    ) : MessageEnvelope()

    /** Sent by the owner when their profile picture changes. */
    data object ProfilePictureChanged : MessageEnvelope()

    /**
     * A group message carried over a device link; [body] holds the encoded group payload.
     */
    class Group(
        val deliveryId: String,
        val groupId: String,
        val body: ByteArray,
    ) : MessageEnvelope()

    /** Acknowledges the [Group] message with [deliveryId]. */
    data class GroupAck(
        val deliveryId: String,
    ) : MessageEnvelope()

    /** An action sent over a device link; [kind] tells how to read the [json] payload. */
    class LinkAction(
        val actionId: String,
        val kind: Int,
        val json: ByteArray,
    ) : MessageEnvelope()

    /** Acknowledges the [LinkAction] with [actionId]. */
    data class LinkActionAck(
        val actionId: String,
    ) : MessageEnvelope()

    /** A change to the linked state, numbered [linkSeq]; [kind] and [op] describe the [json] payload. */
    class LinkUpdate(
        val linkSeq: Long,
        val kind: Int,
        val op: Int,
        val json: ByteArray,
    ) : MessageEnvelope()

    /**
     * Acknowledges the linked-state change numbered [linkSeq].
     */
    data class LinkUpdateAck(
        val linkSeq: Long,
    ) : MessageEnvelope()

    /**
     * Requests the linked-state changes the sender has missed. Carries no data.
     */
    data object LinkCatchUp : MessageEnvelope()

    /** Linking handshake: the owner's identity, sent to a linked device. */
    class LinkOwner(
        val addressName: String,
        val identityKeyBytes: ByteArray,
        val displayName: String?,
    ) : MessageEnvelope()

    /** Linking handshake: the first message a device sends, with its [secret] and the
     * link protocol version [linkVersion]. */
    class LinkHello(
        val secret: ByteArray,
        val linkVersion: Int,
    ) : MessageEnvelope()

    /** Reply to [LinkHello]; [accepted] tells whether the device was accepted. */
    data class LinkWelcome(
        val accepted: Boolean,
    ) : MessageEnvelope()

    /** Tells that the link was removed. Carries no data. */
    data object LinkUnlinked : MessageEnvelope()

    /** Asks over the link for the media of the file sent with [messageId]. */
    data class LinkFileRequest(
        val messageId: String,
    ) : MessageEnvelope()

    /** Tells over the link that the media for [messageId] can no longer be provided. */
    data class LinkFileGone(
        val messageId: String,
    ) : MessageEnvelope()

    /** Requests the recipient's profile picture. */
    data class ProfilePictureRequest(
        val requestId: String,
    ) : MessageEnvelope()

    /** Reply to [ProfilePictureRequest]; [hasImage] false means there is no picture. */
    data class ProfilePictureResponse(
        val requestId: String,
        val hasImage: Boolean,
    ) : MessageEnvelope()

    /** Transfer handshake carrying the shared [secret]. */
    class TransferHello(
        val secret: ByteArray,
    ) : MessageEnvelope()

    /** Signals the end of a transfer, identified by [sha256]. */
    data class TransferFinished(
        val sha256: String,
    ) : MessageEnvelope()

    /** Confirms receipt of the transfer identified by [sha256]. */
    data class TransferReceived(
        val sha256: String,
    ) : MessageEnvelope()

    // Asks the peer to delete the conversation; [requestId] identifies the request.
    data class ThreadDeleteRequest(
        val requestId: String,
    ) : MessageEnvelope()

    /** Acknowledges a [ThreadDeleteRequest]. */
    data class ThreadDeleteAck(
        val requestId: String,
    ) : MessageEnvelope()
}

/** True for the link-session payloads. */
fun MessageEnvelope.isLink(): Boolean =
    this is MessageEnvelope.LinkHello || this is MessageEnvelope.LinkOwner ||
        this is MessageEnvelope.LinkWelcome || this is MessageEnvelope.LinkUpdate ||
        this is MessageEnvelope.LinkUpdateAck || this is MessageEnvelope.LinkAction ||
        this is MessageEnvelope.LinkActionAck || this == MessageEnvelope.LinkCatchUp ||
        this is MessageEnvelope.LinkFileRequest || this is MessageEnvelope.LinkFileGone ||
        this == MessageEnvelope.LinkUnlinked
