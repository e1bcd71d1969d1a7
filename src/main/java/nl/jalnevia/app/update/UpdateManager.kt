package nl.jalnevia.app.update

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.push.PushRegistrar
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks the published version.json for newer versions of JalneVia and Pulse and holds the
 * resulting state. All check bookkeeping lives in [IdentityRepository].
 */
class UpdateManager(
    private val context: Context,
    private val identityRepository: IdentityRepository,
    scope: CoroutineScope,
) {
    /** Serializes update checks. */
    private val mutex = Mutex()

    init {
        // Drop leftover installer downloads (see ApkInstaller).
        scope.launch(Dispatchers.IO) { ApkInstaller.clearDownloads(context) }
    }

    /**
     * Bumped via [refreshInstalled] so the available list re-evaluates against the currently
     * installed versions instead of only the cached check result.
     */
    private val installedChanged = MutableStateFlow(0)

    /** Latest available versions (only those newer than what's installed), freshest cached JSON. */
    val available: StateFlow<List<ReleaseInfo>> = combine(
        identityRepository.observeUpdateAvailableJson(),
        identityRepository.observeUpdateLastCheckAt(),
        installedChanged,
    ) { json, _, _ -> newerThanInstalled(json) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Epoch millis before which available updates count as hidden. */
    val hiddenUntil: StateFlow<Long> = identityRepository.observeUpdateHiddenUntil()
        .stateIn(scope, SharingStarted.Eagerly, Long.MAX_VALUE)

    /**
     * Any new value makes combine re-run newerThanInstalled on the same cached JSON.
     */
    fun refreshInstalled() { installedChanged.value = installedChanged.value + 1 }

    /**
     * Override for the installed version of this app; `null` means the built-in version is used.
     * Not persisted.
     */
    @Volatile var debugInstalledVersion: String? = null

    /**
     * Until the repository emits, hiddenUntil is Long.MAX_VALUE, so this returns true and nothing
     * shows prematurely.
     */
    fun isHiddenNow(now: Long = System.currentTimeMillis()): Boolean = now < hiddenUntil.value

    /** Runs the check if its interval has elapsed; cheap no-op otherwise. */
    suspend fun checkIfDue() {
        if (!identityRepository.observeUpdateCheckEnabled().first()) return
        val intervalDays = identityRepository.observeUpdateCheckIntervalDays().first()
        val lastCheck = identityRepository.observeUpdateLastCheckAt().first() ?: 0L
        // With no recorded check, lastCheck is 0, so the first call always checks.
        if (System.currentTimeMillis() - lastCheck < intervalDays * DAY_MS) return
        check()
    }

    /** Fetches version.json, updates the cached result, returns the newer-than-installed list. */
    suspend fun check(): List<ReleaseInfo>? {
        return mutex.withLock {
            val json = try {
                fetchVersionJson()
            } catch (e: Exception) {
                Log.w(TAG, "Update check failed: ${e.message}")
                // A failed check records nothing and keeps the last-check time, so the next
                // checkIfDue call tries again.
                return@withLock null
            }
            val newer = newerThanInstalled(json)
            // The old cache is re-filtered against current installs, the same as `newer`, so a
            // release installed in the meantime isn't mistaken for a new one.
            val previouslyAvailable = newerThanInstalled(identityRepository.observeUpdateAvailableJson().first())
            // A release counts as new when the previously cached result did not list it yet.
            val hasNewRelease = newer.any { info ->
                previouslyAvailable.none { it.packageName == info.packageName && it.version == info.version }
            }
            // When nothing is newer, the cached JSON is cleared, which empties `available`.
            identityRepository.recordUpdateCheck(
                now = System.currentTimeMillis(),
                availableJson = if (newer.isEmpty()) null else json,
                hasNewRelease = hasNewRelease,
            )
            Log.d(TAG, "Update check: ${if (newer.isEmpty()) "up to date" else newer.joinToString { "${it.appName} ${it.version}" }}")
            newer
        }
    }

    /** Hides available updates for the configured check interval. */
    suspend fun markSeen() {
        val intervalDays = identityRepository.observeUpdateCheckIntervalDays().first()
        // A 7-day interval hides updates until now + 604,800,000 ms.
        identityRepository.setUpdateHiddenUntil(System.currentTimeMillis() + intervalDays * DAY_MS)
    }

    fun installedVersion(packageName: String): String? {
        if (packageName == context.packageName) {
            // For this app, a set override wins over the built-in version.
            val debug = debugInstalledVersion
            if (debug != null) return debug
            return "0.20.211"
        }
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Exception) {
            // An unknown package, for example one that isn't installed, ends up here.
            null
        }
    }

    private suspend fun fetchVersionJson(): String = withContext(Dispatchers.IO) {
        val connection = URL(VERSION_URL).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("User-Agent", "JalneVia")
            // A non-200 response throws here and is logged by check(), not propagated.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "HTTP ${connection.responseCode}"
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // This runs even when the status check throws.
            connection.disconnect()
        }
    }

    private fun newerThanInstalled(json: String?): List<ReleaseInfo> {
        if (json == null) return emptyList()
        val root = try {
            JSONObject(json)
        } catch (_: Exception) {
            return emptyList()
        }
        return listOf(
            parse(root.optJSONObject("jalnevia"), context.packageName, "JalneVia"),
            parse(root.optJSONObject("pulse"), PushRegistrar.PULSE_PACKAGE_NAME, "JalneVia Pulse"),
        ).filterNotNull().filter { release ->
            val installed = installedVersion(release.packageName)
            // A package that isn't installed gets a null version and is never offered.
            installed != null && isNewer(release.version, installed)
        }
    }

    private fun parse(entry: JSONObject?, packageName: String, appName: String): ReleaseInfo? {
        if (entry == null) return null
        // Refuse metadata that is not well-formed or whose download url is not an https url
        // on the update host.
        val version = entry.optString("version")
        if (version.isBlank()) return null
        // A URL outside the update host drops the whole entry, not just the URL.
        val url = entry.optString("url").takeIf { it.startsWith(UPDATE_HOST) }
            ?: return null
        // A missing or non-positive size becomes null but the entry is kept.
        val size = entry.optLong("size", -1).takeIf { it > 0L }
        val sha256 = entry.optString("sha256")
            .takeIf { it.length == 64 } // SHA-256 hex digest; anything else is treated as missing
        val summary = entry.optString("summary")
        val changes = entry.optJSONArray("changes")?.let { arr ->
            List(arr.length()) { arr.getString(it) }
        } ?: emptyList()
        return ReleaseInfo(packageName, appName, version, url, size, sha256, summary, changes)
    }

    companion object {
        private const val TAG = "JalneViaUpdate"
        private const val DAY_MS = 24 * 60 * 60 * 1000L

        /**
         * The update host. The system property `jalnevia.updateHost` (e.g. "http://127.0.0.1:18765/")
         * points the app at another one; without it the published host is used.
         */
        val UPDATE_HOST: String get() = System.getProperty("jalnevia.updateHost") ?: "https://app-updates.example/"
        val VERSION_URL: String get() = UPDATE_HOST + "version.json"

        /** True when [candidate] is a strictly higher dotted version than [installed]. */
        fun isNewer(candidate: String, installed: String): Boolean {
            // Components that don't parse as an integer, such as "rc1", count as 0.
            val c = candidate.split('.').map { it.toIntOrNull() ?: 0 }
            val i = installed.split('.').map { it.toIntOrNull() ?: 0 }
            for (index in 0 until maxOf(c.size, i.size)) {
                val cv = c.getOrElse(index) { 0 }
                val iv = i.getOrElse(index) { 0 }
                // The first differing component decides, so "1.10" is newer than "1.9" because 10
                // > 9. Equal strings and "1.2" against "1.2.0" return false, since missing
                // components count as 0.
                if (cv != iv) return cv > iv
            }
            return false
        }
    }
}
