package nl.jalnevia.app.crypto

/**
 * Everything a signaling message can carry.
 *
 * [senderIdentityKeyBytes] carries the sender's identity key.
 */
data class SignalingMessage(
    val senderAddressName: String,
    val kind: SignalKind,
    val offerId: String = "",
    val createdAt: Long = 0L,
    val sdp: String = "",
    val senderIdentityKeyBytes: ByteArray = ByteArray(0),
    val senderDisplayName: String? = null,
    val senderPushEndpoint: String? = null,
    val senderPushPubKey: String? = null,
    /**
     * The sender's push auth secret.
     */
    val senderPushAuth: String? = null,
    /**
     * The sender's current install claim.
     */
    val senderInstall: InstallClaim? = null,
    /**
     * The receiver's newer install claim, if the sender attaches one.
     */
    val newerInstall: InstallClaim? = null,
    /**
     * Optional hint identifying the group this signal concerns.
     */
    val groupHint: String? = null,
)
