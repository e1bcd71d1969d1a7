package nl.jalnevia.app.ui.config

import nl.jalnevia.app.data.SecretType

/**
 * Saves the app protection secret and shows a notice with the result; a rejected secret
 * is reported as already being the destruct code.
 */
internal suspend fun saveAppLock(
  type: SecretType,
  secret: String,
  onSetupAppLock: suspend (SecretType, String) -> Boolean,
  showNotice: (String) -> Unit,
) = showNotice(
  if (onSetupAppLock(type, secret)) "App protection saved"
  else "That's your destruct code — choose another one"
)
