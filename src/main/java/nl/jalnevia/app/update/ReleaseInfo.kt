package nl.jalnevia.app.update

/**
 * One release offered by the update host's version.json: which app, its version and where to
 * download it. [size] and [sha256] are null when version.json gives none.
 */
data class ReleaseInfo(
    val packageName: String,
    val appName: String,
    val version: String,
    val url: String,
    val size: Long?,
    val sha256: String?,
    val summary: String,
    val changes: List<String>,
)
