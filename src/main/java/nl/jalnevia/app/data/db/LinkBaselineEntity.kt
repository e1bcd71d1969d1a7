package nl.jalnevia.app.data.db

/** Baseline hash of a record's links, keyed by [recordKey]. */
data class LinkBaselineEntity(
    val recordKey: String,
    val hash: String,
)
