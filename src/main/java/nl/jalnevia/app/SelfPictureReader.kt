package nl.jalnevia.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.backup.ProfileSnapshot

/**
 * Lambdaen i `linkSync`: leser eget profilbilde fra den gjeldende stien.
 */
internal class SelfPictureReader(
  private val controller: AppController,
) : suspend (CoroutineScope) -> String? {
  override suspend fun invoke(scope: CoroutineScope): String? {
    // first() takes the current path once and stops collecting, so later picture changes are
    // ignored.
    return ProfileSnapshot.readPicture(controller.identityRepository.observeProfilePicturePath().first())
  }
}
