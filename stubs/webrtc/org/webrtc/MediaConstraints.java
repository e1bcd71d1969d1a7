// Stand-in for org.webrtc.MediaConstraints (WebRTC's native library is built for Android only).
package org.webrtc;

public class MediaConstraints {}
