// Stand-in for org.webrtc.RTCStatsCollectorCallback (WebRTC's native library is built for Android only).
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
