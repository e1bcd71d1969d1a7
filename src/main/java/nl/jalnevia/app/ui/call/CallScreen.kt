/*
 * Draws the whole call screen from one CallUiState snapshot and sends every user action back
 * through the callbacks, keeping no call state of its own. A Box stacks three layers: the remote
 * video at full size, then a column with avatar, name, status text and buttons, then a small local
 * camera preview in the top-right corner. The bottom of the column shows answer and decline
 * buttons for an incoming call, in-call controls for any other phase except ENDED, and nothing
 * once the call has ended. Video frames reach the screen through ProxyVideoSink, whose target
 * points at a SurfaceViewRenderer only while the matching VideoView is composed.
 */
package nl.jalnevia.app.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay

import nl.jalnevia.app.call.CallPhase
import nl.jalnevia.app.call.CallUiState
import nl.jalnevia.app.call.ProxyVideoSink
import nl.jalnevia.app.transport.WebRtcFactory
import nl.jalnevia.app.ui.common.ProfileAvatar
import nl.jalnevia.app.ui.common.formatCallDuration

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * The full-screen call UI. When [hideCaller] is set, the peer's picture is hidden
 * and "JalneVia" is shown in place of the peer's name.
 */
@Composable
fun CallScreen(
    state: CallUiState,
    localVideo: ProxyVideoSink,
    remoteVideo: ProxyVideoSink,
    onAnswer: (withVideo: Boolean) -> Unit,
    onDecline: () -> Unit,
    onHangUp: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    hideCaller: Boolean = false,
) {
    // The remote video replaces the avatar only in the ACTIVE phase, and only while the peer's
    // camera is on and the peer has not put the call on hold.
    val showRemoteVideo = state.phase == CallPhase.ACTIVE && state.remoteCameraOn && !state.remoteOnHold
    // The local preview is not limited to ACTIVE: with the camera on, it also shows while calling,
    // ringing, incoming or connecting, and disappears only once the call has ENDED.
    val showLocalVideo = state.cameraOn && state.phase != CallPhase.ENDED
    // Children draw in declaration order, so the remote video sits underneath, the text and
    // buttons lie over it, and the local preview is on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (showRemoteVideo) {
            VideoView(remoteVideo, mirror = false, overlay = false, modifier = Modifier.fillMaxSize())
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar and its spacing appear only when no remote video fills the screen behind
            // the name.
            if (!showRemoteVideo) {
                Spacer(Modifier.height(64.dp))
                ProfileAvatar(if (hideCaller) null else state.peerPicturePath, 120.dp)
                Spacer(Modifier.height(16.dp))
            }
            Text(
                text = if (hideCaller) "JalneVia" else state.peerName,
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = statusText(state),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The weighted spacer takes all leftover height, which pushes the buttons to the
            // bottom edge.
            Spacer(Modifier.weight(1f))
            if (state.phase == CallPhase.INCOMING) {
                IncomingButtons(state.video, onAnswer, onDecline)
            } else if (state.phase != CallPhase.ENDED) {
                CallControls(state, onHangUp, onToggleMute, onToggleSpeaker, onToggleCamera, onSwitchCamera)
            }
        }
        if (showLocalVideo) {
            // The preview width is 30% of the window width, converted from pixels to dp. For
            // example, 1080 px at density 2.625 gives 324 px, about 123.4 dp, and a height of 16/9
            // of that, about 219.4 dp, which makes a portrait box.
            val width = with(LocalDensity.current) { (LocalWindowInfo.current.containerSize.width * 0.30f).toDp() }
            VideoView(
                localVideo,
                mirror = true,
                overlay = true,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 16.dp, end = 16.dp)
                    .size(width = width, height = width * 16f / 9f)
                    .clip(RoundedCornerShape(12.dp)),
            )
        }
    }
}

