package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import nl.jalnevia.app.crypto.PushRegistration

// Maps stored preferences to a push registration; emits null unless endpoint, public key and auth are all present.
class PushRegistrationFlow(private val upstream: Flow<Preferences>) : Flow<PushRegistration?> {
    override suspend fun collect(collector: FlowCollector<PushRegistration?>) {
        upstream.collect { prefs ->
            val endpoint = prefs[IdentityRepository.Keys.PUSH_ENDPOINT]
            val pubkey = prefs[IdentityRepository.Keys.PUSH_PUBKEY]
            val auth = prefs[IdentityRepository.Keys.PUSH_AUTH]
            // A partial set, such as an endpoint with no auth, counts as absent rather than a
            // registration with gaps.
            val registration = if (endpoint != null && pubkey != null && auth != null) {
                PushRegistration(endpoint, pubkey, auth)
            } else null
            // Null is emitted too, so collectors see a registration disappear.
            collector.emit(registration)
        }
    }
}
