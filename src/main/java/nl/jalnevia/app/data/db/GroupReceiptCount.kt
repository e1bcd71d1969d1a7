package nl.jalnevia.app.data.db

/** Per-message receipt count for a group message. */
data class GroupReceiptCount(
    val eventId: String,
    val count: Int,
)
