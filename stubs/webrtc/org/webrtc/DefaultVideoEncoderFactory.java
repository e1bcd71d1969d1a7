// Stand-in for org.webrtc.DefaultVideoEncoderFactory (WebRTC's native library is built for Android only).
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
