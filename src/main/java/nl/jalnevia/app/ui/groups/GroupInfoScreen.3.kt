package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.text.DateFormat
import java.util.Date
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupJoinMode

// Admin section of the group settings: the editable fields are kept in state and
// saved with the button.
@Composable
private fun AdminSettings(
    entity: GroupEntity,
    dateFormat: DateFormat,
    onSave: (GroupSettingsEdit) -> Unit,
) {
    // Each field is keyed on its own entity value, so a local edit is dropped and reloaded when
    // that value changes, for example after a save comes back.
    var name by remember(entity.name) { mutableStateOf(entity.name) }
    var description by remember(entity.description) { mutableStateOf(entity.description) }
    var joinMode by remember(entity.joinMode) { mutableStateOf(entity.joinMode) }
    var absEnabled by remember(entity.absenceEnabled) { mutableStateOf(entity.absenceEnabled) }
    var absDays by remember(entity.absenceDays) { mutableStateOf(entity.absenceDays.toString()) }
    var lifeEnabled by remember(entity.lifetimeEnabled) { mutableStateOf(entity.lifetimeEnabled) }
    // A stored lifetime of zero or less shows as an empty field rather than "0".
    var lifeDays by remember(entity.lifetimeDays) {
        mutableStateOf(if (entity.lifetimeDays > 0) entity.lifetimeDays.toString() else "")
    }
    var error by remember { mutableStateOf<String?>(null) }

    Text("Group settings (only you, the admin)", style = MaterialTheme.typography.titleSmall)
    // Longer input, including pasted text, is cut to 60 characters without any notice.
    OutlinedTextField(
        value = name, onValueChange = { name = it.take(60) },
        label = { Text("Group name") }, singleLine = true, modifier = Modifier.fillMaxWidth()
    )
    OutlinedTextField(
        value = description, onValueChange = { description = it.take(500) },
        label = { Text("Description (shown to visitors and invite holders)") },
        modifier = Modifier.fillMaxWidth(), maxLines = 3
    )
    Text("Who can join", style = MaterialTheme.typography.labelLarge)
    JoinModeChoice(selected = joinMode, onSelect = { joinMode = it })

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Delete when I'm away")
            Text(
                "If you don't open JalneVia for this many days, the group is deleted for everyone. Only " +
                    "opening the app counts.", style = MaterialTheme.typography.bodySmall
            )
        }
        Switch(checked = absEnabled, onCheckedChange = { absEnabled = it })
    }
    // The hidden field keeps its typed value, so switching back on restores it.
    if (absEnabled) {
        DaysField(value = absDays, label = "Days (1–365)", onChange = { absDays = it })
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = lifeEnabled,
            onCheckedChange = { lifeEnabled = it })
        Column {
            Text("End date")
            Text(
                "The group is deleted for everyone this many days after it was created.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    if (lifeEnabled) {
        DaysField(value = lifeDays, label = "Days after creation (1–365)", onChange = { lifeDays = it })
        // The end date shows only for 1 to 365 days; other or non-numeric input shows no date.
        val d = lifeDays.toIntOrNull()
        if (d != null && d in 1..365) {
            // Long arithmetic keeps large values from overflowing Int: 365 days is 31,536,000,000
            // ms. Every day counts as exactly 24 hours.
            val ends = entity.createdAt + d * 86_400_000L
            Text(
                "Ends on ${dateFormat.format(Date(ends))}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    Button(
        onClick = {
            error = null
            val d = absDays.toIntOrNull()
            val ld = lifeDays.toIntOrNull()
            when {
                // Checks run in order and only the first failure is shown. A disabled setting is
                // saved with 30 away-days or 0 lifetime days, whatever the field holds.
                name.isBlank() -> error = "Group name can't be empty."
                absEnabled && (d == null || d !in 1..365) -> error = "Away-days must be between 1 and 365."
                lifeEnabled && (ld == null || ld !in 1..365) -> error = "End-date days must be between 1 and 365."
                else -> onSave(
                    GroupSettingsEdit(
                        name = name.trim(), description = description.trim(), joinMode = joinMode,
                        absenceEnabled = absEnabled, absenceDays = if (absEnabled) d ?: 30 else 30,
                        lifetimeEnabled = lifeEnabled, lifetimeDays = if (lifeEnabled) ld ?: 0 else 0
                    )
                )
            }
        },
    ) { Text("Save settings") }
}
