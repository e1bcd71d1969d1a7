package nl.jalnevia.app.crypto

/**
 * Reason a CallEnd signal carries. Unknown bytes decode to [FAILED].
 */
enum class CallEndReason(val wire: Byte) {
    HANGUP(0),
    CANCELLED(1),
    DECLINED(2),
    BUSY(3),
    NO_ANSWER(4),
    UNSUPPORTED(5),
    NOT_ALLOWED(6),
    FAILED(7),
    ;

    companion object {
        /**
         * Bytes outside 0–7 map to FAILED instead of throwing.
         */
        fun fromWire(byte: Byte): CallEndReason = entries.find { it.wire == byte } ?: FAILED
    }
}
