/*
 * Builds the admin-facing parts of the group info screen: a save step that checks edited settings
 * before passing them on, a dialog for an admin who leaves, and the settings form. Edited values
 * live in Compose state, held either by the caller or by the form itself. Each check reads that
 * state, and only an edit with no error reaches the onSave callback. In the form, the edit is
 * rebuilt and validated on every recomposition, so the save button and the end date preview follow
 * each keystroke.
 */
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
    // Empty or non-numeric text gives null, which the checks below treat as invalid when the
    // matching switch is on; for example "7a" fails and "7" passes.
    val newDays = daysState.value.toIntOrNull()
    val newEndDays = endDaysState.value.toIntOrNull()
    val error =
        when {
            // The branches run top to bottom and the first match wins, so a blank name hides any
            // day errors and only one message is stored at a time.
            nameState.value.isBlank() -> "The group needs a name."
            daysEnabledState.value && (newDays == null || newDays !in 1..365) -> "Days away: pick 1 to 365."
            endEnabledState.value && (newEndDays == null || newEndDays !in 1..365) -> "End date: pick 1 to 365 days."
            // The !! relies on the branch above: with the end date on, a null count has already
            // matched there. The end is creation time plus whole days in milliseconds; for example
            // 30 days adds 30 × 86,400,000 = 2,592,000,000 ms, and an end at or before now is
            // rejected.
            endEnabledState.value &&
                entity.createdAt + newEndDays!! * 86_400_000L <= System.currentTimeMillis() ->
                "That end date has already passed — pick more days."
            else -> null
        }
    // The error is written even when it is null, which clears a message left from an earlier
    // failed attempt.
    errorState.value = error
    if (errorState.value == null) {
        // Name and description are trimmed only here, after the blank check. With absence days off
        // and the field unparseable, the stored absenceDays is kept, while a disabled end date
        // always saves 0 days.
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
private fun AdminLeaveDialog(
    candidates: List<GroupMemberEntity>,
    labels: Map<String, MemberLabel>,
    onDismiss: () -> Unit,
    onHandOverAndLeave: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // Holds the picked string, null until one is chosen; remember keeps it across recompositions,
    // but it resets when the dialog leaves composition. The same state object goes to the body and
    // to the confirm buttons, so a pick made in the body is what the buttons read.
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
    // Fixed title; the choice between handing over and deleting is made in the body and buttons.
    Text("You're the admin of this group")
}

@Composable
private fun AdminSettings(
    group: GroupEntity,
    dateTimeFormat: java.text.DateFormat,
    onSave: (GroupSettingsEdit) -> Unit,
) {
    // Each field is seeded from group only on first composition, and rememberSaveable keeps edits
    // across recomposition and configuration change, so a later change to group does not reset the
    // form. Numbers are held as text so partial input can be typed.
    var name by rememberSaveable { mutableStateOf(group.name) }
    var description by rememberSaveable { mutableStateOf(group.description) }
    var joinMode by rememberSaveable { mutableStateOf(group.joinMode) }
    var maxUses by rememberSaveable { mutableStateOf(group.maxUses.toString()) }
    var selfDestruct by rememberSaveable { mutableStateOf(group.selfDestructAfterUse) }
    // A lifetime limit ends the group. "Keep the history" decides what survives it.
    var lifetimeEnabled by rememberSaveable { mutableStateOf(group.lifetimeEnabled) }
    var lifetimeDays by rememberSaveable { mutableStateOf(group.lifetimeDays.toString()) }
    // Turns the stored endMode into the on/off value the "Save contents" switch shows.
    var keepHistory by rememberSaveable {
        mutableStateOf(GroupLifetimePolicy.keepsHistory(group.endMode))
    }
    var absenceEnabled by rememberSaveable { mutableStateOf(group.absenceEnabled) }
    var absenceDays by rememberSaveable { mutableStateOf(group.absenceDays.toString()) }

    // Rebuilt on each recomposition from the current field text. Unparseable numbers become 0, and
    // disabled limits force their days to 0 and keepHistory to false, so stale text in a hidden
    // field never reaches the saved edit.
    val edit = GroupSettingsEdit(
        name = name,
        description = description,
        joinMode = joinMode,
        maxUses = maxUses.toIntOrNull() ?: 0,
        selfDestruct = selfDestruct,
        lifetimeEnabled = lifetimeEnabled,
        lifetimeDays = if (lifetimeEnabled) lifetimeDays.toIntOrNull() ?: 0 else 0,
        keepHistory = lifetimeEnabled && keepHistory,
        absenceEnabled = absenceEnabled,
        absenceDays = if (absenceEnabled) absenceDays.toIntOrNull() ?: 0 else 0,
    )
    // The value validate returns drives both the save button and the end date preview below; null
    // means the edit may be saved.
    val error = edit.validate()

    Text("Settings", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = { Text("Group name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = description,
        onValueChange = { description = it },
        label = { Text("Description (optional)") },
        maxLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )

    Text("Joining the group", style = MaterialTheme.typography.bodyMedium)
    // One row per join mode, in declaration order. Rows for one-shot modes stay visible, but their
    // radio buttons are disabled and their labels dimmed.
    GroupJoinMode.entries.forEach { mode ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            RadioButton(
                selected = joinMode == mode,
                onClick = { joinMode = mode },
                // One-shot modes can't be picked from here.
                enabled = !mode.isOneShot,
            )
            val label = joinModeLabel(mode)
            Text(
                if (mode.isOneShot) "$label (a new group)" else label,
                modifier = Modifier.padding(start = 8.dp),
                color = if (mode.isOneShot) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
        }
    }
    Text(
        "The cover posts show everyone the group is there. The real one only " +
            "opens to those with the code: through the app first, then on a " +
            "regular QR as a fallback.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The use count and the self-destruct switch appear only while ONE_SHOT is the selected mode.
    if (joinMode == GroupJoinMode.ONE_SHOT) {
        OutlinedTextField(
            value = maxUses,
            onValueChange = { maxUses = it.filter(Char::isDigit).take(4) },
            label = { Text("Valid uses") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Self-destruct")
                Text(
                    "After all uses are gone, the messages wipe themselves.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(checked = selfDestruct, onCheckedChange = { selfDestruct = it })
        }
    }

    Text("Limits", style = MaterialTheme.typography.bodyMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Group lifetime")
            Text(
                "The day that begins it is day 1, and the group ends at 23:59 that day. " +
                    "So a day-one joiner is here until the day ends.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(checked = lifetimeEnabled, onCheckedChange = { lifetimeEnabled = it })
    }
    // The days field and the history switch are hidden while the lifetime is off, but their state
    // is kept, so turning it back on restores the typed values.
    if (lifetimeEnabled) {
        OutlinedTextField(
            value = lifetimeDays,
            onValueChange = { lifetimeDays = it.filter(Char::isDigit).take(4) },
            label = { Text("Number of days") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Save contents")
                Text(
                    if (keepHistory) {
                        "The history becomes read-only. The key is retained."
                    } else {
                        "The group and its key are deleted. All messages are lost."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Flipping this also swaps the explanation text above, because that text reads
            // keepHistory on each recomposition.
            Switch(checked = keepHistory, onCheckedChange = { keepHistory = it })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Admin absence")
            Text(
                "Delete automatically if you don't send an encrypted ping for this long. " +
                    "A ping leaks nothing about who viewed or decrypted a group.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(checked = absenceEnabled, onCheckedChange = { absenceEnabled = it })
    }
    if (absenceEnabled) {
        OutlinedTextField(
            value = absenceDays,
            onValueChange = { absenceDays = it.filter(Char::isDigit).take(4) },
            label = { Text("Days without a ping") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // The end date the edited lifetime would give.
    if (lifetimeEnabled && error == null) {
        // Formats the end that GroupManager.lifetimeEnd gives for the group with the edited
        // lifetime values applied, taken as milliseconds and wrapped in a Date. It is only built
        // when validate found no error.
        val end = dateTimeFormat.format(
            java.util.Date(GroupManager.lifetimeEnd(group.replacingLifetime(
                lifetimeEnabled = true,
                lifetimeDays = lifetimeDays.toIntOrNull() ?: 0,
                keepHistory = keepHistory,
            ))),
        )
        Text(
            "Also hand the new codes to your allies, otherwise the group ends " +
                "for them earlier. Ends on $end, the end of the day.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // The button passes the edit built in this composition and stays disabled while validate
    // reports an error. Name and description go as typed, without trimming.
    Button(onClick = { onSave(edit) }, enabled = error == null) { Text("Save settings") }
}
