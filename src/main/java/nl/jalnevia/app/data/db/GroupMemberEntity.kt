package nl.jalnevia.app.data.db

/**
 * A member of a group. [addressName] is the member's identity; [displayName] is their
 * group-specific label, if any. [lastSeenAt] is 0 when nothing has been seen yet.
 */
data class GroupMemberEntity(
    val groupId: String,
    val addressName: String,
    val displayName: String?,
    val joinedAt: Long,
    val admissionEventId: String,
    val isAdmin: Boolean,
    val hiddenByMe: Boolean = false,
    val lastSeenAt: Long = 0L,
)
