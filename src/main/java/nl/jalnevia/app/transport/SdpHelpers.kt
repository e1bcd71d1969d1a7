package nl.jalnevia.app.transport

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Suspends until WebRTC answers one SDP call; a create/set failure is thrown. */
private suspend fun <T> sdpCall(what: String, start: (SdpObserver, (T) -> Unit) -> Unit): T =
    suspendCancellableCoroutine { cont ->
        start(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) = Unit
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String) = cont.resumeWithException(IllegalStateException("$what failed: $error"))
            override fun onSetFailure(error: String) = cont.resumeWithException(IllegalStateException("$what failed: $error"))
        }) { cont.resume(it) }
    }

internal suspend fun PeerConnection.createOfferSdp(): SessionDescription =
    sdpCall("createOffer") { failures, done ->
        createOffer(object : SdpObserver by failures {
            override fun onCreateSuccess(sdp: SessionDescription) = done(sdp)
        }, MediaConstraints())
    }

internal suspend fun PeerConnection.createAnswerSdp(): SessionDescription =
    sdpCall("createAnswer") { failures, done ->
        createAnswer(object : SdpObserver by failures {
            override fun onCreateSuccess(sdp: SessionDescription) = done(sdp)
        }, MediaConstraints())
    }

internal suspend fun PeerConnection.setLocal(sdp: SessionDescription): Unit =
    sdpCall("setLocalDescription(${sdp.type})") { failures, done ->
        setLocalDescription(object : SdpObserver by failures {
            override fun onSetSuccess() = done(Unit)
        }, sdp)
    }

internal suspend fun PeerConnection.setRemote(sdp: SessionDescription): Unit =
    sdpCall("setRemoteDescription(${sdp.type})") { failures, done ->
        setRemoteDescription(object : SdpObserver by failures {
            override fun onSetSuccess() = done(Unit)
        }, sdp)
    }

/** Drops our unanswered local offer; signaling returns to stable. */
internal suspend fun PeerConnection.rollback() = setLocal(SessionDescription(SessionDescription.Type.ROLLBACK, ""))

/** `"2 candidates: 1 host, 1 srflx"` — the `a=candidate` lines of an SDP counted by type. */
internal fun candidateSummary(sdp: String): String {
    val types = sdp.lineSequence()
        .filter { it.startsWith("a=candidate:") }
        .map { line -> line.substringAfter(" typ ", "?").substringBefore(" ") }
        .toList()
    if (types.isEmpty()) return "no candidates"
    return "${types.size} candidates: " + types.groupingBy { it }.eachCount().entries.joinToString { "${it.value} ${it.key}" }
}

@JvmName("candidateSummaryOf")
internal fun String.candidateSummary(): String = candidateSummary(this)
