package nl.jalnevia.app.group

/** Orders group events by their seq. */
internal class IngestComparator : Comparator<GroupEvent> {
    /**
     * Ascending by seq; events with equal seq compare as 0.
     */
    override fun compare(a: GroupEvent, b: GroupEvent): Int = a.seq.compareTo(b.seq)
}
