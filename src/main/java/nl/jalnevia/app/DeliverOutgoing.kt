/*
 * Hands an outgoing delivery attempt to attemptBurst and returns its result unchanged.
 */
package nl.jalnevia.app

import nl.jalnevia.app.crypto.PairingIdentity

suspend fun AppController.deliverOutgoing(
    identity: PairingIdentity,
    delivery: AppController.OutgoingDelivery,
    attempt: Int,
): Boolean = attemptBurst(identity, delivery, attempt)
