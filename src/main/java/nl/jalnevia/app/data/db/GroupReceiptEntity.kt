package nl.jalnevia.app.data.db

/** A receipt from [member] for the group message with [eventId]. */
data class GroupReceiptEntity(
    val eventId: String,
    val member: String,
)
