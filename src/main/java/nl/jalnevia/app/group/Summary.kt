package nl.jalnevia.app.group

import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * A summary of what a device holds: its state ids, and per author the highest sequence number
 * seen and the sequence numbers missing below it.
 */
class Summary(
    /** Hex of the 16-byte state ids this side has. */
    val stateIds: List<String>,
    /** Per author, the highest sequence number seen and the gaps within the last [WINDOW]. */
    val authors: List<AuthorPosition>,
    val floor: Long
) {
    class AuthorPosition(val author: String, val maxSeq: Long, val missing: List<Long>)

    /**
     * Field order here must match read below, ending with floor.
     */
    fun write(d: DataOutputStream) {
        d.writeInt(stateIds.size)
        /**
         * Each id goes out as raw bytes; read takes exactly 16 per id.
         */
        for (h in stateIds) d.write(hexToBytes(h))
        d.writeInt(authors.size)
        for (a in authors) {
            writeUuid(d, a.author); d.writeLong(a.maxSeq)
            d.writeInt(a.missing.size)
            for (s in a.missing) d.writeLong(s)
        }
        d.writeLong(floor)
    }

    companion object {
        /** How many recent entries a summary checks for gaps, per author. */
        const val WINDOW = 256
        
        fun read(d: DataInputStream): Summary {
            // Counts are clamped before sizing lists, so a negative count reads as zero items.
            val stateCount = d.readInt().coerceIn(0, 100_000)
            val states = ArrayList<String>(stateCount)
            repeat(stateCount) { val b = ByteArray(16); d.readFully(b); states.add(bytesToHex(b)) }
            val authorCount = d.readInt().coerceIn(0, 10_000)
            val authors = ArrayList<AuthorPosition>(authorCount)
            repeat(authorCount) {
                val author = readUuid(d); val maxSeq = d.readLong()
                // of checks at most WINDOW numbers per author, so its gap list never exceeds this
                // cap.
                val missingCount = d.readInt().coerceIn(0, WINDOW)
                val missing = ArrayList<Long>(missingCount)
                repeat(missingCount) { missing.add(d.readLong()) }
                authors.add(AuthorPosition(author, maxSeq, missing))
            }
            return Summary(states, authors, d.readLong())
        }

        /**
         * Builds a summary from the state ids we have and each entry as its author and sequence
         * number. Missing sequence numbers are looked for only within the last [WINDOW] of each
         * author's range.
         */
        fun of(stateIds: List<String>, seqs: List<Pair<String, Long>>, floor: Long): Summary {
            val held = seqs.groupBy({ it.first }, { it.second })
            val authors = held.map { (author, authorSeqs) ->
                val present = authorSeqs.toHashSet()
                // groupBy only yields non-empty lists, so max cannot throw here.
                val max = authorSeqs.max()
                // An author's stream starts at 1. With max 1000, lo is 745, so only 745..1000, 256
                // numbers, are checked.
                val lo = maxOf(1L, max - (WINDOW - 1))
                AuthorPosition(author, max, (lo..max).filter { it !in present })
            }
            return Summary(stateIds, authors, floor)
        }
    }
}
