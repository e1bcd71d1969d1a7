/*
 * Onboarding screen that helps the user get a push notification app. The recommended path first
 * checks the install permission, and may detour through the system grant screen via
 * unknownSourcesLauncher. It then runs beginDownloadAndInstall, which downloads the Pulse APK in a
 * coroutine and hands it to installApkLauncher; that launcher's callback decides success by
 * checking whether the package is now present. One DistributorSetupState drives the enabled
 * buttons, the progress label and the error text, and the helper writes it through a setState
 * callback. The ntfy and Sunup buttons only open store pages and never touch that state.
 */
package nl.jalnevia.app.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.jalnevia.app.update.ApkInstaller

/** The system property `jalnevia.updateHost` points the Pulse download at that host too (its file `pulse-apk`). */
private val PULSE_DOWNLOAD_URL: String
    get() = System.getProperty("jalnevia.updateHost")?.plus("pulse-apk") ?: "https://jalnevia.example/download/pulse-apk"
/**
 * Store page opened by the ntfy button. The screen does not check afterwards whether ntfy was
 * installed.
 */
private const val NTFY_URL = "https://play.google.com/store/apps/details?id=io.heckel.ntfy"
/**
 * Store page opened by the Sunup button, handled the same way as the ntfy link.
 */
private const val SUNUP_URL = "https://f-droid.org/en/packages/org.unifiedpush.distributor.sunup/"

/** Lets the user get a notification app: download and install JalneVia Pulse (asking for the
 *  install-unknown-apps grant first if needed), or open the store pages for ntfy or Sunup. */
@Composable
fun DistributorSetupScreen(
    onDone: () -> Unit,
    onPulseInstalled: () -> Unit = onDone,
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so a running download is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Held with remember only, so the state lasts only while this composition exists.
    var state by remember { mutableStateOf<DistributorSetupState>(DistributorSetupState.Idle) }

    // Result of Android's installer: if Pulse is now present, open it and move on.
    val installApkLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The installer's result code is ignored. Success means only that the package is installed
        // afterwards, so a cancelled or failed install lands in the else branch.
        if (ApkInstaller.isPackageInstalled(context, "nl.jalnevia.pulse")) {
            ApkInstaller.launchPackage(context, "nl.jalnevia.pulse")
            // By default onPulseInstalled is onDone, so a caller that passes only onDone gets the
            // same exit either way.
            onPulseInstalled()
        } else {
            state = DistributorSetupState.Failed(
                "Install didn't finish — you can try again, or pick ntfy/Sunup instead.",
            )
        }
    }

    // Returning from the grant screen gives no usable answer, so the permission is checked again
    // in the callback.
    val unknownSourcesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (ApkInstaller.canRequestPackageInstalls(context)) {
            // With the grant now held, this continues the same flow as a direct tap on the install
            // button.
            beginDownloadAndInstall(
                scope = scope,
                setState = { state = it },
                context = context,
                installApkLauncher = installApkLauncher,
            )
        } else {
            state = DistributorSetupState.Failed(
                "JalneVia needs permission to install apps to set up Pulse — you can try again, or pick ntfy/Sunup instead.",
            )
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("Get a notification app", style = MaterialTheme.typography.headlineSmall)
        Text(
            "JalneVia has no server of its own to wake you up when a message arrives — it needs one small notification app installed to do that instead. JalneVia Pulse is ours, built specifically for this; ntfy and Sunup work too if you'd rather use one of those.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )

        Button(
            onClick = {
                if (ApkInstaller.canRequestPackageInstalls(context)) {
                    // The permission is already held, so the flow skips the settings detour and
                    // goes straight to the download.
                    beginDownloadAndInstall(
                        scope = scope,
                        setState = { state = it },
                        context = context,
                        installApkLauncher = installApkLauncher,
                    )
                } else {
                    // The download starts only after the user returns from this screen and the
                    // callback above confirms the grant.
                    unknownSourcesLauncher.launch(ApkInstaller.requestInstallPermissionIntent(context))
                }
            },
            enabled = state != DistributorSetupState.Downloading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The button keeps its slot and shows a spinner. Its enabled flag blocks a second tap
            // while the download runs.
            if (state == DistributorSetupState.Downloading) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Downloading…")
                }
            } else {
                Text("Install JalneVia Pulse (recommended)")
            }
        }

        // Opening the page does not finish onboarding. The user still has to tap the Done button.
        OutlinedButton(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(NTFY_URL))) },
            enabled = state != DistributorSetupState.Downloading,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        ) {
            Text("I already use ntfy (or want ntfy)")
        }

        OutlinedButton(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUNUP_URL))) },
            enabled = state != DistributorSetupState.Downloading,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
            Text("I'll use Sunup instead")
        }

        (state as? DistributorSetupState.Failed)?.let {
            // This shows only in the Failed state. Starting another download replaces it, because
            // the state moves to Downloading.
            Text(
                it.message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        // This calls onDone without checking whether any notification app is actually installed.
        TextButton(
            onClick = onDone,
            enabled = state != DistributorSetupState.Downloading,
            modifier = Modifier.padding(top = 16.dp).align(Alignment.CenterHorizontally),
        ) {
            Text("Done — I have one")
        }
    }
}

/**
 * Drives the download-then-install step through the given setState, and is shared by the button
 * and the permission callback.
 */
private fun beginDownloadAndInstall(
    scope: CoroutineScope,
    setState: (DistributorSetupState) -> Unit,
    context: Context,
    installApkLauncher: androidx.activity.result.ActivityResultLauncher<Intent>,
) {
    // The state is set before the coroutine starts, so the buttons are disabled right away and a
    // quick second tap cannot start a parallel download.
    setState(DistributorSetupState.Downloading)
    scope.launch {
        try {
            val apkFile = ApkInstaller.downloadApk(context, PULSE_DOWNLOAD_URL, "jalnevia-pulse.apk")
            // The state returns to Idle before the installer opens, so the buttons work again when
            // the user comes back. A failed install is then reported by installApkLauncher's
            // callback.
            setState(DistributorSetupState.Idle)
            installApkLauncher.launch(ApkInstaller.buildInstallIntent(context, apkFile))
        } catch (_: Exception) {
            // Any Exception thrown by the download, the intent build or the launch ends up as this
            // one message.
            setState(DistributorSetupState.Failed(
                "Couldn't download JalneVia Pulse — check your connection and try again.",
            ))
        }
    }
}

/** Where the Pulse download stands: nothing running, downloading, or failed with a message. */
sealed interface DistributorSetupState {
    data object Idle : DistributorSetupState
    /**
     * Both objects are singletons, so the screen's `state != Downloading` checks compare by
     * identity.
     */
    data object Downloading : DistributorSetupState
    /**
     * Failed is a data class, so two failures with the same message compare as equal.
     */
    data class Failed(val message: String) : DistributorSetupState
}
