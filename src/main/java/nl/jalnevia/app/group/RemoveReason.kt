package nl.jalnevia.app.group

/**
 * Why a member was removed from a group, with the byte that stands for it on the wire.
 */
enum class RemoveReason(val wire: Byte) {
    /** The member chose to leave. */
    LEFT(0),

    /** A moderator removed the member. */
    KICKED(1),
    /**
     * fromWire returns the first entry whose byte matches, so each entry's wire byte must stay
     * distinct.
     */
    INACTIVE(2);

    companion object {
        /** Unknown wire values are read as [KICKED]. */
        fun fromWire(b: Byte) = entries.firstOrNull { it.wire == b } ?: KICKED
    }
}
