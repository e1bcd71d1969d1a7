/*
 * Draws one selectable row per group member in a lazy list. The row click and the radio button
 * both store the member's addressName in the shared chosen state, and the radio shows as selected
 * when chosen holds that name.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.GroupMemberEntity

/** One row per other member with a radio button, resolving display names via [labels]. */
class AdminLeaveMemberItem(
    private val items: List<GroupMemberEntity>,
    private val chosen: MutableState<String>,
    private val labels: Map<String, MemberLabel>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // The index comes from the lazy list and must lie within items, or this lookup throws.
            val m = items[index]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = SelectMemberAction(m, chosen))
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This handler sets the same value as the row click, so tapping either one selects
                // the member.
                RadioButton(selected = chosen.value == m.addressName, onClick = SelectMemberRadioAction(m, chosen))
                // Shows the fixed text "Member" when labels gives no name for this addressName.
                Text(labels[m.addressName]?.name ?: "Member")
            }
        }
}
