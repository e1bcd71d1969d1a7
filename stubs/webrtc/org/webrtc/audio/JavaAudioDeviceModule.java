// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (WebRTC's native library is built for Android only): no
// microphone or speaker behind it, only the mute flags.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
  private volatile boolean microphoneMuted;
  private volatile boolean speakerMuted;

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  public void setMicrophoneMute(boolean mute) {
    microphoneMuted = mute;
  }

  public void setSpeakerMute(boolean mute) {
    speakerMuted = mute;
  }

  public void release() {}
}
