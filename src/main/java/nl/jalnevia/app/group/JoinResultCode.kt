package nl.jalnevia.app.group

/**
 * The outcome of a request to join a group.
 */
enum class JoinResultCode {
    PENDING,
    DECLINED,
    BAD_CODE,
    INVITE_ONLY,
    FULL,
    REFUSED
}
