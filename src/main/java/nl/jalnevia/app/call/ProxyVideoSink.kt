package nl.jalnevia.app.call

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Fixed-identity renderer that forwards frames to a swappable target, so
 * sinks can be attached once and only the proxy's target is re-pointed.
 */
class ProxyVideoSink : VideoSink {
    /**
     * Volatile so a target re-pointed from another thread is seen by the next frame.
     */
    @Volatile
    var target: VideoSink? = null

    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
    }
}
