package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.GroupMemberEntity

/** Admin leaves → hand the admin role to someone else (or delete the group if alone). */
@Composable
private fun AdminLeaveDialog(
    members: List<GroupMemberEntity>,
    labels: Map<String, MemberLabel>,
    onDelete: () -> Unit,
    onLeave: (transferTo: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts as null, so Leave stays disabled until a member is tapped; the choice survives
    // recomposition but not the dialog leaving composition.
    val selected = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Leave group?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // With nobody left to take over, deleting is the only way out, so the Leave button
                // is hidden below as well.
                if (members.isEmpty()) {
                    Text("Nobody else is in this group. You can only delete it.")
                } else {
                    Text("Choose who becomes the admin before you leave — or delete the group for everyone.")
                    // Capping the height keeps the buttons on screen; longer member lists scroll
                    // inside the dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        // Keys must be unique within a LazyColumn, so each addressName may appear
                        // only once in members; Compose throws on a repeated key.
                        items(members, key = { it.addressName }) { m ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selected.value = m.addressName }
                                    .padding(vertical = 2.dp),
                            ) {
                                // The row click and the radio button set the same value, so
                                // tapping either selects the member.
                                RadioButton(
                                    selected = selected.value == m.addressName,
                                    onClick = { selected.value = m.addressName },
                                )
                                MemberAvatar(m.addressName, clickable = true, size = 30.dp)
                                Spacer(Modifier.width(8.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        (labels[m.addressName]?.name ?: m.addressName) + if (m.isAdmin) "  (admin)" else "",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    if (!m.alias.isNullOrBlank()) {
                                        Text(
                                            m.addressName,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row {
                // Delete is offered even when there are members to hand the admin role to.
                TextButton(onClick = onDelete) { Text("Delete group", color = MaterialTheme.colorScheme.error) }
                if (members.isNotEmpty()) {
                    // The button is disabled until a member is picked, and let still skips onLeave
                    // while the selection is null, so onLeave always gets a chosen addressName.
                    TextButton(onClick = { selected.value?.let(onLeave) }, enabled = selected.value != null) {
                        Text("Leave")
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
