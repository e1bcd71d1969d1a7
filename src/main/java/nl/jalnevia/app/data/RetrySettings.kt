package nl.jalnevia.app.data

import kotlin.ranges.coerceAtLeast

/**
 * For example, 2 HOURS gives periodMs 7_200_000. An intervalValue of 0 or -3 in MINUTES gives
 * intervalMs 60_000.
 */
data class RetrySettings(
    val periodValue: Int,
    val periodUnit: RetryTimeUnit,
    val intervalValue: Int,
    val intervalUnit: RetryTimeUnit,
) {
    /** Total length of the resend window in ms. 0 = disabled. */
    val periodMs: Long
        get() = if (periodValue <= 0) 0L else periodValue.toLong() * periodUnit.millis

    /** Gap between attempts in ms. The value is floored at 1 unit so it can never be zero or negative. */
    val intervalMs: Long
        get() = (intervalValue.coerceAtLeast(1).toLong()) * intervalUnit.millis

    /**
     * DEFAULT gives periodMs 0 and intervalMs 300_000.
     */
    companion object {
        // Resend window disabled, 5 minutes between attempts.
        val DEFAULT = RetrySettings(
            periodValue = 0,
            periodUnit = RetryTimeUnit.MINUTES,
            intervalValue = 5,
            intervalUnit = RetryTimeUnit.MINUTES,
        )
    }
}
