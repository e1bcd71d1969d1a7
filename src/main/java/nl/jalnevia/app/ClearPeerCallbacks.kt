package nl.jalnevia.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Resets the controller's peer/pairing callbacks to inert defaults when the owning composition
 * is disposed, so late callbacks do not act on stale state.
 */
internal class ClearPeerCallbacks(private val controller: AppController) : DisposableEffectResult {
    override fun dispose() {
        // No-op lambdas mean a late callback still runs but does nothing.
        controller.onPeerIdentityKnown = {}
        controller.onSessionEstablished = {}
        controller.onPairingRejected = {}
        controller.onPeerCleared = {}
    }
}
