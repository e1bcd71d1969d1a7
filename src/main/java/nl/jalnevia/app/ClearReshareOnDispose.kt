package nl.jalnevia.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the controller's re-share state when the owning composition is disposed.
 */
internal class ClearReshareOnDispose(private val controller: AppController) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = controller.clearReshareState()
}
