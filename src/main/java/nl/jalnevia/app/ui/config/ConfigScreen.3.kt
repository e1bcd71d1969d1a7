package nl.jalnevia.app.ui.config

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.RetryTimeUnit
import nl.jalnevia.app.ui.common.RightAlignedButton

/** Handles the app-lock toggle; enabling it first shows the confirmation dialog, disabling applies directly */
private fun handleAppLockChange(isEnabled: Boolean, onToggle: (Boolean) -> Unit, showDialog: MutableState<Boolean>, checked: Boolean) {
    // Only an off-to-on change waits for the dialog, so enabling must be finished by whoever
    // handles that dialog. Turning off, or re-checking while already on, calls onToggle at once.
    if (checked && !isEnabled) {
        showDialog.value = true
    } else {
        onToggle(checked)
    }
}

/** Entered app-lock timeout text */
private fun appLockTimeoutText(state: MutableState<String>) = state.value
/** Validates and saves the app-lock timeout value, clamping to non-negative values */
private fun saveAppLockTimeout(onSave: (Int) -> Unit, onSaved: (String) -> Unit, state: MutableState<String>) {
    val text = appLockTimeoutText(state)
    // Empty, non-numeric or out-of-Int-range text gives null, so nothing is saved and no message
    // appears; "-5" is saved as 0.
    text.toIntOrNull()?.let { value ->
        onSave(value.coerceAtLeast(0))
        onSaved("App-lock timeout saved")
    }
}

/** Retry flag; while it is set the saved attempt count is 0 */
private fun isRetryEnabled(state: MutableState<Boolean>) = state.value
private fun setRetryEnabled(state: MutableState<Boolean>, z: Boolean) { state.value = z }
/** Entered retry attempt count text */
private fun retryCountText(state: MutableState<String>) = state.value
private fun retryTimeUnit(state: MutableState<RetryTimeUnit>) = state.value
private fun retryIntervalText(state: MutableState<String>) = state.value
private fun retryIntervalUnit(state: MutableState<RetryTimeUnit>) = state.value
/** Saves the retry settings; the attempt count is stored as 0 while the retry flag is set */
private fun saveRetrySettings(onSave: (RetrySettings) -> Unit, onSaved: (String) -> Unit, enabled: MutableState<Boolean>, countText: MutableState<String>, intervalText: MutableState<String>, timeUnit: MutableState<RetryTimeUnit>, intervalUnit: MutableState<RetryTimeUnit>) {
    // With the flag clear, unparseable text falls back to 1 and anything lower is raised to 1, so
    // "", "0" and "-3" all save 1.
    val retryCount = if (isRetryEnabled(enabled)) {
        0
    } else {
        (retryCountText(countText).toIntOrNull() ?: 1).coerceAtLeast(1)
    }
    // Unparseable text takes the default interval, and the clamp applies after that fallback, so
    // "0" and "-2" both save 1.
    val retryIntervalValue = (retryIntervalText(intervalText).toIntOrNull() ?: RetrySettings.DEFAULT.intervalValue).coerceAtLeast(1)
    // The message is shown only after onSave returns; if onSave throws, no message is shown.
    onSave(RetrySettings(retryCount, retryTimeUnit(timeUnit), retryIntervalValue, retryIntervalUnit(intervalUnit)))
    onSaved("Retry settings saved")
}

/** Entered file size limit text */
private fun fileSizeText(state: MutableState<String>) = state.value
/** Validates and saves the file size limit, clamping values below 1 to 1 */
private fun saveFileSizeLimit(onSave: (Int) -> Unit, onSaved: (String) -> Unit, state: MutableState<String>) {
    val raw = fileSizeText(state)
    // Unparseable text saves nothing; "0" and "-4" are saved as 1.
    raw.toIntOrNull()?.let { limit ->
        onSave(limit.coerceAtLeast(1))
        onSaved("File size limit saved")
    }
}

private fun getFlag(state: MutableState<Boolean>) = state.value
private fun setFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Contact re-fetch section: a checkbox for notifying on name changes plus the
 * "Re-fetch all contact names"/"Re-fetch all contact profile pictures" buttons.
 * Each button also shows a message via [showMessage].
 */
@Composable
fun ColumnScope.ContactRefetchContent(
    onRefetchNames: () -> Unit,
    showMessage: (String) -> Unit,
    onRefetchPictures: () -> Unit,
    notifyOnChange: Boolean,
    onNotifyChange: (Boolean) -> Unit
) {
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = notifyOnChange, onCheckedChange = onNotifyChange)
        Column {
            Text("Notify when a re-fetched name changes")
            Text(
                "Only fires when the name actually changed, not on every re-fetch",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Keyed on both callbacks, so the button keeps the same lambda across recompositions but never
    // holds a stale callback after either one changes.
    val sendRefetchNames = remember(onRefetchNames, showMessage) {
        {
            onRefetchNames()
            showMessage("Re-fetching names for every contact…")
        }
    }
    RightAlignedButton(
        "Re-fetch all contact names",
        Modifier.padding(top = 8.dp),
        sendRefetchNames
    )
    val sendRefetchPictures = remember(onRefetchPictures, showMessage) {
        {
            onRefetchPictures()
            showMessage("Re-fetching profile pictures for every contact…")
        }
    }
    RightAlignedButton(
        "Re-fetch all contact profile pictures",
        Modifier.padding(top = 8.dp),
        sendRefetchPictures
    )
}
