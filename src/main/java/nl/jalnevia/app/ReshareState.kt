package nl.jalnevia.app

/** State of re-sharing one address's QR code. */
sealed class ReshareState {
    /**
     * No re-share is under way.
     */
    object Idle : ReshareState()

    data class Loading(val addressName: String) : ReshareState()

    /** [qrContent] is the string the QR code is drawn from. */
    data class Ready(val qrContent: String, val displayName: String) : ReshareState()

    /**
     * Holds only a message, so no QR content is kept after a failure.
     */
    data class Failed(val message: String) : ReshareState()
}
