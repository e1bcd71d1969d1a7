package nl.jalnevia.app.group

import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupMessageEntity
import nl.jalnevia.app.data.db.GroupStatus

class GroupManager(private val dao: GroupDao, private val host: Host) {

    /**
     * For example, a lifetimeDays of 7 adds 604800000 ms to createdAt.
     */
    companion object {
        // 86400000 ms = ein Tag
        fun lifetimeEnd(group: GroupEntity): Long =
            group.createdAt + group.lifetimeDays * 86400000L

        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 86400000L
    }

    private class IngestResult(val gap: Boolean, val unknownAuthor: Boolean)

    /** Nimmt rohe Events einer Gruppe an. */
    private suspend fun ingest(
        group: GroupEntity, raws: List<ByteArray>, from: String,
    ): IngestResult {
        val gid = group.groupId
        // Parsing, Kategorisierung, Autorisierung, Persistenz und Fortschrieb.
        var gap = false
        var unknownAuthor = false
        /**
         * Unparseable events are dropped without affecting the result.
         */
        val parsed = raws.mapNotNull { runCatching { GroupEvent.parse(it) }.getOrNull() }
        val fresh = parsed
            .filter { it.groupId == gid && dao.hasEvent(it.eventId) == 0 }

        // Zustandsevents werden zuerst autorisiert und abgelegt, bevor die übrigen Events
        // verifiziert werden, dort stehen die Schlüssel.
        val stateEvents = fresh.filter { it.isState() }
        if (stateEvents.isNotEmpty()) {
            val atState = dao.getStateEvents(gid).map { GroupEvent.parse(it.raw) }
            val candidate = GroupState.derive(gid, atState + stateEvents)
            // If derivation yields null, no state event is stored or flagged.
            if (candidate != null) {
                // Only rejected events whose author has no known key flag unknownAuthor; rejected
                // events from known keys are dropped silently.
                if (stateEvents.any { se ->
                        !candidate.validEventIds.contains(se.eventId) &&
                            !candidate.knownKeys.containsKey(se.author)
                    }) {
                    // Ungültiges Zustandsevent eines unbekannten Autors.
                    unknownAuthor = true
                }
                stateEvents.filter { candidate.validEventIds.contains(it.eventId) }
                    .forEach { store(it) }
                if (stateEvents.any { candidate.validEventIds.contains(it.eventId) }) {
                    rederive(gid)
                }
            }
        }

        // Gruppe nach dem re-derive frisch laden.
        val g = dao.getGroup(gid) ?: return IngestResult(gap, unknownAuthor)
        /**
         * Inactive groups still accept state events above, but no messages.
         */
        if (g.status != GroupStatus.ACTIVE) return IngestResult(gap, unknownAuthor)
        val st = loadState(gid) ?: return IngestResult(gap, unknownAuthor)
        // Empfangsbestätigungen je Autor, in Eingangsreihenfolge.
        val receipts = linkedMapOf<String, MutableList<String>>()

        // Übrige Events sortiert: verifizieren, dann persistieren.
        val msgs = fresh.filter { !it.isState() }.sortedBy { it.seq }
        /**
         * Taken once so every event is judged against the same instant.
         */
        val nowTs = System.currentTimeMillis()
        for (ev in msgs) {
            val key = st.knownKeys[ev.author]
            if (key == null) { unknownAuthor = true; continue }
            // Nichtmitglieder werden verworfen, außer das Event liegt nicht nach ihrer Entfernung.
            val closedAt = st.removals[ev.author]?.timestamp
            // A non-member passes only when a removal timestamp exists and the event is not after
            // it; someone without a removal entry is always dropped.
            if (!st.isMember(ev.author) && (closedAt == null || ev.timestamp > closedAt))
                continue
            if (!ev.verify(key)) continue
            // Replay-Fenster: Events älter als 30 Tage werden verworfen.
            if (ev.timestamp < nowTs - 30L * 24 * 3600 * 1000) continue
            // Lücke melden
            val knownMax = dao.maxSeqOf(gid, ev.author)
            // With known max 5, seq 7 flags a gap but seq 6 does not; an author's first event
            // never flags one.
            if (knownMax != null && ev.seq > knownMax + 1) gap = true
            store(ev)
            // Zuletzt gesehen, vorwärts auf jetzt begrenzt, damit eine zukünftige Uhr nichts
            // vorspiegelt.
            dao.noteSeenIn(gid, ev.author, minOf(ev.timestamp, nowTs))
            // Aktivität des Admins festhalten.
            if (ev.author == st.admin) {
                // Reload the group because an earlier admin event in this loop may have upserted
                // it; writing the stale copy would lose that update.
                val cur = dao.getGroup(gid) ?: g
                // maxOf keeps adminLastActiveAt from moving backwards when older admin events
                // arrive later.
                dao.upsertGroup(cur.copy(
                    adminLastActiveAt = maxOf(cur.adminLastActiveAt, ev.timestamp)))
            }
            // Typ 10: Nachricht
            if (ev.type == 10) {
                val body = (ev.bodyAs() as GroupEvent.Body.Message).text

                val inserted = dao.insertMessage(GroupMessageEntity(
                    ev.eventId, gid, ev.author,
                    body, ev.timestamp, false))
                // A return of -1 produces no receipt and no notification.
                if (inserted != -1L) {
                    // Empfangsbestätigung an den Autor, wenn ein anderer die Nachricht zustellte;
                    // kam sie vom Autor selbst, wird sein Bild einmal geholt.
                    if (ev.author != from) receipts.getOrPut(ev.author) { mutableListOf() }
                            .add(ev.eventId)
                    else fetchPictureOnce(ev.author)
                    notifyMessage(g, st, ev.author, body)
                }
            }
        }
        // Quittungen nur für Inhalte, die wirklich ankamen: je Sender ein Event.
        receipts.forEach { (sender, ids) ->
            if (sender != host.myAddress)
                queue(gid, listOf(sender), GroupWire.Receipt(ids))
        }
        return IngestResult(gap, unknownAuthor)
    }

}
