/*
 * Sorts stored group event rows by ascending timestamp; equal timestamps compare as equal, so no
 * other field breaks ties.
 */
package nl.jalnevia.app.group

import nl.jalnevia.app.data.db.GroupEventEntity

/** Orders stored group events by timestamp. */
internal class AnswerStateComparator : Comparator<GroupEventEntity> {
    override fun compare(a: GroupEventEntity, b: GroupEventEntity): Int = when {
        a.timestamp != b.timestamp -> a.timestamp.compareTo(b.timestamp)
        else -> 0
    }
}
