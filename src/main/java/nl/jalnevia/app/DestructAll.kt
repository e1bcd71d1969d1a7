package nl.jalnevia.app

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SignalKind

/** Best-effort teardown: send GONE to every peer in [everyone] concurrently.
 * `runCatching` keeps the per-peer outcome so one failure doesn't abort the others. */
suspend fun AppController.destructAll(everyone: List<PairingIdentity>): List<Result<Unit>> =
    everyone.map { e -> scope.async { runCatching { doSendSignal(e, SignalKind.GONE) } } }.awaitAll()
