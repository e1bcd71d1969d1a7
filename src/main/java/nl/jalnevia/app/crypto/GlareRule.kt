package nl.jalnevia.app.crypto

/**
 * Tie-break when both sides dial at once: the two ids are compared byte-wise
 * (unsigned, then by length), and the side whose id sorts first gives way.
 * Both devices run this on the same pair of ids and necessarily pick opposite
 * roles.
 */
object GlareRule {
    fun weGiveWay(ours: ByteArray, theirs: ByteArray): Boolean {
        val sharedLength = minOf(ours.size, theirs.size)
        for (i in 0 until sharedLength) {
            val a = ours[i].toInt() and 0xFF
            val b = theirs[i].toInt() and 0xFF
            // The first differing byte decides, compared unsigned so 0x80 sorts above 0x7F.
            if (a != b) return a < b
        }
        // With an equal prefix the shorter id gives way; identical ids give false on both sides.
        return ours.size < theirs.size
    }
}
