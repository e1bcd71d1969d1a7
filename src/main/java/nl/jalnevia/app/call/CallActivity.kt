package nl.jalnevia.app.call

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import nl.jalnevia.app.AppControllerHolder
import nl.jalnevia.app.data.AppLockSession
import nl.jalnevia.app.ui.call.CallScreen
import nl.jalnevia.app.ui.lock.AppLockScreen
import nl.jalnevia.app.ui.theme.JalneViaTheme

/**
 * The full-screen call UI.
 *
 * It shows over the lock screen and turns the screen on, and renders whatever call
 * [CallManager.state] currently holds; when there is no call it finishes.
 *
 * An intent with [ACTION_ANSWER] answers the ringing call once permissions are granted
 * (and, with app lock on, after the user unlocks).
 */
class CallActivity : FragmentActivity() {

    private var calls: CallManager? = null
    private var pendingAnswerVideo = false

    /** Set when answering needs an app-lock unlock first: carries whether the pending answer
     *  should be a video call. null = not prompting. */
    private var unlockToAnswer: Boolean? by mutableStateOf(null)

    /**
     * Both launchers are registered as field initializers because registerForActivityResult must
     * be called before the Activity reaches STARTED. The callback receives only the grant map, so
     * the video choice is read from pendingAnswerVideo.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        // Only what was missing is asked, so a permission held already counts as granted.
        fun allowed(permission: String) =
            granted[permission] ?: (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
        if (allowed(Manifest.permission.RECORD_AUDIO)) {
            // If camera was denied, fall back to a voice call rather than refusing to answer at all.
            calls?.answer(pendingAnswerVideo && allowed(Manifest.permission.CAMERA))
        } else {
            Toast.makeText(this, "JalneVia needs the microphone to answer calls.", Toast.LENGTH_LONG).show()
        }
    }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) calls?.toggleCamera() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Keep the screen lit while the call UI is up.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The controller is fetched in a coroutine, so calls stays null until it resolves. Every
        // calls?. use does nothing before then.
        lifecycleScope.launch {
            val controller = AppControllerHolder.getOrCreate(this@CallActivity)
            val callManager = controller.callManager
            calls = callManager
            if (callManager.state.value == null) {   // nothing to show
                finish()
                return@launch
            }
            // This runs after calls is set, so an answer action can read the ringing call's video
            // flag.
            handleAction(intent)

            setContent {
                val state by callManager.state.collectAsState()
                val s = state
                if (s == null) {           // no call left
                    // Finishing inside LaunchedEffect runs it once when the call ends, not on
                    // every recomposition.
                    LaunchedEffect(Unit) { finish() }
                    return@setContent
                }
                val lock by AppLockSession.state.collectAsState()
                val lockType = lock.settings?.credentialType
                val pendingVideo = unlockToAnswer
                JalneViaTheme {
                    // The unlock prompt shows only while the call is still ringing, the app is
                    // locked and a credential type is known. Otherwise the normal call screen is
                    // shown even with an unlock pending.
                    if (pendingVideo != null && s.phase == CallPhase.INCOMING && lock.locked && lockType != null) {
                        // App lock is on: prompt to unlock before answering.
                        AppLockScreen(
                            credentialType = lockType,
                            biometricsEnabled = lock.settings?.biometricsEnabled == true,
                            onVerifyCredential = { controller.verifyAppLockCredential(it) },
                            onUnlocked = { AppLockSession.markUnlocked(); unlockToAnswer = null; answerWithPermissions(pendingVideo) },
                            title = "Unlock to answer",
                            onCancel = { unlockToAnswer = null },
                        )
                    } else {
                        CallScreen(
                            state = s,
                            localVideo = callManager.localVideo,
                            remoteVideo = callManager.remoteVideo,
                            // Route through requestAnswer so answering needs an unlock when app lock asks for it.
                            onAnswer = { video -> requestAnswer(video) },
                            onDecline = { callManager.decline() },
                            onHangUp = { callManager.hangUp() },
                            onToggleMute = { callManager.toggleMute() },
                            onToggleSpeaker = { callManager.toggleSpeaker() },
                            onToggleCamera = { toggleCameraWithPermission(callManager) },
                            onSwitchCamera = { callManager.switchCamera() },
                            hideCaller = !s.outgoing && lock.callerHidden,
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later intent reads see the newest one.
        setIntent(intent)
        handleAction(intent)
    }

    private fun handleAction(intent: Intent?) {
        if (intent?.action == ACTION_ANSWER) {
            // Consume the action so a redelivered intent can't answer a second time.
            intent.action = null
            // The video flag comes from the call state and is false when there is no call.
            val video = calls?.state?.value?.video == true
            requestAnswer(video)
        }
    }

    /** Answer the current ringing call, but only after an unlock when app lock requires it. */
    private fun requestAnswer(video: Boolean) {
        if (AppLockSession.state.value.answerNeedsUnlock) {
            unlockToAnswer = video            // show the app-lock passcode prompt; unlock → answerWithPermissions
        } else {
            answerWithPermissions(video)
        }
    }

    /** Ask for exactly the runtime permissions this answer needs, then answer. */
    private fun answerWithPermissions(video: Boolean) {
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S) on. Earlier
            // versions never ask for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
        }.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isEmpty()) {
            calls?.answer(video)
        } else {
            // Remember the video choice here, because the permission result callback has no other
            // way to know it.
            pendingAnswerVideo = video
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    /**
     * When the permission is missing, the camera is toggled only from cameraLauncher's callback
     * after a grant.
     */
    private fun toggleCameraWithPermission(manager: CallManager) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            manager.toggleCamera()
        } else {
            cameraLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    companion object {
        /** Intent action that makes this Activity answer the ringing call. */
        const val ACTION_ANSWER = "nl.jalnevia.app.call.ANSWER"

        /** Intent extra key for the call id. */
        const val EXTRA_CALL_ID = "call_id"
    }
}
