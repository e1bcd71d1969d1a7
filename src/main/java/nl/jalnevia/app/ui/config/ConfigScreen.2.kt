package nl.jalnevia.app.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.SecretType

// Security section of the configuration screen: unlock, PIN, destruct code,
// biometrics, lock delay and call settings.
@Composable
private fun ColumnScope.ConfigSecuritySection(
    hasPin: Boolean,
    requireUnlock: Boolean,
    lockDelayMinutes: Int,
    onRequireUnlockChanged: (Boolean) -> Unit,
    showPinDialog: MutableState<Boolean>,
    destructType: SecretType?,
    showDestructDialog: MutableState<Boolean>,
    showChangeDestructDialog: MutableState<Boolean>,
    biometricsEnabled: Boolean,
    onBiometricsChanged: (Boolean) -> Unit,
    biometricsAvailable: Boolean,
    onLockDelayChanged: (Int) -> Unit,
    onLockDelaySaved: (Int) -> Unit,
    answerCallsRequireUnlock: Boolean,
    onAnswerCallsChanged: (Boolean) -> Unit,
    showCallerWhileLocked: Boolean,
    onShowCallerChanged: (Boolean) -> Unit,
) {
    Text("Require a PIN or password (with optional biometrics on top) to open JalneVia.", style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
        Checkbox(
            checked = requireUnlock,
            onCheckedChange = { onRequireUnlockToggled(hasPin, onRequireUnlockChanged, showPinDialog, it) },
        )
        Text("Require unlock to open JalneVia")
    }
    // Shown whenever a PIN exists, even with unlock turned off.
    if (hasPin) TextButton(onClick = { showPinDialog.value = true }, modifier = Modifier.padding(top = 4.dp)) {
        Text("Change PIN/password")
    }
    // Destruct code controls appear only while unlock is required; turning unlock off hides them
    // without changing destructType here.
    if (requireUnlock) {
        Text("Destruct code", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
        Text(
            "A second PIN or password. Entered instead of your own at the lock screen, it deletes everything — contacts, chats, groups, settings, automatic backups — and your contacts remove you. JalneVia then opens empty, as if just installed. This can't be undone.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 4.dp)) {
            TextButton(onClick = { showDestructDialog.value = true }) {
                Text(if (destructType == null) "Set destruct code" else "Change destruct code")
            }
            // Remove is offered only when a destruct code is set, and it opens
            // showChangeDestructDialog.
            if (destructType != null) {
                TextButton(onClick = { showChangeDestructDialog.value = true }) { Text("Remove") }
            }
        }
    }
    // Biometrics, lock delay and call options are hidden while unlock is off; their stored values
    // are left as they are.
    if (requireUnlock) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            // Disabled when biometrics are unavailable, but it still reflects biometricsEnabled,
            // so it can show checked and greyed out.
            Checkbox(
                checked = biometricsEnabled,
                onCheckedChange = onBiometricsChanged,
                enabled = biometricsAvailable,
            )
            Column {
                Text("Also allow biometrics (fingerprint/face)")
                if (!biometricsAvailable) {
                    Text(
                        "Not available — no biometrics enrolled on this device",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Keyed on lockDelayMinutes, so typed text survives recomposition but resets to the stored
        // value whenever that value changes upstream, for example after a save.
        val lockDelayState = remember(lockDelayMinutes) { mutableStateOf(lockDelayMinutes.toString()) }
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
            OutlinedTextField(
                value = lockDelayText(lockDelayState),
                onValueChange = { setLockDelayText(lockDelayState, it.filter { ch -> ch.isDigit() }) },
                modifier = Modifier.width(160.dp),
                label = { Text("Lock after (min)") },
            )
            // Typing only changes the local text; the delay is handed to onLockDelayChanged and
            // onLockDelaySaved only through this button.
            Button(onClick = { onLockDelaySave(onLockDelayChanged, onLockDelaySaved, lockDelayState) }) { Text("Save") }
        }
        Text(
            "0 = lock immediately when closed. Message previews in notifications follow " +
                "the \"Show message preview\" setting under Thread list, below.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            Checkbox(checked = answerCallsRequireUnlock, onCheckedChange = onAnswerCallsChanged)
            Text("Require unlock to answer calls")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = showCallerWhileLocked, onCheckedChange = onShowCallerChanged)
            Column {
                Text("Show caller name and picture while locked")
                Text(
                    "When off, an incoming call shows only \"JalneVia\" until you unlock.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
