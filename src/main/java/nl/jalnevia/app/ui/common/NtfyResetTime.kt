package nl.jalnevia.app.ui.common

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** When ntfy's daily limit resets, in this phone's time zone, e.g. "Tue 3 Mar, 02:00". */
fun formatNtfyResetTime(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis)
    .atZone(ZoneId.systemDefault())
    .format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm"))
