package nl.jalnevia.app.data.db

/** Latest message per group for the groups-list preview. */
data class GroupLatestMessage(
    val groupId: String,
    val author: String,
    val text: String,
    val timestamp: Long,
    val outgoing: Boolean,
)
