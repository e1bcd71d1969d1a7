/*
 * Tracks whether a message send is idle or in progress, carrying its id and text.
 */
package nl.jalnevia.app

sealed class SendState {
    object Idle : SendState()
    data class Sending(val messageId: String, val text: String) : SendState()
}
