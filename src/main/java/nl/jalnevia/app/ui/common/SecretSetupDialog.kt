/*
 * Shows a dialog where the user picks PIN or password, types the secret twice and saves it once it
 * passes the length or password rule and both fields match. Choice and field text are kept as
 * remembered state. Every keystroke passes through sanitize, and switching type clears both
 * fields. onSave receives the chosen type and the typed value.
 */
package nl.jalnevia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.SecretType

/** Max length for typed passwords; PINs are capped by the configured PIN maximum instead. */
const val MAX_SECRET_LENGTH = 255

/**
 * Shared PIN/password choice + two-field entry dialog. The caller decides valid
 * lengths, the extra password rule, and what happens on save.
 */
@Composable
fun SecretSetupDialog(
    title: String,
    pinLengths: IntRange,
    onDismiss: () -> Unit,
    onSave: (SecretType, String) -> Unit,
    passwordValid: (String) -> Boolean = { it.isNotEmpty() },
    explanation: String? = null,
    saveLabel: String = "Save",
) {
    // Remembered so the choice and typed text survive recomposition; the dialog opens on PIN with
    // both fields empty.
    var type by remember { mutableStateOf(SecretType.PIN) }
    var value by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val isPin = type == SecretType.PIN
    // An upper bound at or above MAX_SECRET_LENGTH is shown as open-ended: a range of 4..255 reads
    // "at least 4 digits", while 4..8 reads "4-8 digits".
    val pinLabel = if (pinLengths.last >= MAX_SECRET_LENGTH) {
        "PIN (at least ${pinLengths.first} digits)"
    } else {
        "PIN (${pinLengths.first}-${pinLengths.last} digits)"
    }
    // A PIN is judged only by length, because sanitize has already removed non-digits. A password
    // goes to the caller's rule, which by default only requires it to be non-empty.
    val valid = if (isPin) value.length in pinLengths else passwordValid(value)
    // Save needs an exact match as well. With pinLengths 4..8, "1234" typed in both fields enables
    // it, but "1234" against "1235" does not.
    val canSave = valid && value == confirm
    // Typing stops at this length: the range's upper bound for PINs and MAX_SECRET_LENGTH for
    // passwords.
    val maxLength = if (isPin) pinLengths.last else MAX_SECRET_LENGTH

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(type, value) }, enabled = canSave) { Text(saveLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (explanation != null) {
                    Text(explanation, style = MaterialTheme.typography.bodySmall)
                }
                Column(Modifier.selectableGroup()) {
                    // Clicking a row clears both fields, so text typed under one type's filter and
                    // cap is never checked against the other type's rules.
                    for ((option, label) in listOf(SecretType.PIN to pinLabel, SecretType.PASSWORD to "Password")) {
                        Row(
                            Modifier.fillMaxWidth().selectable(
                                selected = type == option,
                                role = Role.RadioButton,
                                onClick = { type = option; value = ""; confirm = "" },
                            ),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The click handler is null so the whole row, through selectable, is
                            // the single touch target and announces itself as a radio button.
                            RadioButton(selected = type == option, onClick = null)
                            Text(label, Modifier.padding(start = 8.dp, top = 12.dp))
                        }
                    }
                }
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = sanitize(isPin, maxLength, it) },
                    label = { Text(if (isPin) "PIN" else "Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (isPin) KeyboardType.NumberPassword else KeyboardType.Password,
                    ),
                    isError = false,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The mismatch error appears only once something is typed in the confirm field, so
                // an empty confirm field is not flagged.
                OutlinedTextField(
                    value = confirm,
                    onValueChange = { confirm = sanitize(isPin, maxLength, it) },
                    label = { Text(if (isPin) "Confirm PIN" else "Confirm password") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (isPin) KeyboardType.NumberPassword else KeyboardType.Password,
                    ),
                    isError = confirm.isNotEmpty() && value != confirm,
                    modifier = Modifier.fillMaxWidth(),
                )
                // This hint is shown only while password is chosen.
                if (!isPin) {
                    Text(
                        "Hint idea: take the first letter of every word in a line from a favorite song, add \"@JalneVia\" — e.g. \"Never gonna give you up\" → Nggyu@JalneVia.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * For PINs, non-digits are filtered out before truncating, so they never use up length:
 * "12a34567890" with maxLength 8 becomes "12345678". Passwords are only truncated.
 */
private fun sanitize(isPin: Boolean, maxLength: Int, input: String): String =
    if (isPin) input.filter { it.isDigit() }.take(maxLength) else input.take(maxLength)
