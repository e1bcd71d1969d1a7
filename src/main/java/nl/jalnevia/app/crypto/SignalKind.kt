/*
 * Lists the signaling message kinds with their one-byte wire codes, and fromWire maps a byte back,
 * throwing IllegalArgumentException on an unknown code.
 */
package nl.jalnevia.app.crypto

enum class SignalKind(val wire: Byte) {
    OFFER(1),
    ANSWER(2),
    ANNOUNCE(3),
    ANNOUNCE_REPLY(4),
    RESTART_OFFER(5),
    RESTART_ANSWER(6),
    SUPERSEDED(7),
    GONE(8);


    companion object {
        fun fromWire(b: Byte): SignalKind =
            values().firstOrNull { it.wire == b }
                ?: throw IllegalArgumentException("Unknown signal kind ${b.toInt()}")
    }
}
