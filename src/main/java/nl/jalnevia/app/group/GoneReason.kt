package nl.jalnevia.app.group

/** Why the local user can no longer read/send in a group. */
enum class GoneReason { NOT_A_MEMBER, LEFT, DELETED, ENDED }
