package nl.jalnevia.app.call

/** What the call screen renders. [phase] drives layout; optional fields drive details. */
data class CallUiState(
    val callId: String,
    /** The peer's address name for this call. */
    val addressName: String,
    val peerName: String,
    val peerPicturePath: String?,
    val outgoing: Boolean,
    val video: Boolean,
    val phase: CallPhase,
    val activeSince: Long? = null,
    val micOn: Boolean = true,
    /** Our outgoing camera track is on. */
    val cameraOn: Boolean = false,
    /** The peer's camera stream is flowing. */
    val remoteCameraOn: Boolean = false,
    /** Loudspeaker output selected. */
    val speakerOn: Boolean = false,
    /** We put the call on hold. */
    val onHold: Boolean = false,
    /** The peer put the call on hold. */
    val remoteOnHold: Boolean = false,
    /** The connection was interrupted and is being re-established. */
    val reconnecting: Boolean = false,
    /** Terminal text shown on the ended card. */
    val endedText: String? = null,
)
