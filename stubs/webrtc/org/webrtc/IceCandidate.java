// Stand-in for org.webrtc.IceCandidate (WebRTC's native library is built for Android only).
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  /** The candidate line without "a=", e.g. "candidate:1 1 tcp 1518280447 127.0.0.1 40123 typ host ...". */
  public final String sdp;
  public final String serverUrl = "";

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public String toString() {
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
  }
}
