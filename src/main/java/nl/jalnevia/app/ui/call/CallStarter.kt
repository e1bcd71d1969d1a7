/*
 * Starts outgoing calls from Compose, asking for runtime permissions first when needed. The
 * returned callback checks which permissions are still missing. If none are missing, it starts the
 * call at once. Otherwise it stores the call in pendingCall and launches a permission request, and
 * onResult picks the call back up when the answer arrives. startAndLaunch runs the caller's
 * startCall and opens CallActivity when that succeeds. If full-screen alerts are not allowed, it
 * raises showFullScreenPrompt, which shows a dialog leading to the system settings.
 */
package nl.jalnevia.app.ui.call

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import nl.jalnevia.app.call.CallActivity
import nl.jalnevia.app.call.CallNotifications

/** Returns a callback that starts an outgoing call, requesting the needed runtime permissions first. */
@Composable
fun rememberCallStarter(startCall: (peerId: String, video: Boolean) -> Boolean): (peerId: String, video: Boolean) -> Unit {
    val ctx = LocalContext.current
    // The call to run once permissions are granted (holds peerId + video so the launcher callback can start it).
    val pendingCall = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Set to true by startAndLaunch after a call starts successfully; while it is true, the dialog
    // below is shown.
    val showFullScreenPrompt = remember { mutableStateOf(false) }

    // Keyed on ctx and startCall so the handler uses the current values. It clears pendingCall
    // before acting, so a later result with nothing pending does nothing.
    val onResult: (Map<String, Boolean>) -> Unit = remember(ctx, startCall) {
        { result: Map<String, Boolean> ->
            pendingCall.value?.let { (peerId, video) ->
                pendingCall.value = null
                // Audio is required for a call; a denied camera only drops the video part.
                val audioGranted = result[Manifest.permission.RECORD_AUDIO] != false
                // A permission missing from the result map counts as granted, because only missing
                // ones were requested. For example, video=true with CAMERA denied starts an
                // audio-only call.
                val wantVideo = video && (result[Manifest.permission.CAMERA] != false)
                if (audioGranted) startAndLaunch(ctx, startCall, showFullScreenPrompt, peerId, wantVideo)
                else Toast.makeText(ctx, "JalneVia needs the microphone for calls.", Toast.LENGTH_LONG).show()
            }
        }
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), onResult)

    if (showFullScreenPrompt.value) {
        AlertDialog(
            onDismissRequest = { showFullScreenPrompt.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showFullScreenPrompt.value = false
                    openFullScreenIntentSettings(ctx)
                }) { Text("Open settings") }
            },
            dismissButton = { TextButton(onClick = { showFullScreenPrompt.value = false }) { Text("Not now") } },
            title = { Text("Show incoming calls full screen?") },
            text = { Text("Android currently doesn't let JalneVia show an incoming call over the lock screen, so calls only appear as a notification. You can allow it in the settings.") },
        )
    }

    // Also keyed on launcher, so the callback always launches through the current registration.
    return remember(ctx, startCall, launcher) {
        { peerId: String, video: Boolean ->
            val needed = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (video) add(Manifest.permission.CAMERA)
                // BLUETOOTH_CONNECT is requested only on Android 12 (S) and later. onResult never
                // checks it, so denying it does not block the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            // Only ungranted permissions are requested; if every one is already granted, no system
            // dialog appears.
            val missing = needed.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) {
                startAndLaunch(ctx, startCall, showFullScreenPrompt, peerId, video)
            } else {
                // Must be set before launch, because the result arrives later in onResult, which
                // reads this value.
                pendingCall.value = peerId to video
                launcher.launch(missing.toTypedArray())
            }
        }
    }
}

/** Runs [startCall]; if accepted, opens [CallActivity]. */
private fun startAndLaunch(
    ctx: Context,
    startCall: (String, Boolean) -> Boolean,
    showFullScreenPrompt: MutableState<Boolean>,
    peerId: String,
    video: Boolean,
) {
    // A false return means the call was refused, so no activity opens and a toast is shown
    // instead.
    if (startCall(peerId, video)) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only an Activity.
        ctx.startActivity(Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // If full-screen call alerts aren't allowed, ask the user to enable them.
        if (!CallNotifications.canUseFullScreen(ctx)) {
            showFullScreenPrompt.value = true
        }
    } else {
        Toast.makeText(ctx, "Can't start a call right now.", Toast.LENGTH_SHORT).show()
    }
}

private fun openFullScreenIntentSettings(ctx: Context) {
    // Android 14 (UPSIDE_DOWN_CAKE) has a dedicated full-screen-intent settings page; older
    // versions fall back to the app details screen.
    val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.fromParts("package", ctx.packageName, null))
    else
        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
    // runCatching swallows the failure if no settings screen handles the intent, so the button
    // just does nothing.
    runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
