/*
 * Row click handler that selects a member by writing its addressName into the shared chosen state.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.runtime.MutableState
import nl.jalnevia.app.data.db.GroupMemberEntity

/** Tap-a-row handler for [AdminLeaveMemberItem]. */
internal class SelectMemberAction(
    private val member: GroupMemberEntity,
    private val chosen: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        chosen.value = member.addressName
    }
}
