package nl.jalnevia.app.ui.groups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.ui.common.ProfileAvatar

/**
 * The supporting line joins the Admin and Hidden tags with " · " and is omitted when neither
 * applies.
 */
@Composable
private fun MemberRow(
    label: MemberLabel,
    member: GroupMemberEntity,
    canAct: Boolean,
    working: Boolean,
    onSetHidden: (Boolean) -> Unit,
    onRemove: () -> Unit,
    onSetAdmin: () -> Unit,
) {
    // Expanded state belongs to this row alone and survives recomposition, but resets if the row
    // leaves composition.
    var menu by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text(label.name) },
        leadingContent = { ProfileAvatar(label.picturePath, size = 36.dp) },
        supportingContent = {
            val tags = listOfNotNull(
                if (member.isAdmin) "Admin" else null,
                if (member.hiddenByMe) "Hidden by you" else null,
            )
            if (tags.isNotEmpty()) Text(tags.joinToString(" · "))
        },
        trailingContent = {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, null) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The hide toggle is offered only for non-admins, so an admin's messages can't be
                // hidden from this menu. Each item passes the flipped hiddenByMe value.
                if (!member.isAdmin) {
                    // Every item closes the menu before invoking its callback, so the menu never
                    // stays open while the action runs.
                    DropdownMenuItem(
                        text = { Text(if (member.hiddenByMe) "Show their messages" else "Hide their messages") },
                        onClick = { menu = false; onSetHidden(!member.hiddenByMe) },
                    )
                }
                // Member management options are only offered when the viewer may act on members.
                if (canAct) {
                    DropdownMenuItem(
                        text = { Text("Remove from group") },
                        onClick = { menu = false; onRemove() },
                    )
                    DropdownMenuItem(
                        text = { Text("Make admin") },
                        onClick = { menu = false; onSetAdmin() },
                    )
                }
            }
        },
    )
}
