package nl.jalnevia.app.data.db

/** A message in a group chat, identified by [eventId]. */
data class GroupMessageEntity(
    val eventId: String,
    val groupId: String,
    val author: String,
    val text: String,
    val timestamp: Long,
    val outgoing: Boolean,
)
