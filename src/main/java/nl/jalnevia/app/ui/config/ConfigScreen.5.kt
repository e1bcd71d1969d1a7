package nl.jalnevia.app.ui.config

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.push.PushRegistrar
import nl.jalnevia.app.ui.theme.ThemeMode

/**
 * This shares its name with Compose's Row; calls are told apart only by their arguments.
 */
@Composable
private fun Row(mode: ThemeMode, selected: Boolean, onSelect: () -> Unit) {
    // There is no else branch, so a new ThemeMode value will not compile until it gets a label
    // here.
    val label = when (mode) {
        ThemeMode.DARK -> "Dark (default)"
        ThemeMode.LIGHT -> "Light"
        ThemeMode.SYSTEM -> "Follow system"
    }
    RadioOptionRow(label = label, selected = selected, onSelect = onSelect)
}

@Composable
private fun RadioOptionRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // This is Compose's layout Row, not the private three-argument Row above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing null leaves the whole row as the single click and accessibility target, so the
        // button does not take taps of its own or get announced twice.
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * Pick which app receives incoming notifications.
 */
@Composable
private fun NotificationAppPickerDialog(
    apps: List<PushRegistrar.NotificationApp>,
    active: String,
    onSwitch: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Default to whatever is already active; picking another row is the "switch to
    // a different app" action, picking the active one just closes the dialog.
    var selected by remember { mutableStateOf(active) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { if (selected != active) onSwitch(selected) else onDismiss() }) {
                Text("Switch")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Switch notification app") },
        text = {
            // Selectable group so the rows act as one radio group.
            Column(Modifier.selectableGroup()) {
                // With an empty list, or an active package not among the apps, no row is checked,
                // and Switch only dismisses until a row is picked.
                apps.forEach { app ->
                    val label =
                        if (app.packageName == "nl.jalnevia.pulse") "${app.label} (recommended)" else app.label
                    // Keyed on app so each row keeps a stable click lambda.
                    val onSelect = remember(app) { { selected = app.packageName } }
                    RadioOptionRow(
                        label = label,
                        selected = app.packageName == selected,
                        onSelect = onSelect,
                    )
                }
            }
        },
    )
}
