package nl.jalnevia.app.ui.groups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.jalnevia.app.data.db.GroupEntity

/** Share button of a group row; the onClick lambda is remembered per
 *  callback and group. */
internal class ShareGroupButton(
    private val onShareGroup: ((String) -> Unit),
    private val group: GroupEntity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on both callback and group, so a new group or callback builds a fresh handler
        // instead of sharing a stale one.
        val onClick = remember(onShareGroup, group) { ShareGroupOnClick(onShareGroup, group) }
        IconButton(onClick = onClick, content = { Icon(Icons.Filled.Share, contentDescription = null) })
    }
}

/** Click handler of the share button: hands the group's id on. */
internal class ShareGroupOnClick(
    private val onShareGroup: ((String) -> Unit),
    private val group: GroupEntity,
) : () -> Unit {
    override fun invoke() = onShareGroup(group.groupId)
}
