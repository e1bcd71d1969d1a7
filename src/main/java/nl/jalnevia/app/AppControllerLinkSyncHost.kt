/*
 * Adapts the app controller to the LinkSync host, which reads the linked computer, link sequence
 * numbers and settings from the identity repository and sends envelopes through the controller.
 * Plain sends go straight out. Delivery first resolves a retry identity and then runs the send
 * inside the controller's reconnecting delivery.
 */
package nl.jalnevia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.link.LinkSync
import org.json.JSONObject

/** [LinkSync.Host] backed by the controller's identity repository and transport. */
internal class AppControllerLinkSyncHost(private val controller: AppController) : LinkSync.Host {
    override suspend fun syncedComputer(): String? {
        // Takes the first emitted linked-computer pair and uses its first element. The computer is
        // returned only when the repository reports it synced, otherwise null.
        val computer = controller.identityRepository.observeLinkedComputer().first()?.first ?: return null
        return computer.takeIf { controller.identityRepository.isLinkedComputerSynced(it) }
    }
    override suspend fun nextLinkSeq() = controller.identityRepository.nextLinkSeq()
    override fun send(addressName: String, envelope: MessageEnvelope): Boolean =
        controller.sendEnvelope(addressName, envelope)
    /**
     * An address with no resolvable retry identity yields false without sending anything.
     */
    override suspend fun deliver(addressName: String, what: String, envelope: MessageEnvelope): Boolean =
        controller.resolveRetryIdentity(addressName)?.let {
            controller.deliverWithReconnect(it, what) { controller.sendEnvelope(addressName, envelope) }
        } ?: false
    override suspend fun settings(): JSONObject = controller.identityRepository.exportSettingsForLink()
    override fun settingsChanges(): Flow<Unit> = controller.identityRepository.observeAnyChange()
    /**
     * Reads the own picture on the IO dispatcher, invoking SelfPictureReader with that coroutine
     * scope.
     */
    override suspend fun selfPicture(): String? = withContext(Dispatchers.IO) { SelfPictureReader(controller)(this) }
}
