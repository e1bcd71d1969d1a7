package nl.jalnevia.app.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import nl.jalnevia.app.data.RetryTimeUnit

// Dialog button helpers, the time unit selector, the date formatter and the small
// state setters of the config screen.

@Composable
private fun confirmPickedApp(
    selectedPackage: MutableState<String?>,
    currentPackage: String,
    onPicked: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm is enabled only when an app is selected and it differs from the current one, so
    // re-picking the current app is not offered as a change.
    TextButton(
        onClick = {
            onConfirmClick(onPicked, onDismiss, selectedPackage)
        },
        enabled = notificationAppPickerDialogSelected(selectedPackage) != null && notificationAppPickerDialogSelected(selectedPackage) != currentPackage
    ) {
        ConfigScreenLabels.confirmLabel()
    }
}

/**
 * The dialog always closes, and onPicked runs before it, and only when a package is selected.
 */
private fun onConfirmClick(onPicked: (String) -> Unit, onDismiss: () -> Unit, selectedPackage: MutableState<String?>) {
    val it = notificationAppPickerDialogSelected(selectedPackage)
    if (it != null) {
        onPicked(it)
    }
    onDismiss()
}

@Composable
private fun dismissPickerButton(
    onDismiss: () -> Unit,
) {
    TextButton(onClick = onDismiss) {
        ConfigScreenLabels.dismissLabel()
    }
}

@Composable
private fun TimeUnitSelector(
    selected: RetryTimeUnit,
    onSelect: (RetryTimeUnit) -> Unit,
) {
    // selectableGroup lets accessibility services treat the units as one radio group.
    Row(modifier = Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        RetryTimeUnit.entries.forEach { item ->
            Row(
                modifier = Modifier.selectable(
                    selected = item == selected,
                    onClick = {
                        onSelect(item)
                    },
                    role = Role.RadioButton
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so the row's selectable handles the tap, giving one click target
                // and one announced radio role.
                RadioButton(selected = item == selected, onClick = null)
                Text(text = item.label, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The day is taken in the device's time zone, so the same millis can show a different date on
 * another device; epochMillis 0 in UTC prints "1 Jan 1970", with the month name in the default
 * locale.
 */
private fun formatDate(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis)
    .atZone(ZoneId.systemDefault())
    .format(DateTimeFormatter.ofPattern("d MMM yyyy"))

private fun setStringValue(state: MutableState<String>, it: String) {
    state.value = it
}

private fun setStringValue2(state: MutableState<String>, it: String) {
    state.value = it
}

private fun setStringValue3(state: MutableState<String>, it: String) {
    state.value = it
}

private fun setUnitValue(state: MutableState<RetryTimeUnit>, it: RetryTimeUnit) {
    state.value = it
}

private fun setStringValue4(state: MutableState<String>, it: String) {
    state.value = it
}

private fun setUnitValue2(state: MutableState<RetryTimeUnit>, it: RetryTimeUnit) {
    state.value = it
}

private fun setStringValue5(state: MutableState<String>, it: String) {
    state.value = it
}

private fun setStringValue6(state: MutableState<String>, it: String) {
    state.value = it
}

private fun setCertificateBytes(state: MutableState<ByteArray?>, it: ByteArray?) {
    state.value = it
}

private fun setPickedApp(state: MutableState<String?>, it: String?) {
    state.value = it
}
