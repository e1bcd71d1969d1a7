// Stand-in for org.webrtc.CapturerObserver (WebRTC's native library is built for Android only).
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
