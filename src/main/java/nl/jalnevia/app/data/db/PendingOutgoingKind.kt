package nl.jalnevia.app.data.db

/**
 * What shape of send a [PendingOutgoingEntity] row resubmits.
 */
enum class PendingOutgoingKind {
    /**
     * Default kind for a row created without an explicit kind.
     */
    CHAT,
    NAME_REQUEST,
    PROFILE_PICTURE_REQUEST,
    THREAD_DELETE_REQUEST,
    GROUP,
    READ_RECEIPT,
}
