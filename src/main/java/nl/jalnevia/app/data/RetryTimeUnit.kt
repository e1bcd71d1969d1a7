package nl.jalnevia.app.data

/** Time units for the retry settings, with their length in ms and display label. */
enum class RetryTimeUnit(val millis: Long, val label: String) {
    /**
     * These are fixed lengths: 60 × 1000 ms, then 60 minutes, then 24 hours. DAYS is always
     * exactly 86_400_000 ms.
     */
    MINUTES(60_000L, "minutes"),
    HOURS(3_600_000L, "hours"),
    DAYS(86_400_000L, "days"),
}
