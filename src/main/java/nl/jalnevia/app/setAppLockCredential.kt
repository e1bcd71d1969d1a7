/*
 * Hands the app lock secret and its type to the identity repository, returning the repository's
 * Boolean.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer
import nl.jalnevia.app.data.SecretType

suspend fun AppContainer.setAppLockCredential(type: SecretType, secret: String): Boolean =
    identityRepository.setAppLockCredential(type, secret)
