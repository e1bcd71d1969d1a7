// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC's native library is built for Android only): a plain
// SurfaceView that takes frames and draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setMirror(boolean mirror) {}

  public void release() {}

  @Override
  public void onFrame(VideoFrame frame) {}
}
