// Stand-in for org.webrtc.DataChannel (WebRTC's native library is built for Android only): its messages really
// travel, in order, over the loopback TCP link of its PeerConnection stand-in.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmitTimeMs = -1;
    public int maxRetransmits = -1;
    public String protocol = "";
    public boolean negotiated = false;
    public int id = -1;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State {
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED
  }

  private final PeerConnection pc;
  private final int id;
  private final String label;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;

  DataChannel(PeerConnection pc, int id, String label) {
    this.pc = pc;
    this.id = id;
    this.label = label;
  }

  public String label() {
    return label;
  }

  public int id() {
    return id;
  }

  public State state() {
    return state;
  }

  /** Writes go straight to the socket, so nothing stays queued here. */
  public long bufferedAmount() {
    return 0;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }

  public boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    ByteBuffer data = buffer.data.duplicate();
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    return pc.sendOnChannel(id, buffer.binary, bytes);
  }

  public void close() {
    if (state == State.CLOSED || state == State.CLOSING) return;
    state = State.CLOSING;
    pc.closeChannel(this);
  }

  public void dispose() {
    observer = null;
  }

  /** Runs on the signaling thread. */
  void setState(State newState) {
    if (state == newState) return;
    state = newState;
    Observer o = observer;
    if (o != null) o.onStateChange();
  }

  /** Runs on the signaling thread. */
  void deliver(byte[] bytes, boolean binary) {
    Observer o = observer;
    if (o != null && state == State.OPEN) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
  }
}
