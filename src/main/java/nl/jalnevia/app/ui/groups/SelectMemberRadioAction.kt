/*
 * Radio click handler with the same effect as the row click: it stores the member's addressName in
 * chosen.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.runtime.MutableState
import nl.jalnevia.app.data.db.GroupMemberEntity

/** Radio `onClick` handler for [AdminLeaveMemberItem]. */
internal class SelectMemberRadioAction(
    private val member: GroupMemberEntity,
    private val chosen: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        chosen.value = member.addressName
    }
}
