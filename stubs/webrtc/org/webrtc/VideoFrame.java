// Stand-in for org.webrtc.VideoFrame (WebRTC's native library is built for Android only): carries no pixels.
package org.webrtc;

public class VideoFrame {}
