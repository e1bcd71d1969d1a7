/*
 * Builds one peer connection for a call, with a local audio track and a camera-fed video track,
 * and runs offer/answer steps as suspend calls. Each step starts a new IceGathering round, sets
 * the local description, waits for gathering to end, and then returns the local SDP. ICE restarts
 * are tagged with a random id: restartOffer records it as pending, acceptRestartAnswer consumes
 * it, and answerRestart settles crossing offers with weGiveWay. The inner Observer feeds
 * candidates and gathering state to IceGathering, publishes the ICE state, and attaches incoming
 * video to remoteSink.
 */
package nl.jalnevia.app.call

import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import nl.jalnevia.app.transport.IceGathering
import nl.jalnevia.app.transport.WebRtcFactory
import nl.jalnevia.app.transport.candidateSummary
import nl.jalnevia.app.transport.createAnswerSdp
import nl.jalnevia.app.transport.createOfferSdp
import nl.jalnevia.app.transport.rollback
import nl.jalnevia.app.transport.setLocal
import nl.jalnevia.app.transport.setRemote
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The WebRTC side of a call: one [PeerConnection] carrying an audio
 * track and a video track. SDP exchange is non-trickle: each side waits
 * for ICE gathering to finish and hands out the completed description
 * with its candidates embedded.
 *
 * One instance per call. Camera capture starts stopped.
 */
