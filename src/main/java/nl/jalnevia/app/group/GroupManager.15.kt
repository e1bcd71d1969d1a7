package nl.jalnevia.app.group

import nl.jalnevia.app.data.db.GroupDao

class GroupManager(
    private val dao: GroupDao,
    private val host: Host,
) {

    companion object {
        /** An anti-entropy answer re-sends at most this far back. */
        private const val SYNC_BACKFILL_HORIZON_MS = 30L * 24 * 3600 * 1000
    }

    /** Answer a sync with everything the requester lacks: their declared stream
     * prefixes, their declared state DAG, bounded by [SYNC_BACKFILL_HORIZON_MS]. */
    private suspend fun answerSync(groupId: String, to: String, theirs: Summary) {
        val theirState = theirs.stateIds.toHashSet()
        val theirAuthors = theirs.authors.associateBy { it.author }
        // Never older than the peer's floor nor the backfill horizon.
        val cutoff = maxOf(theirs.floor, System.currentTimeMillis() - SYNC_BACKFILL_HORIZON_MS)
        val batch = ArrayList<ByteArray>()
        // State events are sent whatever their age; only stream events are bounded by the cutoff.
        dao.getStateEvents(groupId).forEach { if (it.eventId !in theirState) batch.add(it.raw) }
        val lacking = dao.getStreamEventsSince(groupId, cutoff).filter { e ->
            // Never echo the requester's own events back.
            if (e.author == to) return@filter false
            val position = theirAuthors[e.author]
            // An author the peer never declared gets every event since the cutoff.
            position == null ||
                e.seq > position.maxSeq || e.seq in position.missing
        }
        // Sorting by seq keeps each author's events in ascending order within the batch.
        for (e in lacking.sortedBy { it.seq }) batch.add(e.raw)
        val stamp = dao.getGroup(groupId)?.stateHash ?: ""
        if (batch.isEmpty()) {
            // An empty batch still gets one reply, so the requester always receives our state
            // hash.
            queue(groupId, listOf(to), GroupWire.Events(emptyList(), stamp))
            return
        }
        for (chunk in chunked(batch)) queue(groupId, listOf(to), GroupWire.Events(chunk, stamp))
    }

    /** Does the summary hold anything we lack? */
    private suspend fun weLack(groupId: String, theirs: Summary): Boolean {
        val held = dao.getStateEvents(groupId).map { it.eventId }.toHashSet()
        if (theirs.stateIds.any { it !in held }) return true
        val ours = dao.getStreamSeqs(groupId).groupBy { it.author }
            .mapValues { (_, v) -> v.maxOf { it.seq } }
        // Our own stream is skipped; an author we hold nothing from counts as seq 0.
        return theirs.authors.any { it.author != host.myAddress && it.maxSeq > (ours[it.author] ?: 0L) }
    }

}
