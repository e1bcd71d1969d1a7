package nl.jalnevia.app.call

import nl.jalnevia.app.crypto.CallEndReason
import nl.jalnevia.app.data.db.CallOutcome

/**
 * Ends [call] from the user's side and records the local outcome: an accepted call is
 * [CallOutcome.ANSWERED]; an outgoing call dropped before answering was cancelled; an incoming
 * one still ringing is declined; anything else counts as failed.
 */
internal suspend fun hangUpCall(call: CallManager.Call, manager: CallManager) = when {
    // This is checked before direction, so an accepted outgoing call counts as answered, not
    // cancelled.
    call.activeSince != null -> manager.finish(call, CallOutcome.ANSWERED, "Call ended", CallEndReason.HANGUP)
    call.outgoing -> manager.finish(call, CallOutcome.CANCELLED, "Cancelled", CallEndReason.CANCELLED)
    // This reads the manager's current phase, not a field of the call.
    manager._state.value?.phase == CallPhase.INCOMING -> manager.finish(call, CallOutcome.DECLINED, "Declined", CallEndReason.DECLINED)
    else -> manager.finish(call, CallOutcome.FAILED, "Call ended", CallEndReason.HANGUP)
}
