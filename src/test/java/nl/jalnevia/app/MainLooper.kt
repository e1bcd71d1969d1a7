package nl.jalnevia.app

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs [block] in [scope], off the main thread, while the test thread keeps the main looper going. */
fun <T> awaitWithMainLooper(scope: CoroutineScope, timeoutMs: Long = 60_000, block: suspend () -> T): T {
    val job = scope.async { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return runBlocking { job.await() }
}
