/*
 * Each time a name and registration pair is emitted, rebuilds the controller's identity code from
 * the identity manager, name and registration.
 */
package nl.jalnevia.app

import kotlinx.coroutines.flow.FlowCollector
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PushRegistration

class PushRegistrationCollector(private val controller: AppController) :
    FlowCollector<Pair<String, PushRegistration?>> {
    override suspend fun emit(value: Pair<String, PushRegistration?>) {
        val (name, registration) = value
        controller.myIdentityCode = PairingCodec.encodeIdentity(controller.identityManager, name, registration)
        // Only a non-null registration is announced, and a null one still updates the identity
        // code above.
        registration?.let { controller.announcePushRegistrationIfChanged(it) }
    }
}
