/*
 * Hands the app context and the loaded container's identity repository to
 * ProfileWipe.wipeAndRestart, and does nothing else.
 */
package nl.jalnevia.app

import android.content.Context
import nl.jalnevia.app.backup.ProfileWipe
import nl.jalnevia.app.data.AppContainer

internal suspend fun wipeAndRestart(context: Context, loadedContainer: AppContainer) {
    ProfileWipe.wipeAndRestart(context, loadedContainer.identityRepository)
}
