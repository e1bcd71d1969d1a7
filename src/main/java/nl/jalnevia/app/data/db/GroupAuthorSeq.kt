package nl.jalnevia.app.data.db

/** (author, seq) pair read from the per-author stream sequence map. */
data class GroupAuthorSeq(
    val author: String,
    val seq: Long,
)
