// Stand-in for org.webrtc.DefaultVideoDecoderFactory (WebRTC's native library is built for Android only).
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
