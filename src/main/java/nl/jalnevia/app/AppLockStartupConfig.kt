/*
 * Bundles app-lock flags, timeout minutes and an optional credential type.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.SecretType

data class AppLockStartupConfig(
    val enabled: Boolean,
    val biometricsEnabled: Boolean,
    val timeoutMinutes: Int,
    val credentialType: SecretType?,
)
