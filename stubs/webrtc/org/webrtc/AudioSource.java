// Stand-in for org.webrtc.AudioSource (WebRTC's native library is built for Android only): no microphone.
package org.webrtc;

public class AudioSource {
  public void dispose() {}
}
