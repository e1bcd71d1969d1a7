package nl.jalnevia.app

import android.content.Context

/**
 * Debug: run the database benchmark.
 */
suspend fun runDbBenchDebug(context: Context) {
    // No dispatcher switch is made here; the benchmark runs in the caller's context.
    nl.jalnevia.app.data.db.DbBench.run(context)
}
