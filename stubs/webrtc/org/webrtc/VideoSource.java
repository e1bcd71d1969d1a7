// Stand-in for org.webrtc.VideoSource (WebRTC's native library is built for Android only): frames are dropped.
package org.webrtc;

public class VideoSource {
  private final CapturerObserver capturerObserver =
      new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {}

        @Override
        public void onCapturerStopped() {}

        @Override
        public void onFrameCaptured(VideoFrame frame) {}
      };

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void dispose() {}
}
