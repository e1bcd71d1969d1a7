package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.GroupMemberEntity

// Validates the edited settings, stores the first error found, and saves only when there is none.
private fun settingsSaveAction(
    entity: GroupEntity,
    onSave: (GroupSettingsEdit) -> Unit,
    daysState: MutableState<String>,
    endDaysState: MutableState<String>,
    nameState: MutableState<String>,
    daysEnabledState: MutableState<Boolean>,
    endEnabledState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    descriptionState: MutableState<String>,
    joinModeState: MutableState<GroupJoinMode>,
) {
    // toIntOrNull gives null for an empty field, which the range checks below treat as invalid.
    val newDays = daysState.value.toIntOrNull()
    val newEndDays = endDaysState.value.toIntOrNull()
    val error =
        when {
            nameState.value.isBlank() -> "The group needs a name."
            daysEnabledState.value && (newDays == null || newDays !in 1..365) -> "Days away: pick 1 to 365."
            endEnabledState.value && (newEndDays == null || newEndDays !in 1..365) -> "End date: pick 1 to 365 days."
            // newEndDays is non-null here because the branch above already rejected a null value
            // when the end date is on. For example, 30 days is 30 × 86,400,000 = 2,592,000,000 ms
            // after createdAt.
            endEnabledState.value &&
                entity.createdAt + newEndDays!! * 86_400_000L <= System.currentTimeMillis() ->
                "That end date has already passed — pick more days."
            else -> null
        }
    // The error is cleared on a valid save, so a message left over from an earlier attempt
    // disappears.
    errorState.value = error
    if (errorState.value == null) {
        // When absence is off, an unparsable day count falls back to the stored value. A disabled
        // end date is always saved as 0.
        onSave(
            GroupSettingsEdit(
                name = nameState.value.trim(),
                description = descriptionState.value.trim(),
                joinMode = joinModeState.value,
                absenceEnabled = daysEnabledState.value,
                absenceDays = newDays ?: entity.absenceDays,
                endEnabled = endEnabledState.value,
                endDays = if (endEnabledState.value) (newEndDays ?: 0) else 0,
            ),
        )
    }
}

@Composable
private fun DaysField(
    value: String,
    label: String,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { input -> onChange(input.filter(Char::isDigit).take(3)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(200.dp),
    )
}

/** Pick contacts to invite to the group. */
@Composable
private fun InviteDialog(
    candidates: List<ContactEntity>,
    onDismiss: () -> Unit,
    onInvite: (List<String>) -> Unit,
) {
    // Holds addressName values. remember keeps the picks across recompositions while the dialog is
    // shown.
    val picked = remember { mutableStateListOf<String>() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { inviteDialogTitleText() },
        text = {
            inviteDialogBody(candidates, picked)
        },
        confirmButton = { inviteDialogConfirm(onInvite, picked) },
        dismissButton = { inviteDialogDismiss(onDismiss) },
    )
}

@Composable
private fun inviteDialogBody(
    invitable: List<ContactEntity>,
    picked: SnapshotStateList<String>,
) {
    if (invitable.isEmpty()) {
        inviteDialogEmptyText()
    } else {
        // The height cap keeps a long contact list scrolling inside the dialog.
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
            // addressName is the item key, so it must be unique among the candidates. LazyColumn
            // rejects duplicate keys.
            items(invitable, key = { it.addressName }) { contact ->
                inviteDialogItem(contact, picked)
            }
        }
    }
}

@Composable
private fun inviteDialogConfirm(
    onInvite: (List<String>) -> Unit,
    picked: SnapshotStateList<String>,
) {
    TextButton(
        onClick = { onInvite(picked.toList()) },
        enabled = picked.isNotEmpty(),
    ) {
        inviteDialogConfirmText()
    }
}

@Composable
private fun inviteDialogDismiss(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        inviteDialogDismissText()
    }
}

@Composable
private fun inviteDialogEmptyText() {
    Text("All your contacts are already in this group, or you have no confirmed contacts yet.")
}

@Composable
private fun inviteDialogTitleText() {
    Text("Invite to the group")
}

@Composable
private fun inviteDialogConfirmText() {
    Text("Invite")
}

@Composable
private fun inviteDialogDismissText() {
    Text("Cancel")
}

@Composable
private fun inviteDialogItem(
    contact: ContactEntity,
    picked: SnapshotStateList<String>,
) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // A box only reports true while unchecked, so an address is not added twice.
        Checkbox(checked = contact.addressName in picked, onCheckedChange = { on ->
            if (on) picked += contact.addressName else picked -= contact.addressName
        })
        Spacer(Modifier.width(8.dp))
        Text(contact.addressName)
    }
}

@Composable
private fun AdminLeaveDialog(
    candidates: List<GroupMemberEntity>,
    labels: Map<String, MemberLabel>,
    onDismiss: () -> Unit,
    onHandOverAndLeave: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // Null until a member is chosen.
    val selected = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { adminLeaveDialogTitleText() },
        text = {
            adminLeaveDialogText(candidates, labels, selected)
        },
        confirmButton = { adminLeaveDialogButtons(onDelete, candidates, onHandOverAndLeave, selected) },
        dismissButton = { adminLeaveDialogDismiss(onDismiss) },
    )
}

@Composable
private fun adminLeaveDialogTitleText() {
    Text("You're the admin of this group")
}
