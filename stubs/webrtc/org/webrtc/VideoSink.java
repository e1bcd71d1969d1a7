// Stand-in for org.webrtc.VideoSink (WebRTC's native library is built for Android only).
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
