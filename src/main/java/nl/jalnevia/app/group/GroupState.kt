package nl.jalnevia.app.group

import java.security.MessageDigest
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.group.GroupEvent.Body
import org.signal.libsignal.protocol.IdentityKey

/**
 * The group's current state, computed purely from the signed event set. No trusted reducer.
 */
class GroupState private constructor(
    val groupId: String,
    val createEventId: String,
    val createdAt: Long,
    val creator: String,
    val adminChain: List<String>, // index = adminEpoch; last = current admin
    val settings: GroupSettings,
    val settingsEventId: String,
    /** Latest valid group picture (raw JPEG bytes) and the Picture event it came from. */
    val pictureJpeg: ByteArray?,
    val pictureEventId: String?,
    val members: Map<String, Member>, // current roster by addressName
    val knownKeys: Map<String, IdentityKey>, // address -> operational identity key (incl. former admins)
    val removals: Map<String, GroupEvent>, // addressName -> Remove event, for addresses no longer members
    val deleteEvent: GroupEvent?,
    val adminStateActiveAt: Long, // newest timestamp among the current admin's events and its handover-in
    val validEventIds: Set<String>, // events accepted into derivation
) {
    data class Member(val identity: PairingIdentity, val admissionEventId: String, val joinedAt: Long)

    val admin: String get() = adminChain.last()
    val adminEpoch: Int get() = adminChain.size - 1
    val isDeleted: Boolean get() = deleteEvent != null
    fun isMember(addressName: String) = members.containsKey(addressName)

    companion object {
        // An accepted admission: the admitted identity, the admitting event and its timestamp.
        private class Admission(val identity: PairingIdentity, val eventId: String, val at: Long)

        /** Derive the state from events of one group. Returns null if the group is unknown (no valid create). */
        fun derive(groupId: String, events: Collection<GroupEvent>): GroupState? {
            val evs = events.filter { it.groupId == groupId && it.isState }
            /**
             * Events whose body fails to parse are dropped. Sorting by (timestamp, eventId) gives
             * every peer the same order whatever order the events arrived in, so "first" and
             * "last" picks below agree everywhere.
             */
            val parsed = evs.mapNotNull { e -> runCatching { e to e.bodyAs() }.getOrNull() }
                .sortedWith(compareBy({ it.first.timestamp }, { it.first.eventId }))

            val validEvents = mutableSetOf<String>()

            // the first create whose author is body.creator.addressName, signed by that key
            val create = parsed.firstOrNull { (e, b) ->
                b is Body.Create && e.author == b.creator.addressName && e.verify(b.creator.identityKey)
            } ?: return null

            /**
             * The cast holds because the predicate above matched only Body.Create.
             */
            val (createEvent, createBody) = create.first to create.second as Body.Create
            validEvents.add(createEvent.eventId)
            // Trusted keys by address, starting with the creator's; key mismatches for a known
            // address are rejected in the admission loop.
            val keys = linkedMapOf<String, IdentityKey>(createEvent.author to createBody.creator.identityKey)
            /**
             * Keyed by admission event id; the creator's admission is the create event itself.
             */
            val admissions = linkedMapOf<String, Admission>(
                createEvent.eventId to Admission(createBody.creator, createEvent.eventId, createEvent.timestamp),
            )
            val chain = mutableListOf(createEvent.author)

            // admin chain: handovers signed by the admin of the current epoch, oldest first. Admissions
            // can make a handover target known, so handovers and admissions repeat until nothing changes.
            var changed = true
            /**
             * Fixed-point loop. It ends because a pass sets changed only when it adds a chain
             * entry or a not-yet-seen admission, and each event can be taken at most once.
             */
            while (changed) {
                changed = false
                while (true) {
                    // A handover is consumed once, since its adminEpoch no longer equals
                    // chain.size - 1 after the chain grows. Of rival handovers for one epoch, the
                    // earliest in sorted order wins.
                    val h = parsed.firstOrNull { (e, b) ->
                        b is Body.Handover && b.adminEpoch == chain.size - 1 &&
                            e.author == chain[chain.size - 1] && b.newAdmin in keys && verified(e, keys)
                    }
                    if (h == null) break
                    chain.add(h.second.let { it as Body.Handover }.newAdmin)
                    validEvents.add(h.first.eventId)
                    changed = true
                }

                // admissions: author is an admin at its epoch (or an open-join member), verifies under the
                // trusted key for that author, and the admitted identity's operational key must match
                // the one we already trust for that AddressName (if any)
                val settingsNow = validSettings(createEvent, createBody, parsed, chain, keys)
                // settingsNow reflects the chain as of this pass; a later pass recomputes it after
                // new handovers.
                for ((e, b) in parsed) {
                    // Already accepted admissions are skipped, so re-running the loop never
                    // re-adds them or flips changed.
                    if (b !is Body.Admit || e.eventId in admissions) continue
                    if (!verified(e, keys)) continue
                    // Authorize by the author's epoch when given, else as an open join: the author must
                    // already be admitted and not removed before this admission, viaSettingsEventId must
                    // name a valid OPEN-join settings epoch, and no other settings change may precede it.
                    val adminAt = if (b.adminEpoch >= 0) isAdminAt(chain, b.adminEpoch, e.author)
                        else admissions.values.any { it.identity.addressName == e.author && !removedBefore(it, e, parsed, chain, keys) } &&
                            openJoinAllowed(b.viaSettingsEventId, e.timestamp, settingsNow)
                    if (!adminAt) continue
                    // first-binding-wins: a new event may not rebind a known AddressName to another key
                    val trusted = keys[b.member.addressName]
                    if (trusted != null && trusted != b.member.identityKey) continue
                    keys[b.member.addressName] = b.member.identityKey
                    admissions[e.eventId] = Admission(b.member, e.eventId, e.timestamp)
                    validEvents.add(e.eventId)
                    changed = true
                }
            }

            // group settings: effective = latest valid Settings; absent any, the create settings
            // are epoch 0.
            val settingsEpochs = validSettings(createEvent, createBody, parsed, chain, keys)
            for (s in settingsEpochs) validEvents.add(s.eventId)
            /**
             * Never empty because element 0 is the create settings, so last() cannot throw.
             */
            val cur = settingsEpochs.last()

            // removals: by the target itself (LEFT) or by the admin at the given epoch, naming the
            // target's own admission; the current admin can't be removed
            val removals = LinkedHashMap<String, GroupEvent>()
            for ((e, b) in parsed) {
                if (b !is Body.Remove || !verified(e, keys)) continue
                val adm = admissions[b.admissionEventId] ?: continue
                if (adm.identity.addressName != b.target) continue
                // Removals naming the current admin are skipped, so the admin's admissions always
                // survive into members.
                if (b.target == chain.last()) continue
                val authorized = if (b.reason == RemoveReason.LEFT) e.author == b.target
                    else isAdminAt(chain, b.adminEpoch, e.author)
                if (!authorized) continue
                // Keyed by admission event id; a later valid removal of the same admission
                // replaces the earlier one.
                removals[b.admissionEventId] = e
                validEvents.add(e.eventId)
            }

            // members: admissions without an accepted removal
            val members = LinkedHashMap<String, Member>()
            for (a in admissions.values) {
                // Members are keyed by address, so when an address has several surviving
                // admissions, the one inserted last wins.
                if (a.eventId in removals) continue
                members[a.identity.addressName] = Member(a.identity, a.eventId, a.at)
            }
            // the current admin is always a member (belt & braces)
            if (chain.last() !in members) {
                admissions.values.lastOrNull { it.identity.addressName == chain.last() }?.let {
                    members[chain.last()] = Member(it.identity, it.eventId, it.at)
                }
            }
            // accepted removals of addresses that are not members now, keyed by address
            val orphanRemovals = removals.filter { (adId, _) ->
                val a = admissions[adId]
                // Every removal key came from an existing admission, so getValue below cannot
                // throw. When two removals map to one address, the later one is kept.
                a == null || a.identity.addressName !in members
            }.mapKeys { (adId, _) -> admissions.getValue(adId).identity.addressName }

            // group picture: newest-wins by (adminEpoch, timestamp, eventId)
            val picture = parsed.filter { (e, b) ->
                b is Body.Picture && isAdminAt(chain, b.adminEpoch, e.author) && verified(e, keys)
            }.maxWithOrNull(compareBy({ it.second.let { b -> (b as Body.Picture).adminEpoch } }, { it.first.timestamp }, { it.first.eventId }))
                ?.also { validEvents.add(it.first.eventId) }

            // delete: by the admin at the given epoch
            val delete = parsed.firstOrNull { (e, b) ->
                b is Body.Delete && isAdminAt(chain, b.adminEpoch, e.author) && verified(e, keys)
            }?.first
            delete?.let { validEvents.add(it.eventId) }

            // admin's recency: newest timestamp among this admin's valid events (including their handover-in)
            val handoverIn = parsed.lastOrNull { (e, b) -> b is Body.Handover && b.adminEpoch == chain.size - 2 && b.newAdmin == chain.last() && e.eventId in validEvents }
            /**
             * This counts every event by the current admin that verifies, of any body type,
             * whether or not it was accepted. Example: admin events at 100 and 250 with a
             * handover-in at 300 give 300.
             */
            val adminStateActiveAt = parsed.filter { (e, _) -> e.author == chain.last() && verified(e, keys) }.maxOfOrNull { it.first.timestamp } ?: 0L
            val handoverInEvent = handoverIn?.first

            return GroupState(
                groupId, createEvent.eventId, createEvent.timestamp, createEvent.author, chain.toList(),
                cur.settings, cur.eventId,
                (picture?.second as Body.Picture?)?.jpeg?.takeIf(ByteArray::isNotEmpty),
                picture?.first?.eventId,
                members, keys.toMap(), orphanRemovals, delete,
                maxOf(adminStateActiveAt, handoverInEvent?.timestamp ?: 0L),
                validEvents,
            )
        }

        // SHA-256 over the sorted valid-state event ids (hex-decoded) — the sync state hash.
        fun stateHash(stateEventIds: Collection<String>): String {
            val md = MessageDigest.getInstance("SHA-256")
            // Sorting makes the hash independent of collection order; an empty collection hashes
            // empty input.
            stateEventIds.sorted().forEach { md.update(hexToBytes(it)) }
            return bytesToHex(md.digest())
        }

        // Epochs outside the chain, including negative ones, never authorize.
        private fun isAdminAt(chain: List<String>, epoch: Int, author: String) =
            epoch in chain.indices && chain[epoch] == author

        /** Verify an event under the operational key trusted for its author. */
        private fun verified(e: GroupEvent, keys: Map<String, IdentityKey>) =
            keys[e.author]?.let { e.verify(it) } ?: false

        /** Whether a Remove of [admission] that the removals below accept sorts before [e]. */
        private fun removedBefore(
            admission: Admission, e: GroupEvent, parsed: List<Pair<GroupEvent, Body>>,
            chain: List<String>, keys: Map<String, IdentityKey>,
        ) = parsed.takeWhile { it.first !== e }.any { (r, b) ->
            b is Body.Remove && b.admissionEventId == admission.eventId && b.target == admission.identity.addressName &&
                b.target != chain.last() && verified(r, keys) &&
                (if (b.reason == RemoveReason.LEFT) r.author == b.target else isAdminAt(chain, b.adminEpoch, r.author))
        }

        private class SettingsAt(val eventId: String, val settings: GroupSettings, val at: Long)

        /** All VALID Settings epochs, ordered; element 0 is the create settings (epoch 0). */
        private fun validSettings(
            create: GroupEvent, createBody: Body.Create, parsed: List<Pair<GroupEvent, Body>>,
            chain: List<String>, keys: Map<String, IdentityKey>,
        ): List<SettingsAt> = buildList {
            add(SettingsAt(create.eventId, createBody.settings, create.timestamp))
            /**
             * Settings are ordered by (adminEpoch, timestamp, eventId), so a higher epoch outranks
             * a later timestamp at a lower epoch. The create settings stay at index 0 regardless.
             */
            parsed.filter { (e, b) -> b is Body.Settings && isAdminAt(chain, b.adminEpoch, e.author) && verified(e, keys) }
                .sortedWith(compareBy({ it.second.let { b -> (b as Body.Settings).adminEpoch } }, { it.first.timestamp }, { it.first.eventId }))
                .forEach { (e, b) -> add(SettingsAt(e.eventId, (b as Body.Settings).settings, e.timestamp)) }
        }

        /** An open self-admit is authored by a current member, so only openness and revocation matter. */
        private fun openJoinAllowed(viaSettingsEventId: String, admitAt: Long, settings: List<SettingsAt>): Boolean {
            // Index 0 is the create event, so open settings given at creation can authorize joins.
            val ref = settings.indexOfFirst { it.eventId == viaSettingsEventId }
            if (ref < 0) return false
            val current = settings[ref].settings
            if (current.joinMode != GroupJoinMode.OPEN) return false
            // Each Settings after the referenced one must either keep the same open link (OPEN
            // with the same secretHex) or be no earlier than the admission. Example: open S1,
            // admit at t=200; a closing S2 at t=150 rejects the admit, a closing S2 at t=250 does
            // not.
            return settings.drop(ref + 1).all { e ->
                // still the SAME open link = key rotation; any other change only revokes admits
                // that come after it
                (e.settings.joinMode == GroupJoinMode.OPEN && e.settings.secretHex == current.secretHex) ||
                    e.at >= admitAt
            }
        }
    }
}
