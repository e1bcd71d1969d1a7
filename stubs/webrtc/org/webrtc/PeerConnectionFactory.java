// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC's native library is built for Android only): makes the
// loopback PeerConnections of this stand-in; one "signaling thread" runs every observer callback, as in WebRTC.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  /**
   * Does nothing in this stub, unlike WebRTC, whose initialize loads the native library and must
   * run before any factory is built.
   */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    /**
     * Ignores the module in this stub, unlike WebRTC, whose builder keeps it for the factory it
     * creates.
     */
    public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  final ExecutorService signalingThread =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "webrtc-signaling");
            t.setDaemon(true);
            return t;
          });

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(signalingThread, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }

  public void dispose() {
    signalingThread.shutdown();
  }
}
