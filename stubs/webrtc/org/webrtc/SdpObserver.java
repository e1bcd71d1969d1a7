// Stand-in for org.webrtc.SdpObserver (WebRTC's native library is built for Android only).
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
