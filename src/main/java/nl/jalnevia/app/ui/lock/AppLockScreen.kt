/*
 * Renders a full-screen lock that unlocks either through a strong-biometric system prompt or
 * through a typed PIN or password that a caller-supplied suspend function checks. AppLockScreen
 * picks its starting mode at first composition and, when biometrics apply, launches
 * triggerBiometric once from a LaunchedEffect. Any prompt error flips the shared
 * showCredentialInput state so the text field appears instead. Typed credentials are verified on
 * the composition's coroutine scope, and the verifying flag allows only one check at a time.
 * Success on either path ends in the caller's onUnlocked; the screen never dismisses itself.
 */
package nl.jalnevia.app.ui.lock

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.ui.common.MAX_SECRET_LENGTH

// Shows the system biometric prompt; falls back to credential entry when no activity is available
// or the prompt reports an error (including the negative button).
private fun triggerBiometric(
    activity: FragmentActivity?,
    credentialType: SecretType,
    context: Context,
    onFallbackToCredential: () -> Unit,
    onUnlocked: () -> Unit,
) {
    // BiometricPrompt needs a FragmentActivity, so without one the user goes straight to
    // credential entry.
    if (activity == null) {
        onFallbackToCredential()
        return
    }
    // The negative button label names the same credential kind that the fallback will show.
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock JalneVia")
        .setNegativeButtonText(
            if (credentialType == SecretType.PIN) "Use PIN instead"
            else "Use password instead"
        )
        .build()
    // The main executor runs the callbacks on the UI thread, where the lambdas they call write
    // Compose state.
    val executor = ContextCompat.getMainExecutor(context)
    fun createPrompt(onSuccess: () -> Unit): BiometricPrompt {
        return BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    onSuccess()
                }

                // Every error code, including user cancel and lockout, falls back the same way.
                // onAuthenticationFailed is not overridden, so a rejected finger leaves the prompt
                // open for another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onFallbackToCredential()
                }
            }
        )
    }
    createPrompt { onUnlocked() }.authenticate(promptInfo)
}

/**
 * Only BIOMETRIC_STRONG counts. A device with only weak biometrics, or with nothing enrolled,
 * returns false, and the screen starts at credential entry.
 */
fun isBiometricAvailable(context: Context): Boolean {
    return BiometricManager.from(context).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG
    ) == BiometricManager.BIOMETRIC_SUCCESS
}

@Composable
fun AppLockScreen(
    credentialType: SecretType,
    biometricsEnabled: Boolean,
    onVerifyCredential: suspend (String) -> Boolean,
    onUnlocked: () -> Unit,
    title: String = "JalneVia is locked",
    onCancel: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    // remember caches this check for as long as the composable stays in composition. Enrolling a
    // fingerprint while the screen is shown does not change its mode.
    val biometricAvailable = remember { isBiometricAvailable(context) }
    val scope = rememberCoroutineScope()

    // Starts in credential mode when biometrics are switched off or unavailable. For example,
    // biometricsEnabled = true with no strong sensor gives !true || !false = true, so the field
    // shows at once.
    var showCredentialInput by remember {
        mutableStateOf(!biometricsEnabled || !biometricAvailable)
    }
    var credentialInput by remember { mutableStateOf("") }
    var credentialError by remember { mutableStateOf<String?>(null) }
    var verifying by remember { mutableStateOf(false) }

    fun submitCredential() {
        // Ignoring empty input and calls made during a running check stops a double tap from
        // launching two verifications.
        if (credentialInput.isEmpty() || verifying) return
        verifying = true
        scope.launch {
            val ok = onVerifyCredential(credentialInput)
            verifying = false
            // A correct credential hands control to the caller. A wrong one clears the field and
            // shows the error, which the next keystroke in onValueChange removes.
            if (ok) {
                onUnlocked()
            } else {
                credentialError = "Incorrect, try again"
                credentialInput = ""
            }
        }
    }

    // The Unit key runs the automatic prompt once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (biometricsEnabled && biometricAvailable) {
            triggerBiometric(
                activity = activity,
                credentialType = credentialType,
                context = context,
                onFallbackToCredential = { showCredentialInput = true },
                onUnlocked = onUnlocked,
            )
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(32.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.width(48.dp),
                )

                Text(text = title, style = MaterialTheme.typography.titleLarge)

                // The same state decides between the credential form and the waiting message.
                // Biometric callbacks and buttons toggle it from both branches.
                if (showCredentialInput) {
                    OutlinedTextField(
                        value = credentialInput,
                        onValueChange = {
                            // PINs keep digits only, up to 8; passwords are capped at 255 characters
                            val filtered = if (credentialType == SecretType.PIN) {
                                // For example, pasting "12a34-5678901" keeps the digits
                                // "12345678901" and then truncates them to "12345678".
                                it.filter { ch -> ch.isDigit() }.take(8)
                            } else {
                                it.take(MAX_SECRET_LENGTH)
                            }
                            credentialInput = filtered
                            credentialError = null
                        },
                        label = {
                            Text(
                                if (credentialType == SecretType.PIN) "PIN"
                                else "Password"
                            )
                        },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (credentialType == SecretType.PIN)
                                KeyboardType.NumberPassword
                            else
                                KeyboardType.Password
                        ),
                        isError = credentialError != null,
                        supportingText = credentialError?.let { { Text(it) } },
                        modifier = Modifier.width(240.dp),
                    )
                    // Disabled while a check runs, matching the guard in submitCredential.
                    Button(
                        onClick = { submitCredential() },
                        enabled = !verifying,
                    ) {
                        Text("Unlock")
                    }

                    // The switch back to biometrics is offered only under the same condition that
                    // starts the automatic prompt.
                    if (biometricsEnabled && biometricAvailable) {
                        // Hides the field before the prompt relaunches. Any error from the new
                        // prompt brings the field back through onFallbackToCredential.
                        TextButton(onClick = {
                            showCredentialInput = false
                            triggerBiometric(
                                activity = activity,
                                credentialType = credentialType,
                                context = context,
                                onFallbackToCredential = { showCredentialInput = true },
                                onUnlocked = onUnlocked,
                            )
                        }) {
                            Text("Use fingerprint instead")
                        }
                    }
                } else {
                    Text(
                        text = "Waiting for biometric confirmation…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only switches the visible view to credential entry; it calls nothing on the
                    // biometric prompt.
                    TextButton(onClick = { showCredentialInput = true }) {
                        Text(
                            if (credentialType == SecretType.PIN) "Use PIN instead"
                            else "Use password instead"
                        )
                    }
                }

                // A Cancel button appears only when the caller supplies a handler, so by default
                // the lock can be left only by unlocking.
                if (onCancel != null) {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                }
            }
        }
    }
}
