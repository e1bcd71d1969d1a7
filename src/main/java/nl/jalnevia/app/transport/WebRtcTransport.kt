package nl.jalnevia.app.transport

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * One WebRTC DataChannel per address name. This wrapper never learns who is on the other end — a
 * channel carries whatever the address name points at now.
 *
 * Each link owns a single [PeerConnection], created with one observer that receives its ICE
 * candidates. SDP leaves only after ICE gathering has finished ([IceGathering]); there is no trickle.
 * Callbacks to [Listener] are delivered one after another from a single event loop, never from the
 * WebRTC threads.
 */
class WebRtcTransport(
    context: Context,
    private val scope: CoroutineScope,
    private val listener: Listener,
    /**
     * True for addresses whose link must stay open even while it carries no traffic; the idle check
     * then keeps refreshing its activity time.
     */
    private val keepOpen: (String) -> Boolean = { false }
) {

    interface Listener {
        /** A frame from a channel. [tag] is the first byte, [payload] the rest. Runs on the event loop. */
        fun onFrame(addressName: String, tag: Byte, payload: ByteArray)

        /** The link with [addressName] is up and can be written to. */
        fun onOpen(addressName: String)

        /** The link with [addressName] is gone, from either side. */
        fun onClosed(addressName: String)
    }

    private val appContext = context.applicationContext

    /** Every live or answering link, keyed by the name we talk to it as. */
    private val links = ConcurrentHashMap<String, Link>()

    /** Callbacks leaving the WebRTC threads; the event loop is the only caller of [listener]. */
    private val events = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (fire in events) {
                // One failing handler is logged and the loop goes on; otherwise every later event
                // would be lost.
                try { fire() } catch (e: Exception) { Log.e(TAG, "Transport event handler failed", e) }
            }
        }
        scope.launch {
            while (true) {
                delay(IDLE_CHECK_INTERVAL_MS)
                // The first check runs one interval after start, not at once.
                closeIdleLinks()
            }
        }
    }

    /**
     * Creates a fresh link with an offer and returns the offer id and SDP. An earlier link to the same
     * address is replaced.
     */
    suspend fun createOffer(addressName: String): Pair<String, String> {
        // The old link is closed before the new one is stored, so its close cannot be confused
        // with the new link.
        close(addressName, "replaced by a new offer")
        val link = Link(addressName)
        links[addressName] = link
        val channel = link.pc.createDataChannel("dw", DataChannel.Init())
        attach(link, channel)
        val offer = link.pc.createOfferSdp()
        link.pc.setLocal(offer)
        val gathered = link.gathering.await()
        // Read after gathering finished, so the SDP already carries every candidate; there is no
        // trickle to send them later.
        val sdp = link.pc.localDescription.description
        val offerId = UUID.randomUUID().toString()
        // Set only after gathering, so pendingOffer stays null until the full SDP exists.
        link.pendingOfferId = offerId
        link.offerSdp = sdp
        appendLog("Offer for $addressName ready ($gathered, ${candidateSummary(sdp)})")
        return offerId to sdp
    }

    /** The still unanswered offer for a link, or null. */
    fun pendingOffer(addressName: String): Pair<String, String>? =
        links[addressName]?.let { link -> link.pendingOfferId?.let { it to (link.offerSdp ?: return null) } }

    /**
     * One offer, one answer — the same offer id again gets the cached answer while the link is alive.
     * Any other offer is answered on a fresh peer connection that replaces the old link.
     */
    suspend fun answerOffer(addressName: String, offerId: String, offerSdp: String): String {
        links[addressName]?.let { existing ->
            val sdp = existing.answerSdp
            // A cached answer is reused only for the same offer id on a link not yet closed.
            // Otherwise a fresh link is built.
            if (existing.answeredOfferId == offerId && sdp != null && !existing.closed.get()) return sdp
        }
        close(addressName, "replaced by their new offer")
        val link = Link(addressName)
        links[addressName] = link
        // Set before the slow gathering, so isAnswering already holds for this offer id while the
        // answer is being built.
        link.answeredOfferId = offerId
        link.pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, offerSdp))
        val answer = link.pc.createAnswerSdp()
        link.pc.setLocal(answer)
        val gathered = link.gathering.await()
        val sdp = link.pc.localDescription.description
        link.answerSdp = sdp
        appendLog("Answer for $addressName ready ($gathered, ${candidateSummary(sdp)})")
        return sdp
    }

    /** @return true when the answer matches our current offer and is being applied. */
    fun acceptAnswer(addressName: String, offerId: String, answerSdp: String): Boolean {
        val link = links[addressName]
        if (link == null || link.pendingOfferId != offerId) {
            appendLog("Answer from $addressName ignored — it isn't for our current offer.")
            return false
        }
        // Cleared before applying, so a repeated answer for the same offer fails the id check
        // above.
        link.pendingOfferId = null // an answer applies exactly once
        link.pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) = Unit
            override fun onSetSuccess() = appendLog("Answer from $addressName applied — connecting.")
            override fun onCreateFailure(error: String) = Unit
            override fun onSetFailure(error: String) {
                appendLog("Answer from $addressName couldn't be applied: $error")
                close(addressName, "bad answer")
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
        return true
    }

    /**
     * Restarts ICE on an open link; the data channel stays as it is.
     *
     * @return the id and SDP of the restart offer, or null when the link is not open.
     */
    suspend fun restartOffer(addressName: String): Pair<String, String>? {
        val link = links[addressName]?.takeIf { it.opened.get() && !it.closed.get() } ?: return null
        // Starts the window in which isOpen still treats the channel as usable.
        link.restartStartedAt = System.currentTimeMillis()
        // Opened before the local description that starts gathering is set, so await below waits
        // on this restart's round.
        link.gathering.newRound()
        link.pc.restartIce()
        val offer = link.pc.createOfferSdp()
        link.pc.setLocal(offer)
        val gathered = link.gathering.await()
        val sdp = link.pc.localDescription.description
        val restartId = UUID.randomUUID().toString()
        link.pendingRestartId = restartId
        link.restartOfferSdp = sdp
        appendLog("ICE restart offer for $addressName ready ($gathered, ${candidateSummary(sdp)})")
        return restartId to sdp
    }

    /** The still unanswered restart offer, or null. */
    fun pendingRestart(addressName: String): Pair<String, String>? =
        links[addressName]?.let { link ->
            link.pendingRestartId?.let { it to (link.restartOfferSdp ?: return null) }
        }

    /**
     * Answers the peer's ICE restart offer on an open link. A restart id answered before gets the
     * cached answer instead of a new round.
     *
     * When our own restart offer is still waiting for its answer, [weGiveWay] decides: we roll ours
     * back and answer theirs, or we return null and keep ours.
     */
    suspend fun answerRestart(
        addressName: String,
        restartId: String,
        offerSdp: String,
        weGiveWay: Boolean
    ): String? {
        // Restarts apply only to a link that has opened and is not closed.
        val link = links[addressName]?.takeIf { it.opened.get() && !it.closed.get() } ?: return null
        link.restartAnswerSdp?.let { cached ->
            if (link.answeredRestartId == restartId) return cached
        }
        // HAVE_LOCAL_OFFER here means our own restart offer still waits for its answer, so both
        // sides offered at once.
        if (link.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            if (!weGiveWay) return null
            // Rollback returns signaling to stable, which setRemote with their offer needs. Our
            // pending id is dropped so a late answer to it is ignored.
            link.pc.rollback()
            link.pendingRestartId = null
            appendLog("Both sides restarted ICE — giving way to $addressName.")
        }
        link.restartStartedAt = System.currentTimeMillis()
        link.gathering.newRound()
        link.pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, offerSdp))
        val answer = link.pc.createAnswerSdp()
        link.pc.setLocal(answer)
        val gathered = link.gathering.await()
        val sdp = link.pc.localDescription.description
        link.answeredRestartId = restartId
        link.restartAnswerSdp = sdp
        appendLog("ICE restart answer for $addressName ready ($gathered, ${candidateSummary(sdp)})")
        return sdp
    }

    /** @return true when the answer matches our current restart and is being applied. */
    fun acceptRestartAnswer(addressName: String, restartId: String, answerSdp: String): Boolean {
        val link = links[addressName]
        // An answer fits only while our restart offer is the local description in force.
        if (link == null || link.closed.get() || link.pendingRestartId != restartId ||
            link.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER
        ) {
            appendLog("Restart answer from $addressName ignored — it isn't for our current restart.")
            return false
        }
        link.pendingRestartId = null
        link.pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) = Unit
            override fun onSetSuccess() = appendLog("Restart answer from $addressName applied.")
            override fun onCreateFailure(error: String) = Unit
            override fun onSetFailure(error: String) {
                appendLog("Restart answer from $addressName couldn't be applied: $error")
                close(addressName, "bad restart answer")
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
        return true
    }

    /** Closes the link when a restart is running and ICE has not connected again. */
    fun abandonRestart(addressName: String) {
        val link = links[addressName] ?: return
        // Only while a restart runs and ICE has not come back. A finished restart resets
        // restartStartedAt to 0.
        if (link.restartStartedAt != 0L && !isConnected(link)) {
            closeLink(link, "ICE restart got no answer")
        }
    }

    /** Whether a restart is running and has not yet brought the link back up. */
    fun isRestarting(addressName: String): Boolean {
        val link = links[addressName] ?: return false
        return link.restartStartedAt != 0L && !link.closed.get()
    }

    /** Names whose channel is open right now. */
    fun openAddressNames(): List<String> =
        links.values.filter { it.opened.get() && isChannelOpen(it.addressName) }.map { it.addressName }

    /** Drops every link whose channel never opened. */
    fun closeUnopened(reason: String) {
        links.values.filter { !it.opened.get() }.forEach { closeLink(it, reason) }
    }

    /** True only while the link is not closed and its channel reports open. */
    fun isChannelOpen(addressName: String): Boolean {
        val link = links[addressName] ?: return false
        return !link.closed.get() && link.channel?.state() == DataChannel.State.OPEN
    }

    /** Whether the last reported ICE state of the link is connected or completed. */
    private fun isConnected(link: Link): Boolean =
        link.iceState == PeerConnection.IceConnectionState.CONNECTED ||
            link.iceState == PeerConnection.IceConnectionState.COMPLETED

    /**
     * True only while a frame can really leave: the channel is open and ICE is connected, or an ICE
     * restart began less than [RESTART_GIVE_UP_MS] ago.
     */
    fun isOpen(addressName: String): Boolean {
        val link = links[addressName] ?: return false
        // With no restart running, restartStartedAt is 0, so now - 0 is far above 20 000 and only
        // a connected ICE state counts. A restart begun at t lets the link count as open until t +
        // 20 000 ms.
        return !link.closed.get() && link.channel?.state() == DataChannel.State.OPEN &&
            (isConnected(link) || System.currentTimeMillis() - link.restartStartedAt < RESTART_GIVE_UP_MS)
    }

    /** Whether we are already answering this very offer. */
    fun isAnswering(addressName: String, offerId: String): Boolean {
        val link = links[addressName] ?: return false
        return !link.closed.get() && link.answeredOfferId == offerId
    }

    /** Whether a channel to [addressName] exists that has not opened yet and is not yet given up. */
    fun isConnecting(addressName: String): Boolean {
        val link = links[addressName] ?: return false
        // Once older than 30 s the link no longer counts as connecting, even before the idle check
        // closes it.
        return !link.closed.get() && !link.opened.get() &&
            System.currentTimeMillis() - link.createdAt < CONNECT_TIMEOUT_MS
    }

    /** Sends one frame. False when the channel is not open or did not accept the frame. */
    fun send(addressName: String, tag: Byte, payload: ByteArray): Boolean {
        val link = links[addressName] ?: return false
        val channel = link.channel?.takeIf { it.state() == DataChannel.State.OPEN } ?: return false
        // Tag at index 0, then the payload: a 10-byte payload makes an 11-byte frame.
        val buffer = ByteBuffer.allocate(1 + payload.size)
            .put(tag)
            .put(payload)
        // flip sets the limit to the 11 written bytes and the position to 0; without it nothing
        // would remain to send.
        buffer.flip()
        val sent = channel.send(DataChannel.Buffer(buffer, true))
        // Only an accepted frame counts as activity.
        if (sent) link.lastActivityAt = System.currentTimeMillis()
        return sent
    }

    /** Bytes queued but not yet handed to the network — 0 when there is no channel. */
    fun bufferedAmount(addressName: String): Long =
        links[addressName]?.channel?.bufferedAmount() ?: 0

    /** Marks a link as recently active, so the idle check does not close it. */
    fun markActive(addressName: String) {
        links[addressName]?.let { it.lastActivityAt = System.currentTimeMillis() }
    }

    /** Closes one link; closing it again changes nothing. */
    fun close(addressName: String, reason: String) {
        val link = links[addressName] ?: return
        closeLink(link, reason)
    }

    fun closeAll(reason: String) {
        // Iterates over a snapshot, since closeLink removes entries.
        for (link in links.values.toList()) closeLink(link, reason)
    }

    /**
     * Closes a link exactly once: removes it, disposes channel and peer connection on the IO
     * dispatcher, and tells the listener if the link had opened.
     */
    private fun closeLink(link: Link, reason: String) {
        // compareAndSet makes this the one winner among callers, WebRTC callbacks and the idle
        // loop. Every later call returns here.
        if (!link.closed.compareAndSet(false, true)) return
        // Removes the entry only while it still maps to this very link, so closing a link that was
        // already replaced never drops its successor under the same name.
        links.remove(link.addressName, link)
        appendLog("Connection to ${link.addressName} closed ($reason).")
        // Read after closed is set. onClosed follows only a link for which onOpen could have been
        // queued.
        val wasOpen = link.opened.get()
        // closeLink is also reached from WebRTC observer callbacks, so disposal is moved off the
        // calling thread. Each step has its own runCatching, so one failure does not skip the
        // rest.
        scope.launch(Dispatchers.IO) {
            runCatching { link.channel?.unregisterObserver() }
            runCatching { link.channel?.close() }
            runCatching { link.channel?.dispose() }
            runCatching { link.pc.dispose() }
        }
        // Only a link that was reported open is reported closed.
        if (wasOpen) events.trySend { listener.onClosed(link.addressName) }
    }

    /**
     * Closes links that never connected within [CONNECT_TIMEOUT_MS] and open links idle for longer
     * than [IDLE_CLOSE_MS], unless [keepOpen] holds them.
     */
    private fun closeIdleLinks() {
        val now = System.currentTimeMillis()
        // ConcurrentHashMap iteration tolerates closeLink removing entries during the loop.
        links.values.forEach { link ->
            when {
                // Branch order matters: the keepOpen branch comes before the idle one, so a held
                // link is never closed for idleness. With a 10 s check, an unopened link is closed
                // between 30 and about 40 s after creation.
                !link.opened.get() && now - link.createdAt > CONNECT_TIMEOUT_MS ->
                    closeLink(link, "never connected within ${CONNECT_TIMEOUT_MS / 1000} s")
                // Link aktiv? Timer nachziehen, dann nichts mehr.
                link.opened.get() && keepOpen(link.addressName) ->
                    link.lastActivityAt = now
                // Closed between 120 and about 130 s after the last activity, depending on where
                // the check falls.
                link.opened.get() && now - link.lastActivityAt > IDLE_CLOSE_MS ->
                    closeLink(link, "idle for ${IDLE_CLOSE_MS / 1000} s")
            }
        }
    }

    private fun attach(link: Link, ch: DataChannel) {
        link.channel = ch
        // A channel may already be open when attached, and the observer only reports later
        // changes. A second call from the observer is harmless, since onChannelOpen runs once.
        if (ch.state() == DataChannel.State.OPEN) onChannelOpen(link)
        ch.registerObserver(object : DataChannel.Observer {
            override fun onStateChange() {
                when (ch.state()) {
                    DataChannel.State.OPEN -> onChannelOpen(link)
                    DataChannel.State.CLOSED -> closeLink(link, "channel closed")
                    else -> Unit
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                // An empty message has no tag byte at index 0.
                if (bytes.isEmpty()) return // a frame has a type byte by definition
                link.lastActivityAt = System.currentTimeMillis()
                val tag = bytes[0]
                // A 5-byte message gives tag bytes[0] and a 4-byte payload. A 1-byte message gives
                // an empty payload.
                val payload = bytes.copyOfRange(1, bytes.size)
                events.trySend {
                    // Checked again on the event loop: a frame queued by a link that has since
                    // been replaced or closed is dropped, not delivered under the name now used by
                    // another link.
                    if (links[link.addressName] === link) listener.onFrame(link.addressName, tag, payload)
                }
            }

            override fun onBufferedAmountChange(previousAmount: Long) = Unit
        })
    }

    /**
     * Marks the link opened, once, and tells the listener through the event loop if the link is still
     * the current one for its address.
     */
    private fun onChannelOpen(link: Link) {
        if (!link.opened.compareAndSet(false, true)) return
        link.lastActivityAt = System.currentTimeMillis()
        appendLog("Connected to ${link.addressName} after ${System.currentTimeMillis() - link.createdAt} ms.")
        // The same identity check as for frames, so a replaced link never reports open for the new
        // one.
        events.trySend { if (links[link.addressName] === link) listener.onOpen(link.addressName) }
    }

    private fun rtcConfig(): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(WebRtcFactory.iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // One gathering round only; every further round is started explicitly (ICE restart).
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }

    /** Asks for the shared factory; it is not built here. See [WebRtcFactory]. */
    private fun factory(): PeerConnectionFactory = WebRtcFactory.get(appContext)

    /** Writes a line from outside into the transport log. */
    fun appendExternalLog(line: String) = appendLog(line)

    private fun appendLog(line: String) {
        Log.d(TAG, line)
    }

    /** `"203.0.113.1:4422 (prflx)"` instead of the whole SDP line. */
    private fun shortCandidate(candidateSdp: String): String {
        val parts = candidateSdp.split(" ")
        val typeIndex = parts.indexOf("typ")
        // "?" when "typ" is absent or is the last field.
        val type = if (typeIndex < 0) "?" else parts.getOrNull(typeIndex + 1) ?: "?"
        return "${parts.getOrNull(4)}:${parts.getOrNull(5)} ($type)"
    }

    /** One peer connection and its channel for an address name. */
    private inner class Link(val addressName: String) {
        val createdAt: Long = System.currentTimeMillis()

        /** Last useful activity; the idle timeout refers to this. */
        @Volatile var lastActivityAt: Long = createdAt

        /** Last ICE connection state reported by the observer. */
        @Volatile var iceState: PeerConnection.IceConnectionState = PeerConnection.IceConnectionState.NEW
        val opened = AtomicBoolean(false)
        val closed = AtomicBoolean(false)
        val gathering = IceGathering(scope)

        /**
         * Built with the link, so each link owns its peer connection from the start. A null result
         * throws here.
         */
        val pc: PeerConnection =
            factory().createPeerConnection(rtcConfig(), Observer(this))
                ?: error("createPeerConnection returned null")

        /** The created channel (offerer) or the accepted one (answerer). */
        @Volatile var channel: DataChannel? = null
        @Volatile var pendingOfferId: String? = null
        @Volatile var offerSdp: String? = null
        @Volatile var answeredOfferId: String? = null
        @Volatile var answerSdp: String? = null

        /** The start time of a running ICE restart, 0 if none is running. */
        @Volatile var restartStartedAt: Long = 0L

        /** Restart offer sent by this side, waiting for its answer. */
        @Volatile var pendingRestartId: String? = null
        @Volatile var restartOfferSdp: String? = null
        @Volatile var answeredRestartId: String? = null
        @Volatile var restartAnswerSdp: String? = null
    }

    private inner class Observer(private val link: Link) : PeerConnection.Observer {
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) =
            link.gathering.onGatheringChange(state)

        override fun onIceCandidate(candidate: IceCandidate) = link.gathering.onCandidate(candidate)

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            // Stored first, because isConnected below reads it.
            link.iceState = state
            Log.d(TAG, "ICE ${link.addressName}: $state")
            // `failed` closes the link, unless a restart offer of ours is still waiting for its answer.
            if (state == PeerConnection.IceConnectionState.FAILED && link.pendingRestartId == null) {
                closeLink(link, "ICE failed")
            }
            // A restart we have offered ourselves (pendingRestartId) is confirmed by the answer,
            // not by a plain `connected`.
            if (isConnected(link) && link.restartStartedAt != 0L && link.pendingRestartId == null &&
                link.pc.signalingState() == PeerConnection.SignalingState.STABLE
            ) {
                appendLog("ICE restart with ${link.addressName} done after ${System.currentTimeMillis() - link.restartStartedAt} ms.")
                link.restartStartedAt = 0L
            }
        }

        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
            appendLog("${link.addressName}: using ${shortCandidate(event.local.sdp)} -> ${shortCandidate(event.remote.sdp)}")
            // A newly selected pair also ends a restart, unless our own restart offer still waits for its answer.
            if (link.restartStartedAt != 0L && link.pendingRestartId == null) {
                appendLog("ICE restart with ${link.addressName} done after ${System.currentTimeMillis() - link.restartStartedAt} ms.")
                link.restartStartedAt = 0L
            }
        }

        // The channel the other side's peer connection created (the answerer receives it here).
        override fun onDataChannel(ch: DataChannel) = attach(link, ch)
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream?>) = Unit
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) = Unit
    }

    companion object {
        private const val TAG = "JalneViaTransport"

        /** From first offer to open channel. */
        private const val CONNECT_TIMEOUT_MS = 30_000L

        /** An open link unused this long is closed, unless [keepOpen] holds it. */
        private const val IDLE_CLOSE_MS = 120_000L

        /** How often links are checked for timeouts. */
        private const val IDLE_CHECK_INTERVAL_MS = 10_000L

        /** How long an open channel still counts as usable while an ICE restart runs. */
        const val RESTART_GIVE_UP_MS = 20_000L
    }
}