@Composable
private fun statusText(state: CallUiState): String {
    // The timestamp survives recompositions and starts at the time of the first composition;
    // writing to it is what recomposes the duration text.
    val now = remember { androidx.compose.runtime.mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is cancelled and relaunched whenever the phase changes, so the one-second tick
    // runs only while the call is ACTIVE and stops as soon as the phase leaves it.
    LaunchedEffect(state.phase) {
        while (state.phase == CallPhase.ACTIVE) {
            now.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // The branches are checked top to bottom, so an ended call wins over everything, and hold and
    // reconnecting text win over the phase labels; the else branch covers ACTIVE.
    return when {
        state.phase == CallPhase.ENDED -> state.endedText ?: "Call ended"
        state.onHold -> "On hold"
        state.remoteOnHold -> "They put you on hold"
        state.reconnecting -> "Reconnecting…"
        state.phase == CallPhase.CALLING -> "Calling…"
        state.phase == CallPhase.RINGING -> "Ringing…"
        state.phase == CallPhase.INCOMING -> if (state.video) "Incoming video call" else "Incoming voice call"
        state.phase == CallPhase.CONNECTING -> "Connecting…"
        else -> formatCallDuration(((now.longValue - (state.activeSince ?: now.longValue)) / 1000).coerceAtLeast(0))
    }
}

@Composable
private fun IncomingButtons(video: Boolean, onAnswer: (Boolean) -> Unit, onDecline: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        RoundButton(Icons.Filled.CallEnd, "Decline", DeclineRed, onClick = onDecline)
        // A video call offers two answer buttons, passing false for voice only and true for video;
        // a voice call offers a single answer button that passes false.
        if (video) {
            RoundButton(Icons.Filled.Call, "Voice only", AnswerGreen, onClick = { onAnswer(false) })
            RoundButton(Icons.Filled.Videocam, "Video", AnswerGreen, onClick = { onAnswer(true) })
        } else {
            RoundButton(Icons.Filled.Call, "Answer", AnswerGreen, onClick = { onAnswer(false) })
        }
    }
}

@Composable
private fun CallControls(
    state: CallUiState,
    onHangUp: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The mute button is highlighted while the mic is off, and its label names the action
            // a tap will perform.
            RoundButton(
                if (state.micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                if (state.micOn) "Mute" else "Unmute",
                ToggleGrey,
                active = !state.micOn,
                onToggleMute,
            )
            RoundButton(Icons.AutoMirrored.Filled.VolumeUp, "Speaker", ToggleGrey, active = state.speakerOn, onToggleSpeaker)
            RoundButton(
                if (state.cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                "Camera",
                ToggleGrey,
                active = state.cameraOn,
                onToggleCamera,
            )
            // The flip button appears only while the camera is on, so the row has three or four
            // buttons.
            if (state.cameraOn) {
                RoundButton(Icons.Filled.Cameraswitch, "Flip", ToggleGrey, onClick = onSwitchCamera)
            }
        }
        Spacer(Modifier.height(24.dp))
        RoundButton(Icons.Filled.CallEnd, "Hang up", DeclineRed, onClick = onHangUp)
    }
}

@Composable
private fun RoundButton(
    icon: ImageVector,
    label: String,
    color: Color,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.width(80.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When active, the colours invert to a white circle with a black icon, which marks a
        // toggle that is switched on.
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (active) Color.White else color,
                contentColor = if (active) Color.Black else Color.White,
            ),
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(28.dp))
        }
        Text(
            label,
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/** A SurfaceViewRenderer bound to a [ProxyVideoSink]; detaches from the sink and is released on dispose. */
@Composable
private fun VideoView(sink: ProxyVideoSink, mirror: Boolean, overlay: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    // The renderer is created once per VideoView and initialised with the shared EGL context from
    // WebRtcFactory. mirror and overlay are read only here, so later changes to them are not
    // applied. The overlay uses aspect-fill, which crops to fill the small box; the full-screen
    // view uses aspect-fit.
    val renderer = remember {
        SurfaceViewRenderer(context).apply {
            init(WebRtcFactory.eglBase.eglBaseContext, null)
            setScalingType(
                if (overlay) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                else RendererCommon.ScalingType.SCALE_ASPECT_FIT
            )
            setMirror(mirror)
            if (overlay) {
                // Media-overlay Z ordering makes the preview's SurfaceView draw above the
                // full-screen remote SurfaceView instead of behind it.
                setZOrderMediaOverlay(true)
            }
        }
    }
    // While composed, the sink forwards frames to this renderer. On dispose the target is cleared
    // only if it still points here, so another VideoView that has since taken the same sink keeps
    // receiving frames.
    androidx.compose.runtime.DisposableEffect(sink) {
        sink.target = renderer
        onDispose {
            if (sink.target == renderer) sink.target = null
            renderer.release()
        }
    }
    // The factory hands back the remembered renderer, so the AndroidView and the DisposableEffect
    // share one instance.
    AndroidView(factory = { renderer }, modifier = modifier)
}

/**
 * The colours are ARGB values; ToggleGrey has alpha 0x55, about 33%, so the video behind it stays
 * visible through the buttons.
 */
private val AnswerGreen = Color(0xFF2E7D32)
private val DeclineRed = Color(0xFFC62828)
private val ToggleGrey = Color(0x55FFFFFF)
