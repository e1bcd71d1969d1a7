/*
 * Hands the destruct secret and its type to the identity repository, returning the repository's
 * Boolean.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer
import nl.jalnevia.app.data.SecretType

suspend fun AppContainer.setDestructCredential(type: SecretType, secret: String): Boolean =
    identityRepository.setDestructCredential(type, secret)
