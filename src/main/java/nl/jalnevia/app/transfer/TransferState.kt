/*
 * Models the phases of a profile transfer as a closed sealed set of singleton states, plus Failed.
 */
package nl.jalnevia.app.transfer

/** States of a profile transfer. */
sealed class TransferState {
    data object Idle : TransferState()

    data object Connecting : TransferState()

    data object WaitingForConfirmation : TransferState()

    data object Clearing : TransferState()

    data object Restoring : TransferState()

    data object Sending : TransferState()

    data object Receiving : TransferState()

    /**
     * Failed is the only state that carries data: a message string.
     */
    data class Failed(val message: String) : TransferState()
}
