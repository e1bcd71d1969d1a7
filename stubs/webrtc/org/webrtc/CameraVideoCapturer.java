// Stand-in for org.webrtc.CameraVideoCapturer (WebRTC's native library is built for Android only).
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
  /**
   * Empty here; WebRTC's handler declares camera event callbacks.
   */
  interface CameraEventsHandler {}

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void switchCamera(CameraSwitchHandler handler);

  void dispose();
}
