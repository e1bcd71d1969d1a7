/*
 * Builds the profile snapshot bytes for a link by passing the controller's context and identity
 * repository, along with the link sequence and records fixed at construction, to
 * ProfileSnapshot.createForLink.
 */
package nl.jalnevia.app

import kotlinx.coroutines.CoroutineScope
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.link.LinkSync

/**
 * Lambdaen i `link` i [AppController]: lager profil-øyeblikksbildet
 * for koblingen.
 */
internal class LinkSnapshotBuilder(
  private val controller: AppController,
  private val linkSeq: Long,
  private val records: LinkSync.Records,
) : suspend (CoroutineScope) -> ByteArray {
  /**
   * The scope argument is unused.
   */
  override suspend fun invoke(scope: CoroutineScope): ByteArray {
    return ProfileSnapshot.createForLink(
      controller.context,
      controller.identityRepository,
      linkSeq,
      records,
    )
  }
}
