// Stand-in for org.webrtc.Camera2Enumerator (WebRTC's native library is built for Android only): a back camera "0"
// and a front camera "1" whose capturers produce no frames.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
  public Camera2Enumerator(Context context) {}

  public String[] getDeviceNames() {
    return new String[] {"0", "1"};
  }

  public boolean isFrontFacing(String deviceName) {
    return "1".equals(deviceName);
  }

  public boolean isBackFacing(String deviceName) {
    return "0".equals(deviceName);
  }

  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraVideoCapturer() {
      private boolean front = isFrontFacing(deviceName);
      private CapturerObserver observer;

      @Override
      public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
      }

      @Override
      public void startCapture(int width, int height, int framerate) {
        // Reports a successful start at once and opens no camera, unlike WebRTC's capturer, which
        // opens the camera asynchronously.
        if (observer != null) observer.onCapturerStarted(true);
      }

      @Override
      public void stopCapture() {
        if (observer != null) observer.onCapturerStopped();
      }

      @Override
      public void switchCamera(CameraSwitchHandler handler) {
        front = !front;
        if (handler != null) handler.onCameraSwitchDone(front);
      }

      @Override
      public void dispose() {}
    };
  }
}
