package nl.jalnevia.app.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Waits for [lingerMs], then drops the call state for this specific [call].
 * No-op if [call] has since been replaced by another call.
 */
internal suspend fun clearCallStateAfterLinger(lingerMs: Long, manager: CallManager, call: CallManager.Call) {
    delay(lingerMs)
    // The check runs inside update, so a call that replaced this one during the delay keeps its
    // state.
    manager._state.update { if (it?.callId == call.callId) null else it }
}
