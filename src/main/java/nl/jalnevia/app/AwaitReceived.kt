/*
 * Suspends until the transfer's received value is completed, then returns it.
 */
package nl.jalnevia.app

suspend fun AppController.ActiveTransfer.awaitReceived() = received.await()
