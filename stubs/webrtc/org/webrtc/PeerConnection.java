// Stand-in for org.webrtc.PeerConnection (WebRTC's native library is built for Android only). Two of these reach
// each other over TCP on 127.0.0.1: the side that sets an offer listens on a port and puts "127.0.0.1 <port>" into
// its SDP as a host candidate; the answering side connects to it. The link carries the data channels' messages in
// order; ICE, gathering, signaling and channel states are reported to the observer on one signaling thread, as
// WebRTC does. STUN servers are not contacted; audio/video sections are negotiated but carry no media.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;

    private IceServer(List<String> urls) {
      this.urls = urls;
    }

    public static Builder builder(String url) {
      return new Builder(Collections.singletonList(url));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public IceServer createIceServer() {
        return new IceServer(urls);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  // Frames on the loopback link: type byte, channel id, length, payload.
  private static final byte HELLO = 1; // connecting side -> listening side: the ICE ufrag of the offer it answers
  private static final byte READY = 2; // the side that applied the answer -> the other side: checks succeeded
  private static final byte OPEN = 3; // a data channel with this id and label (payload) exists
  private static final byte BINARY = 4;
  private static final byte TEXT = 5;
  private static final byte CLOSE = 6; // a data channel was closed
  private static final byte BYE = 7; // the peer connection was closed
  /** How long a lost link stays "disconnected" before ICE reports "failed" (no new link in between). */
  private static final long FAIL_AFTER_MS = 5000;

  private static final SecureRandom random = new SecureRandom();
  private static final ScheduledExecutorService timers =
      Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "webrtc-timers");
            t.setDaemon(true);
            return t;
          });

  private final ExecutorService signalingThread;
  private final Observer observer;
  private final Map<Integer, DataChannel> channels = new ConcurrentHashMap<>();
  private final List<String> localKinds = new ArrayList<>();
  private final Set<String> remoteKindsSeen = new HashSet<>();
  private final Object writeLock = new Object();
  private final long sessionId = Math.abs(random.nextLong());
  private int sdpVersion = 1;
  private int nextChannelId = 0;

  private volatile SignalingState signaling = SignalingState.STABLE;
  private volatile SessionDescription currentLocal, pendingLocal, currentRemote, pendingRemote;
  private IceConnectionState ice = IceConnectionState.NEW;
  private volatile boolean restartRequested;
  private volatile boolean closed;
  private String ufrag = token(8);
  private String pwd = token(24);

  private ServerSocket server;
  private volatile Socket socket;
  private DataOutputStream out;
  private IceCandidate localCandidate;
  private IceCandidate remoteCandidate;
  private boolean helloSeen; // listening side: the connecting side named our current ufrag
  private boolean verified; // this socket has passed one check round
  private boolean answerApplied; // our current offer has its answer
  private boolean readySent; // READY went out for the current offer/answer round

  PeerConnection(ExecutorService signalingThread, Observer observer) {
    this.signalingThread = signalingThread;
    this.observer = observer;
  }

  // ---- API used by the app ---------------------------------------------------------------

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel;
    synchronized (this) {
      // Ids run 0, 2, 4 on every connection and the Init argument is ignored, whereas WebRTC uses
      // Init.id for negotiated channels and otherwise picks even or odd ids by DTLS role.
      channel = new DataChannel(this, nextChannelId, label);
      nextChannelId += 2;
    }
    channels.put(channel.id(), channel);
    post(() -> {
      if (verified && socket != null) openChannel(channel);
    });
    return channel;
  }

  public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    // Only the track's kind is recorded and nothing is returned, whereas WebRTC's addTrack returns
    // an RtpSender for the track.
    synchronized (localKinds) {
      if (!localKinds.contains(track.kind())) localKinds.add(track.kind());
    }
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      if (restartRequested || currentLocal == null) {
        restartRequested = false;
        ufrag = token(8);
        pwd = token(24);
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(localSections(), "actpass")));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      SessionDescription offer = pendingRemote;
      if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) {
        sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signaling);
        return;
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(sections(offer), "active")));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      switch (sdp.type) {
        case ROLLBACK:
          if (signaling != SignalingState.HAVE_LOCAL_OFFER) {
            sdpObserver.onSetFailure("Rollback called in wrong state: " + signaling);
            return;
          }
          pendingLocal = null;
          setSignaling(SignalingState.STABLE);
          sdpObserver.onSetSuccess();
          return;
        case OFFER:
          if (signaling != SignalingState.STABLE && signaling != SignalingState.HAVE_LOCAL_OFFER) {
            sdpObserver.onSetFailure("Called in wrong state: " + signaling);
            return;
          }
          pendingLocal = sdp;
          answerApplied = false;
          readySent = false;
          setSignaling(SignalingState.HAVE_LOCAL_OFFER);
          sdpObserver.onSetSuccess();
          gatherListening();
          return;
        case ANSWER:
          if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onSetFailure("Called in wrong state: " + signaling);
            return;
          }
          currentLocal = sdp;
          currentRemote = pendingRemote;
          pendingRemote = null;
          setSignaling(SignalingState.STABLE);
          sdpObserver.onSetSuccess();
          gatherConnecting();
          return;
        default:
          sdpObserver.onSetFailure("Unsupported type " + sdp.type);
      }
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String theirUfrag = attribute(sdp.description, "a=ice-ufrag:");
      if (sdp.type == SessionDescription.Type.OFFER && signaling == SignalingState.STABLE && theirUfrag != null) {
        pendingRemote = sdp;
        setSignaling(SignalingState.HAVE_REMOTE_OFFER);
        sdpObserver.onSetSuccess();
        announceRemoteTracks(sdp);
      } else if (sdp.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_LOCAL_OFFER && theirUfrag != null) {
        currentRemote = sdp;
        currentLocal = pendingLocal;
        pendingLocal = null;
        answerApplied = true;
        setSignaling(SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        announceRemoteTracks(sdp);
        maybeReady();
      } else {
        sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signaling);
      }
    });
  }

  public SessionDescription getLocalDescription() {
    SessionDescription pending = pendingLocal;
    return pending != null ? pending : currentLocal;
  }

  public SessionDescription getRemoteDescription() {
    SessionDescription pending = pendingRemote;
    return pending != null ? pending : currentRemote;
  }

  public SignalingState signalingState() {
    return signaling;
  }

  public void restartIce() {
    restartRequested = true;
    post(observer::onRenegotiationNeeded);
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    post(() -> {
      Map<String, RTCStats> stats = new HashMap<>();
      // The report holds at most one candidate-pair entry with a zero round-trip time, while
      // WebRTC's report also carries transport, codec and RTP stream stats.
      if (verified) {
        Map<String, Object> members = new HashMap<>();
        members.put("state", "succeeded");
        members.put("nominated", true);
        members.put("currentRoundTripTime", 0.0);
        stats.put("CP1", new RTCStats("candidate-pair", members));
      }
      callback.onStatsDelivered(new RTCStatsReport(stats));
    });
  }

  public void close() {
    if (closed) return;
    closed = true;
    // BYE, socket teardown and the CLOSED callbacks run later on the signaling thread, whereas
    // WebRTC's close has finished all of its work before it returns.
    post(() -> {
      send(BYE, 0, new byte[0]);
      dropSocket();
      closeQuietly(server);
      for (DataChannel channel : channels.values()) channel.setState(DataChannel.State.CLOSED);
      channels.clear();
      setSignaling(SignalingState.CLOSED);
      setIce(IceConnectionState.CLOSED);
    });
  }

  public void dispose() {
    close();
  }

  // ---- used by DataChannel -----------------------------------------------------------------

  boolean sendOnChannel(int id, boolean binary, byte[] bytes) {
    return send(binary ? BINARY : TEXT, id, bytes);
  }

  void closeChannel(DataChannel channel) {
    post(() -> {
      send(CLOSE, channel.id(), new byte[0]);
      channels.remove(channel.id());
      channel.setState(DataChannel.State.CLOSED);
    });
  }

  // ---- gathering -----------------------------------------------------------------------------

  /** Offer side: one host candidate, the port this connection listens on. */
  private void gatherListening() {
    if (server == null) {
      try {
        // ICE gathering is replaced by one loopback TCP listener bound to a free port, so the host
        // candidate built from it is the only candidate ever reported.
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
      } catch (IOException e) {
        finishGathering(candidateLine(9, "passive"));
        return;
      }
      ServerSocket listening = server;
      Thread accept = new Thread(() -> {
        while (!listening.isClosed()) {
          try {
            Socket accepted = listening.accept();
            post(() -> attach(accepted));
          } catch (IOException e) {
            return;
          }
        }
      }, "webrtc-accept");
      accept.setDaemon(true);
      accept.start();
    }
    finishGathering(candidateLine(server.getLocalPort(), "passive"));
  }

  /** Answer side: connects to the offer's host candidate unless the link is already up. */
  private void gatherConnecting() {
    Socket live = socket;
    if (live != null) {
      finishGathering(candidateLine(live.getLocalPort(), "active"));
      return;
    }
    String candidate = attribute(currentRemote.description, "a=candidate:");
    String[] parts = candidate == null ? new String[0] : candidate.split(" ");
    if (parts.length < 6) {
      finishGathering(candidateLine(9, "active"));
      failLater(null);
      return;
    }
    String theirUfrag = attribute(currentRemote.description, "a=ice-ufrag:");
    remoteCandidate = new IceCandidate("0", 0, "candidate:" + candidate);
    Thread connect = new Thread(() -> {
      Socket s = new Socket();
      try {
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(parts[4], Integer.parseInt(parts[5])), 5000);
        post(() -> {
          attach(s);
          send(HELLO, 0, theirUfrag.getBytes(StandardCharsets.UTF_8));
          finishGathering(candidateLine(s.getLocalPort(), "active"));
        });
      } catch (IOException | RuntimeException e) {
        closeQuietly(s);
        post(() -> {
          finishGathering(candidateLine(9, "active"));
          setIce(IceConnectionState.CHECKING);
          failLater(null);
        });
      }
    }, "webrtc-connect");
    connect.setDaemon(true);
    connect.start();
  }

  private void finishGathering(String candidate) {
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    localCandidate = new IceCandidate("0", 0, candidate);
    // The description already carries the candidate once gathering reports COMPLETE.
    if (pendingLocal != null) pendingLocal = withCandidate(pendingLocal, candidate);
    else if (currentLocal != null) currentLocal = withCandidate(currentLocal, candidate);
    observer.onIceCandidate(localCandidate);
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  // ---- the loopback link -------------------------------------------------------------------

  private void attach(Socket s) {
    if (closed) {
      closeQuietly(s);
      return;
    }
    dropSocket();
    try {
      s.setTcpNoDelay(true);
      synchronized (writeLock) {
        out = new DataOutputStream(s.getOutputStream());
      }
      DataInputStream in = new DataInputStream(s.getInputStream());
      socket = s;
      helloSeen = false;
      verified = false;
      readySent = false;
      if (remoteCandidate == null) {
        remoteCandidate = new IceCandidate("0", 0, candidateLine(s.getPort(), "active").replace(" 127.0.0.1 ", " " + s.getInetAddress().getHostAddress() + " "));
      }
      Thread reader = new Thread(() -> read(s, in), "webrtc-link");
      reader.setDaemon(true);
      reader.start();
      setIce(IceConnectionState.CHECKING);
    } catch (IOException e) {
      closeQuietly(s);
    }
  }

  private void read(Socket s, DataInputStream in) {
    try {
      while (true) {
        byte type = in.readByte();
        int id = in.readInt();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        post(() -> onFrame(s, type, id, payload));
      }
    } catch (IOException e) {
      post(() -> onLinkLost(s, false));
    }
  }

  private void onFrame(Socket s, byte type, int id, byte[] payload) {
    if (s != socket) return;
    switch (type) {
      case HELLO:
        if (!new String(payload, StandardCharsets.UTF_8).equals(ufrag)) {
          dropSocket(); // not a check for our current offer
          return;
        }
        helloSeen = true;
        maybeReady();
        break;
      case READY:
        onChecksSucceeded();
        break;
      case OPEN:
        if (!channels.containsKey(id)) {
          DataChannel channel = new DataChannel(this, id, new String(payload, StandardCharsets.UTF_8));
          channels.put(id, channel);
          channel.setState(DataChannel.State.OPEN);
          observer.onDataChannel(channel);
        }
        break;
      case BINARY:
      case TEXT:
        DataChannel channel = channels.get(id);
        if (channel != null) channel.deliver(payload, type == BINARY);
        break;
      case CLOSE:
        DataChannel gone = channels.remove(id);
        if (gone != null) gone.setState(DataChannel.State.CLOSED);
        break;
      case BYE:
        onLinkLost(s, true);
        break;
      default:
        break;
    }
  }

  /** The side that applied the answer tells the other that the checks of this round succeeded. */
  private void maybeReady() {
    if (socket == null || readySent || !answerApplied || signaling != SignalingState.STABLE) return;
    if (!verified && !helloSeen) return;
    readySent = true;
    send(READY, 0, new byte[0]);
    onChecksSucceeded();
  }

  private void onChecksSucceeded() {
    if (!verified) {
      verified = true;
      setIce(IceConnectionState.CONNECTED);
      for (DataChannel channel : channels.values()) {
        if (channel.state() == DataChannel.State.CONNECTING) openChannel(channel);
      }
    }
    if (localCandidate != null && remoteCandidate != null) {
      observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(localCandidate, remoteCandidate, "checks succeeded"));
    }
  }

  private void openChannel(DataChannel channel) {
    send(OPEN, channel.id(), channel.label().getBytes(StandardCharsets.UTF_8));
    channel.setState(DataChannel.State.OPEN);
  }

  private void onLinkLost(Socket s, boolean peerClosed) {
    if (s != socket) return;
    dropSocket();
    if (peerClosed) {
      for (DataChannel channel : channels.values()) channel.setState(DataChannel.State.CLOSED);
      channels.clear();
    }
    if (!closed) {
      setIce(IceConnectionState.DISCONNECTED);
      failLater(s);
    }
  }

  /** ICE gives up unless a new link has come up in the meantime. */
  private void failLater(Socket lost) {
    timers.schedule(() -> post(() -> {
      if (!closed && (socket == null || socket == lost)) setIce(IceConnectionState.FAILED);
    }), FAIL_AFTER_MS, TimeUnit.MILLISECONDS);
  }

  private boolean send(byte type, int id, byte[] payload) {
    synchronized (writeLock) {
      if (out == null) return false;
      try {
        out.writeByte(type);
        out.writeInt(id);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
        return true;
      } catch (IOException e) {
        return false;
      }
    }
  }

  private void dropSocket() {
    Socket s = socket;
    socket = null;
    verified = false;
    synchronized (writeLock) {
      out = null;
    }
    closeQuietly(s);
  }

  // ---- states --------------------------------------------------------------------------------

  private void setSignaling(SignalingState state) {
    if (signaling == state) return;
    signaling = state;
    observer.onSignalingChange(state);
  }

  private void setIce(IceConnectionState state) {
    if (ice == state) return;
    ice = state;
    observer.onIceConnectionChange(state);
    observer.onStandardizedIceConnectionChange(state);
    switch (state) {
      case CHECKING:
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        break;
      case CONNECTED:
      case COMPLETED:
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        break;
      default:
        // The connection state follows the ICE state alone, whereas WebRTC derives it from both
        // the ICE and the DTLS transport states.
        observer.onConnectionChange(PeerConnectionState.valueOf(state.name()));
    }
  }

  /** The remote side's audio/video sections show up as remote tracks, once per kind. */
  private void announceRemoteTracks(SessionDescription sdp) {
    for (String kind : sections(sdp)) {
      if (kind.equals("application") || !remoteKindsSeen.add(kind)) continue;
      MediaStreamTrack track = kind.equals("audio") ? new AudioTrack("remote-audio") : new VideoTrack("remote-video");
      RtpReceiver receiver = new RtpReceiver(track);
      // The stream array is always empty here, whereas WebRTC fills it from the remote
      // description's stream ids; remoteKindsSeen keeps a kind from being announced again even
      // across renegotiations.
      observer.onAddTrack(receiver, new MediaStream[0]);
      observer.onTrack(new RtpTransceiver(receiver));
    }
  }

  // ---- SDP -----------------------------------------------------------------------------------

  private List<String> localSections() {
    List<String> kinds;
    synchronized (localKinds) {
      kinds = new ArrayList<>(localKinds);
    }
    if (!channels.isEmpty()) kinds.add("application");
    return kinds;
  }

  private static List<String> sections(SessionDescription sdp) {
    List<String> kinds = new ArrayList<>();
    for (String line : sdp.description.split("\r\n")) {
      if (line.startsWith("m=")) kinds.add(line.substring(2, line.indexOf(' ')));
    }
    return kinds;
  }

  private String sdp(List<String> kinds, String setup) {
    StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(sdpVersion++)
        .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int mid = 0; mid < kinds.size(); mid++) {
      String kind = kinds.get(mid);
      b.append("m=").append(kind)
          .append(kind.equals("application") ? " 9 TCP/DTLS/SCTP webrtc-datachannel" : " 9 TCP/TLS/RTP/SAVPF 96")
          .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
          .append("\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
          .append("\r\na=setup:").append(setup).append("\r\n");
    }
    return b.toString();
  }

  private String candidateLine(int port, String tcpType) {
    return "candidate:1 1 tcp 1518280447 127.0.0.1 " + port + " typ host tcptype " + tcpType + " generation 0 ufrag " + ufrag;
  }

  private static SessionDescription withCandidate(SessionDescription sdp, String candidate) {
    String base = sdp.description.replaceAll("a=candidate:[^\r\n]*\r\n", "");
    return new SessionDescription(sdp.type, base + "a=" + candidate + "\r\n");
  }

  private static String attribute(String sdp, String prefix) {
    for (String line : sdp.split("\r\n")) {
      if (line.startsWith(prefix)) return line.substring(prefix.length());
    }
    return null;
  }

  private static String token(int length) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return b.toString();
  }

  private void post(Runnable task) {
    signalingThread.execute(task);
  }

  private static void closeQuietly(java.io.Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (IOException ignored) {
      // already gone
    }
  }
}
