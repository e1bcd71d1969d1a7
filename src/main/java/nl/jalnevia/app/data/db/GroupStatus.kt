package nl.jalnevia.app.data.db

/** Lifecycle of a group on this device.
 *
 *  The declaration order matters: [isEnded] treats every state from [LEFT] on as ended, so
 *  reordering the entries changes which groups count as ended. */
enum class GroupStatus {
    JOINING,
    AWAITING_APPROVAL,
    ACTIVE,
    /**
     * JOINING, AWAITING_APPROVAL and ACTIVE are the only states isEnded treats as not ended.
     */
    LEFT,
    KICKED,
    REMOVED_INACTIVE,
    DELETED,
    EXPIRED,
    /**
     * Counts as ended because it is declared after LEFT.
     */
    ADMIN_ABSENT,
    ;

    /** True for every state declared from [LEFT] on. */
    fun isEnded(): Boolean = ordinal >= LEFT.ordinal
}
