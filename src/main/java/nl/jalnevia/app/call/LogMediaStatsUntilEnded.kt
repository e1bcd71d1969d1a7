package nl.jalnevia.app.call

import kotlinx.coroutines.delay

/**
 * Logs the media stats for [call] every 10s until it ends.
 */
internal suspend fun logMediaStatsUntilEnded(call: CallManager.Call) {
    // The ended flag is checked only before each wait, so one more log can follow the end. Null
    // media logs nothing.
    while (!call.ended) {
        delay(10_000)
        call.media?.logStats()
    }
}