class CallMedia(
    context: Context,
    scope: CoroutineScope,
    private val localSink: ProxyVideoSink,
    private val remoteSink: ProxyVideoSink,
    private val listener: Listener,
) {
    /**
     * Besides caller-driven logs, onLog and onIceStateChange are also invoked from the
     * connection's observer and stats callbacks.
     */
    interface Listener {
        fun onLog(line: String)
        fun onIceStateChange(state: PeerConnection.IceConnectionState)
    }

    private val appContext = context.applicationContext
    private val factory = WebRtcFactory.get(appContext)
    /**
     * Declared before pc, because property initializers run in order and the Observer created for
     * pc forwards into this object.
     */
    private val gathering = IceGathering(scope)

    private val audioSource: AudioSource = factory.createAudioSource(MediaConstraints())
    private val audioTrack: AudioTrack =
        factory.createAudioTrack("dw-audio", audioSource)

    private val videoSource: VideoSource = factory.createVideoSource(false)
    private val videoTrack: VideoTrack =
        factory.createVideoTrack("dw-video", videoSource).also {
            it.addSink(localSink)
            // The track starts disabled, matching cameraOn = false; setCameraOn keeps the flag and
            // the track in step from then on.
            it.setEnabled(false)
        }

    private val pc: PeerConnection = run {
        val config = PeerConnection.RTCConfiguration(WebRtcFactory.iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // GATHER_ONCE lets gathering reach COMPLETE, which the non-trickle wait in
            // IceGathering.await depends on.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        // A null connection fails construction with IllegalArgumentException.
        requireNotNull(factory.createPeerConnection(config, Observer())) { "createPeerConnection returned null" }
    }

    /**
     * Created on the first successful setCameraOn(true) and reused across later on/off toggles;
     * only close disposes it.
     */
    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /** True while the local camera is sending (volatile for cross-thread reads). */
    @Volatile
    var cameraOn: Boolean = false
        private set

    /** Id of our outstanding ICE-restart offer, cleared once its answer is taken or the offer is rolled back. */
    @Volatile
    private var pendingRestartId: String? = null

    @Volatile
    private var remoteVideo: VideoTrack? = null

    @Volatile
    private var remoteAudio: AudioTrack? = null

    @Volatile
    private var usingFrontCamera = true

    @Volatile
    private var iceState: PeerConnection.IceConnectionState = PeerConnection.IceConnectionState.NEW

    fun getIceState() = iceState
    fun getUsingFrontCamera() = usingFrontCamera

    /**
     * Runs after every initializer above. Both tracks share the stream id "dw", so the far side
     * sees them as one stream.
     */
    init {
        pc.addTrack(audioTrack, listOf("dw"))
        pc.addTrack(videoTrack, listOf("dw"))
    }

    /**
     * A new round is opened before setLocal, so candidates from the previous exchange do not count
     * toward this one.
     */
    suspend fun createOffer(): String {
        gathering.newRound()
        pc.setLocal(pc.createOfferSdp())
        val state = gathering.await()
        // The description is read only after the await, so it already carries the gathered
        // candidates.
        val sdp = pc.localDescription.description
        listener.onLog("Call offer ready ($state, ${sdp.candidateSummary()})")
        return sdp
    }

    suspend fun createAnswer(offer: String): String {
        gathering.newRound()
        // The remote offer must be applied before an answer can be created from it.
        pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, offer))
        pc.setLocal(pc.createAnswerSdp())
        val state = gathering.await()
        val sdp = pc.localDescription.description
        listener.onLog("Call answer ready ($state, ${sdp.candidateSummary()})")
        return sdp
    }

    /**
     * Applies an answer to a plain offer with no id check; restart answers go through
     * acceptRestartAnswer.
     */
    suspend fun acceptAnswer(answer: String) {
        pc.setRemote(SessionDescription(SessionDescription.Type.ANSWER, answer))
    }

    /**
     * Builds an ICE-restart offer and mints a restart id for it; only an
     * answer carrying that id is taken by [acceptRestartAnswer].
     */
    suspend fun restartOffer(): Pair<String, String> {
        gathering.newRound()
        // Flags the connection so the next offer carries fresh ICE credentials.
        pc.restartIce()
        pc.setLocal(pc.createOfferSdp())
        val state = gathering.await()
        val nonce = UUID.randomUUID().toString()
        // The id is set only after gathering completes, so it always names the offer actually
        // returned.
        pendingRestartId = nonce
        val sdp = pc.localDescription.description
        listener.onLog("Call ICE restart offer ready ($state, ${sdp.candidateSummary()})")
        return nonce to sdp
    }

    /** The restart id and answer of the last ICE-restart offer we answered. */
    @Volatile
    private var answeredRestartId: String? = null

    @Volatile
    private var restartAnswerSdp: String? = null

    fun pendingRestartId(): String? = pendingRestartId

    /**
     * Answers an ICE-restart offer. A repeated [restartId] gets the cached
     * answer. If our own offer is still pending, we roll it back when
     * [weGiveWay]; otherwise null is returned and our offer stays.
     */
    suspend fun answerRestart(restartId: String, offer: String, weGiveWay: Boolean): String? {
        // For example, if the peer resends offer id "a" after we already answered "a", the same
        // SDP is returned without touching the connection.
        restartAnswerSdp?.takeIf { answeredRestartId == restartId }?.let { return it }
        // Both sides have an outstanding restart offer at the same time.
        if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            // When we do not give way, the connection is left untouched and our pending id is
            // kept.
            if (!weGiveWay) return null
            // Rollback returns the connection to STABLE so the remote offer can be applied.
            // Clearing the id makes acceptRestartAnswer refuse any late answer to the discarded
            // offer.
            pc.rollback()
            pendingRestartId = null
        }
        // This runs its own gathering round and suspends until that round ends.
        val answer = createAnswer(offer)
        // The cache is written only after createAnswer returns; if it throws, the previous entry
        // stays.
        answeredRestartId = restartId
        restartAnswerSdp = answer
        return answer
    }

    /**
     * Applies the answer to our ICE-restart offer, but only for the pending
     * [restartId] while that offer is still outstanding.
     */
    suspend fun acceptRestartAnswer(restartId: String, answer: String): Boolean {
        // Rejects unknown or stale ids, including one cleared by a rollback in answerRestart.
        if (pendingRestartId != restartId) return false
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return false
        // The id is cleared before the answer is applied, so a duplicate delivery of the same
        // answer returns false. If acceptAnswer throws, the id is already gone.
        pendingRestartId = null
        acceptAnswer(answer)
        return true
    }

    fun setMicEnabled(enabled: Boolean) {
        audioTrack.setEnabled(enabled)
    }

    fun setCameraOn(on: Boolean): Boolean {
        // Returns true when the requested state already holds; false means the camera could not be
        // started and nothing changed.
        if (on == cameraOn) return true
        if (on) {
            // When no camera device exists, createCapturer yields null, and cameraOn stays false.
            val cap = capturer ?: createCapturer(usingFrontCamera)
            if (cap == null) return false
            capturer = cap
            cap.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
        } else {
            // Stop errors are ignored; the track is still disabled and the flag cleared below.
            runCatching { capturer?.stopCapture() }
        }
        videoTrack.setEnabled(on)
        cameraOn = on
        return true
    }

    fun switchCamera() {
        // Does nothing until a capturer exists, that is, before the camera has first been turned
        // on.
        val cap = capturer ?: return
        cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // Runs on the capturer's callback thread, which is why the field is volatile.
                usingFrontCamera = isFrontCamera
            }

            override fun onCameraSwitchError(error: String) {
                listener.onLog("Camera switch failed: $error")
            }
        })
    }

    /**
     * Hold mutes audio in both directions and stops the camera, without
     * renegotiating.
     */
    fun setOnHold(onHold: Boolean, micEnabled: Boolean, cameraWanted: Boolean) {
        // For example, leaving hold with micEnabled false keeps local audio off.
        audioTrack.setEnabled(!onHold && micEnabled)
        // Before onTrack has delivered remote audio, only the local side is muted.
        remoteAudio?.setEnabled(!onHold)
        // When leaving hold with cameraWanted false, the camera is left in whatever state it is
        // in.
        if (onHold) setCameraOn(false) else if (cameraWanted) setCameraOn(true)
    }

    private fun createCapturer(front: Boolean): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(appContext)
        val names = enumerator.deviceNames
        // A device with the requested facing is preferred; otherwise the first device is used, and
        // with no devices the result is null.
        val name = names.firstOrNull { enumerator.isFrontFacing(it) == front }
            ?: enumerator.deviceNames.firstOrNull()
            ?: return null
        val cap = enumerator.createCapturer(name, null) ?: return null
        // Frames are produced on a helper tied to the shared EGL context from WebRtcFactory.
        val helper = SurfaceTextureHelper.create("dw-camera", WebRtcFactory.eglBase.eglBaseContext)
        cap.initialize(helper, appContext, videoSource.capturerObserver)
        surfaceTextureHelper = helper
        // This records the real facing, which differs from the request when the fallback device
        // was chosen.
        usingFrontCamera = enumerator.isFrontFacing(name)
        return cap
    }

    fun logStats() {
        // The report arrives asynchronously, so the log line is written later, from the stats
        // callback.
        pc.getStats { report ->
            val parts = ArrayList<String>()
            // Each matching entry adds one part, so several streams give several parts. With no
            // matches the line ends empty after "Call stats:".
            for (stats in report.statsMap.values) {
                val members = stats.members
                when {
                    stats.type == "outbound-rtp" && members["kind"] == "audio" ->
                        parts.add("audio_out_pkts=${members["packetsSent"]}")
                    stats.type == "inbound-rtp" && members["kind"] == "audio" ->
                        parts.add("audio_in_pkts=${members["packetsReceived"]} lost=${members["packetsLost"]}")
                    // Video parts appear only once frameWidth is reported, that is, after frames
                    // have flowed.
                    stats.type == "inbound-rtp" && members["kind"] == "video" && members["frameWidth"] != null ->
                        parts.add("video_in=${members["frameWidth"]}x${members["frameHeight"]}@${(members["framesPerSecond"] as? Number)?.toInt()}")
                    stats.type == "outbound-rtp" && members["kind"] == "video" && members["frameWidth"] != null ->
                        parts.add("video_out=${members["frameWidth"]}x${members["frameHeight"]}@${(members["framesPerSecond"] as? Number)?.toInt()}")
                    stats.type == "candidate-pair" &&
                        members["state"] == "succeeded" &&
                        members["nominated"] == true ->
                        parts.add("rtt_ms=${(members["currentRoundTripTime"] as? Number)?.let { (it.toDouble() * 1000).toInt() }}")
                }
            }
            listener.onLog("Call stats: ${parts.joinToString(" ")}")
        }
    }

    fun close() {
        // Each release is wrapped on its own so a failure cannot skip later ones. Capture stops
        // before disposal, sinks are detached before tracks go, and the connection is disposed
        // before its tracks and sources.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { surfaceTextureHelper?.dispose() }
        runCatching { videoTrack.removeSink(localSink) }
        remoteVideo?.let { runCatching { it.removeSink(remoteSink) } }
        runCatching { pc.dispose() }
        runCatching { audioTrack.dispose() }
        runCatching { videoTrack.dispose() }
        runCatching { audioSource.dispose() }
        runCatching { videoSource.dispose() }
        capturer = null
        surfaceTextureHelper = null
    }

    private inner class Observer : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        /**
         * Candidates are only collected for the current gathering round; nothing is signalled to
         * the peer one by one.
         */
        override fun onIceCandidate(candidate: IceCandidate) = gathering.onCandidate(candidate)
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) =
            gathering.onGatheringChange(newState)

        /**
         * The state is stored for getIceState before listeners hear of it.
         */
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            iceState = newState
            Log.d(TAG, "Call ICE: $newState")
            listener.onIceStateChange(newState)
        }

        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
            // Field 7 of a candidate line is its type (host, srflx, relay, ...).
            val local = event.local.sdp.split(" ").getOrNull(7)
            // getOrNull yields null when a line has fewer fields. For example, a line ending "typ
            // relay" puts "relay" at index 7.
            val remote = event.remote.sdp.split(" ").getOrNull(7)
            listener.onLog("Call path: $local -> $remote")
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // A null track, or one of another type, is ignored.
            when (val track = transceiver.receiver.track()) {
                is VideoTrack -> {
                    // Kept so close can detach remoteSink from it.
                    remoteVideo = track
                    track.addSink(remoteSink)
                }
                is AudioTrack -> {
                    // Kept so setOnHold can mute incoming audio.
                    remoteAudio = track
                }
            }
        }
    }

    companion object {
        private const val TAG = "JalneViaCall"
        /**
         * Requested capture format of 1280 by 720 at 30 fps, passed to startCapture.
         */
        private const val CAPTURE_WIDTH = 1280
        private const val CAPTURE_HEIGHT = 720
        private const val CAPTURE_FPS = 30
    }
}
