package nl.jalnevia.app.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.ui.common.RightAlignedButton

// Confirms removal of the destruct code: closes the dialog, removes the code and reports it.
@Composable
private fun DestructButton(
    onDestruct: () -> Unit,
    onMessage: (String) -> Unit,
    visible: MutableState<Boolean>
) {
    TextButton(onClick = {
        visible.value = false
        onDestruct()
        onMessage("Destruct code removed")
    }) {
        Text("Remove")
    }
}

// Called with the cropped image: clears the pending picture, stores the result and reports it.
private fun savePicture(
    onPictureSaved: (ByteArray) -> Unit,
    onMessage: (String) -> Unit,
    pendingPicture: MutableState<ByteArray?>,
    cropped: ByteArray
) {
    // Cleared before the callback, so the pending picture is gone even if saving throws.
    pendingPicture.value = null
    onPictureSaved(cropped)
    onMessage("Profile picture saved")
}

// Called when a secret dialog is confirmed: closes the dialog and saves the secret in the background.
private fun saveSecret(
    scope: CoroutineScope,
    dialogVisible: MutableState<Boolean>,
    onMessage: (String) -> Unit,
    onSaveSecret: suspend (SecretType, String) -> String,
    type: SecretType,
    secret: String
) {
    // The dialog closes at once, without waiting for the save; the message shown is whatever text
    // onSaveSecret returns.
    dialogVisible.value = false
    scope.launch {
        onMessage(onSaveSecret(type, secret))
    }
}

/**
 * Shows the version and last check, the auto-check toggle, and the days field, which appears only
 * while auto-check is on.
 */
@Composable
private fun UpdateSection(
    currentVersion: String?,
    lastCheckAt: Long?,
    autoCheck: Boolean,
    autoCheckDays: Int,
    onCheckNow: () -> Unit,
    onAutoCheckChange: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
    onDaysSaved: (Int) -> Unit
) {
    // With no server version this part is empty; with no last check a "not checked yet" note is
    // shown.
    val server = currentVersion?.let { " · JalneVia Pulse $it" }.orEmpty()
    val last = lastCheckAt?.let { " · last checked ${formatDate(it)}" } ?: " · not checked yet"
    Text("JalneVia 0.20.211$server$last", style = MaterialTheme.typography.bodySmall)
    Row(
        Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = autoCheck, onCheckedChange = onAutoCheckChange)
        Text("Check for new versions automatically")
    }
    if (autoCheck) {
        // Keyed on autoCheckDays, so the field resets to the stored value whenever that value
        // changes; otherwise an unsaved edit survives recomposition.
        var text by remember(autoCheckDays) { mutableStateOf(autoCheckDays.toString()) }
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = text,
                // Digits only, at most three
                onValueChange = { t -> text = t.filter { c -> c.isDigit() }.take(3) },
                modifier = Modifier.width(160.dp),
                label = { Text("Days") }
            )
            Button(onClick = {
                val days = text.toIntOrNull()?.takeIf { day -> day in 1..365 }
                if (days == null) {
                    onMessage("Enter a number of days from 1 to 365")
                } else {
                    onDaysSaved(days)
                    onMessage("Update check saved")
                }
            }) { Text("Save") }
        }
        Text(
            "JalneVia checks when you open it and the last check is at least this many days old. Only one small file is fetched from updates.example; nothing about you is sent.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Shown whether or not auto-check is on.
    RightAlignedButton("Check now", Modifier.padding(top = 8.dp), onCheckNow)
}
