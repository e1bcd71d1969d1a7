/*
 * The update flow's states: idle, asking before a download over mobile data, downloading with
 * progress, or failed with a message.
 */
package nl.jalnevia.app.ui.update

import nl.jalnevia.app.update.ReleaseInfo

internal sealed class UpdatePhase {
    data object Idle : UpdatePhase()

    data class AskMobileData(val release: ReleaseInfo) : UpdatePhase()

    data class Downloading(val release: ReleaseInfo, val progress: Float) : UpdatePhase()

    data class Failed(val message: String) : UpdatePhase()
}
