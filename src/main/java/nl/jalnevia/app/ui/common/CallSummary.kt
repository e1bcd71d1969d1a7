package nl.jalnevia.app.ui.common

import nl.jalnevia.app.data.db.CallOutcome
import nl.jalnevia.app.data.db.MessageEntity

/** One line about a call message, e.g. "Missed voice call" or "Video call · 12:03". */
fun callSummary(message: MessageEntity): String {
    val kind = if (message.callVideo == true) "video call" else "voice call"
    val capitalized = kind.replaceFirstChar { it.uppercase() }
    return when (message.callOutcome) {
        CallOutcome.ANSWERED -> capitalized + (message.callDurationSec?.let { " · ${formatCallDuration(it)}" } ?: "")
        CallOutcome.MISSED -> "Missed $kind"
        CallOutcome.DECLINED -> "Declined $kind"
        CallOutcome.NO_ANSWER -> "$capitalized, no answer"
        CallOutcome.BUSY -> "$capitalized, busy"
        CallOutcome.UNREACHABLE -> "$capitalized, not reachable"
        CallOutcome.CANCELLED -> "Cancelled $kind"
        CallOutcome.UNSUPPORTED -> "$capitalized not supported"
        CallOutcome.FAILED -> "$capitalized failed"
        null -> capitalized
    }
}
