// Stand-in for org.webrtc.RTCStatsReport (WebRTC's native library is built for Android only).
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> statsMap;

  RTCStatsReport(Map<String, RTCStats> statsMap) {
    this.statsMap = statsMap;
  }

  public Map<String, RTCStats> getStatsMap() {
    return statsMap;
  }
}
