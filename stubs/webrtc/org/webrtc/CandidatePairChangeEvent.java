// Stand-in for org.webrtc.CandidatePairChangeEvent (WebRTC's native library is built for Android only).
package org.webrtc;

public final class CandidatePairChangeEvent {
  public final IceCandidate local;
  public final IceCandidate remote;
  public final int lastDataReceivedMs;
  public final String reason;
  public final int estimatedDisconnectedTimeMs;

  CandidatePairChangeEvent(IceCandidate local, IceCandidate remote, String reason) {
    this.local = local;
    this.remote = remote;
    this.lastDataReceivedMs = 0;
    this.reason = reason;
    this.estimatedDisconnectedTimeMs = 0;
  }
}
