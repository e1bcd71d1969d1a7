/*
 * Shows available app updates in one Compose dialog and runs the update from tap to system
 * installer, driven by a single remembered `UpdatePhase` value that decides what is drawn and
 * which buttons are enabled. A tap goes through `onUpdateTapped` (install-permission check), then
 * `startUpdate` (metered-network check), then `downloadAndInstall` (download, verify, launch
 * installer). Each step either moves on or sets `phase` to a state the dialog renders.
 * `pendingRelease` carries a release across the trip to the permission settings screen.
 */
package nl.jalnevia.app.ui.update

import android.content.Context
import android.net.ConnectivityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.Locale
import nl.jalnevia.app.update.ApkInstaller
import nl.jalnevia.app.update.ReleaseInfo

/**
 * The in-app update flow: one dialog lists every app that has a newer release, downloads the
 * chosen APK with a progress bar, verifies it via [ApkInstaller.verify], and hands it to the
 * system installer.
 *
 *  - if the active network is metered, an in-dialog confirmation with the size is shown first;
 *  - if the app may not request package installs yet, the permission screen is opened and the
 *    update is retried once on return; declining lands on an error message.
 */
@Composable
fun UpdateDialog(releases: List<ReleaseInfo>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every state change in the flow goes through this value. Assigning it recomposes the dialog,
    // including each progress tick during a download.
    var phase by remember { mutableStateOf<UpdatePhase>(UpdatePhase.Idle) }
    // Release waiting for the install permission to be granted.
    var pendingRelease by remember { mutableStateOf<ReleaseInfo?>(null) }

    // Sets `Downloading` at 0 before the coroutine starts, so the buttons disable at once. Any
    // exception from download or verification ends in `Failed` with its message. On success the
    // phase returns to `Idle` and the installer intent is started.
    fun downloadAndInstall(release: ReleaseInfo) {
        phase = UpdatePhase.Downloading(release, 0f)
        scope.launch {
            runCatching {
                val file = ApkInstaller.downloadApk(
                    context,
                    release.url,
                    "${release.packageName}-${release.version}.apk",
                ) { progress ->
                    phase = UpdatePhase.Downloading(release, progress)
                }
                // A non-null result is a text describing why the file was rejected. Null means the
                // APK matched the expected package, size and hash.
                val problem = ApkInstaller.verify(context, file, release.packageName, release.size, release.sha256)
                if (problem != null) {
                    file.delete()
                    // The rejected file is deleted first. `error` then throws an
                    // `IllegalStateException` carrying the problem text, which `onFailure` shows
                    // as the `Failed` message.
                    error(problem)
                }
                file
            }.onSuccess { file ->
                phase = UpdatePhase.Idle
                context.startActivity(ApkInstaller.buildInstallIntent(context, file))
            }.onFailure { e ->
                phase = UpdatePhase.Failed(e.message ?: "The download failed. Please try again.")
            }
        }
    }

    fun startUpdate(release: ReleaseInfo) {
        // When the network is not metered, setting `Idle` also clears an earlier `Failed` message
        // before the download begins.
        phase = if (isOnMobileData(context)) UpdatePhase.AskMobileData(release) else UpdatePhase.Idle
        if (phase is UpdatePhase.Idle) {
            downloadAndInstall(release)
        }
    }

    // After the user returns from the "install unknown apps" settings screen, retry once.
    val installPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The activity result code is ignored; permission is checked again directly. Clearing
        // `pendingRelease` before that check makes each trip to settings retry at most once.
        val release = pendingRelease ?: return@rememberLauncherForActivityResult
        pendingRelease = null
        if (ApkInstaller.canRequestPackageInstalls(context)) {
            startUpdate(release)
        } else {
            phase = UpdatePhase.Failed("JalneVia needs permission to install updates. You can allow it in Android's settings.")
        }
    }

    // Only goes to the settings screen when the permission is missing. Otherwise the update starts
    // right away.
    fun onUpdateTapped(release: ReleaseInfo) {
        if (ApkInstaller.canRequestPackageInstalls(context)) {
            startUpdate(release)
            return
        }
        pendingRelease = release
        installPermissionLauncher.launch(ApkInstaller.requestInstallPermissionIntent(context))
    }

    // Copied into a local `val` because the delegated `phase` property cannot be smart-cast. The
    // casts below rely on this one snapshot.
    val current = phase
    if (current is UpdatePhase.AskMobileData) {
        AlertDialog(
            onDismissRequest = { phase = UpdatePhase.Idle },
            confirmButton = {
                TextButton(onClick = { downloadAndInstall(current.release) }) {
                    Text("Download")
                }
            },
            dismissButton = {
                TextButton(onClick = { phase = UpdatePhase.Idle }) {
                    Text("Cancel")
                }
            },
            title = { Text("Use mobile data?") },
            text = {
                Text(
                    "You're on mobile data. ${current.release.appName} ${current.release.version} is " +
                        "${sizeText(current.release.size)}. Download it now?",
                )
            },
        )
        // Returning here means only the confirmation dialog is composed while it asks. The main
        // dialog comes back once the phase leaves `AskMobileData`.
        return
    }

    AlertDialog(
        onDismissRequest = { if (current !is UpdatePhase.Downloading) onDismiss() },
        confirmButton = {
            Row {
                // One button per release, all disabled during a download so only one download runs
                // at a time from this dialog.
                releases.forEach { release ->
                    Button(
                        onClick = { onUpdateTapped(release) },
                        modifier = Modifier.padding(start = 8.dp),
                        enabled = current !is UpdatePhase.Downloading,
                    ) {
                        // A single release shows its size. With several, any appName other than
                        // "JalneVia" is labelled "Pulse".
                        Text(
                            if (releases.size == 1) {
                                "Update (${sizeText(release.size)})"
                            } else {
                                "Update " + if (release.appName == "JalneVia") "JalneVia" else "Pulse"
                            },
                        )
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = current !is UpdatePhase.Downloading) {
                Text("Later")
            }
        },
        title = {
            Text(
                if (releases.size == 1) "${releases[0].appName} ${releases[0].version}" else "Updates available",
            )
        },
        text = {
            Column {
                // Progress is treated as a fraction and truncated. For example, 0.457 becomes
                // 45.7, shown as 45%.
                if (current is UpdatePhase.Downloading) {
                    Text(
                        "Downloading ${current.release.appName}\u2026 ${(current.progress * 100).toInt()}%",
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    LinearProgressIndicator(
                        progress = { current.progress },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    )
                }
                // The error stays above the release list until another tap changes the phase, so
                // the user can retry from the same dialog.
                if (current is UpdatePhase.Failed) {
                    Text(
                        current.message,
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The release notes scroll on their own, so a long list of changes does not push
                // the buttons off the dialog.
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    releases.forEachIndexed { index, release ->
                        if (index > 0) {
                            // Dividers go only between entries, never before the first.
                            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                        }
                        // With a single release the title already names the app and version, so
                        // the bold heading is only needed for several.
                        if (releases.size > 1) {
                            Text("${release.appName} ${release.version}", fontWeight = FontWeight.Bold)
                        }
                        if (release.summary.isNotBlank()) {
                            Text(release.summary, modifier = Modifier.padding(top = 4.dp))
                        }
                        release.changes.forEach { change ->
                            Text(
                                "\u2022 $change",
                                modifier = Modifier.padding(top = 6.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Any metered network counts, not only cellular. If the service is unavailable this returns false
 * and no confirmation is shown.
 */
private fun isOnMobileData(context: Context): Boolean =
    context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == true

/**
 * Uses decimal megabytes, rounded to whole numbers. For example, 23_456_789 bytes becomes 23.46,
 * shown as "23 MB". `Locale.ROOT` keeps the digits the same on every device locale. A null size
 * yields a phrase that still reads correctly after "is".
 */
private fun sizeText(size: Long?): String = when (size) {
    null -> "a large download"
    else -> String.format(Locale.ROOT, "%.0f MB", size / 1_000_000.0)
}
