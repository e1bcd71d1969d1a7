package nl.jalnevia.app.data.db

/** A pending group request of the given [kind] (see [GroupRequestKind]). */
data class GroupRequestEntity(
    val groupId: String,
    val addressName: String,
    val kind: GroupRequestKind,
    val displayName: String?,
    val groupName: String,
    val memberInfo: String? = null,
    val createdAt: Long,
)
