package quarivia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tunnel manager the core starts when tunnelling is on (usetunneling with a
 * tunnelserveraddress): it keeps one TunnelSocket to the tunnel server over the first transport
 * that connects (the autotransport_* settings in their order; UDP, TCP and HTTP when none is set)
 * and carries the SIP of CallManager through it.
 *
 * Every message through the tunnel is a frame: a kind byte, a two-byte big-endian length and the
 * payload. H hello (the session id; the server answers A with the host:port it relays the
 * session's SIP from and the port it relays RTP from), S a SIP message, R an RTP packet ("host:port\n" and the packet), K a
 * keep-alive (answered by K), and the socket commands I: Icn close now, Isn and Isl suspend, Irn
 * resume. Over UDP a datagram holds frames, over TCP they follow each other, over HTTP they are
 * the bodies of the requests and of the answers.
 */
public class TunnelThread extends Thread
{
    // read and set by the sockets
    int boostLevel = 0;
    int disabledFlag = 0;
    int failCount = 0;
    int initCount = 0;
    int totalInitCount = 0;
    int loadFactor = 0;
    int quickInitLength = 0;
    int activeIndex = 0;
    int sendIndex = 0;
    int resendCounter = 0;
    /** The remote proxy (transport 11): its host and port. */
    String remoteProxyHost = "";
    int remoteProxyPort = 0;
    /** A SOCKS proxy, host:port (the JVM's socksProxyHost and socksProxyPort). */
    String socksProxy = "";
    String sessionKey = "";
    /** The host a CONNECT asks for when the socket names none. */
    String connectHost = "";
    ConnStats connStats = new ConnStats();
    StringBuilder statsLog = new StringBuilder();
    /** Init data sent with the first HTTP request: none. */
    byte[] quickInit = new byte[0];
    long keepAliveSent = 0;
    /** The connect task whose score the sockets keep: this thread. */
    TunnelThread connectTask = this;
    int score = 0;

    final AppSettings engine;
    final CallManager callManager;
    final String host;
    final int port;
    final String session = java.util.UUID.randomUUID().toString();
    final List<Integer> types = new ArrayList<Integer>();
    final Map<Integer, ConnStats> stats = new HashMap<Integer, ConnStats>();
    int typeIndex = 0;
    volatile TunnelSocket socket = null;
    volatile boolean acked = false;
    volatile boolean stopping = false;
    volatile String failReason = "";
    /** The port the server relays the calls' RTP from. */
    int rtpPort = 0;
    final byte[] stream = new byte[65536];
    int streamLength = 0;
    long lastPoll = 0;

    TunnelThread(CallManager cm)
    {
        callManager = cm;
        engine = cm.engine;
        String[] server = CallManager.hostPort(AppSettings.tunnelServerAddress);
        host = server[0];
        // Port 5060 when the address has none or it does not parse.
        port = AppSettings.parseInt(server[1], 5060);
        connectHost = host;
        String socks = AppSettings.getSystemProperty("socksProxyHost");
        // SOCKS port 1080 when socksProxyPort is unset or does not parse.
        if (socks.length() > 0) socksProxy = engine.hostPort(socks, AppSettings.parseInt(AppSettings.getSystemProperty("socksProxyPort"), 1080));
        boolean[] on = {engine.autoTransportUdp, engine.autoTransportTcpDirect, engine.autoTransportTcpDirect2, engine.autoTransportTcpProxy,
            engine.autoTransportTcpProxySocks, engine.autoTransportTcpRemoteProxySocks, engine.autoTransportRemoteProxyConnect,
            engine.autoTransportTls, engine.autoTransportRemoteTunnel, engine.autoTransportProxyConnect, AppSettings.autoTransportHttp};
        // type[i] is the transport of on[i], so the two arrays must keep the same order and
        // length. That order is the order of trying.
        int[] type = {0, 3, 9, 4, 10, 12, 11, 7, 5, 6, 8};
        for (int i = 0; i < on.length; i++) if (on[i] && (type[i] != 7 || AppSettings.appVersion >= 40)) types.add(type[i]); // TLS only past the licence gate, as transport tls
        // With no autotransport setting on, UDP (0), TCP direct (3) and HTTP (8) are tried.
        if (types.isEmpty()) types.addAll(List.of(0, 3, 8));
        setDaemon(true);
        setName("TunnelThread");
    }

    @Override
    public void run()
    {
        engine.registerThread("TunnelThread");
        while (!stopping)
        {
            try
            {
                TunnelSocket s = socket;
                if (s == null)
                {
                    connect();
                    continue;
                }
                long now = AppSettings.now();
                // A keep-alive every 20 s once the server has answered.
                if (acked && now - keepAliveSent > 20000) sendKeepAlive();
                // Over HTTP the server can only send in answers, so a GET polls at most once a
                // second. It only goes out after the previous request was answered.
                if (s.transportType == 8 && acked && s.httpAnswered && now - lastPoll > 1000)
                {
                    lastPoll = now;
                    s.sendHttpGet(false, 0);
                }
                AppSettings.sleep(200);
            }
            catch (Throwable e)
            {
                engine.logError(3, "tunnel", e);
                // After an error the loop waits a second instead of spinning.
                AppSettings.sleep(1000);
            }
        }
    }

    /** Opens a socket over the next transport, says hello and waits for the server's answer. */
    void connect()
    {
        // A failure advances typeIndex; a lost but working socket reconnects over the same
        // transport.
        int type = types.get(typeIndex % types.size());
        acked = false;
        // Bytes left from the previous socket must not be framed with the new one's.
        streamLength = 0;
        // The stats are kept per transport across attempts.
        connStats = stats.computeIfAbsent(type, k -> new ConnStats());
        TunnelSocket s = new TunnelSocket(engine);
        // this tunnel's, also while a probe's tunnel is the engine's mainTunnel
        s.tunnel = this;
        s.connStats = connStats;
        s.transportType = type;
        // the proxy mode each transport means: 0 direct, 1 the JVM's default, 3 through the SOCKS proxy
        s.forcedMode = type == 10 || type == 12 ? 3 : type == 4 || type == 7 || type == 13 ? 1 : 0;
        // Set before start, so the new socket's reads and disconnects are matched against it.
        socket = s;
        engine.log(3, "EVENT,tunnel connecting over " + ConnStats.transportName(type) + " to " + engine.hostPort(host, port));
        if (s.initTransport(0, host, port, false) > 0)
        {
            s.start();
            send(s, 'H', AppSettings.toBytes(session));
            // Waits up to 80 × 100 ms = 8 s for A. It stops early if the socket was replaced or
            // dropped.
            for (int i = 0; i < 80 && !acked && !stopping && socket == s; i++) AppSettings.sleep(100);
        }
        // When stopping, shutdown closes the socket.
        if (acked || stopping) return;
        // 407 when the socket had proxy credentials, otherwise 503.
        failReason = s.proxyCredentials.length() > 0 ? "407 Proxy Authentication Required" : "503 Tunnel Unreachable";
        engine.log(2, "WARNING,tunnel over " + ConnStats.transportName(type) + " failed: " + failReason);
        failCount++;
        // Cleared before closing, so the closing socket's disconnect is ignored.
        socket = null;
        s.terminate();
        s.closeAll();
        typeIndex++;
        AppSettings.sleep(1000);
    }

    /** Sends a frame through a socket. */
    boolean send(TunnelSocket s, char kind, byte[] data)
    {
        if (s == null) return false;
        // Only data.length + 3 bytes are sent. The length field holds 16 bits, so data must be at
        // most 65535 bytes.
        byte[] frame = new byte[data.length + 3 + 2048];
        frame[0] = (byte) kind;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        return s.sendBytes(frame, data.length + 3);
    }

    /** Sends a SIP message through the tunnel; false while it is not up. */
    boolean sendSip(byte[] data)
    {
        return acked && send(socket, 'S', data);
    }

    boolean sendCommand(TunnelSocket s, String command, boolean a, boolean b)
    {
        return send(s, command.charAt(0), AppSettings.toBytes(command.substring(1)));
    }

    /** A socket has gone: the next one is opened. */
    void socketDisconnected(TunnelSocket s)
    {
        // Disconnects of a socket already replaced are ignored.
        if (s != socket) return;
        engine.log(3, "EVENT,tunnel socket disconnected");
        acked = false;
        // The run loop sees no socket and connects again.
        socket = null;
    }

    /** How good the link is (above 900 proxy answers are looked for; from 1600 sockets send from a queue). */
    int linkQuality()
    {
        return 1000;
    }

    /** Checks the link with a keep-alive. */
    void sendKeepAlive()
    {
        keepAliveSent = AppSettings.now();
        send(socket, 'K', new byte[0]);
    }

    boolean isActive()
    {
        return isAlive() && !stopping;
    }

    /** What a socket read: whole datagrams over UDP; over TCP and HTTP a stream that frames (and HTTP answer heads) are cut from. */
    synchronized void onReceive(TunnelSocket s, String from, int fromPort, byte[] buf, int len, int localPort)
    {
        // Transports below 2 deliver whole datagrams. A frame cut short at the end of one is
        // dropped.
        if (s.transportType < 2)
        {
            for (int i = 0; i + 3 <= len; )
            {
                int n = ((buf[i + 1] & 255) << 8) | (buf[i + 2] & 255);
                if (i + 3 + n > len) break;
                onFrame(s, (char) buf[i], buf, i + 3, n);
                i += 3 + n;
            }
            return;
        }
        // Bytes that would overflow the 64 KiB buffer drop what was buffered, and framing restarts
        // with this read.
        if (streamLength + len > stream.length) streamLength = 0;
        System.arraycopy(buf, 0, stream, streamLength, len);
        streamLength += len;
        while (true)
        {
            int used;
            if (streamLength > 0 && stream[0] == 'H')
            {
                // no frame kind of the server's is H: an HTTP answer's head
                String head = new String(stream, 0, streamLength, java.nio.charset.StandardCharsets.ISO_8859_1);
                int end = head.indexOf("\r\n\r\n");
                if (end < 0) break;
                String status = head.substring(0, head.indexOf("\r\n"));
                // An answer that is not 2xx is logged but still consumed.
                if (!status.matches("HTTP/1\\.[01] 2\\d\\d.*")) engine.log(2, "WARNING,tunnel http answer " + status);
                // This lets run send the next HTTP poll.
                s.httpAnswered = true;
                used = end + 4;
            }
            else
            {
                if (streamLength < 3) break;
                int n = ((stream[1] & 255) << 8) | (stream[2] & 255);
                if (streamLength < 3 + n) break;
                onFrame(s, (char) stream[0], stream, 3, n);
                used = 3 + n;
            }
            // The consumed bytes are removed and the rest moved to the front.
            System.arraycopy(stream, used, stream, 0, streamLength - used);
            streamLength -= used;
        }
    }

    void onFrame(TunnelSocket s, char kind, byte[] buf, int off, int n)
    {
        if (kind == 'A')
        {
            // The payload is "host:port rtpPort"; a missing rtpPort gives 0.
            String[] ack = AppSettings.bytesToString(buf, off, n).split(" ");
            String[] relay = CallManager.hostPort(ack[0]);
            rtpPort = ack.length > 1 ? AppSettings.parseInt(ack[1], 0) : 0;
            // Compared before localIp and localPort are overwritten.
            boolean moved = !relay[0].equals(callManager.localIp) || AppSettings.parseInt(relay[1], 0) != callManager.localPort;
            callManager.localIp = relay[0];
            callManager.localPort = AppSettings.parseInt(relay[1], 0);
            s.acked = true;
            failReason = "";
            acked = true;
            engine.log(3, "EVENT,tunnel up over " + s.transportName() + ", relayed from " + engine.hostPort(relay[0], callManager.localPort));
            // a new relay address after a reconnect is registered anew
            if (moved && callManager.registered) callManager.register(callManager.regExpires);
        }
        else if (kind == 'S')
        {
            byte[] msg = java.util.Arrays.copyOfRange(buf, off, off + n);
            callManager.processPacket(host, port, msg, n, callManager.localPort, 3);
        }
        else if (kind == 'R')
        {
            // "host:port\n" of the peer, then its packet, for the call that sends to that address
            String text = new String(buf, off, n, java.nio.charset.StandardCharsets.ISO_8859_1);
            int nl = text.indexOf('\n');
            if (nl < 0) return;
            String[] from = CallManager.hostPort(text.substring(0, nl));
            byte[] packet = java.util.Arrays.copyOfRange(buf, off + nl + 1, off + n);
            // Every line whose remote RTP host and port (compared as text) match gets the packet.
            for (CallSession call : callManager.lines)
                if (call != null && call.remoteRtpHost.equals(from[0]) && AppSettings.intToString(call.remoteRtpPort).equals(from[1]))
                    call.receivePacket(from[0], call.remoteRtpPort, packet, packet.length, -1, null, true);
        }
    }

    /** Sends a call's RTP packet to the peer's address through the tunnel; false while it is not up. */
    boolean sendRtp(String to, int toPort, byte[] data, int length)
    {
        // For example, port 4000 gives the head "host:4000\n" before the packet.
        byte[] head = AppSettings.toBytes(to + ":" + AppSettings.intToString(toPort) + "\n");
        byte[] payload = new byte[head.length + length];
        System.arraycopy(head, 0, payload, 0, head.length);
        System.arraycopy(data, 0, payload, head.length, length);
        return acked && send(socket, 'R', payload);
    }

    /** Stops the tunnel: the socket is closed at the server too. */
    void shutdown()
    {
        stopping = true;
        TunnelSocket s = socket;
        if (s != null)
        {
            // The suspend request tells the server to close its side before the local close.
            s.requestSuspend(true, false);
            s.terminate();
            s.closeAll();
        }
    }
}
