/*
 * Holds a contacts map and group memberships so that callers can get a person's name from an
 * address alone.
 */
package nl.jalnevia.app

import androidx.compose.runtime.State
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.GroupMemberEntity

class PersonNameLookup(
    private val contactsByAddress: Map<String, ContactEntity>,
    private val groupMemberships: State<List<GroupMemberEntity>>,
) {
    /**
     * The State object is passed through, not its current value.
     */
    operator fun invoke(address: String): String =
        personName(contactsByAddress, groupMemberships, address)
}
