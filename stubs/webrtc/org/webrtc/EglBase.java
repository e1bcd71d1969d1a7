// Stand-in for org.webrtc.EglBase (WebRTC's native library is built for Android only): no EGL context behind it.
package org.webrtc;

public interface EglBase {
  interface Context {}

  static EglBase create() {
    Context context = new Context() {};
    return new EglBase() {
      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
