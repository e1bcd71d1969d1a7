package nl.jalnevia.app.ui.config

import nl.jalnevia.app.data.SecretType

/**
 * Saves the destruct code secret and shows a notice with the result; a rejected secret
 * is reported as already being the app protection PIN/password.
 */
internal suspend fun saveDestructCode(
  type: SecretType,
  secret: String,
  onSetupDestruct: suspend (SecretType, String) -> Boolean,
  showNotice: (String) -> Unit,
) = showNotice(
  if (onSetupDestruct(type, secret)) "Destruct code saved"
  else "That's your app protection PIN/password — choose another one"
)
