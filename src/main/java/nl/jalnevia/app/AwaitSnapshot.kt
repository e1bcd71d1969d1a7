/*
 * Suspends until the transfer's snapshot completes; the result may be null.
 */
package nl.jalnevia.app

suspend fun AppController.ActiveTransfer.awaitSnapshot(): ByteArray? = snapshot.await()
