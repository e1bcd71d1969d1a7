// Stand-in for org.webrtc.AudioTrack (WebRTC's native library is built for Android only): no audio flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }
}
