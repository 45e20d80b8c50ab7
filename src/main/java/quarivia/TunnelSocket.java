/*
 * Maintains one tunnel link over UDP, TCP, TLS or an HTTP browser, optionally via an HTTP CONNECT,
 * SOCKS or jump proxy: it frames and writes outgoing payloads and, as a thread, reads incoming
 * data and passes it to TunnelThread.onReceive. initTransport must succeed before sending, and
 * sendRaw and run retry it when the link is not ready. The send and receive paths update counters
 * that usableState, canSend and computeScore turn into a readiness level and a score. terminate
 * sets closing, which ends the run loop; run then rates the peer in ConnStats and closes
 * everything.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Runs as its own thread so that run() can block on socket reads while the send methods are
 * invoked from other threads; the counters, flags and timestamps below are shared by both sides
 * without locking, and only closing is volatile.
 */
public class TunnelSocket extends Thread {
    /**
     * engine supplies configuration, logging, clock and random helpers to every method; tunnel and
     * connStats are copied from engine.mainTunnel by the constructor and stay null when that
     * tunnel is missing.
     */
    AppSettings engine = null;
    TunnelThread tunnel = null;
    ConnStats connStats = null;
    /**
     * A jumpProxy of type 6 or 7 redirects every connection to the jump proxy address and makes
     * sendRaw wrap payloads with wrapTunnelData; getTunnelProxy falls back to a lookup by lastHost
     * while this is null.
     */
    JumpProxy jumpProxy = null;
    CallManager callManager = null;
    /**
     * asyncSender is created and started lazily by sendData the first time asyncSend is true, and
     * closeAll shuts it down; asyncSend itself is chosen at the end of a successful initTransport.
     */
    AsyncSender asyncSender = null;
    boolean asyncSend = false;
    /**
     * httpBrowser carries the traffic for transport type 13; its state() value feeds usableState
     * and computeScore, and a null or terminated browser makes the run loop signal a disconnect.
     */
    HttpBrowser httpBrowser = null;
    QuariVia uiBridge = null;
    boolean ready = false;
    /**
     * transportType selects the code path everywhere: below 2 uses udpSocket, 7 uses tlsSocket, 13
     * uses httpBrowser, 8 adds HTTP request framing on the TCP stream, other values above 2 write
     * raw to the TCP stream, and 6 and 11 first open an HTTP CONNECT tunnel through a proxy.
     */
    int transportType = 0;
    /**
     * rwMode 1 marks a reader socket: checkReadOnly switches from 2 to 1 when traffic is mostly
     * inbound and sendHttpGet sets it directly; canSend caps a reader at 1, and the scoring and
     * silence checks treat modes 1 and 2 differently.
     */
    int rwMode = 0;
    /**
     * instanceCount is shared by all instances; each constructor increments it and copies it to
     * connectionId, so the sockets of one process get ids 1, 2, 3 in creation order.
     */
    static int instanceCount = 0;
    int connectionId = 0;
    /**
     * splitChance is a percentage compared with engine.randomInt(0, 100): when a draw falls below
     * it, a short write is sent as two writes with a flush between them; minSentBeforeSplit is how
     * many sends must already have happened before any split.
     */
    int splitChance = 0;
    int minSentBeforeSplit = 4;
    /**
     * remoteHost and remotePort are the configured target, while lastHost and lastPort hold the
     * address actually in use: the proxy or jump proxy connected to, the destination of the last
     * send, or the sender of the last datagram; remoteAddress and remotePortNumber prefer the
     * latter pair.
     */
    String remoteHost = "";
    int remotePort = 0;
    String lastHost = "";
    int lastPort = 0;
    /**
     * localPort is the bound local port after a successful init and -1 after closeAll; a negative
     * value costs 300 score points and makes usableState report at most 1.
     */
    public int localPort = 0;
    int bindPort = 0;
    /**
     * Timestamps in this class are milliseconds from AppSettings.now(), with 0 meaning the event
     * has not happened yet; firstRecvTime and lastRecvTime are set on every received packet or
     * chunk.
     */
    long firstRecvTime = 0L;
    long lastRecvTime = 0L;
    /**
     * startTime is reset by every initTransport call, so the grace periods of 10 s, 20 s, 60 s and
     * 90 s in usableState, computeScore and the run loop watchdog restart after each reconnect.
     */
    long startTime = 0L;
    /**
     * lateCount is only read here: usableState reports 1 above 3, and computeScore charges between
     * 2 and 1000 points in tiers.
     */
    int lateCount = 0;
    int initTimeout = 0;
    int initTimeoutCopy = 0;
    long lastInitTime = 0L;
    long initWait = 0L;
    boolean unusedFlag = false;
    boolean embeddedSent = false;
    boolean httpReady = false;
    boolean retired = false;
    /**
     * acked must be true before requestSuspend or requestResume send a command and before sendRaw
     * uses the streaming HTTP framing; while it is false usableState reports at most 1 and
     * computeScore subtracts 3800.
     */
    boolean acked = false;
    int stallCount = 0;
    /**
     * invalidPackets and noPacketCount are cleared by initTransport; above 3 and above 1
     * respectively they limit usableState to 1, and computeScore charges 10 plus 200 above 6 for
     * invalid packets and 1000 at each of the thresholds 0, 1 and 5 for missing ones.
     */
    long invalidPackets = 0L;
    long lastPing = 0L;
    long lastActivity = 0L;
    long lastSendTime = 0L;
    int noPacketCount = 0;
    byte[] shortBuf = new byte[4];
    byte[] longBuf = new byte[8];
    long lastPollTime = 0L;
    byte[] intBuf = new byte[4];
    int pollSlot = 0;
    /**
     * wrongRtp caps canSend and usableState at 1, costs 60 score points and is printed by
     * describe() as wrongrtp.
     */
    boolean wrongRtp = false;
    /**
     * nagleOff records whether TCP_NODELAY was turned on for the current stream socket;
     * initTransport resets it and every setTcpNoDelay call updates it.
     */
    boolean nagleOff = false;
    SSLSocket tlsSocket = null;
    SSLSocketFactory sslFactory = null;
    public DatagramSocket udpSocket = null;
    Socket tcpSocket = null;
    InputStream inStream = null;
    OutputStream outStream = null;
    InetAddress remoteAddr = null;
    /**
     * udpPacket is reused for every datagram sent by sendRaw and recvPacket for every datagram
     * read by run; sendRaw re-resolves the destination only when the host string differs from
     * lastDestHost.
     */
    DatagramPacket udpPacket = null;
    DatagramPacket recvPacket = null;
    /**
     * initialized is true only between a successful initTransport and the next closeAll; gaveUp is
     * set when an init ends without a usable socket and cleared after a successful one.
     */
    boolean initialized = false;
    boolean gaveUp = false;
    /**
     * closing is volatile because terminate may set it from another thread while run is looping;
     * once set, run leaves its loop, initTransport refuses to start and its retry rounds stop.
     */
    volatile boolean closing = false;
    /**
     * closed lets closeAll do its work once per connection; initTransport clears it again right
     * after its own closeAll call.
     */
    boolean closed = false;
    byte[] scratch = null;
    int sendSeq = 0;
    int localAddrChecks = 0;
    /**
     * mtu and bufExtra size every buffer: mtu + bufExtra is 3200 bytes and mtu + 2 * bufExtra is
     * 4224; reads take at most mtu bytes, so run's buffers keep room after the data for a
     * terminating zero and the HTTP buffers have room for a header plus the body.
     */
    int mtu = 2176;
    int bufExtra = 1024;
    /**
     * authMode records what the last init attempt did with the JVM-wide default Authenticator: 1
     * installed a ProxyAuthenticator, 2 cleared it, 3 left it alone.
     */
    int authMode = -1;
    byte[] recvBuffer = new byte[mtu + bufExtra];
    int pendingOps = 0;
    byte[] sendBuf = new byte[mtu + bufExtra];
    int sendOffset = 0;
    byte[] bigBuf = new byte[mtu + bufExtra * 2];
    int recvCounter = 0;
    int pollCount = 0;
    byte[] extraBuf = null;
    int lastStatus = 0;
    boolean keepAlive = false;
    int maxFlush = 1;
    byte[] dataBuf = null;
    int errorStreak = 0;
    /**
     * expectedLen is the Content-Length announced by the last streaming HTTP request in mode 2, or
     * 1 while a chunked request in mode 3 is open; sentBytes counts body bytes against it, and
     * computeScore takes one point off once sentBytes exceeds it.
     */
    int expectedLen = 0;
    int score = 0;
    int tunnelMode = 0;
    /**
     * httpAnswered, lastReqMode and lastMsgType decide in sendRaw whether a payload may continue
     * the open HTTP request body; every new request written by this class resets httpAnswered to
     * false.
     */
    boolean httpAnswered = false;
    int lastReqMode = -1;
    int lastMsgType = 0;
    /**
     * httpDisconnected holds the time an HTTP disconnect was noticed, 0 if none; while non-zero
     * canSend and usableState report at most 1 and computeScore subtracts 10,000, or 20,000 once
     * it is more than 1.9 s old.
     */
    long httpDisconnected = 0L;
    /**
     * lastCanSend and lastUsable remember the previous results of canSend and usableState so that
     * only a drop to a lower value is logged; both are updated only while engine.logLevel is at
     * least 8.
     */
    int lastCanSend = 0;
    /**
     * lastRecvOk and burstCount are only read here: usableState and computeScore penalize a socket
     * with repeated bursts whose last good receive is older than 5 s, or 10 s for the largest
     * penalty.
     */
    long lastRecvOk = 0L;
    int burstCount = 0;
    int lastUsable = 0;
    /**
     * disconnectSignaled lets markDisconnected do its work once per connection; initTransport
     * clears it, and while it is set run does not re-init and sendRaw does not init on demand.
     */
    boolean disconnectSignaled = false;
    /**
     * suspendRequested and resumeRequested are exclusive latches: each request method sets its own
     * flag, clears the other and does nothing while its own flag is already set.
     */
    boolean suspendRequested = false;
    boolean resumeRequested = false;
    /**
     * Proxy choice memory for initTransport: proxyMode is the mode of the current attempt (0 no
     * proxy, 1 default, 2 and 3 explicit proxy, logged as no, def, yes and forceyes), failedMode
     * the last mode that failed, preferredMode and stickyMode the last one that connected, and
     * forcedMode, when 0 or more, overrides the random pick.
     */
    int preferredMode = -1;
    int failedMode = -1;
    int proxyMode = -1;
    int stickyMode = -1;
    int forcedMode = -1;
    /**
     * connectAt is the start time of the running initTransport call and 0 otherwise; every exit
     * path after it is set resets it, so the 90 s guard only rejects a second call that arrives
     * while one is in progress.
     */
    long connectAt = 0L;
    /**
     * portHistory lists recently handed out ports as ",p1,p2,", with a comma on both sides of
     * every entry so that nextPort can test for ",port," without matching part of a longer number.
     */
    String portHistory = ",";
    /**
     * sendTick and sendDropInterval drive the loss simulation in sendRaw: every
     * sendDropInterval-th send is reported as sent but not written, and the interval is redrawn
     * from randomInt(2, 31) after each drop.
     */
    private int sendTick = 0;
    private int sendDropInterval = 0;
    /**
     * lastErrorTime is static, so the detailed error handling at the end of sendRaw runs at most
     * once every 2 s across all sockets of the process.
     */
    static long lastErrorTime = 0L;
    int sendMode = 1;
    boolean verbose = false;
    String lastDestHost = "";
    /**
     * firstSendTime and lastSentAt bracket the sending life of the socket; sendSince and
     * quickSends, updated by sendHttpPost, measure the current run of sends spaced under 2 s
     * apart, which computeScore charges once it lasts 10 s or more.
     */
    long firstSendTime = 0L;
    long sendSince = 0L;
    long lastSentAt = 0L;
    long lastSendFail = 0L;
    /**
     * sendErrors rises by one for each failed send and is halved by each successful one, so 5
     * errors followed by two successes leave 1; usableState treats more than 1 as trouble and
     * sendRaw flags a reconnect past 2.
     */
    int sendErrors = 0;
    /**
     * sentCount and recvCount count writes and reads, and sentTotal and recvTotal rise with them;
     * sentBytes and recvBytes add up sizes, except that the HTTP framing in sendRaw restarts
     * sentBytes at the body length of each new request.
     */
    long sentCount = 0L;
    long sentTotal = 0L;
    int hdrCount = 0;
    long quickSends = 0L;
    long sentBytes = 0L;
    long recvBytes = 0L;
    /**
     * frwHeaderCount, drawn once from randomInt(5, 15), is how many of the first datagrams get the
     * _FRW header in wrapTunnelData; xorKey is the single key byte that wrapTunnelData picks on
     * the first stream send and applies to every later payload.
     */
    int frwHeaderCount = 0;
    byte xorKey = 0;
    /**
     * lastHttpGet rate-limits sendHttpGet: a call within 6 s of the previous one returns true
     * without writing anything.
     */
    long lastHttpGet = 0L;
    /**
     * readPacket and readBuffer belong to receivePacket and are created on its first call; the run
     * loop uses recvPacket instead.
     */
    DatagramPacket readPacket = null;
    byte[] readBuffer = null;
    long recvCount = 0L;
    long recvTotal = 0L;
    /**
     * subsIn and subsOut count runs of consecutive traffic: subsIn restarts after a gap of more
     * than 6 s between receives, and subsOut counts sends under 1 s apart and restarts after a gap
     * over 6 s; canSend, checkReadOnly and computeScore read long runs as heavy traffic.
     */
    int subsIn = 0;
    int subsOut = 0;
    /**
     * localAddr and localAddrChecks let up to engine.maxAddressChecks sends and receives in total
     * record the UDP socket's local address in the engine while the engine has none.
     */
    String localAddr = "";
    int recvTick = 0;
    int recvDropInterval = 0;
    /**
     * threadState tracks the priority that run last requested: 1 high, 2 normal, 3 low.
     */
    int threadState = 0;
    /**
     * needReconnect is raised by read errors, repeated read timeouts and repeated send errors; the
     * run loop turns it into markDisconnected, and initTransport clears it.
     */
    boolean needReconnect = false;
    /**
     * timeoutCount counts consecutive read timeouts and errorCount consecutive read failures of
     * any kind; each received packet resets both.
     */
    int timeoutCount = 0;
    int errorCount = 0;
    long lastWarnTime = 0L;
    /**
     * arStage is only read here: stages 1 and 2 hold usableState at 2, stage 3 limits it to 1 and
     * stage 4 or above to 0, with score penalties from 100 up to 4500.
     */
    int arStage = 0;
    long lastCheckTime = 0L;
    long lastSendOnlyWarn = 0L;
    /**
     * proxyCredentials remembers the user:password pair last tried by proxyConnect, so credentials
     * from system properties are not adopted again once that pair has failed.
     */
    String proxyCredentials = "";
    /**
     * proxyOk is true only after proxyConnect has completed a CONNECT handshake on the current
     * connection.
     */
    boolean proxyOk = false;

    /**
     * Writes s only when level is at most engine.logLevel. Levels below 2 are written plain, and
     * at logLevel above 7 also a second time with the connection suffix; other levels always carry
     * the "[tclient<id>]" suffix, extended with describe() at logLevel above 7, which calls
     * usableState, canSend and computeScore and so is not cheap.
     */
    void log(int level, String s) {
        if (engine != null && level <= engine.logLevel) {
            if (level < 2) {
                if (engine.logLevel > 7) {
                    engine.log(level, s + " [tclient" + AppSettings.intToString(connectionId) + " " + describe() + "]");
                }
                engine.log(level, s);
            } else if (engine.logLevel > 7) {
                engine.log(level, s + " [tclient" + AppSettings.intToString(connectionId) + " " + describe() + "]");
            } else {
                engine.log(level, s + " [tclient" + AppSettings.intToString(connectionId) + "]");
            }
        }
    }

    /**
     * Takes a fresh connection id, then binds to the engine's main tunnel and its ConnStats;
     * without a main tunnel it only logs an error and leaves both references null. callManager is
     * taken from engine.core when present, and uiBridge is the engine's phone object used for the
     * proxy credential prompt.
     */
    public TunnelSocket(AppSettings settings) {
        instanceCount++;
        connectionId = instanceCount;
        engine = settings;
        if (engine.mainTunnel == null) {
            log(2, "ERROR, no tunnel for common");
        } else {
            connStats = engine.mainTunnel.connStats;
            tunnel = engine.mainTunnel;
        }
        callManager = engine.core == null ? null : engine.core.mainthread;
        uiBridge = engine.phone;
    }

    /**
     * Switches a socket in rwMode 2 to read-only mode 1 once the current receive run is at least
     * 10 packets long and clearly inbound-heavy. It keeps the mode while subsIn is below subsOut
     * or fewer packets were received than sent overall; otherwise it switches when subsIn exceeds
     * 11 with subsOut below 4, or when subsIn exceeds ten times subsOut. Example: subsIn 12,
     * subsOut 3, recvCount 50, sentCount 40 switches; subsIn 30 with subsOut 5 does not.
     */
    void checkReadOnly() {
        if (rwMode == 2 && subsIn >= 10) {
            if (subsIn < subsOut) {
                return;
            }
            if (recvCount < sentCount) {
                return;
            }
            if (subsIn > 11 && subsOut < 4 || subsIn > subsOut * 10) {
                rwMode = 1;
                log(5, "EVENT, switch socket to read-only mode " + AppSettings.intToString(subsOut) + " " + AppSettings.intToString(subsIn));
            }
        }
    }

    /**
     * Reports how much may be sent now: 0 means nothing, 1 only limited traffic, and otherwise the
     * usableState level (0 to 3) is passed through. Rules are checked in order and the first match
     * returns, so a missing transport wins over a full async queue, which wins over the read-only
     * and heavy-traffic caps. Any exception yields 1.
     */
    int canSend() {
        try {
            if (!initialized || closed || closing) {
                // The inner block only keeps lastCanSend current and logs a drop; it returns the
                // same value as the outer return and runs only at logLevel 8 or more. Every rule
                // below repeats this pattern.
                if (lastCanSend != 0 && engine.logLevel >= 8) {
                    if (lastCanSend <= 0) {
                        lastCanSend = 0;
                        return 0;
                    }
                    lastCanSend = 0;
                    log(5, "EVENT, sock cansend switched a to 0 " + describe());
                }
                return 0;
            }
            // A transport counts as present when udpSocket or httpBrowser exists, or when the TCP
            // or TLS socket exists and is connected.
            if (udpSocket == null && httpBrowser == null && (tcpSocket == null || !tcpSocket.isConnected()) && (tlsSocket == null || !tlsSocket.isConnected())) {
                if (lastCanSend != 0 && engine.logLevel >= 8) {
                    if (lastCanSend <= 0) {
                        lastCanSend = 0;
                        return 0;
                    }
                    lastCanSend = 0;
                    log(5, "EVENT, sock cansend switched b to 0 " + describe());
                }
                return 0;
            }
            // asyncQueueSize gives the load level of the async sender queue, 0 when there is none;
            // level 3 stops sending and level 2 allows only limited traffic.
            int queue = asyncQueueSize();
            if (queue == 3) {
                if (lastCanSend != 0 && engine.logLevel >= 8) {
                    if (lastCanSend <= 0) {
                        lastCanSend = 0;
                        return 0;
                    }
                    lastCanSend = 0;
                    log(5, "EVENT, sock cansend switched w1 to 0 " + describe());
                }
                return 0;
            }
            if (queue == 2) {
                if (lastCanSend != 1 && engine.logLevel >= 8) {
                    if (lastCanSend <= 1) {
                        lastCanSend = 1;
                        return 1;
                    }
                    lastCanSend = 1;
                    log(5, "EVENT, sock cansend switched w2 to 1 " + describe());
                }
                return 1;
            }
            // Read-only sockets and long uninterrupted receive runs are held at 1; the run
            // threshold falls as boostLevel rises: more than 200 packets at any level, more than
            // 75 with boostLevel above 0, more than 22 above 1.
            if (rwMode == 1) {
                if (lastCanSend != 1 && engine.logLevel >= 8) {
                    if (lastCanSend <= 1) {
                        lastCanSend = 1;
                        return 1;
                    }
                    lastCanSend = 1;
                    log(5, "EVENT, sock cansend switched c to 1 " + describe());
                }
                return 1;
            }
            if (subsIn > 200) {
                if (lastCanSend != 1 && engine.logLevel >= 8) {
                    if (lastCanSend <= 1) {
                        lastCanSend = 1;
                        return 1;
                    }
                    lastCanSend = 1;
                    log(5, "EVENT, sock cansend switched d1 to 1 " + describe());
                }
                return 1;
            }
            if (subsIn > 75 && tunnel.boostLevel > 0) {
                if (lastCanSend != 1 && engine.logLevel >= 8) {
                    if (lastCanSend <= 1) {
                        lastCanSend = 1;
                        return 1;
                    }
                    lastCanSend = 1;
                    log(5, "EVENT, sock cansend switched d2 to 1 " + describe());
                }
                return 1;
            }
            if (subsIn > 22 && tunnel.boostLevel > 1) {
                if (lastCanSend != 1 && engine.logLevel >= 8) {
                    if (lastCanSend <= 1) {
                        lastCanSend = 1;
                        return 1;
                    }
                    lastCanSend = 1;
                    log(5, "EVENT, sock cansend switched d3 to 1 " + describe());
                }
                return 1;
            }
            if (wrongRtp) {
                if (lastCanSend != 1 && engine.logLevel >= 8) {
                    if (lastCanSend <= 1) {
                        lastCanSend = 1;
                        return 1;
                    }
                    lastCanSend = 1;
                    log(5, "EVENT, sock cansend switched wd to 1 " + describe());
                }
                return 1;
            }
            // With no active call, a long run of back-to-back sends is capped at 1: under
            // boostLevel above 1 more than 3000 sends with the last under 8 s ago, under
            // boostLevel 1 more than 7000 with the last under 6 s ago; with boostLevel 0 or below
            // this cap never applies.
            if (engine.activeCalls <= 0) {
                if (tunnel.boostLevel > 1) {
                    if (subsOut > 3000 && AppSettings.now() - lastSentAt < 8000L) {
                        if (lastCanSend != 1 && engine.logLevel >= 8) {
                            if (lastCanSend <= 1) {
                                lastCanSend = 1;
                                return 1;
                            }
                            lastCanSend = 1;
                            log(5, "EVENT, sock cansend switched e to 1 " + describe());
                        }
                        return 1;
                    }
                } else if (tunnel.boostLevel > 0 && subsOut > 7000 && AppSettings.now() - lastSentAt < 6000L) {
                    if (lastCanSend != 1 && engine.logLevel >= 8) {
                        if (lastCanSend <= 1) {
                            lastCanSend = 1;
                            return 1;
                        }
                        lastCanSend = 1;
                        log(5, "EVENT, sock cansend switched f to 1 " + describe());
                    }
                    return 1;
                }
            }
            if (httpDisconnected != 0L) {
                if (lastCanSend != 1 && engine.logLevel >= 8) {
                    if (lastCanSend <= 1) {
                        lastCanSend = 1;
                        return 1;
                    }
                    lastCanSend = 1;
                    log(5, "EVENT, sock cansend switched g to g " + describe());
                }
                return 1;
            }
            // No cap applied, so the finer usableState level decides, with the same drop logging
            // as the rules above.
            int usable = usableState();
            if (lastCanSend != usable && engine.logLevel >= 8) {
                if (lastCanSend <= usable) {
                    lastCanSend = usable;
                } else {
                    lastCanSend = usable;
                    log(5, "EVENT, sock cansend switched h to " + AppSettings.intToString(usable) + " " + describe());
                }
            }
            return usable;
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * Returns the jump proxy for this link: the one assigned to the socket, else whatever
     * connStats has recorded for lastHost, or null when lastHost is empty or connStats is missing.
     */
    public JumpProxy getTunnelProxy() {
        if (jumpProxy != null) {
            return jumpProxy;
        }
        if (connStats != null && lastHost != null && lastHost.length() > 0) {
            return connStats.findJumpProxy(lastHost);
        }
        return null;
    }

    /**
     * Grades the connection from 0 (unusable) to 3 (fully usable). An uninitialized, closed or
     * closing socket, a missing transport or arStage 4 and above give 0; a long list of trouble
     * signs (repeated errors, pending reconnect, missing ack, silence, stale sends, late or
     * invalid packets) gives 1; an HTTP browser in a state below 2 returns that state; queue level
     * 2 or minor trouble gives 2; everything else 3. The first matching rule wins and exceptions
     * yield 1.
     */
    int usableState() {
        try {
            if (!initialized || closed || closing) {
                if (lastUsable != 0 && engine.logLevel >= 8) {
                    if (lastUsable <= 0) {
                        lastUsable = 0;
                        return 0;
                    }
                    lastUsable = 0;
                    log(5, "EVENT, sock isusable switched a to 0 " + describe());
                }
                return 0;
            }
            if (udpSocket == null && httpBrowser == null && (tcpSocket == null || !tcpSocket.isConnected()) && (tlsSocket == null || !tlsSocket.isConnected())) {
                if (lastUsable != 0 && engine.logLevel >= 8) {
                    if (lastUsable <= 0) {
                        lastUsable = 0;
                        return 0;
                    }
                    lastUsable = 0;
                    log(5, "EVENT, sock isusable switched b to 0 " + describe());
                }
                return 0;
            }
            // arStage 4 and above makes the socket unusable even though its transport is still
            // open.
            if (arStage >= 4) {
                if (lastUsable != 0 && engine.logLevel >= 8) {
                    if (lastUsable <= 0) {
                        lastUsable = 0;
                        return 0;
                    }
                    lastUsable = 0;
                    log(5, "EVENT, sock isusable switched b2 to 0 " + describe());
                }
                return 0;
            }
            // More than one read error or more than one send error; a single error only lowers the
            // level to 2 further down.
            if (errorCount > 1 || sendErrors > 1) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched c to 1 " + describe());
                }
                return 1;
            }
            // A pending reconnect, a suspend sent before the arStage sequence has started, or a
            // missing ack keep the socket at 1.
            if (needReconnect || suspendRequested && arStage < 1 || !acked) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched d to 1 " + describe());
                }
                return 1;
            }
            if (disconnectSignaled) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched e to 1 " + describe());
                }
                return 1;
            }
            if (arStage >= 3) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched f to 1 " + describe());
                }
                return 1;
            }
            if (httpDisconnected != 0L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched g to 1 " + describe());
                }
                return 1;
            }
            if (noPacketCount > 1) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched h to 1 " + describe());
                }
                return 1;
            }
            if (wrongRtp) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched hx to 1 " + describe());
                }
                return 1;
            }
            if (invalidPackets > 3L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched i to 1 " + describe());
                }
                return 1;
            }
            if (lateCount > 3) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched j to 1 " + describe());
                }
                return 1;
            }
            if (suspendRequested && arStage < 1) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched k to 1 " + describe());
                }
                return 1;
            }
            if (lastSendFail != 0L && AppSettings.now() - lastSendFail < 60000L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched l to 1 " + describe());
                }
                return 1;
            }
            // Silence checks: no receive at all, or none for 2,900,000 ms (about 48 minutes), once
            // the socket is a minute old; the checks below tighten this to 90 s for transports
            // below 8, 40 s for read-only sockets and 60 s for any socket not in rwMode 2, each
            // after its own grace period since startTime.
            if ((lastRecvTime == 0L || AppSettings.now() - lastRecvTime > 2900000L) && AppSettings.now() - startTime > 60000L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched m1 to 1 " + describe());
                }
                return 1;
            }
            if ((lastRecvTime == 0L || AppSettings.now() - lastRecvTime > 90000L) && transportType < 8 && AppSettings.now() - startTime > 20000L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched m2 to 1 " + describe());
                }
                return 1;
            }
            if ((lastRecvTime == 0L || AppSettings.now() - lastRecvTime > 40000L) && rwMode == 1 && AppSettings.now() - startTime > 10000L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched n1 to 1 " + describe());
                }
                return 1;
            }
            if ((lastRecvTime == 0L || AppSettings.now() - lastRecvTime > 60000L) && rwMode != 2 && AppSettings.now() - startTime > 10000L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched n2 to 1 " + describe());
                }
                return 1;
            }
            // Nothing sent for 10 minutes (600,000 ms) also counts as trouble, but only once
            // something has been sent at all.
            if (lastSentAt != 0L && AppSettings.now() - lastSentAt > 600000L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched o to 1 " + describe());
                }
                return 1;
            }
            // Repeated bursts (burstCount above 1) without a good receive in the last 5 s.
            if (burstCount > 1 && AppSettings.now() - lastRecvOk > 5000L) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched p to 1 " + describe());
                }
                return 1;
            }
            // No activity for 40 s after a 10 s grace period; transport 8 is exempt, and
            // initTransport sets lastActivity to the init time.
            if (AppSettings.now() - lastActivity > 40000L && AppSettings.now() - startTime > 10000L && transportType != 8) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched r to 1 " + describe());
                }
                return 1;
            }
            if (localPort < 0) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched s to 1 " + describe());
                }
                return 1;
            }
            if (closing) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched t to 1 " + describe());
                }
                return 1;
            }
            // The queue is read only after all trouble checks, so a full queue (level 3) yields 1
            // here, whereas canSend already returns 0 for it.
            int queue = asyncQueueSize();
            if (queue == 3) {
                if (lastUsable != 1 && engine.logLevel >= 8) {
                    if (lastUsable <= 1) {
                        lastUsable = 1;
                        return 1;
                    }
                    lastUsable = 1;
                    log(5, "EVENT, sock isusable switched w1 to 1 " + describe());
                }
                return 1;
            }
            // For the HTTP browser transport its own state decides: below 2 it is returned
            // unchanged, otherwise 3 when no trouble flag is set and the queue is not at level 2,
            // else 2.
            if (httpBrowser != null) {
                int browserState = httpBrowser.state();
                if (browserState < 2) {
                    if (lastUsable != browserState && engine.logLevel >= 8) {
                        if (lastUsable <= browserState) {
                            lastUsable = browserState;
                            return browserState;
                        }
                        lastUsable = browserState;
                        log(5, "EVENT, sock isusable switched v to " + AppSettings.intToString(browserState) + " " + describe());
                    }
                    return browserState;
                }
                if (arStage < 1 && !suspendRequested && errorCount <= 0 && sendErrors <= 0) {
                    if (queue == 2) {
                        if (lastUsable != 2 && engine.logLevel >= 8) {
                            if (lastUsable <= 2) {
                                lastUsable = 2;
                                return 2;
                            }
                            lastUsable = 2;
                            log(5, "EVENT, sock isusable switched w5 to 2 " + describe());
                        }
                        return 2;
                    }
                    if (lastUsable != 3 && engine.logLevel >= 8) {
                        if (lastUsable <= 3) {
                            lastUsable = 3;
                            return 3;
                        }
                        lastUsable = 3;
                        log(5, "EVENT, sock isusable switched x to 3 " + describe());
                    }
                    return 3;
                }
                if (lastUsable != 2 && engine.logLevel >= 8) {
                    if (lastUsable <= 2) {
                        lastUsable = 2;
                        return 2;
                    }
                    lastUsable = 2;
                    log(5, "EVENT, sock isusable switched z to 2 " + describe());
                }
                return 2;
            }
            // Other transports follow the same rule without the browser state: queue level 2 or
            // any minor trouble (arStage 1 or more, a pending suspend, a single error) gives 2,
            // otherwise 3.
            if (queue == 2) {
                if (lastUsable != 2 && engine.logLevel >= 8) {
                    if (lastUsable <= 2) {
                        lastUsable = 2;
                        return 2;
                    }
                    lastUsable = 2;
                    log(5, "EVENT, sock isusable switched w6 to 2 " + describe());
                }
                return 2;
            }
            if (arStage >= 1 || suspendRequested || errorCount > 0 || sendErrors > 0) {
                if (lastUsable != 2 && engine.logLevel >= 8) {
                    if (lastUsable <= 2) {
                        lastUsable = 2;
                        return 2;
                    }
                    lastUsable = 2;
                    log(5, "EVENT, sock isusable switched y to 2 " + describe());
                }
                return 2;
            }
            if (lastUsable != 3 && engine.logLevel >= 8) {
                if (lastUsable <= 3) {
                    lastUsable = 3;
                } else {
                    lastUsable = 3;
                    log(5, "EVENT, sock isusable switched z to 3 " + describe());
                }
            }
            return 3;
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * Returns the full score including the read/write mode and receive-run terms;
     * computeScore(false) leaves those terms out.
     */
    int canSendExtended() {
        return computeScore(true);
    }

    /**
     * Builds one line of space-separated key: value pairs for the logs and the stats log.
     * Durations are whole seconds counted back from now, e.g. lastSentAt 12,345 ms ago prints
     * lastsent: 12. It calls usableState, canSend and computeScore, so it may itself log a drop in
     * their levels; optional fields appear only when non-zero.
     */
    String describe() {
        String status = "" + "id: " + AppSettings.intToString(connectionId) + " ";
        status = status + "tp: " + ConnStats.transportName(transportType) + " ";
        status = status + "localport: " + AppSettings.intToString(localPort) + " ";
        status = status + "remote: " + engine.hostPort(remoteAddress(), remotePortNumber()) + " ";
        status = status + "rwmode: " + ConnStats.rwModeName(rwMode) + " ";
        status = status + "acked: " + (acked ? "yes" : "no") + " ";
        status = status + "usable: " + AppSettings.intToString(usableState()) + " ";
        status = status + "cansend: " + AppSettings.intToString(canSend()) + " ";
        status = status + "cansendex: " + AppSettings.intToString(canSendExtended()) + " ";
        if (!initialized) {
            status = status + "noinit ";
        }
        if (errorCount > 0) {
            status = status + "errors: " + AppSettings.intToString(errorCount) + " ";
        }
        if (sendErrors > 0) {
            status = status + "senderrorcount: " + AppSettings.intToString(sendErrors) + " ";
        }
        if (invalidPackets > 0L) {
            status = status + "subsinvalidpackets: " + AppSettings.longStr(invalidPackets) + " ";
        }
        if (noPacketCount > 0) {
            status = status + "nopacketproblemcount: " + AppSettings.longStr(noPacketCount) + " ";
        }
        if (arStage > 0) {
            status = status + "ar_stage: " + AppSettings.intToString(arStage) + " ";
        }
        if (needReconnect) {
            status = status + "needreconnect ";
        }
        if (httpDisconnected != 0L) {
            status = status + "httpdisconnected ";
        }
        if (disconnectSignaled) {
            status = status + "discwassignaled ";
        }
        if (firstSendTime != 0L) {
            status = status + "firstsent: " + AppSettings.longStr((AppSettings.now() - firstSendTime) / 1000L) + " ";
        }
        if (lastSentAt != 0L) {
            status = status + "lastsent: " + AppSettings.longStr((AppSettings.now() - lastSentAt) / 1000L) + " ";
        }
        if (firstSendTime != 0L && lastSentAt != 0L) {
            status = status + "senduration: " + AppSettings.longStr((lastSentAt - firstSendTime) / 1000L) + " ";
        }
        status = status + "subsout: " + AppSettings.intToString(subsOut) + " ";
        if (firstRecvTime != 0L) {
            status = status + "firstrec: " + AppSettings.longStr((AppSettings.now() - firstRecvTime) / 1000L) + " ";
        }
        if (lastRecvTime != 0L) {
            status = status + "lastrec: " + AppSettings.longStr((AppSettings.now() - lastRecvTime) / 1000L) + " ";
        }
        if (firstRecvTime != 0L && lastRecvTime != 0L) {
            status = status + "recuration: " + AppSettings.longStr((lastRecvTime - firstRecvTime) / 1000L) + " ";
        }
        status = status + "subsin: " + AppSettings.intToString(subsIn) + " ";
        status = status + "alldration: " + AppSettings.longStr((AppSettings.now() - startTime) / 1000L) + " ";
        status = status + "sentcount: " + AppSettings.longStr(sentCount) + " ";
        status = status + "sentbytes: " + AppSettings.longStr(sentBytes) + " ";
        if (sentCount > 0L) {
            // Averages are printed only when the count is non-zero, which also avoids dividing by
            // zero.
            status = status + "avgsentsize: " + AppSettings.longStr(sentBytes / sentCount) + " ";
        }
        status = status + "recvcount: " + AppSettings.longStr(recvCount) + " ";
        status = status + "recbytes: " + AppSettings.longStr(recvBytes) + " ";
        if (recvCount > 0L) {
            status = status + "avgrecsize: " + AppSettings.longStr(recvBytes / recvCount) + " ";
        }
        status = status + (wrongRtp ? "wrongrtp " : "");
        if (transportType > 2) {
            status = status + (nagleOff ? "withnagledelay" : "disablednagle") + " ";
        }
        return status;
    }

    /**
     * Computes a fitness score: it starts at 0, can gain at most 182 points (80 and 100 for a
     * young rwMode 2 socket, 2 for an empty queue) and loses points for every trouble sign. A
     * healthy writer with fewer than 30 packets in its receive run, an empty queue and traffic
     * both ways scores 80 + 2 = 82, or 182 under boost. An unready socket loses 1,000,000 and one
     * without transport 100,000, while all other penalties together stay under 60,000, so those
     * two states always score below any socket without them.
     */
    int computeScore(boolean withRwMode) {
        int points = 0;
        try {
            if (!initialized || closed || closing) {
                points -= 1000000;
            }
            if (udpSocket == null && httpBrowser == null && (tcpSocket == null || !tcpSocket.isConnected()) && (tlsSocket == null || !tlsSocket.isConnected())) {
                points -= 100000;
            }
            // Read/write mode terms: a reader (rwMode 1) loses 1000, plus 300 more under boost or
            // on transports 13 and 8; a writer (rwMode 2) gains 80 while its receive run is under
            // 30, and 100 more under those conditions while under 150; long receive runs lose 40,
            // 60 or 80, doubled under boost.
            if (withRwMode) {
                if (rwMode == 1) {
                    points -= 1000;
                } else if (rwMode == 2 && subsIn < 30) {
                    points += 80;
                }
                if (tunnel.boostLevel > 0 || transportType == 13 || transportType == 8) {
                    if (rwMode == 1) {
                        points -= 300;
                    } else if (rwMode == 2 && subsIn < 150) {
                        points += 100;
                    }
                }
                if (subsIn > 600) {
                    points -= 80;
                    if (tunnel.boostLevel > 0) {
                        points -= 80;
                    }
                } else if (subsIn > 190) {
                    points -= 60;
                    if (tunnel.boostLevel > 0) {
                        points -= 60;
                    }
                } else if (subsIn > 150) {
                    points -= 40;
                    if (tunnel.boostLevel > 0) {
                        points -= 40;
                    }
                }
                if (sentBytes > expectedLen && expectedLen > 0) {
                    points--;
                }
            }
            if (wrongRtp) {
                points -= 60;
            }
            // An HTTP disconnect costs 10,000 at once and 20,000 once it is older than 1.9 s.
            if (httpDisconnected != 0L) {
                points -= 10000;
                if (AppSettings.now() - httpDisconnected > 1900L) {
                    points -= 10000;
                }
            }
            // Error tiers: any error costs 1400 and each further threshold another 1400; e.g.
            // errorCount 3 with sendErrors 0 crosses the first three tiers for 4200, while the
            // fourth tier needs both errorCount above 4 and sendErrors above 10.
            if (errorCount > 0 || sendErrors > 0) {
                points -= 1400;
                if (errorCount > 1 || sendErrors > 2) {
                    points -= 1400;
                }
                if (errorCount > 2 || sendErrors > 4) {
                    points -= 1400;
                }
                if (errorCount > 4 && sendErrors > 10) {
                    points -= 1400;
                }
            }
            if (!acked) {
                points -= 3800;
            }
            // A pending reconnect, or a suspend sent before arStage 1, costs 3000, the suspend
            // case 1000 more below; a suspend once the arStage sequence has begun costs only 300.
            if (!needReconnect && (!suspendRequested || arStage >= 1)) {
                if (suspendRequested) {
                    points -= 300;
                }
            } else {
                points -= 3000;
            }
            if (disconnectSignaled) {
                points -= 2000;
            }
            // arStage tiers: 100, 160, 3200 or 4500 points for stages 1, 2, 3 and 4 or above.
            if (arStage >= 4) {
                points -= 4500;
            } else if (arStage >= 3) {
                points -= 3200;
            } else if (arStage >= 2) {
                points -= 160;
            } else if (arStage >= 1) {
                points -= 100;
            }
            if (invalidPackets > 0L) {
                points -= 10;
            }
            if (invalidPackets > 6L) {
                points -= 200;
            }
            if (noPacketCount > 0) {
                points -= 1000;
            }
            if (noPacketCount > 1) {
                points -= 1000;
            }
            if (noPacketCount > 5) {
                points -= 1000;
            }
            if (suspendRequested && arStage < 1) {
                points -= 1000;
            }
            if (lastSendFail != 0L && AppSettings.now() - lastSendFail < 60000L) {
                points -= 500;
            }
            // Late packets are charged in tiers, from 2 points for one up to 1000 for more than
            // 100.
            if (lateCount > 100) {
                points -= 1000;
            } else if (lateCount > 20) {
                points -= 200;
            } else if (lateCount > 8) {
                points -= 80;
            } else if (lateCount > 3) {
                points -= 30;
            } else if (lateCount > 1) {
                points -= 10;
            } else if (lateCount > 0) {
                points -= 2;
            }
            // Stale sending costs 600 points after 10 minutes without a send and 2000 more after
            // 100 minutes (6,000,000 ms).
            if (lastSentAt != 0L && AppSettings.now() - lastSentAt > 600000L) {
                points -= 600;
            }
            if (lastSentAt != 0L && AppSettings.now() - lastSentAt > 6000000L) {
                points -= 2000;
            }
            // A socket younger than 1.2 s loses 10 points, and 60 in total when younger than 0.1
            // s, so an equally healthy established socket scores higher.
            if (AppSettings.now() - startTime < 1200L) {
                points -= 10;
                if (AppSettings.now() - startTime < 100L) {
                    points -= 50;
                }
            }
            // Receive gaps: burstCount above 3 with no good receive for 10 s costs 2000, above 1
            // with 5 s costs 500, and any gap over 1.2 s costs 30; only the first matching case
            // applies and nothing is charged while lastRecvOk is 0.
            if (burstCount > 3 && lastRecvOk != 0L && AppSettings.now() - lastRecvOk > 10000L) {
                points -= 2000;
            } else if (burstCount > 1 && lastRecvOk != 0L && AppSettings.now() - lastRecvOk > 5000L) {
                points -= 500;
            } else if (lastRecvOk != 0L && AppSettings.now() - lastRecvOk > 1200L) {
                points -= 30;
            }
            // Silence ladder with at most one penalty: no receive for 45 minutes (2,700,000 ms)
            // after the first 20 s costs 700, for 1,000,000 ms (about 16.7 minutes) 500; otherwise
            // 300 when silent for 80 s on a writer or a transport below 8 after 20 s, for 34 s on
            // a reader after 10 s, or for 50 s on any non-writer after 10 s.
            if (lastRecvTime != 0L && AppSettings.now() - lastRecvTime <= 2700000L || AppSettings.now() - startTime <= 20000L) {
                if (lastRecvTime != 0L && AppSettings.now() - lastRecvTime <= 1000000L || AppSettings.now() - startTime <= 20000L) {
                    if (lastRecvTime != 0L && AppSettings.now() - lastRecvTime <= 80000L || rwMode != 2 && transportType >= 8 || AppSettings.now() - startTime <= 20000L) {
                        if (lastRecvTime != 0L && AppSettings.now() - lastRecvTime <= 34000L || rwMode != 1 || AppSettings.now() - startTime <= 10000L) {
                            if ((lastRecvTime == 0L || AppSettings.now() - lastRecvTime > 50000L) && rwMode != 2 && AppSettings.now() - startTime > 10000L) {
                                points -= 300;
                            }
                        } else {
                            points -= 300;
                        }
                    } else {
                        points -= 300;
                    }
                } else {
                    points -= 500;
                }
            } else {
                points -= 700;
            }
            // Quiet sockets on transports other than 8 lose 100 points for no send in 80 s and
            // another 100 for no activity in 40 s, after grace periods of 30 s and 10 s.
            if (AppSettings.now() - lastSendTime > 80000L && AppSettings.now() - startTime > 30000L && transportType != 8) {
                points -= 100;
            }
            if (AppSettings.now() - lastActivity > 40000L && AppSettings.now() - startTime > 10000L && transportType != 8) {
                points -= 100;
            }
            // Sustained quick sending on transports below 12 after the first 10 s: more quickSends
            // over longer runs cost more, 75 to 290 points under boost and 50 to 250 otherwise;
            // without boost and with tunnel.disabledFlag equal to 1 nothing is charged. Example:
            // 800 quick sends over a 35 s run cost 190 under boost.
            if (transportType < 12 && AppSettings.now() - startTime > 10000L) {
                if (tunnel.boostLevel > 0) {
                    if (quickSends > 1400L && AppSettings.now() - sendSince > 50000L) {
                        points -= 290;
                    } else if (quickSends > 750L && AppSettings.now() - sendSince > 30000L) {
                        points -= 190;
                    } else if (quickSends > 500L && AppSettings.now() - sendSince > 20000L) {
                        points -= 140;
                    } else if (quickSends > 250L && AppSettings.now() - sendSince > 10000L) {
                        points -= 75;
                    }
                } else if (tunnel.disabledFlag != 1) {
                    if (quickSends > 1400L && AppSettings.now() - sendSince > 50000L) {
                        points -= 250;
                    } else if (quickSends > 750L && AppSettings.now() - sendSince > 30000L) {
                        points -= 150;
                    } else if (quickSends > 500L && AppSettings.now() - sendSince > 20000L) {
                        points -= 100;
                    } else if (quickSends > 250L && AppSettings.now() - sendSince > 10000L) {
                        points -= 50;
                    }
                }
            }
            // Queue load: an empty queue adds 2, while levels 1, 2 and 3 cost 6, 50 and 220
            // points.
            int queue = asyncQueueSize();
            if (queue == 0) {
                points += 2;
            } else if (queue == 1) {
                points -= 6;
            } else if (queue == 2) {
                points -= 50;
            } else if (queue == 3) {
                points -= 220;
            }
            // Without an active call, long send runs cost more the higher the boost level: under
            // boostLevel above 1, more than 1500 sends with the last under 8 s ago cost 100, while
            // without boost it takes more than 8000 sends within 5 s to lose 20.
            if (engine.activeCalls <= 0) {
                if (tunnel.boostLevel > 1) {
                    if (subsOut > 1500 && AppSettings.now() - lastSentAt < 8000L) {
                        points -= 100;
                    } else if (subsOut > 800 && AppSettings.now() - lastSentAt < 10000L) {
                        points -= 30;
                    } else if (subsOut > 400 && AppSettings.now() - lastSentAt < 14000L) {
                        points -= 10;
                    }
                } else if (tunnel.boostLevel > 0) {
                    if (subsOut > 4000 && AppSettings.now() - lastSentAt < 7000L) {
                        points -= 70;
                    } else if (subsOut > 2000 && AppSettings.now() - lastSentAt < 8000L) {
                        points -= 20;
                    } else if (subsOut > 1000 && AppSettings.now() - lastSentAt < 12000L) {
                        points -= 5;
                    } else if (subsOut > 400 && AppSettings.now() - lastSentAt < 14000L) {
                        points--;
                    }
                } else if (subsOut > 8000 && AppSettings.now() - lastSentAt < 5000L) {
                    points -= 20;
                } else if (subsOut > 4000 && AppSettings.now() - lastSentAt < 6000L) {
                    points -= 10;
                } else if (subsOut > 2000 && AppSettings.now() - lastSentAt < 9000L) {
                    points -= 2;
                } else if (subsOut > 800 && AppSettings.now() - lastSentAt < 10000L) {
                    points--;
                }
            }
            // A closed socket (localPort -1) loses 300 and a closing one 500.
            if (localPort < 0) {
                points -= 300;
            }
            if (closing) {
                points -= 500;
            }
            // An HTTP browser still in a state below 2 loses 500 points in total.
            if (httpBrowser != null && httpBrowser.state() < 2) {
                points -= 50;
                if (httpBrowser.state() < 2) {
                    points -= 450;
                }
            }
            // Sockets that have not yet received or sent anything lose 2 and 1 points as
            // tie-breakers.
            if (recvCount < 1L) {
                points -= 2;
            }
            if (sentCount < 1L) {
                points--;
            }
            return points;
        } catch (Throwable e) {
            return points - 100000;
        }
    }

    /**
     * Signals the loss of this connection once: it sets disconnectSignaled, sends a suspend
     * command through disconnectTunnel and then informs the tunnel through socketDisconnected;
     * later calls return at once until initTransport clears the flag.
     */
    public void markDisconnected() {
        if (disconnectSignaled) {
            return;
        }
        disconnectSignaled = true;
        disconnectTunnel();
        if (tunnel != null) {
            tunnel.socketDisconnected(this);
        }
    }

    /**
     * Asks the peer to suspend with the default command (not quick, with DNS); see requestSuspend.
     */
    public void disconnectTunnel() {
        requestSuspend(false, false);
    }

    /**
     * Sends a suspend command through the tunnel and returns whether any send succeeded. It does
     * nothing before the socket is acked or while a suspend is already pending, and on transport 8
     * it skips non-quick requests when httpMode is 0 or the socket is a reader. engine.quickReinit
     * forces the quick form. The command is Icn when quick, Isl when nodns and Isn otherwise, and
     * transport 0 sends the non-quick forms twice.
     */
    public boolean requestSuspend(boolean quick, boolean nodns) {
        try {
            if (!acked) {
                return false;
            }
            if (suspendRequested) {
                return false;
            }
            if (transportType == 8 && (connStats.httpMode == 0 || rwMode == 1) && !quick) {
                return false;
            }
            // The flag is set before canSend is checked, so a suspend that could not be sent still
            // counts as pending and blocks further attempts until requestResume clears it.
            suspendRequested = true;
            resumeRequested = false;
            if (engine.quickReinit) {
                quick = true;
                nodns = false;
            }
            if (canSend() <= 0 || tunnel == null) {
                return false;
            }
            int repeat = 1;
            if (transportType == 0 && !quick) {
                repeat = 2;
            }
            boolean success = false;
            for (int n = 0; n < repeat; n++) {
                if (quick) {
                    if (tunnel.sendCommand(this, "Icn", true, true)) {
                        success = true;
                    }
                } else if (nodns) {
                    if (tunnel.sendCommand(this, "Isl", true, true)) {
                        success = true;
                    }
                } else if (tunnel.sendCommand(this, "Isn", true, true)) {
                    success = true;
                }
            }
            return success;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Sends Irn to resume after a suspend. The resume latch is set and the suspend latch cleared
     * even when the command is skipped for transport 8 (httpMode 0 or reader) or because canSend
     * is 0; nothing happens before the socket is acked or while a resume is already pending.
     */
    public void requestResume() {
        try {
            if (!acked) {
                return;
            }
            if (resumeRequested) {
                return;
            }
            resumeRequested = true;
            suspendRequested = false;
            if (transportType == 8 && (connStats.httpMode == 0 || rwMode == 1)) {
                return;
            }
            if (canSend() > 0 && tunnel != null) {
                tunnel.sendCommand(this, "Irn", true, true);
            }
        } catch (Throwable e) {}
    }

    /**
     * Starts shutting down: a call made before closing is set logs the final describe() line and,
     * at logLevel 6 or more, appends it to tunnel.statsLog while that log is under 60,000
     * characters; it then sends a suspend and sets closing, which ends the run loop. The sockets
     * are closed by closeAll, which run calls on its way out.
     */
    public void terminate() {
        try {
            if (!closing) {
                log(5, "EVENT, terminated sock " + describe());
                if (engine.logLevel >= 6 && tunnel.statsLog.length() < 60000) {
                    tunnel.statsLog.append("end x: {" + AppSettings.timeStamp() + "} " + describe() + "\r\n");
                }
            }
            disconnectTunnel();
            closing = true;
        } catch (Throwable e) {}
    }

    /**
     * Releases every transport resource: the async sender, UDP socket, HTTP browser, streams, TCP
     * and TLS sockets, each closed in its own try so one failure does not stop the rest, then
     * clears the references and marks the socket uninitialized with localPort -1. The closed flag
     * makes repeated calls return at once; initTransport calls this first and then clears closed.
     */
    public void closeAll() {
        try {
            if (closed) {
                return;
            }
            closed = true;
            if (initialized) {
                initialized = false;
            }
            try {
                if (asyncSender != null) {
                    asyncSender.shutdown();
                    asyncSender = null;
                }
            } catch (Throwable e) {}
            try {
                if (udpSocket != null) {
                    udpSocket.close();
                }
            } catch (Throwable e) {}
            localPort = -1;
            if (httpBrowser != null) {
                try {
                    httpBrowser.close();
                } catch (Throwable e) {}
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Throwable e) {}
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Throwable e) {}
            }
            if (tcpSocket != null) {
                try {
                    tcpSocket.close();
                } catch (Throwable e) {}
            }
            if (tlsSocket != null) {
                try {
                    tlsSocket.close();
                } catch (Throwable e) {}
            }
            httpBrowser = null;
            udpSocket = null;
            tcpSocket = null;
            tlsSocket = null;
            sslFactory = null;
            inStream = null;
            outStream = null;
            initialized = false;
            closed = true;
        } catch (Throwable e) {}
    }

    /**
     * Prepares a TLS socket for remoteHost:remotePort with no explicit proxy; like the two
     * wrappers below it only goes through connectTls.
     */
    boolean connectDefault() {
        return connectTls(null, "", 0);
    }

    boolean connectVia(Proxy proxy) {
        return connectTls(proxy, "", 0);
    }

    boolean connectTo(String destHost, int destPort) {
        return connectTls(null, destHost, destPort);
    }

    /**
     * Creates the TLS socket for transport 7 and returns false on any error. An empty host or a
     * port below 1 falls back to remoteHost and remotePort. With a real proxy a plain socket is
     * connected through it first and TLS is layered on top, so the result is already connected;
     * otherwise the socket is created unconnected and initTransport or tcpRequest connects it. It
     * runs in client mode without client authentication.
     */
    boolean connectTls(Proxy proxy, String destHost, int destPort) {
        try {
            // Any previous TLS socket is closed first, so only one TLS connection is held at a
            // time.
            if (tlsSocket != null) {
                try {
                    tlsSocket.close();
                } catch (Throwable e) {}
            }
            tlsSocket = null;
            sslFactory = null;
            if (destHost.length() < 1 || destPort < 1) {
                destHost = remoteHost;
                destPort = remotePort;
            }
            log(5, "EVENT, TLS connect to " + engine.hostPort(destHost, destPort));
            if (sslFactory == null) {
                sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            if (proxy != null && proxy != Proxy.NO_PROXY) {
                log(5, "EVENT,tls init with proxy " + engine.hostPort(destHost, destPort));
                Socket proxySocket = new Socket(proxy);
                // The connect timeout is a random 6 to 25 s, shortened to 2.5 to 8 s when no call
                // is active and either short timeouts are preferred on an unstable network or the
                // tunnel has no failures yet and the engine is idle.
                int timeout = engine.randomInt(6000, 25000);
                if (!engine.isInCall() && (engine.preferShortTimeouts && !engine.hasStableNetwork() || tunnel.failCount < 1 && engine.isIdle())) {
                    timeout = engine.randomInt(2500, 8000);
                }
                proxySocket.connect(new InetSocketAddress(destHost, destPort), timeout);
                // autoClose true means closing the TLS socket also closes the proxied plain socket
                // beneath it.
                tlsSocket = (SSLSocket) sslFactory.createSocket(proxySocket, destHost, destPort, true);
            } else {
                log(5, "EVENT,tls init with def proxy");
                tlsSocket = (SSLSocket) sslFactory.createSocket();
            }
            try {
                tlsSocket.setUseClientMode(true);
                tlsSocket.setNeedClientAuth(false);
                tlsSocket.setWantClientAuth(false);
            } catch (Throwable e) {
                engine.logError(3, "tlssetparams", e);
            }
            // the server's certificate must name the host connected to, as in HTTPS
            SSLParameters params = tlsSocket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tlsSocket.setSSLParameters(params);
        } catch (Throwable e) {
            engine.logError(3, "InitTLSSocket", e);
            return false;
        }
        return true;
    }

    /**
     * Re-initializes with the configured remote host and port; see initTransport.
     */
    public int initSocket(int port, boolean force) {
        return initTransport(port, "", 0, force);
    }

    /**
     * Hands out a local port that is not in the recent history and records it. A candidate below 3
     * is replaced by a draw from randomInt(5000, 63000), and a candidate already listed is redrawn
     * up to 80 times. Example: with history ",40001,40002," a request for 40001 leads to a random
     * draw, and the port finally chosen is appended.
     */
    int nextPort(int port) {
        int candidate = port;
        if (candidate < 3) {
            candidate = engine.randomInt(5000, 63000);
        }
        // avoid ports that were handed out recently
        for (int retries = 0; retries < 80 && portHistory.indexOf(',' + AppSettings.intToString(candidate) + ",") >= 0; candidate = engine.randomInt(5000, 63000), retries++) {}
        // The history stays short: past 800 characters the oldest 400 are dropped and a leading
        // comma is restored, so the first remaining entry may be a fragment of a number.
        if (portHistory.length() > 800) {
            portHistory = "," + portHistory.substring(400);
        }
        portHistory = portHistory + AppSettings.intToString(candidate) + ",";
        return candidate;
    }

    /**
     * Opens the transport and returns the bound local port, or -1 when closing, when another init
     * is running or when every attempt failed. It resets all per-connection state, picks the
     * destination (jump proxy, HTTP proxy or remote host), then retries up to 60 rounds: each
     * round picks a proxy mode and authentication policy, creates and tunes the socket for the
     * transport type, connects, and for transports 6 and 11 completes the CONNECT handshake. force
     * lifts the usual time and attempt limits.
     */
    public int initTransport(int port, String host, int hostPort, boolean force) {
        try {
            if (closing) {
                return -1;
            }
            // A negative difference, such as after the clock moved back, does not block a new
            // init.
            if (connectAt != 0L && AppSettings.now() - connectAt < 90000L && AppSettings.now() - connectAt >= 0L) {
                return -1;
            }
            connectAt = AppSettings.now();
            // The old connection is closed before state is cleared, and closed is reset afterwards
            // because closeAll sets it.
            closeAll();
            closing = false;
            closed = false;
            needReconnect = false;
            timeoutCount = 0;
            errorCount = 0;
            disconnectSignaled = false;
            suspendRequested = false;
            nagleOff = false;
            stallCount = 0;
            proxyOk = false;
            invalidPackets = 0L;
            lastPing = 0L;
            lastActivity = 0L;
            lastSendTime = 0L;
            noPacketCount = 0;
            sendOffset = 0;
            recvCounter = 0;
            tunnel.initCount++;
            tunnel.totalInitCount++;
            startTime = AppSettings.now();
            initTimeout = engine.randomInt(2, 10000);
            initTimeoutCopy = initTimeout;
            lastInitTime = AppSettings.now();
            initWait = engine.randomInt(6000, 10000);
            lastSendTime = AppSettings.now();
            lastActivity = AppSettings.now();
            // Ports below 3 mean no preference; a draw from randomInt(1024, 64435) becomes the
            // starting point for binding.
            if (port < 3) {
                port = engine.randomInt(1024, 64435);
            }
            bindPort = port;
            if (host != null && host.length() > 0) {
                remoteHost = host;
            }
            if (hostPort > 0) {
                remotePort = hostPort;
            }
            String destHost = remoteHost;
            int destPort = remotePort;
            // A jump proxy of type 6 or 7 replaces the destination with the jump proxy address,
            // while remoteHost stays the final target that wrapTunnelData names in its header.
            if (jumpProxy != null && (jumpProxy.type == 6 || jumpProxy.type == 7)) {
                String address = connStats.jumpProxyAddress(jumpProxy, transportType, false);
                destHost = engine.getHostPart(address);
                destPort = engine.resolvePort(address, 0);
            }
            log(3, "EVENT,tclient init with transport " + ConnStats.transportName(transportType) + " local: " + AppSettings.intToString(port) + " remote: "
                    + engine.hostPort(destHost, destPort));
            // step records how far an attempt got and is printed with errors: 101 or 102 while
            // preparing, 109 before connecting, 110 after, 111 to 114 while opening streams and
            // running the proxy handshake, 1141 while choosing the local port.
            int step = 101;
            // Transports 6 and 11 connect to an HTTP proxy instead of the target: 11 uses the
            // tunnel's remote proxy when one is configured, otherwise engine.findProxy looks one
            // up; with no proxy found they connect to the remote host directly.
            if (transportType == 11 || transportType == 6) {
                step = 102;
                if (transportType == 11 && tunnel.remoteProxyPort > 0 && tunnel.remoteProxyHost.length() > 0) {
                    destHost = engine.proxyHost(tunnel.remoteProxyHost, remoteHost);
                    destPort = engine.proxyPort(tunnel.remoteProxyPort, remoteHost);
                } else {
                    engine.findProxy(remoteHost);
                    destHost = engine.foundProxyHost;
                    destPort = engine.foundProxyPort;
                }
                if (destPort < 1 || destHost.length() < 1) {
                    destHost = remoteHost;
                    destPort = remotePort;
                }
            }
            // From here on lastHost and lastPort point at the address really connected to, which
            // remoteAddress and the send paths use.
            lastHost = destHost;
            lastPort = destPort;
            long startedAt = AppSettings.now();
            int attempts = 0;
            int bindTo = port;
            int round = 0;
            // Retry loop: breaking out of the labeled block attempt ends the current try and moves
            // to the next round, while a plain break leaves the loop and reports failure.
            while (true) {
                attempt: {
                    try {
                        if (round < 60 && !closing) {
                            // Each round moves the bind port: +2 per round, +102 after round 40
                            // and +1102 after round 50; above 65530 it wraps down by 60,000, e.g.
                            // 65529 becomes 65531 and then 5531, and anything still out of range
                            // is redrawn.
                            if (round > 0) {
                                bindTo += 2;
                            }
                            if (round > 40) {
                                bindTo += 100;
                            }
                            if (round > 50) {
                                bindTo += 1000;
                            }
                            if (bindTo > 65530) {
                                bindTo -= 60000;
                            }
                            if (bindTo > 65530 || bindTo < 20) {
                                bindTo = engine.randomInt(1000, 50000);
                            }
                            closed = false;
                            // Unless force is set, the init gives up, once past its first second,
                            // after 8 s with 2 attempts, 5 s with 3, 15 s in any case, or after 4
                            // attempts on transports above 12 or 6 on transports above 2.
                            if (!force && attempts > 0 && AppSettings.now() - startedAt > 1000L) {
                                if (AppSettings.now() - startedAt > 8000L && attempts > 1) {
                                    log(5, "WARNING,init timeout0");
                                    break;
                                }
                                if (AppSettings.now() - startedAt > 5000L && attempts > 2) {
                                    log(5, "WARNING,init timeout1");
                                    break;
                                }
                                if (AppSettings.now() - startedAt > 15000L) {
                                    log(5, "WARNING,init timeout2");
                                    break;
                                }
                                if (transportType > 12 && attempts > 3) {
                                    log(5, "WARNING,init timeout3");
                                    break;
                                }
                                if (transportType > 2 && attempts > 5) {
                                    log(5, "WARNING,init timeout4");
                                    break;
                                }
                            }
                            attempts++;
                            log(3, "EVENT,tclient bind to port " + AppSettings.intToString(bindTo) + " (" + transportName() + ") " + AppSettings.intToString(attempts));
                            // From the eighth attempt on, stream transports pause 300 ms between
                            // tries.
                            if (attempts > 7 && transportType > 2) {
                                sleep(300L);
                            }
                            // Any stream socket left from the previous attempt is closed before a
                            // new one is created.
                            closeStreams();
                            // UDP: a draw above 70 binds to bindTo unless nextPort finds it
                            // recently used, else a draw above 22 binds to a random fresh port,
                            // and otherwise the system chooses; a read timeout of 18 to 28 s is
                            // set only after another draw above 20.
                            if (transportType < 2) {
                                if (engine.randomInt(0, 100) > 70) {
                                    udpSocket = new DatagramSocket(nextPort(bindTo));
                                } else if (engine.randomInt(0, 100) > 22) {
                                    udpSocket = new DatagramSocket(nextPort(0));
                                } else {
                                    udpSocket = new DatagramSocket();
                                }
                                if (engine.randomInt(0, 100) > 20) {
                                    udpSocket.setSoTimeout(engine.randomInt(18000, 28000));
                                }
                                // Buffer sizes are applied only when the engine returns a positive
                                // size.
                                if (engine.bufferSize(false, 1, 5) > 0) {
                                    udpSocket.setReceiveBufferSize(engine.bufferSize(false, 1, 5));
                                    udpSocket.setSendBufferSize(engine.bufferSize(true, 1, 5));
                                }
                            } else {
                                // Proxy mode selection: start from 1 and let a roll of
                                // randomInt(0, 100) move it according to the transport type, then
                                // steer away from a mode that failed for this socket (up to 3
                                // redraws) or, failing that, from the mode ConnStats marked failed
                                // (one redraw).
                                proxyMode = 1;
                                int roll = engine.randomInt(0, 100);
                                if (transportType != 1 && transportType != 4 && transportType != 10) {
                                    if (transportType == 6) {
                                        if (roll > 96) {
                                            proxyMode = 3;
                                        } else if (roll > 88) {
                                            proxyMode = 2;
                                        } else if (roll < 45) {
                                            proxyMode = 0;
                                        }
                                    } else if (transportType == 11) {
                                        if (roll > 90) {
                                            proxyMode = 3;
                                        } else if (roll > 75) {
                                            proxyMode = 2;
                                        } else if (roll < 35) {
                                            proxyMode = 0;
                                        }
                                    } else if (transportType == 7) {
                                        if (roll > 95) {
                                            proxyMode = 3;
                                        } else if (roll > 83) {
                                            proxyMode = 2;
                                        } else if (roll < 25) {
                                            proxyMode = 0;
                                        }
                                    } else if (roll > 90) {
                                        proxyMode = 3;
                                    } else if (roll > 50) {
                                        proxyMode = 2;
                                    } else if (roll < 20) {
                                        proxyMode = 0;
                                    }
                                } else if (roll > 60) {
                                    proxyMode = 3;
                                } else if (roll > 15) {
                                    proxyMode = 2;
                                } else if (roll < 5) {
                                    proxyMode = 0;
                                }
                                if (failedMode >= 0 && failedMode == proxyMode) {
                                    for (int n = 0; n < 3; n++) {
                                        int pick = engine.randomInt(0, 100);
                                        if (pick < 15) {
                                            proxyMode = 0;
                                        } else if (pick < 50) {
                                            proxyMode = 1;
                                        } else if (pick < 85) {
                                            proxyMode = 2;
                                        } else {
                                            proxyMode = 3;
                                        }
                                        if (failedMode != proxyMode) {
                                            break;
                                        }
                                    }
                                } else if (connStats.failedProxyMode >= 0 && connStats.failedProxyMode == proxyMode && failedMode < 0) {
                                    for (int n = 0; n < 1; n++) {
                                        int pick = engine.randomInt(0, 100);
                                        if (pick < 15) {
                                            proxyMode = 0;
                                        } else if (pick < 50) {
                                            proxyMode = 1;
                                        } else if (pick < 85) {
                                            proxyMode = 2;
                                        } else {
                                            proxyMode = 3;
                                        }
                                        if (connStats.failedProxyMode != proxyMode) {
                                            break;
                                        }
                                    }
                                }
                                // Later steps override earlier ones: the last successful mode wins
                                // on a draw above 20, or else the globally good mode on a draw
                                // above 40, forcedMode overrides both, connStats may substitute a
                                // stored usesocksproxy value, and stickyMode wins on a draw above
                                // 10; the final choice is written back under usesocksproxy.
                                if (preferredMode >= 0 && preferredMode != proxyMode && preferredMode != failedMode) {
                                    if (engine.randomInt(0, 100) > 20) {
                                        proxyMode = preferredMode;
                                    }
                                } else if (connStats.goodProxyMode >= 0 && preferredMode < 0 && connStats.goodProxyMode != proxyMode && connStats.goodProxyMode != failedMode
                                        && engine.randomInt(0, 100) > 40) {
                                    proxyMode = connStats.goodProxyMode;
                                }
                                if (forcedMode >= 0) {
                                    proxyMode = forcedMode;
                                }
                                proxyMode = connStats.getInt("usesocksproxy", proxyMode);
                                if (stickyMode >= 0 && engine.randomInt(0, 100) > 10) {
                                    proxyMode = stickyMode;
                                }
                                connStats.setInt("usesocksproxy", proxyMode);
                                // Proxy authentication policy: a roll decides whether to install
                                // or clear the default Authenticator, with odds depending on
                                // proxyMode and transport, and connStats keeps the choices under
                                // setautoauth and clearautoauth.
                                boolean setAuth = false;
                                boolean clearAuth = false;
                                int authRoll = engine.randomInt(0, 100);
                                if (proxyMode > 2) {
                                    if (authRoll > 15) {
                                        setAuth = true;
                                    }
                                    if (authRoll < 8) {
                                        clearAuth = true;
                                    }
                                } else if (proxyMode <= 1 && transportType != 4 && transportType != 6 && transportType != 10 && transportType != 11) {
                                    if (authRoll > 70) {
                                        setAuth = true;
                                    }
                                    if (authRoll < 32) {
                                        clearAuth = true;
                                    }
                                } else {
                                    if (authRoll > 30) {
                                        setAuth = true;
                                    }
                                    if (authRoll < 10) {
                                        clearAuth = true;
                                    }
                                }
                                boolean autoAuth = connStats.getBool("setautoauth", setAuth);
                                connStats.setBool("setautoauth", autoAuth);
                                boolean clearAutoAuth = connStats.getBool("clearautoauth", clearAuth);
                                connStats.setBool("clearautoauth", clearAutoAuth);
                                // authOverride values 1, 3 and 2 take precedence over the random
                                // policy (install, clear, leave) and are consumed by resetting it
                                // to -1. Authenticator.setDefault affects every connection in the
                                // JVM, not just this socket.
                                if (tunnel.connStats.authOverride == 1) {
                                    Authenticator.setDefault(new ProxyAuthenticator(engine));
                                    authMode = 1;
                                    log(6, "EVENT,authenticator set L");
                                } else if (tunnel.connStats.authOverride == 3) {
                                    Authenticator.setDefault(null);
                                    authMode = 2;
                                    log(6, "EVENT,authenticator cleared L");
                                } else if (tunnel.connStats.authOverride == 2) {
                                    authMode = 3;
                                    log(6, "EVENT,authenticator not set L");
                                } else if (autoAuth) {
                                    Authenticator.setDefault(new ProxyAuthenticator(engine));
                                    authMode = 1;
                                    log(6, "EVENT,authenticator set");
                                } else if (clearAutoAuth) {
                                    Authenticator.setDefault(null);
                                    authMode = 2;
                                    log(6, "EVENT,authenticator cleared");
                                } else {
                                    authMode = 3;
                                    log(6, "EVENT,authenticator not set");
                                }
                                tunnel.connStats.authOverride = -1;
                                String modeName;
                                if (proxyMode == 0) {
                                    modeName = "no";
                                } else if (proxyMode == 1) {
                                    modeName = "def";
                                } else if (proxyMode == 2) {
                                    modeName = "yes";
                                } else if (proxyMode == 3) {
                                    modeName = "forceyes";
                                } else {
                                    modeName = "unknown";
                                }
                                log(5, "EVENT, tclient connect via proxy " + modeName + " with autoauth set " + AppSettings.boolToString(autoAuth)
                                        + " clear " + AppSettings.boolToString(clearAutoAuth) + " " + AppSettings.intToString(authMode));
                                Proxy socks = null;
                                // A SOCKS proxy is built from tunnel.socksProxy only for explicit
                                // proxy modes (above 1) and only on transport 10 or after a draw
                                // above 70; its port defaults to 1080, and a failure to resolve it
                                // just leaves socks null.
                                if (tunnel.socksProxy.length() > 0 && proxyMode > 1 && (transportType == 10 || engine.randomInt(0, 100) > 70)) {
                                    try {
                                        InetSocketAddress address = new InetSocketAddress(engine.normalizeHost(engine.hostFromAddress(tunnel.socksProxy, ""), 877),
                                                engine.resolvePort(tunnel.socksProxy, 1080));
                                        socks = new Proxy(Proxy.Type.SOCKS, address);
                                    } catch (Throwable e) {
                                        engine.logError(5, "eproxy resolve", e);
                                    }
                                }
                                // Transport 13: the HTTP browser is opened and started, and a
                                // positive result is the port it uses; otherwise it is closed and
                                // discarded, which ends the attempt in the connect phase below.
                                if (transportType == 13) {
                                    httpBrowser = new HttpBrowser(this);
                                    int opened = httpBrowser.open(destHost, destPort, bindTo);
                                    if (opened > 0) {
                                        httpBrowser.start();
                                        port = opened;
                                    } else {
                                        httpBrowser.close();
                                        httpBrowser = null;
                                    }
                                } else if (transportType == 7) {
                                    // Transport 7: the TLS target is normally left empty so
                                    // connectTls uses remoteHost and remotePort; on attempts 5 and
                                    // 6 (draw above 50) or 14 and 15 (draw above 10) the computed
                                    // destination is passed instead.
                                    String tlsHost = "";
                                    int tlsPort = 0;
                                    if (attempts > 13 && attempts < 16 && engine.randomInt(0, 100) > 10 || attempts > 4 && attempts < 7 && engine.randomInt(0, 100) > 50) {
                                        tlsHost = destHost;
                                        tlsPort = destPort;
                                    }
                                    if (proxyMode == 0) {
                                        connectTls(Proxy.NO_PROXY, tlsHost, tlsPort);
                                    } else if (proxyMode <= 1) {
                                        connectTls(null, tlsHost, tlsPort);
                                    } else if (socks != null) {
                                        connectTls(socks, tlsHost, tlsPort);
                                    } else {
                                        // Explicit proxy mode without a SOCKS address: the engine
                                        // is asked for a proxy for this target. With none found
                                        // but a proxy host known and mode 3, the JVM-wide
                                        // socksProxyHost and socksProxyPort properties are set,
                                        // which affects default sockets created later anywhere in
                                        // the process.
                                        String target = engine.hostPort(destHost, destPort);
                                        if (transportType == 11 && tunnel.remoteProxyPort > 0 && tunnel.remoteProxyHost.length() > 0) {
                                            target = "";
                                        }
                                        String socksHost = engine.proxyHost("", target);
                                        Proxy systemProxy = engine.proxyFor(target);
                                        if (systemProxy == null && socksHost.length() > 0 && proxyMode > 2) {
                                            log(5, "EVENT, set system proxy " + engine.hostPort(socksHost, 1080));
                                            AppSettings.setSystemProperty("socksProxyHost", socksHost);
                                            AppSettings.setSystemProperty("socksProxyPort", "1080");
                                            engine.systemProxySet = 1;
                                        }
                                        if (systemProxy == null) {
                                            if (engine.randomInt(0, 100) > 15) {
                                                connectTls(null, tlsHost, tlsPort);
                                            } else {
                                                connectTls(Proxy.NO_PROXY, tlsHost, tlsPort);
                                            }
                                        } else {
                                            // A draw above 20 also sets java.net.useSystemProxies
                                            // to false for the JVM before the found proxy is used.
                                            if (engine.randomInt(0, 100) > 20) {
                                                AppSettings.setSystemProperty("java.net.useSystemProxies", "false");
                                            }
                                            connectTls(systemProxy, tlsHost, tlsPort);
                                        }
                                    }
                                    // Without a TLS socket the attempt ends and the next round
                                    // starts.
                                    if (tlsSocket == null) {
                                        break attempt;
                                    }
                                } else if (proxyMode == 0) {
                                    tcpSocket = new Socket(Proxy.NO_PROXY);
                                    if (round > 10 && round < 20) {
                                        tcpSocket.setReuseAddress(true);
                                    }
                                    if (engine.randomInt(0, 100) > 82) {
                                        tcpSocket.bind(new InetSocketAddress(engine.bindAddress(), nextPort(bindTo)));
                                    } else if (engine.randomInt(0, 100) > 67) {
                                        tcpSocket.bind(new InetSocketAddress(engine.bindAddress(), nextPort(0)));
                                    }
                                } else if (proxyMode <= 1) {
                                    tcpSocket = new Socket();
                                    if (round > 10 && round < 20) {
                                        tcpSocket.setReuseAddress(true);
                                    }
                                    if (engine.randomInt(0, 100) > 70) {
                                        tcpSocket.bind(new InetSocketAddress(engine.bindAddress(), nextPort(bindTo)));
                                    } else if (engine.randomInt(0, 100) > 50) {
                                        tcpSocket.bind(new InetSocketAddress(engine.bindAddress(), nextPort(0)));
                                    }
                                } else if (socks != null) {
                                    tcpSocket = new Socket(socks);
                                } else {
                                    Proxy systemProxy = null;
                                    String socksHost = "";
                                    // Transport 11 with a tunnel session key skips the proxy
                                    // lookup and gets a default or proxy-free socket.
                                    if (transportType != 11 || tunnel.sessionKey.length() <= 0) {
                                        String target = engine.hostPort(destHost, destPort);
                                        if (transportType == 11 && tunnel.remoteProxyPort > 0 && tunnel.remoteProxyHost.length() > 0) {
                                            target = "";
                                        }
                                        socksHost = engine.proxyHost("", target);
                                        systemProxy = engine.proxyFor(target);
                                    }
                                    // Same JVM-wide SOCKS property fallback as in the TLS branch.
                                    if (systemProxy == null && socksHost.length() > 0 && proxyMode > 2) {
                                        log(5, "EVENT, set system proxy " + engine.hostPort(socksHost, 1080));
                                        AppSettings.setSystemProperty("socksProxyHost", socksHost);
                                        AppSettings.setSystemProperty("socksProxyPort", "1080");
                                        engine.systemProxySet = 1;
                                    }
                                    if (systemProxy == null) {
                                        if (engine.randomInt(0, 100) > 15) {
                                            tcpSocket = new Socket();
                                        } else {
                                            tcpSocket = new Socket(Proxy.NO_PROXY);
                                        }
                                    } else {
                                        if (engine.randomInt(0, 100) > 20) {
                                            AppSettings.setSystemProperty("java.net.useSystemProxies", "false");
                                        }
                                        tcpSocket = new Socket(systemProxy);
                                    }
                                }
                            }
                            // Socket options are tuned per connection; a failure here is only
                            // logged, so the attempt still goes on to connect. A trafficClassMode
                            // of 1 is rewritten in the engine to 16 the first time it is seen.
                            try {
                                if (engine.trafficClassMode == 1) {
                                    engine.trafficClassMode = 16;
                                }
                                if (transportType != 13) {
                                    if (transportType < 2) {
                                        if (engine.trafficClassMode >= 2 && engine.randomInt(0, 100) > 20) {
                                            udpSocket.setTrafficClass(16);
                                        }
                                    } else if (transportType == 7) {
                                        boolean trafficClass = false;
                                        boolean perfPref = false;
                                        if (engine.trafficClassMode >= 2 && engine.randomInt(0, 100) > 35) {
                                            trafficClass = true;
                                        }
                                        if (engine.randomInt(0, 100) > 30) {
                                            perfPref = true;
                                        }
                                        // Each random choice is passed to connStats.getBool, which
                                        // may return a stored value instead, and the result is
                                        // written back with setBool; trafficClassMode 0 turns both
                                        // options off.
                                        boolean useTrafficClass = connStats.getBool("settrafficclasstls", trafficClass);
                                        if (engine.trafficClassMode == 0) {
                                            useTrafficClass = false;
                                        }
                                        connStats.setBool("settrafficclasstls", useTrafficClass);
                                        boolean usePerfPref = connStats.getBool("setperfpreftls", perfPref);
                                        if (engine.trafficClassMode == 0) {
                                            usePerfPref = false;
                                        }
                                        connStats.setBool("setperfpreftls", usePerfPref);
                                        if (useTrafficClass) {
                                            tlsSocket.setTrafficClass(16);
                                        }
                                        if (usePerfPref) {
                                            tlsSocket.setPerformancePreferences(1, 5, 1);
                                        }
                                        // Nagle: TCP_NODELAY is chosen when a draw exceeds a
                                        // threshold of 8, or 4 when speedClass is below 2 and 17
                                        // when above 4, and always when tunnel.disabledFlag is
                                        // positive; engine.disableNagle 0 or 2 turns it off again,
                                        // and the result is kept under disablenagle.
                                        int threshold = 8;
                                        if (engine.speedClass() < 2) {
                                            threshold = 4;
                                        } else if (engine.speedClass() > 4) {
                                            threshold = 17;
                                        }
                                        boolean noDelay;
                                        if (engine.randomInt(0, 100) > threshold) {
                                            noDelay = true;
                                        } else {
                                            noDelay = false;
                                        }
                                        if (tunnel.disabledFlag > 0) {
                                            noDelay = true;
                                        }
                                        boolean disableNagle = connStats.getBool("disablenagle", noDelay);
                                        if (engine.disableNagle == 0) {
                                            disableNagle = false;
                                        } else if (engine.disableNagle == 2) {
                                            disableNagle = false;
                                        }
                                        connStats.setBool("disablenagle", disableNagle);
                                        if (disableNagle) {
                                            log(8, "EVENT,disable nagle 1");
                                            tlsSocket.setTcpNoDelay(true);
                                            nagleOff = true;
                                        } else {
                                            log(8, "EVENT,enable nagle 1");
                                            tlsSocket.setTcpNoDelay(false);
                                            nagleOff = false;
                                        }
                                    } else {
                                        boolean trafficClass = false;
                                        boolean perfPref = false;
                                        if (engine.trafficClassMode >= 2 && engine.randomInt(0, 100) > 35) {
                                            trafficClass = true;
                                        }
                                        if (engine.randomInt(0, 100) > 30) {
                                            perfPref = true;
                                        }
                                        boolean useTrafficClass = connStats.getBool("settrafficclass", trafficClass);
                                        if (engine.trafficClassMode == 0) {
                                            useTrafficClass = false;
                                        }
                                        connStats.setBool("settrafficclass", useTrafficClass);
                                        boolean usePerfPref = connStats.getBool("setperfpref", perfPref);
                                        if (engine.trafficClassMode == 0) {
                                            usePerfPref = false;
                                        }
                                        connStats.setBool("setperfpref", usePerfPref);
                                        if (useTrafficClass) {
                                            tcpSocket.setTrafficClass(16);
                                        }
                                        if (usePerfPref) {
                                            tcpSocket.setPerformancePreferences(1, 5, 1);
                                        }
                                        splitChance = 0;
                                        int threshold = 8;
                                        if (engine.speedClass() < 2) {
                                            threshold = 4;
                                        } else if (engine.speedClass() > 4) {
                                            threshold = 17;
                                        }
                                        boolean noDelay;
                                        if (engine.randomInt(0, 100) > threshold) {
                                            noDelay = true;
                                        } else {
                                            noDelay = false;
                                        }
                                        if (tunnel.disabledFlag > 0) {
                                            noDelay = true;
                                        }
                                        boolean disableNagle = connStats.getBool("disablenagle", noDelay);
                                        if (engine.disableNagle == 0) {
                                            disableNagle = false;
                                        } else if (engine.disableNagle == 2) {
                                            disableNagle = false;
                                        }
                                        connStats.setBool("disablenagle", disableNagle);
                                        if (disableNagle) {
                                            log(8, "EVENT,disable nagle 2");
                                            tcpSocket.setTcpNoDelay(true);
                                            nagleOff = true;
                                            // With Nagle off, write splitting is enabled only on a
                                            // link quality above 1000 and a winning draw: 25 to 95
                                            // percent under boost, 5 to 70 otherwise; the stored
                                            // userandflush value may replace it, and it is zeroed
                                            // when tunnel.loadFactor is under 70.
                                            if (tunnel.linkQuality() > 1000 && (engine.randomInt(0, 100) > 40 || tunnel.boostLevel > 0 && engine.randomInt(0, 100) > 10)) {
                                                if (tunnel.boostLevel > 0) {
                                                    splitChance = engine.randomInt(25, 95);
                                                } else {
                                                    splitChance = engine.randomInt(5, 70);
                                                }
                                            }
                                            splitChance = connStats.getInt("userandflush", splitChance);
                                            if (tunnel.loadFactor < 70) {
                                                splitChance = 0;
                                            }
                                            connStats.setInt("userandflush", splitChance);
                                        } else {
                                            log(8, "EVENT,enable nagle 2");
                                            tcpSocket.setTcpNoDelay(false);
                                            nagleOff = false;
                                            // With Nagle on, boost alone can enable splitting at 5
                                            // to 60 percent, without the stored value or the load
                                            // check.
                                            if (tunnel.boostLevel > 0 && engine.randomInt(0, 100) > 30) {
                                                splitChance = engine.randomInt(5, 60);
                                            }
                                        }
                                        // A split needs sentCount above minSentBeforeSplit, i.e.
                                        // at least 2 earlier sends under boost and 4 otherwise.
                                        if (tunnel.boostLevel > 0) {
                                            minSentBeforeSplit = 1;
                                        } else {
                                            minSentBeforeSplit = 3;
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                engine.logError(5, "tclient set parameters", e);
                            }
                            // Connect phase: transport 13 needs its browser, and TLS and TCP
                            // sockets are connected here unless the proxy path already did it.
                            if (transportType == 13) {
                                if (httpBrowser == null) {
                                    engine.reportNetworkProblem();
                                    break attempt;
                                }
                            } else if (transportType == 7) {
                                if (!tlsSocket.isConnected()) {
                                    step = 109;
                                    // This 18 to 28 s read timeout is what the run loop's
                                    // SocketTimeoutException counting relies on for TLS.
                                    tlsSocket.setSoTimeout(engine.randomInt(18000, 28000));
                                    if (engine.bufferSize(false, 1, 5) > 0) {
                                        tlsSocket.setReceiveBufferSize(engine.bufferSize(false, 1, 5));
                                        tlsSocket.setSendBufferSize(engine.bufferSize(true, 1, 5));
                                    }
                                    log(5, "EVENT,actually connect A to " + engine.hostPort(destHost, destPort));
                                    int timeout = engine.randomInt(6000, 25000);
                                    if (!engine.isInCall() && (engine.preferShortTimeouts && !engine.hasStableNetwork() || tunnel.failCount < 1 && engine.isIdle())) {
                                        timeout = engine.randomInt(2500, 8000);
                                    }
                                    tlsSocket.connect(new InetSocketAddress(destHost, destPort), timeout);
                                    step = 110;
                                    if (!tlsSocket.isConnected()) {
                                        failedMode = proxyMode;
                                        engine.reportNetworkProblem();
                                        break attempt;
                                    }
                                    log(4, "EVENT,tls connected to " + engine.hostPort(destHost, destPort));
                                    // tlsPolicy above 1 checks that the handshake produced a valid
                                    // session (getSession starts the handshake if needed); above 2
                                    // a failed check aborts the whole init with -1 and gaveUp set
                                    // instead of retrying.
                                    if (engine.tlsPolicy > 1) {
                                        if (tlsSocket.getSession().isValid()) {
                                            log(4, "EVENT,secured");
                                        } else {
                                            log(4, "WARNING,Securing failed");
                                            if (engine.tlsPolicy > 2) {
                                                localPort = -1;
                                                tlsSocket.close();
                                                connectAt = 0L;
                                                gaveUp = true;
                                                return -1;
                                            }
                                        }
                                    }
                                    lastHost = destHost;
                                    lastPort = destPort;
                                } else {
                                    log(4, "EVENT,tls connected to " + engine.hostPort(destHost, destPort));
                                }
                                step = 111;
                                inStream = tlsSocket.getInputStream();
                                outStream = tlsSocket.getOutputStream();
                                step = 112;
                                if (inStream == null || outStream == null) {
                                    engine.reportNetworkProblem();
                                    break attempt;
                                }
                                step = 114;
                            } else if (transportType > 2) {
                                if (!tcpSocket.isConnected()) {
                                    step = 109;
                                    log(5, "EVENT,actually connect B to " + engine.hostPort(destHost, destPort));
                                    // Plain TCP connects with a 3 to 20 s timeout, or 1.5 to 4 s
                                    // under the same short-timeout conditions as TLS.
                                    int timeout = engine.randomInt(3000, 20000);
                                    if (!engine.isInCall() && (engine.preferShortTimeouts && !engine.hasStableNetwork() || tunnel.failCount < 1 && engine.isIdle())) {
                                        timeout = engine.randomInt(1500, 4000);
                                    }
                                    tcpSocket.connect(new InetSocketAddress(destHost, destPort), timeout);
                                    step = 110;
                                    if (!tcpSocket.isConnected()) {
                                        failedMode = proxyMode;
                                        engine.reportNetworkProblem();
                                        break attempt;
                                    }
                                    log(4, "EVENT,tcp connected to " + engine.hostPort(destHost, destPort));
                                    lastHost = destHost;
                                    lastPort = destPort;
                                } else {
                                    log(4, "EVENT,tcp connected to " + engine.hostPort(destHost, destPort));
                                }
                                step = 111;
                                inStream = tcpSocket.getInputStream();
                                outStream = tcpSocket.getOutputStream();
                                step = 112;
                                // Transports 6 and 11 now ask the proxy for a CONNECT tunnel over
                                // this connection: 11 passes the proxy address itself, 6 leaves it
                                // empty so proxyConnect looks it up. A failure marks the mode as
                                // failed for this socket and in ConnStats and drops it as
                                // preferred or good before the next round.
                                if (transportType == 11 || transportType == 6) {
                                    step = 113;
                                    String connectHost = "";
                                    int connectPort = 0;
                                    if (transportType == 11) {
                                        connectHost = destHost;
                                        connectPort = destPort;
                                    }
                                    if (!proxyConnect(connectHost, connectPort) || tcpSocket == null) {
                                        failedMode = proxyMode;
                                        connStats.failedProxyMode = proxyMode;
                                        if (preferredMode == proxyMode) {
                                            preferredMode = -1;
                                        }
                                        if (connStats.goodProxyMode == proxyMode) {
                                            connStats.goodProxyMode = -1;
                                        }
                                        break attempt;
                                    }
                                }
                                if (inStream == null || outStream == null) {
                                    engine.reportNetworkProblem();
                                    break attempt;
                                }
                                step = 114;
                            }
                            // The local port comes from the socket that was opened, then from
                            // bindTo, and finally the fixed value 8888; transport 13 uses 8888
                            // when no port was set.
                            step = 1141;
                            int fallbackPort = bindTo;
                            if (fallbackPort < 1) {
                                fallbackPort = localPort;
                            }
                            if (transportType == 13) {
                                if (localPort < 3) {
                                    localPort = 8888;
                                }
                            } else if (transportType < 2 && udpSocket != null) {
                                localPort = udpSocket.getLocalPort();
                            } else if (transportType == 7 && tlsSocket != null) {
                                localPort = tlsSocket.getLocalPort();
                            } else if (transportType > 2 && tcpSocket != null) {
                                localPort = tcpSocket.getLocalPort();
                            }
                            if (localPort < 1) {
                                localPort = fallbackPort;
                            }
                            if (localPort < 1) {
                                localPort = 8888;
                            }
                            // Success: the working proxy mode becomes sticky, preferred for this
                            // socket and good in ConnStats, failure marks for it are cleared,
                            // error counters and init timers are reset, and async sending is
                            // chosen for stream transports on a link quality of 1600 or more.
                            initialized = true;
                            if (localPort > 0) {
                                if (proxyMode >= 0) {
                                    stickyMode = proxyMode;
                                }
                                preferredMode = proxyMode;
                                connStats.goodProxyMode = proxyMode;
                                if (failedMode == proxyMode) {
                                    failedMode = -1;
                                }
                                if (connStats.failedProxyMode == proxyMode) {
                                    connStats.failedProxyMode = -1;
                                }
                                needReconnect = false;
                                timeoutCount = 0;
                                errorCount = 0;
                                initTimeout = engine.randomInt(2, 10000);
                                initTimeoutCopy = initTimeout;
                                lastInitTime = AppSettings.now();
                                initWait = engine.randomInt(500, 7000);
                                gaveUp = false;
                                if (transportType >= 2 && tunnel.linkQuality() >= 1600) {
                                    asyncSend = true;
                                } else {
                                    asyncSend = false;
                                }
                            } else {
                                gaveUp = true;
                                connStats.lastServer = "";
                                if (transportType < 2) {
                                    AppSettings.retryDelay = 60000L;
                                }
                            }
                            connectAt = 0L;
                            return localPort;
                        }
                        // Reached when the round limit of 60 is hit or the socket is closing.
                        break;
                    } catch (Throwable e) {
                        // The match leaves out the first letter so both capitalizations of the
                        // bind error are found; a busy port is only logged, since the next round
                        // moves bindTo. Any other error marks the proxy mode as failed and reports
                        // a network problem.
                        if (e != null && e.getMessage() != null && e.getMessage().indexOf("ddress already in use") > 0) {
                            if (engine.logLevel >= 5) {
                                String message = "";
                                if (e != null) {
                                    try {
                                        message = e.getMessage();
                                        if (engine.logLevel > 5) {
                                            message = message + " " + AppSettings.stackTrace(e);
                                        }
                                    } catch (Throwable e1) {}
                                }
                                engine.log(5, "EVENT, tclient bind (" + AppSettings.intToString(step) + ") " + message);
                            }
                        } else {
                            failedMode = proxyMode;
                            connStats.failedProxyMode = proxyMode;
                            if (preferredMode == proxyMode) {
                                preferredMode = -1;
                            }
                            if (connStats.goodProxyMode == proxyMode) {
                                connStats.goodProxyMode = -1;
                            }
                            engine.logError(5, "tclient initi (" + AppSettings.intToString(step) + ") ", e);
                            try {
                                engine.reportNetworkProblem();
                            } catch (Throwable e1) {}
                        }
                        // Every failed try closes everything before the next round; after 20
                        // attempts each round also yields briefly.
                        closeAll();
                        try {
                            if (closing) {
                                break;
                            }
                            if (attempts > 20) {
                                sleep(0L, 1);
                            } else if (attempts % 43 == 0) {
                                sleep(200L);
                            }
                        } catch (Throwable e1) {
                            engine.logError(3, "tclient init sleep", e1);
                        }
                    }
                }
                round++;
            }
            // All rounds failed: connectAt is released, gaveUp set and the remembered server in
            // connStats cleared.
            log(3, "WARNING,tclient cannot init on " + AppSettings.intToString(port));
        } catch (Throwable e) {}
        try {
            connectAt = 0L;
            gaveUp = true;
            connStats.lastServer = "";
        } catch (Throwable e) {}
        return -1;
    }

    /**
     * Picks the peer address: the connected or last used address, then the source of the last
     * datagram read by run, then the one read by receivePacket, else an empty string.
     */
    String remoteAddress() {
        if (lastPort > 0 && lastHost.length() > 0) {
            return lastHost;
        }
        if (recvPacket != null && recvPacket.getPort() > 0) {
            return engine.ipString(recvPacket.getAddress());
        }
        if (readPacket != null && readPacket.getPort() > 0) {
            return engine.ipString(readPacket.getAddress());
        }
        return "";
    }

    /**
     * Uses the same order of sources as remoteAddress, so host and port always come from the same
     * place.
     */
    int remotePortNumber() {
        if (lastPort > 0 && lastHost.length() > 0) {
            return lastPort;
        }
        if (recvPacket != null && recvPacket.getPort() > 0) {
            return recvPacket.getPort();
        }
        if (readPacket != null && readPacket.getPort() > 0) {
            return readPacket.getPort();
        }
        return 0;
    }

    /**
     * Sends text to the current peer; it is converted with AppSettings.toBytes and goes through
     * sendTextTo and sendBytesTo.
     */
    public boolean sendText(String text) {
        try {
            return sendTextTo(remoteAddress(), remotePortNumber(), text);
        } catch (Throwable e) {
            engine.logError(2, "tclient send buff135", e);
            return false;
        }
    }

    /**
     * Sends with the default kind 15 through sendBytesTo; the overload with a kind passes it on so
     * sendRaw can treat kinds 5, 6 and 8 specially.
     */
    public boolean sendBytes(byte[] data, int length) {
        try {
            return sendBytesTo(remoteAddress(), remotePortNumber(), data, 0, length);
        } catch (Throwable e) {
            engine.logError(2, "tclient send buff136", e);
            return false;
        }
    }

    public boolean sendBytes(byte[] data, int length, int kind) {
        try {
            return sendData(remoteAddress(), remotePortNumber(), data, 0, length, kind);
        } catch (Throwable e) {
            engine.logError(2, "tclient send buff136", e);
            return false;
        }
    }

    public boolean sendTextTo(String host, int port, String text) {
        try {
            byte[] buf = AppSettings.toBytes(text);
            return sendBytesTo(host, port, buf, 0, buf.length);
        } catch (Throwable e) {
            engine.logError(2, "tclient send buff99 " + engine.hostPort(host, port), e);
            return false;
        }
    }

    public boolean sendBytesTo(String host, int port, byte[] data, int length) {
        return sendBytesTo(host, port, data, 0, length);
    }

    /**
     * One step of the sequence used by expandKey: x is mixed with shifted copies of itself and the
     * result feeds the next step.
     */
    int nextKeyByte(int x) {
        int x1 = x ^ x << 21;
        int x2 = x1 ^ x1 >> 35;
        return x2 ^ x2 << 4;
    }

    /**
     * Derives jumpProxy.key from jumpProxy.secret and returns false when there is no secret or on
     * error. The key array has keyLength + 100 bytes, of which the first keyLength are filled:
     * each is the next sequence value, seeded with 111, XOR a secret byte, cycling through the
     * secret from its second byte, then XOR the previous key byte, so every byte depends on all
     * earlier ones.
     */
    boolean expandKey() {
        try {
            if (jumpProxy.secret.length() < 1) {
                return false;
            }
            jumpProxy.key = new byte[engine.keyLength + 100];
            byte[] secretBytes = AppSettings.toBytes(jumpProxy.secret);
            int value = 111;
            int secretPos = 1;
            for (int n = 0; n < engine.keyLength; n++) {
                value = nextKeyByte(value);
                jumpProxy.key[n] = (byte) (value ^ secretBytes[secretPos]);
                if (n > 0) {
                    jumpProxy.key[n] = (byte) (jumpProxy.key[n] ^ jumpProxy.key[n - 1]);
                }
                secretPos++;
                if (secretPos >= secretBytes.length) {
                    secretPos = 0;
                }
            }
            return true;
        } catch (Throwable e) {
            engine.logError(3, "jproxymain.ExpandKey", e);
            return false;
        }
    }

    /**
     * Wraps an outgoing payload in place for a jump proxy of type 6 or 7 with encryption and a
     * secret and returns the new length; otherwise the length comes back unchanged. The caller's
     * array needs room after offset + length for the added bytes: header plus one byte on
     * datagrams that get the header, one byte on later datagrams, and header plus one byte on the
     * first stream send.
     */
    int wrapTunnelData(byte[] data, int offset, int length) {
        if (jumpProxy == null) {
            return length;
        }
        if (jumpProxy.type != 6 && jumpProxy.type != 7) {
            return length;
        }
        if (!jumpProxy.encrypt) {
            return length;
        }
        if (jumpProxy.secret.length() < 1) {
            return length;
        }
        if (jumpProxy.key == null) {
            expandKey();
        }
        // Datagrams carry their own key index: a draw from randomInt(3, 254) is redrawn up to 10
        // times while it is one of a few excluded values or lies between 128 and 191 (top bits
        // 10).
        if (transportType < 2) {
            int keyIndex = engine.randomInt(3, 254);
            for (int n = 0; n < 10 && (keyIndex == 30 || keyIndex == 31 || keyIndex == 72 || keyIndex == 80 || keyIndex == 71 || keyIndex == 83
                    || (keyIndex & 0xc0) == 128); keyIndex = engine.randomInt(3, 254), n++) {}
            if (frwHeaderCount < 1) {
                frwHeaderCount = engine.randomInt(5, 15);
            }
            // The first frwHeaderCount datagrams are prefixed with _FRW, the final host:port and a
            // colon.
            if (sentCount < frwHeaderCount) {
                byte[] header = AppSettings.toBytes("_FRW" + engine.hostPort(remoteHost, remotePort) + ":");
                System.arraycopy(data, offset, data, header.length + offset, length);
                System.arraycopy(header, 0, data, offset, header.length);
                length += header.length;
            }
            // The index byte goes in front and every byte after it is XORed with consecutive key
            // bytes starting at that index, wrapping back to 3 at keyLength. Example: 100 payload
            // bytes with a 20-byte header go out as 121 bytes.
            System.arraycopy(data, offset, data, offset + 1, length);
            length++;
            data[offset] = (byte) keyIndex;
            for (int n = 1; n < length; n++) {
                data[n + offset] = (byte) (data[n + offset] ^ jumpProxy.key[keyIndex]);
                keyIndex++;
                if (keyIndex >= engine.keyLength) {
                    keyIndex = 3;
                }
            }
        } else if (transportType < 12 && transportType != 8) {
            // Stream transports 2 to 11 except 8 pick the key once, on the socket's first send:
            // the index byte and the XORed header form a prefix, and the payload, on this and
            // every later send, is XORed with the single byte xorKey.
            if (sentCount == 0L) {
                int keyIndex = engine.randomInt(3, 254);
                for (int n = 0; n < 10 && (keyIndex == 30 || keyIndex == 31 || keyIndex == 72 || keyIndex == 80 || keyIndex == 71
                        || keyIndex == 83 || (keyIndex & 0xc0) == 128); keyIndex = engine.randomInt(3, 254), n++) {}
                xorKey = jumpProxy.key[keyIndex];
                byte[] header = AppSettings.toBytes("_FRW" + engine.hostPort(remoteHost, remotePort) + ":");
                byte[] wrapped = new byte[length + 128];
                wrapped[0] = (byte) keyIndex;
                System.arraycopy(header, 0, wrapped, 1, header.length);
                int headerLength = header.length + 1;
                for (int n = 1; n < headerLength; n++) {
                    wrapped[n] ^= jumpProxy.key[keyIndex];
                    keyIndex++;
                    if (keyIndex >= engine.keyLength) {
                        keyIndex = 3;
                    }
                }
                for (int n = 0; n < length; n++) {
                    data[n + offset] = (byte) (data[n + offset] ^ xorKey);
                }
                System.arraycopy(data, offset, data, headerLength + offset, length);
                System.arraycopy(wrapped, 0, data, offset, headerLength);
                length += headerLength;
            } else {
                for (int n = 0; n < length; n++) {
                    data[n + offset] = (byte) (data[n + offset] ^ xorKey);
                }
            }
        }
        return length;
    }

    /**
     * Sends a plain HTTP GET keep-alive through sendHttpGet, subject to its 6 s rate limit.
     */
    public boolean sendKeepAlive() {
        return sendHttp(false);
    }

    /**
     * Writes one HTTP request whose body is the tunnel's quickInit bytes, with a header from
     * connStats.httpHeader and a matching Content-Length, on an initialized TCP or TLS stream; it
     * returns false when there is nothing to send or on error. Success clears lastSendFail, halves
     * sendErrors and updates the send counters and quick-send run.
     */
    public boolean sendHttpPost() {
        int step = 0;
        boolean sent = false;
        try {
            step = 1;
            if (closed) {
                return false;
            }
            if (tcpSocket == null && tlsSocket == null || !initialized || outStream == null) {
                return false;
            }
            // Without quickInit bytes there is no body to post.
            if (tunnel.quickInitLength < 1) {
                return false;
            }
            if (engine.logLevel > 7) {
                log(8, "EVENT, xxxx send http init post (" + AppSettings.intToString(tunnel.quickInitLength) + ")");
            }
            String header = connStats.httpHeader(this, true, -1);
            byte[] headerBytes = AppSettings.toBytes(header + "Content-Length: " + AppSettings.intToString(tunnel.quickInitLength) + "\r\n\r\n");
            byte[] buf = new byte[mtu + bufExtra * 2];
            int len = 0;
            System.arraycopy(headerBytes, 0, buf, len, headerBytes.length);
            len = len + headerBytes.length;
            System.arraycopy(tunnel.quickInit, 0, buf, len, tunnel.quickInitLength);
            len = len + tunnel.quickInitLength;
            httpAnswered = false;
            // Write splitting rule shared by the HTTP writes: only for 12 to 599 bytes here, after
            // minSentBeforeSplit sends, on a draw below splitChance, and not within 60 s of a send
            // that took too long (engine.lastDelayedSend); the cut from randomInt(5, len - 5)
            // leaves about 5 bytes on each side, with a flush between the parts.
            if (splitChance > 0 && len > 11 && len < 600 && sentCount > minSentBeforeSplit && engine.randomInt(0, 100) < splitChance
                    && (engine.lastDelayedSend == 0L || AppSettings.now() - engine.lastDelayedSend > 60000L || AppSettings.now() - engine.lastDelayedSend < 0L)) {
                int firstPart = engine.randomInt(5, len - 5);
                outStream.write(buf, 0, firstPart);
                outStream.flush();
                outStream.write(buf, firstPart, len - firstPart);
            } else {
                outStream.write(buf, 0, len);
            }
            sent = true;
            lastSendFail = 0L;
            // sendErrors is halved rather than cleared, so one success after 4 errors leaves 2.
            sendErrors /= 2;
            sentCount += 1L;
            sentTotal += 1L;
            // quickSends counts sends under 2 s apart within a chain whose gaps stay at or under
            // 5.5 s; a longer gap restarts the chain and stamps sendSince.
            if (AppSettings.now() - lastSentAt <= 5500L && lastSentAt != 0L) {
                if (lastSentAt != 0L && AppSettings.now() - lastSentAt < 2000L) {
                    quickSends += 1L;
                }
            } else {
                sendSince = AppSettings.now();
                quickSends = 0L;
            }
            lastSentAt = AppSettings.now();
            if (firstSendTime == 0L) {
                firstSendTime = AppSettings.now();
            }
            embeddedSent = true;
            if (engine.logLevel > 5) {
                log(5, "EVENT,xxxxxxx http sentA " + AppSettings.intToString(len) + " " + AppSettings.bytesToString(buf, 0, len));
            }
        } catch (Throwable e) {
            engine.logError(5, "tclient send http get (" + AppSettings.intToString(step) + ") ", e);
            engine.lastSendError = AppSettings.now();
            lastSendFail = AppSettings.now();
            sendErrors++;
        }
        return sent;
    }

    public boolean sendHttp(boolean force) {
        return sendHttpGet(force, 0);
    }

    /**
     * Writes an HTTP request that lets this socket read, turning it into a reader, and returns
     * true without writing when the previous call was under 6 s ago. The request carries the
     * quickInit payload when forced, when httpMode is 0, or on the first try when nothing has been
     * received for 60 s after the first 20 s; otherwise it is a bare header ending with an empty
     * line.
     */
    public boolean sendHttpGet(boolean forceInit, int retry) {
        int step = 0;
        try {
            step = 1;
            if (closed) {
                return false;
            }
            if (tcpSocket == null && tlsSocket == null || !initialized || outStream == null) {
                return false;
            }
            if (lastHttpGet != 0L && AppSettings.now() - lastHttpGet < 6000L) {
                return true;
            }
            lastHttpGet = AppSettings.now();
            if (engine.logLevel > 7) {
                log(8, "EVENT, xxxx send http get (" + AppSettings.intToString(tunnel.quickInitLength) + ")");
            }
            if (retry < 1 && (lastRecvTime == 0L || AppSettings.now() - lastRecvTime > 60000L) && AppSettings.now() - startTime > 20000L) {
                forceInit = true;
            }
            if (forceInit || connStats.httpMode == 0) {
                forceInit = true;
                if (tunnel.quickInitLength <= 0 && acked) {
                    log(5, "WARNING,no quickinit for single short http get");
                }
            }
            byte[] buf = new byte[mtu + bufExtra * 2];
            int offset = 0;
            boolean withCookie = false;
            boolean withPost = false;
            // With the init payload, a roll chooses how to carry it, with odds set by
            // tunnel.activeIndex: in a Set-Cookie value, in a preceding POST through sendHttpPost,
            // or as the request body.
            if (forceInit) {
                int roll = engine.randomInt(0, 100);
                if (tunnel.activeIndex < 40) {
                    if (roll > 8) {
                        withCookie = true;
                    } else if (roll > 5) {
                        withPost = true;
                    }
                } else if (tunnel.activeIndex < 80) {
                    if (roll > 15) {
                        withPost = true;
                    } else if (roll > 8) {
                        withCookie = true;
                    }
                } else if (roll > 40) {
                    withCookie = true;
                } else if (roll > 20) {
                    withPost = true;
                }
            }
            // The POST has already delivered the payload, so the GET that follows goes out without
            // it after a short random pause.
            if (withPost) {
                forceInit = false;
                sendHttpPost();
                lastHttpGet = AppSettings.now();
                AppSettings.sleep(engine.randomInt(1, 100));
            }
            int len;
            if (withCookie) {
                String header = connStats.httpHeader(this, false, -1);
                byte[] headerBytes = AppSettings.toBytes(header + "Set-Cookie: " + connStats.cookieName + "=" + engine.cookieValue(tunnel.quickInit, tunnel.quickInitLength) + ";\r\n\r\n");
                System.arraycopy(headerBytes, 0, buf, offset, headerBytes.length);
                len = offset + headerBytes.length;
                embeddedSent = true;
            } else if (forceInit) {
                String header = connStats.httpHeader(this, false, -1);
                byte[] headerBytes = AppSettings.toBytes(header + "Content-Length: " + AppSettings.intToString(tunnel.quickInitLength) + "\r\n\r\n");
                System.arraycopy(headerBytes, 0, buf, offset, headerBytes.length);
                int bodyStart = offset + headerBytes.length;
                System.arraycopy(tunnel.quickInit, 0, buf, bodyStart, tunnel.quickInitLength);
                len = bodyStart + tunnel.quickInitLength;
                embeddedSent = true;
            } else {
                String header = connStats.httpHeader(this, false, -1);
                byte[] headerBytes = AppSettings.toBytes(header + "\r\n");
                System.arraycopy(headerBytes, 0, buf, offset, headerBytes.length);
                len = offset + headerBytes.length;
            }
            httpAnswered = false;
            // Any socket that sends this GET becomes a reader, which caps canSend at 1 and makes
            // later data sends in sendRaw re-arm reading with another GET.
            rwMode = 1;
            if (len > 0 && buf != null) {
                if (outStream != null) {
                    if (splitChance > 0 && len > 11 && len < 630 && sentCount > minSentBeforeSplit && engine.randomInt(0, 100) < splitChance
                            && (engine.lastDelayedSend == 0L || AppSettings.now() - engine.lastDelayedSend > 60000L || AppSettings.now() - engine.lastDelayedSend < 0L)) {
                        int firstPart = engine.randomInt(5, len - 5);
                        outStream.write(buf, 0, firstPart);
                        outStream.flush();
                        outStream.write(buf, firstPart, len - firstPart);
                    } else {
                        outStream.write(buf, 0, len);
                    }
                } else {
                    log(5, "WARNING,output is null");
                }
            }
            lastSendFail = 0L;
            sendErrors /= 2;
            lastSentAt = AppSettings.now();
            if (firstSendTime == 0L) {
                firstSendTime = AppSettings.now();
            }
            sentCount += 1L;
            sentTotal += 1L;
            if (engine.logLevel > 5) {
                log(5, "EVENT,xxxxxxx http sentB (" + AppSettings.intToString(canSend()) + " " + AppSettings.intToString(canSendExtended()) + ") " + AppSettings.intToString(len) + " "
                        + AppSettings.bytesToString(buf, 0, len));
            }
            lastHttpGet = AppSettings.now();
            // Returns here unless this was a forced init on a socket whose httpMode is not 0, in
            // which case it calls itself once more with retry 1.
            if (!forceInit || retry >= 1 || connStats.httpMode == 0) {
                return true;
            }
            return sendHttpGet(false, 1);
        } catch (Throwable e) {
            engine.logError(5, "tclient send http get (" + AppSettings.intToString(step) + ") ", e);
            engine.lastSendError = AppSettings.now();
            lastSendFail = AppSettings.now();
            sendErrors++;
            return false;
        }
    }

    public boolean sendBytesTo(String host, int port, byte[] data, int offset, int length) {
        return sendData(host, port, data, offset, length, 15);
    }

    /**
     * Load level of the async sender queue as reported by load(); UDP sockets and sockets without
     * a sender report 0.
     */
    int asyncQueueSize() {
        if (asyncSender != null && transportType >= 2) {
            return asyncSender.load();
        }
        return 0;
    }

    /**
     * Chooses between queued and direct sending: with asyncSend the packet goes to the
     * AsyncSender, created and started on first use, and the queue's answer is returned; otherwise
     * sendRaw writes it now.
     */
    public boolean sendData(String host, int port, byte[] data, int offset, int length, int kind) {
        if (offset > 0 && (asyncSend || transportType > 1)) {
            // the TCP and HTTP paths and Packet write from index 0
            System.arraycopy(data, offset, data, 0, length);
            offset = 0;
        }
        if (asyncSend) {
            if (asyncSender == null) {
                asyncSender = new AsyncSender(this);
                asyncSender.start();
            }
            return asyncSender.enqueue(new Packet(this, kind, data, length));
        }
        return sendRaw(host, port, data, offset, length, kind);
    }

    /**
     * Writes one payload on the current transport and returns whether it was accepted. An unready
     * socket is initialized on demand unless a reconnect or disconnect is pending, and jump-proxy
     * traffic is redirected to lastHost:lastPort and wrapped. Each transport then has its own
     * path: HTTP browser, HTTP-framed TCP (transport 8), raw TCP or TLS, and UDP. All paths update
     * the send counters; an exception counts as a send error and may flag a reconnect or a lost
     * network.
     */
    public boolean sendRaw(String host, int port, byte[] data, int offset, int length, int kind) {
        int step = 0;
        try {
            long startTicks = AppSettings.now();
            step = 1;
            if (data == null || length < 1) {
                return false;
            }
            if (closed) {
                return false;
            }
            // Not ready means uninitialized, or no transport at all, or a stream transport without
            // an output stream.
            if (!initialized || udpSocket == null && tcpSocket == null && tlsSocket == null && httpBrowser == null || outStream == null && udpSocket == null && httpBrowser == null) {
                step = 2;
                if (needReconnect || disconnectSignaled) {
                    return false;
                }
                // initSocket starts from localPort, which closeAll left at -1, so a closed socket
                // binds from a random port.
                initSocket(localPort, false);
            }
            if (!initialized) {
                return false;
            }
            if (jumpProxy != null && (jumpProxy.type == 6 || jumpProxy.type == 7)) {
                if (engine.logLevel > 7) {
                    log(8, "EVENT, TUNNELSEND " + AppSettings.intToString(length - offset) + " bytes from " + AppSettings.intToString(localPort) + " to " + engine.hostPort(host, port)
                            + " via jpx " + engine.hostPort(lastHost, lastPort));
                }
                host = lastHost;
                port = lastPort;
                length = wrapTunnelData(data, offset, length);
            } else if (engine.logLevel > 7) {
                log(8, "EVENT, TUNNELSEND " + AppSettings.intToString(length - offset) + " bytes from " + AppSettings.intToString(localPort) + " to " + engine.hostPort(host, port));
            }
            // A valid destination becomes lastHost and lastPort, which later sends and
            // remoteAddress use when no address is given.
            if (port > 0 && host.length() > 0) {
                lastHost = host;
                lastPort = port;
            }
            // drops packets on purpose when loss simulation is on
            if (engine.simulateLoss) {
                sendTick++;
                if (sendDropInterval < 1) {
                    sendDropInterval = engine.randomInt(2, 31);
                }
                // A dropped packet is reported as a successful send.
                if (sendTick % sendDropInterval == 0) {
                    sendDropInterval = engine.randomInt(2, 31);
                    return true;
                }
            }
            step = 3;
            if (transportType == 13) {
                step = 301;
                if (httpBrowser == null) {
                    return false;
                }
                if (port < 2 || host.length() < 1) {
                    host = remoteAddress();
                    port = remotePortNumber();
                }
                // Kinds 5 and 6 are passed to the browser as no-wait sends.
                boolean noWait = false;
                if (kind == 5 || kind == 6) {
                    noWait = true;
                }
                step = 302;
                boolean success = httpBrowser.send(host, port, data, length, null, noWait);
                // A send taking over 400 ms stamps engine.lastDelayedSend, which turns write
                // splitting off on every socket for the next 60 s.
                if (AppSettings.now() - startTicks > 400L) {
                    engine.lastDelayedSend = AppSettings.now();
                    log(5, "WARNING,delayed oop tclientsend1 " + AppSettings.longStr(AppSettings.now() - startTicks));
                }
                return success;
            }
            // Transport 8 frames the payload as HTTP according to connStats.httpMode, prepending
            // headers in place, so data must have room for the header in front of the payload and,
            // in chunked mode, 2 more bytes after it.
            if (transportType == 8) {
                step = 303;
                sentBytes += length;
                // httpMode 0: every payload is its own request with a Content-Length. The first
                // one after init, when a quickInit exists, embeds it: quickInit, four bytes of
                // value 45, then the payload, e.g. 40 + 4 + 100 = 144 for the Content-Length.
                if (connStats.httpMode == 0) {
                    step = 304;
                    byte[] header;
                    if (tunnel.quickInitLength > 0 && !embeddedSent) {
                        step = 305;
                        if (engine.logLevel > 7) {
                            log(8, "EVENT, xxxx http send with embedded quickinit");
                        }
                        String request = connStats.httpHeader(this, true, -1);
                        header = AppSettings.toBytes(request + "Content-Length: " + AppSettings.intToString(length + tunnel.quickInitLength + 4) + "\r\n\r\n");
                        System.arraycopy(data, 0, data, tunnel.quickInitLength + 4, length);
                        length = length + tunnel.quickInitLength + 4;
                        System.arraycopy(tunnel.quickInit, 0, data, 0, tunnel.quickInitLength);
                        data[tunnel.quickInitLength] = 45;
                        data[tunnel.quickInitLength + 1] = 45;
                        data[tunnel.quickInitLength + 2] = 45;
                        data[tunnel.quickInitLength + 3] = 45;
                        embeddedSent = true;
                    } else if (acked) {
                        step = 306;
                        log(5, "EVENT,no quickinit for single short http");
                        String request = connStats.httpHeader(this, true, -1);
                        header = AppSettings.toBytes(request + "Content-Length: " + AppSettings.intToString(length) + "\r\n\r\n");
                    } else {
                        step = 307;
                        String request = connStats.httpHeader(this, true, -1);
                        header = AppSettings.toBytes(request + "Content-Length: " + AppSettings.intToString(length) + "\r\n\r\n");
                    }
                    System.arraycopy(data, 0, data, header.length, length);
                    System.arraycopy(header, 0, data, 0, header.length);
                    length += header.length;
                    httpAnswered = false;
                    if (engine.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx http sentC1 (" + AppSettings.intToString(canSend()) + " " + AppSettings.intToString(canSendExtended()) + ") " + AppSettings.intToString(length) + " "
                                + AppSettings.bytesToString(data, 0, length));
                    }
                } else if (connStats.httpMode != 1 && rwMode != 1 && (kind != 8 || expectedLen >= 1 && sentBytes <= expectedLen && !httpAnswered) && acked) {
                    // Streaming modes apply only to an acked writer outside httpMode 1, and for
                    // kind 8 only while the open body still has room and is unanswered; all other
                    // cases fall to the one-request-per-payload branch below.
                    if (connStats.httpMode == 2) {
                        step = 309;
                        // httpMode 2: payloads continue the open body while sentBytes, which
                        // already includes this payload, stays within expectedLen and the last
                        // request was a mode 2 message of type 1; otherwise a new request
                        // announces a random Content-Length of 3000 to 380,000 and sentBytes
                        // restarts at this payload. Example: expectedLen 5000 with 4900 bytes so
                        // far continues; a further 200 bytes start a new request.
                        if (expectedLen >= 1 && sentBytes <= expectedLen && !httpAnswered && lastReqMode == 2 && lastMsgType == 1) {
                            if (engine.logLevel > 5) {
                                log(5, "EVENT,xxxxxxx http sentC4 (" + AppSettings.intToString(canSend()) + " " + AppSettings.intToString(canSendExtended()) + ") "
                                        + AppSettings.intToString(length) + " " + AppSettings.bytesToString(data, 0, length));
                            }
                        } else {
                            step = 310;
                            sentBytes = length;
                            expectedLen = engine.randomInt(3000, 380000);
                            String request = connStats.httpHeader(this, true, -1);
                            byte[] header = AppSettings.toBytes(request + "Content-Length: " + AppSettings.intToString(expectedLen) + "\r\n\r\n");
                            System.arraycopy(data, 0, data, header.length, length);
                            System.arraycopy(header, 0, data, 0, header.length);
                            length += header.length;
                            httpAnswered = false;
                            if (engine.logLevel > 5) {
                                log(5, "EVENT,xxxxxxx http sentC3 (" + AppSettings.intToString(canSend()) + " " + AppSettings.intToString(canSendExtended()) + ") "
                                        + AppSettings.intToString(length) + " " + AppSettings.bytesToString(data, 0, length));
                            }
                        }
                    } else if (connStats.httpMode == 3) {
                        step = 311;
                        // httpMode 3 uses chunked bodies: each payload becomes its hex length, a
                        // semicolon and CR LF, the data, then CR LF, e.g. 300 bytes go out as 12c;
                        // plus CR LF, data and CR LF, 308 bytes in all. A new request first writes
                        // its header and a CR LF, and expectedLen 1 marks the chunked body as
                        // open.
                        if (expectedLen >= 1 && !httpAnswered && lastReqMode == 3 && lastMsgType == 1) {
                            step = 313;
                            byte[] chunkHeader = AppSettings.toBytes(Integer.toHexString(length) + ";\r\n");
                            System.arraycopy(data, 0, data, chunkHeader.length, length);
                            System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length);
                            length += chunkHeader.length;
                            data[length] = 13;
                            data[length + 1] = 10;
                            length += 2;
                            if (engine.logLevel > 5) {
                                log(5, "EVENT,xxxxxxx http sentC6 (" + AppSettings.intToString(canSend()) + " " + AppSettings.intToString(canSendExtended()) + ") "
                                        + AppSettings.intToString(length) + " " + AppSettings.bytesToString(data, 0, length));
                            }
                        } else {
                            step = 312;
                            sentBytes = length;
                            String request = connStats.httpHeader(this, true, -1);
                            String requestHead = request + "\r\n";
                            byte[] chunkHeader = AppSettings.toBytes(requestHead + Integer.toHexString(length) + ";\r\n");
                            System.arraycopy(data, 0, data, chunkHeader.length, length);
                            System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length);
                            length += chunkHeader.length;
                            data[length] = 13;
                            data[length + 1] = 10;
                            length += 2;
                            if (engine.logLevel > 5) {
                                log(5, "EVENT,xxxxxxx http sentC5 (" + AppSettings.intToString(canSend()) + " " + AppSettings.intToString(canSendExtended()) + ") "
                                        + AppSettings.intToString(length) + " " + AppSettings.bytesToString(data, 0, length));
                                if (httpAnswered) {
                                    log(7, "EVENT,xxxxxxx ccchhhh httpanswerreceived");
                                } else if (expectedLen < 1) {
                                    log(5, "EVENT,xxxxxxx ccchhhh httpsendcontentlen " + AppSettings.intToString(expectedLen));
                                } else if (lastReqMode != 3) {
                                    log(5, "EVENT,xxxxxxx ccchhhh lastrequestmode " + AppSettings.intToString(lastReqMode));
                                } else if (lastMsgType != 1) {
                                    log(5, "EVENT,xxxxxxx ccchhhh lastrequestmsgtype " + AppSettings.intToString(lastMsgType));
                                } else {
                                    log(5, "EVENT,xxxxxxx ccchhhh unknown");
                                }
                            }
                            expectedLen = 1;
                            httpAnswered = false;
                        }
                    } else if (engine.logLevel > 5) {
                        // Other streaming modes send the payload bare, continuing whatever request
                        // is open.
                        log(5, "EVENT,xxxxxxx http sentC7 (" + AppSettings.intToString(canSend()) + " " + AppSettings.intToString(canSendExtended()) + ") " + AppSettings.intToString(length) + " "
                                + AppSettings.bytesToString(data, 0, length));
                    }
                } else {
                    // Fallback framing: a complete request per payload, built with
                    // httpHeader(this, true, 1) and a Content-Length equal to the payload length.
                    step = 308;
                    sentBytes = length;
                    String request = connStats.httpHeader(this, true, 1);
                    byte[] header = AppSettings.toBytes(request + "Content-Length: " + AppSettings.intToString(length) + "\r\n\r\n");
                    System.arraycopy(data, 0, data, header.length, length);
                    System.arraycopy(header, 0, data, 0, header.length);
                    length += header.length;
                    httpAnswered = false;
                    if (engine.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx http sentC2 (" + AppSettings.intToString(canSend()) + " " + AppSettings.intToString(canSendExtended()) + ") " + AppSettings.intToString(length) + " "
                                + AppSettings.bytesToString(data, 0, length));
                    }
                }
                // Splitting follows the same rule as in sendHttpPost, with a limit of 620 bytes.
                if (splitChance > 0 && length > 11 && length < 620 && sentCount > minSentBeforeSplit && engine.randomInt(0, 100) < splitChance
                        && (engine.lastDelayedSend == 0L || AppSettings.now() - engine.lastDelayedSend > 60000L || AppSettings.now() - engine.lastDelayedSend < 0L)) {
                    step = 314;
                    int firstPart = engine.randomInt(5, length - 5);
                    outStream.write(data, 0, firstPart);
                    step = 315;
                    outStream.flush();
                    step = 316;
                    outStream.write(data, firstPart, length - firstPart);
                } else {
                    step = 317;
                    outStream.write(data, 0, length);
                }
                step = 318;
                lastSendFail = 0L;
                sendErrors /= 2;
                // subsOut counts sends under 1 s apart and restarts after a gap over 6 s; gaps
                // between 1 and 6 s neither count nor reset.
                if (lastSentAt != 0L && AppSettings.now() - lastSentAt <= 6000L) {
                    if (lastSentAt != 0L && AppSettings.now() - lastSentAt < 1000L) {
                        subsOut++;
                    }
                } else {
                    subsOut = 0;
                }
                lastSentAt = AppSettings.now();
                if (firstSendTime == 0L) {
                    firstSendTime = AppSettings.now();
                }
                sentCount += 1L;
                sentTotal += 1L;
                step = 319;
                // A reader that has just sent data on an acked HTTP link immediately sends a bare
                // GET header to re-arm reading; the header is written over the start of data, so
                // the caller's buffer no longer holds the payload afterwards.
                if (rwMode == 1 && acked && connStats.httpMode != 0) {
                    step = 320;
                    log(5, "EVENT, sent http get on reader socket. reinit read");
                    String request = connStats.httpHeader(this, false, -1);
                    byte[] header = AppSettings.toBytes(request + "\r\n");
                    System.arraycopy(header, 0, data, 0, header.length);
                    int headerLength = header.length;
                    httpAnswered = false;
                    if (splitChance > 0 && headerLength > 11 && headerLength < 640 && sentCount > minSentBeforeSplit && engine.randomInt(0, 100) < splitChance
                            && (engine.lastDelayedSend == 0L || AppSettings.now() - engine.lastDelayedSend > 60000L || AppSettings.now() - engine.lastDelayedSend < 0L)) {
                        step = 321;
                        int firstPart = engine.randomInt(5, headerLength - 5);
                        step = 322;
                        outStream.write(data, 0, firstPart);
                        step = 323;
                        outStream.flush();
                        step = 324;
                        outStream.write(data, firstPart, headerLength - firstPart);
                    } else {
                        step = 325;
                        outStream.write(data, 0, headerLength);
                    }
                    if (engine.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx http sentD " + AppSettings.intToString(headerLength) + " " + AppSettings.bytesToString(data, 0, headerLength));
                    }
                    lastSentAt = AppSettings.now();
                    if (firstSendTime == 0L) {
                        firstSendTime = AppSettings.now();
                    }
                }
                if (AppSettings.now() - startTicks > 400L) {
                    engine.lastDelayedSend = AppSettings.now();
                    log(5, "WARNING,delayed oop tclientsend2 " + AppSettings.longStr(AppSettings.now() - startTicks));
                }
                return true;
            }
            // Raw stream transports write the payload as it is; splitting additionally needs no
            // active call and a tunnel.loadFactor above 10, with a limit of 625 bytes.
            if (transportType > 2) {
                step = 326;
                if (splitChance > 0 && length > 11 && length < 625 && engine.activeCalls < 1 && tunnel.loadFactor > 10 && sentCount > minSentBeforeSplit && engine.randomInt(0, 100) < splitChance
                        && (engine.lastDelayedSend == 0L || AppSettings.now() - engine.lastDelayedSend > 60000L || AppSettings.now() - engine.lastDelayedSend < 0L)) {
                    step = 327;
                    int firstPart = engine.randomInt(5, length - 5);
                    outStream.write(data, 0, firstPart);
                    step = 328;
                    outStream.flush();
                    step = 329;
                    outStream.write(data, firstPart, length - firstPart);
                    if (engine.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx sent " + AppSettings.intToString(length) + " with split at " + AppSettings.intToString(firstPart));
                    }
                } else {
                    step = 330;
                    outStream.write(data, 0, length);
                    if (engine.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx sent " + AppSettings.intToString(length));
                    }
                }
                step = 331;
                lastSendFail = 0L;
                sendErrors /= 2;
                if (lastSentAt != 0L && AppSettings.now() - lastSentAt <= 6000L) {
                    if (lastSentAt != 0L && AppSettings.now() - lastSentAt < 1000L) {
                        subsOut++;
                    }
                } else {
                    subsOut = 0;
                }
                lastSentAt = AppSettings.now();
                if (firstSendTime == 0L) {
                    firstSendTime = AppSettings.now();
                }
                sentCount += 1L;
                sentTotal += 1L;
                sentBytes += length;
                // TLS writes get a longer allowance: 550 ms before lastDelayedSend is stamped and
                // 850 ms before a warning is logged.
                if (transportType == 7) {
                    if (AppSettings.now() - startTicks > 550L) {
                        engine.lastDelayedSend = AppSettings.now();
                        if (AppSettings.now() - startTicks > 850L) {
                            log(5, "WARNING,delayed oop tclientsend3 " + AppSettings.longStr(AppSettings.now() - startTicks));
                            return true;
                        }
                    }
                    return true;
                }
                if (AppSettings.now() - startTicks > 400L) {
                    engine.lastDelayedSend = AppSettings.now();
                    log(5, "WARNING,delayed oop tclientsend3 " + AppSettings.longStr(AppSettings.now() - startTicks));
                }
                return true;
            }
            // UDP: without an explicit destination the last known peer is used, and the packet is
            // refused when the host, port or socket is unusable.
            if (port < 2 || host.length() < 1) {
                host = remoteAddress();
                port = remotePortNumber();
            }
            step = 332;
            if (host == null || port < 2 || port > 70000 || host.length() < 2 || udpSocket == null) {
                if (host == null) {
                    host = "jjj";
                }
                log(3, "WARNING, cannot send udp packet to " + engine.hostPort(host, port) + " " + (udpSocket == null ? "null" : "ok"));
                step = 4;
                return false;
            }
            step = 9;
            // One DatagramPacket is reused for all sends; the address is resolved once per change
            // of host string.
            if (udpPacket == null) {
                step = 333;
                udpPacket = new DatagramPacket(data, offset, length, engine.resolve(host, 5), port);
            } else {
                step = 334;
                if (!lastDestHost.equals(host)) {
                    lastDestHost = host;
                    udpPacket.setAddress(engine.resolve(host, 6));
                }
                udpPacket.setPort(port);
                udpPacket.setData(data, offset, length);
                udpPacket.setLength(length);
            }
            step = 10;
            udpSocket.send(udpPacket);
            sentCount += 1L;
            sentTotal += 1L;
            sentBytes += length;
            if (lastSentAt != 0L && AppSettings.now() - lastSentAt <= 6000L) {
                if (lastSentAt != 0L && AppSettings.now() - lastSentAt < 1000L) {
                    subsOut++;
                }
            } else {
                subsOut = 0;
            }
            lastSentAt = AppSettings.now();
            if (firstSendTime == 0L) {
                firstSendTime = AppSettings.now();
            }
            sendErrors /= 2;
            lastSendFail = 0L;
            // While the engine has no local address (shorter than 3 characters), up to
            // engine.maxAddressChecks sends read the UDP socket's local address and store it in
            // the engine when it is a usable IP that is neither loopback nor wildcard; after two
            // checks it is read afresh every time.
            if (localAddrChecks < engine.maxAddressChecks && engine.localAddress.length() < 3) {
                try {
                    localAddrChecks++;
                    if (localAddr.length() < 1 || localAddrChecks > 2 || !engine.isIpAddress(localAddr)) {
                        localAddr = engine.ipString(udpSocket.getLocalAddress());
                    }
                    if (localAddr.length() > 2 && engine.isIpAddress(localAddr) && !engine.isLoopback(localAddr) && !engine.isAnyAddress(localAddr) && engine.isUsableAddress(localAddr)) {
                        engine.localAddress = localAddr;
                        engine.detectedAddress = engine.localAddress;
                        engine.setLocalAddress(localAddr);
                        log(3, "EVENT,tclientlocaladdress(2) is " + engine.localAddress);
                    }
                } catch (Throwable e) {}
            }
            if (AppSettings.now() - startTicks > 400L) {
                engine.lastDelayedSend = AppSettings.now();
                log(5, "WARNING,delayed oop tclientsend4 " + AppSettings.longStr(AppSettings.now() - startTicks));
            }
            return true;
        } catch (Throwable e) {
            // Every failure stamps the failure time and counts a send error; at most once per 2 s
            // for the whole process it also classifies the message: access denied sets
            // engine.accessDenied, an unreachable network logs the loss when no error occurred in
            // the previous 30 s and otherwise only sets networkUnreachable, and other errors flag
            // a reconnect once sendErrors exceeds 2.
            engine.logError(5, "tclient send buff5 (" + AppSettings.intToString(step) + ") " + engine.hostPort(host, port), e);
            engine.lastSendError = AppSettings.now();
            lastSendFail = AppSettings.now();
            sendErrors++;
            if (lastErrorTime == 0L || AppSettings.now() - lastErrorTime > 2000L) {
                engine.logError(2, "tclient send buff " + engine.hostPort(host, port), e);
                if (e != null && e.getMessage() != null && e.getMessage().indexOf("cess deni") > 0) {
                    engine.accessDenied = true;
                } else if (lastErrorTime != 0L && AppSettings.now() - lastErrorTime <= 30000L || e == null || e.getMessage() == null
                        || e.getMessage().indexOf("etwork is unreachable") <= 0) {
                    if (e != null && e.getMessage() != null && e.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (engine.networkUnreachable < 1) {
                            engine.networkUnreachable = 1;
                        }
                    } else if (sendErrors > 2) {
                        needReconnect = true;
                    }
                } else {
                    log(5, "ERROR,no network connection d " + AppSettings.intToString(engine.networkType) + " " + AppSettings.intToString(engine.networkRetries) + " "
                            + AppSettings.longStr(AppSettings.now() - engine.networkCheckTime));
                    log(1, "ERROR,No network connection");
                    if (engine.networkUnreachable < 1) {
                        engine.networkUnreachable = 1;
                    }
                }
                lastErrorTime = AppSettings.now();
                engine.reportNetworkProblem();
            }
            return false;
        }
    }

    /**
     * Blocking read of one datagram into target, returning its length, or 0 on an empty read or
     * any error; target must hold at least mtu bytes. It does the same receive bookkeeping as run
     * and records the sender as lastHost and lastPort, but does not pass the data to the tunnel.
     */
    int receivePacket(byte[] target) {
        try {
            if (readPacket == null) {
                readBuffer = new byte[mtu + bufExtra];
                readPacket = new DatagramPacket(readBuffer, readBuffer.length);
            }
            readBuffer[0] = 0;
            readBuffer[mtu] = 0;
            readPacket.setData(readBuffer, 0, mtu);
            readPacket.setLength(mtu);
            udpSocket.receive(readPacket);
            if (readPacket == null || readPacket.getLength() <= 0) {
                return 0;
            }
            recvCount += 1L;
            recvTotal += 1L;
            engine.lastReceiveTime = AppSettings.now();
            engine.networkUnreachable = 0;
            // A gap of more than 6 s between packets starts a new receive run, which checkReadOnly
            // then evaluates.
            if (lastRecvTime != 0L && AppSettings.now() - lastRecvTime > 6000L) {
                subsIn = 0;
            }
            subsIn++;
            checkReadOnly();
            lastRecvTime = AppSettings.now();
            if (firstRecvTime == 0L) {
                firstRecvTime = AppSettings.now();
            }
            int length = readPacket.getLength();
            recvBytes += length;
            lastHost = engine.ipString(readPacket.getAddress());
            lastPort = readPacket.getPort();
            AppSettings.receivedBytes += length;
            System.arraycopy(readPacket.getData(), 0, target, 0, length);
            return length;
        } catch (Throwable e) {
            engine.logError(5, "failed to read tclient", e);
            return 0;
        }
    }

    /**
     * Receive loop. Each pass first handles pending work: a reconnect request becomes
     * markDisconnected, an uninitialized socket is re-initialized, and dead TCP, TLS or browser
     * links or long silence signal a disconnect. It then reads one datagram or stream chunk,
     * updates the counters and thread priority, and hands the data to tunnel.onReceive. When the
     * loop ends it rates the peer, suspends, closes everything and calls terminate.
     */
    @Override
    public void run() {
        try {
            int step = 0;
            try {
                if (closing) {
                    return;
                }
                step = 1;
                engine.registerThread("TClientSock");
                threadState = 2;
                engine.setNormalPriority("udp111");
                step = 2;
                // Both buffers are mtu + 2 * bufExtra bytes, so the zero written after the data
                // always fits.
                byte[] rec = new byte[mtu + bufExtra + bufExtra];
                byte[] plain = new byte[mtu + bufExtra + bufExtra];
                recvPacket = new DatagramPacket(rec, mtu);
                int idleRounds = 0;
                step = 3;
                log(6, "EVENT, sockstat start x: " + describe());
                tunnel.sendIndex++;
                tunnel.resendCounter++;
                boolean pauseSeen = false;
                while (!closing) {
                    try {
                        if (closed) {
                            break;
                        }
                        if (needReconnect) {
                            step = 4;
                            log(3, "WARNING, tclientsock need reconnect a");
                            markDisconnected();
                            sleep(1000L);
                            continue;
                        }
                        // A socket without a transport retries init once a second, with force so
                        // the usual time limits do not apply, unless a disconnect has already been
                        // signaled.
                        if (!initialized) {
                            step = 5;
                            log(4, "WARNING, tclient need init " + AppSettings.intToString(idleRounds));
                            sleep(1000L);
                            if (!disconnectSignaled) {
                                initSocket(bindPort, true);
                            }
                            continue;
                        }
                        if (transportType == 13) {
                            if (httpBrowser == null || httpBrowser.terminated) {
                                step = 6;
                                log(3, "WARNING, http browser terminated detected");
                                markDisconnected();
                                sleep(1000L);
                                continue;
                            }
                        } else {
                            if (transportType == 7 && tlsSocket != null && !tlsSocket.isConnected()) {
                                step = 6;
                                log(3, "WARNING, tls need reconnect on disconnect detected");
                                markDisconnected();
                                sleep(1000L);
                                continue;
                            }
                            if (transportType > 2 && transportType != 7 && tcpSocket != null && !tcpSocket.isConnected()) {
                                step = 7;
                                log(3, "WARNING, tcp need reconnect on disconnect detected");
                                markDisconnected();
                                sleep(1000L);
                                continue;
                            }
                            // Watchdog: after 90 s of uptime, more than 130 s without any receive
                            // disconnects when pauseSeen is already set, or when mainLoopTime is
                            // unset, at least 10 s old or in the future and mainLoopResume is
                            // unset or at most 12 s old. Otherwise the pause is logged and
                            // pauseSeen makes the next pass disconnect unless data arrives first
                            // and clears it.
                            if (AppSettings.now() - lastRecvTime > 130000L && AppSettings.now() - startTime > 90000L) {
                                step = 8;
                                if (pauseSeen || (engine.mainLoopTime == 0L || AppSettings.now() - engine.mainLoopTime >= 10000L || AppSettings.now() - engine.mainLoopTime < 0L)
                                        && (engine.mainLoopResume == 0L || AppSettings.now() - engine.mainLoopResume <= 12000L)) {
                                    log(3, "WARNING, tclient need reconnect because no any recv for a while "
                                            + AppSettings.longStr((AppSettings.now() - startTime) / 1000L));
                                    markDisconnected();
                                    sleep(1000L);
                                    continue;
                                }
                                log(5, "EVENT, tclient no any recv for a while but mainthread was also paused");
                                pauseSeen = true;
                            }
                        }
                        // This thread does not read for transport 13; it only repeats the checks
                        // above every 2 s at high priority.
                        if (transportType == 13) {
                            if (threadState != 1) {
                                threadState = 1;
                                engine.setHighPriority("tclient101");
                            }
                            sleep(2000L);
                            continue;
                        }
                        // During a call, 20 s of silence raises the thread to high priority.
                        if (threadState != 1 && engine.isInCall() && AppSettings.now() - lastRecvTime > 20000L) {
                            threadState = 1;
                            engine.setHighPriority("tclient100");
                        }
                        int length;
                        if (transportType < 2) {
                            step = 9;
                            recvPacket.setData(rec, 0, mtu);
                            recvPacket.setLength(mtu);
                            udpSocket.receive(recvPacket);
                            if (recvPacket != null && recvPacket.getLength() >= 1) {
                                step = 10;
                                length = recvPacket.getLength();
                                if (engine.logLevel >= 9) {
                                    log(9, "EVENT, yyyyyyy udp read a " + AppSettings.intToString(length));
                                }
                                // Lengths just above mtu are cut to mtu - 20, and larger ones fall
                                // out of the range check below.
                                if (length > mtu && length < mtu + 400) {
                                    length = mtu - 20;
                                }
                                if (length <= mtu) {
                                    System.arraycopy(recvPacket.getData(), 0, plain, 0, length);
                                }
                                lastHost = engine.ipString(recvPacket.getAddress());
                                lastPort = recvPacket.getPort();
                            } else {
                                length = 0;
                            }
                        } else {
                            // Stream transports leave the loop as soon as their socket or stream
                            // is gone, or when a read returns end of stream (-1).
                            if (transportType == 7 && (inStream == null || tlsSocket == null || !tlsSocket.isConnected())
                                    || transportType != 7 && (inStream == null || tcpSocket == null || !tcpSocket.isConnected())) {
                                log(5, "WARNING, tcp disconnected");
                                step = 11;
                                markDisconnected();
                                break;
                            }
                            step = 12;
                            // Stream reads take at most mtu - 20 bytes, so a chunk never exceeds
                            // the range accepted below.
                            length = inStream.read(plain, 0, mtu - 20);
                            step = 13;
                            if (length == -1) {
                                step = 14;
                                log(5, "EVENT, tcp disconnect detected on read " + AppSettings.intToString(length));
                                markDisconnected();
                                break;
                            }
                            if (length > mtu && length < mtu + 400) {
                                length = mtu - 20;
                            }
                        }
                        if (length >= 1 && length <= mtu) {
                            // drops packets on purpose when loss simulation is on
                            if (engine.simulateLoss) {
                                step = 16;
                                recvTick++;
                                if (recvDropInterval < 1) {
                                    recvDropInterval = engine.randomInt(2, 20);
                                }
                                if (recvTick % recvDropInterval == 0) {
                                    recvDropInterval = engine.randomInt(2, 20);
                                    continue;
                                }
                            }
                            step = 17;
                            recvCount += 1L;
                            recvTotal += 1L;
                            // Any data resets the timeout and error streaks and the pause marker,
                            // and tells the engine the network works.
                            timeoutCount = 0;
                            errorCount = 0;
                            pauseSeen = false;
                            engine.lastReceiveTime = AppSettings.now();
                            engine.networkUnreachable = 0;
                            if (lastRecvTime != 0L && AppSettings.now() - lastRecvTime > 6000L) {
                                subsIn = 0;
                            }
                            subsIn++;
                            checkReadOnly();
                            lastRecvTime = AppSettings.now();
                            if (firstRecvTime == 0L) {
                                firstRecvTime = AppSettings.now();
                            }
                            recvBytes += length;
                            // Debug warning for a writer that keeps receiving real data early in
                            // its life, at most every 10 s; it also sends a tunnel keep-alive if
                            // none went out for 30 s.
                            if (engine.logLevel >= 6 && rwMode == 2 && recvCount > 70L && sentCount > 70L && length > 21 && transportType != 13 && transportType != 8
                                    && engine.logLevel >= 6 && AppSettings.now() - startTime < 50000L && (lastSendOnlyWarn == 0L || AppSettings.now() - lastSendOnlyWarn > 10000L)) {
                                lastSendOnlyWarn = AppSettings.now();
                                engine.log(6,
                                        "EVENT,warn reading on sendonly socket (may be ok for cmd) " + AppSettings.intToString(length)
                                        + " " + describe());
                                if (AppSettings.now() - tunnel.keepAliveSent > 30000L) {
                                    tunnel.sendKeepAlive();
                                }
                            }
                            if (engine.logLevel > 3 && recvCount < 5L || engine.logLevel > 7) {
                                step = 18;
                                if (recvCount == 0L) {
                                    log(5, "EVENT,TUNNELRECV first tclient recpacket received to " + transportName() + " port "
                                            + AppSettings.intToString(localPort) + " from " + engine.hostPort(lastHost, lastPort) + ". length is " + AppSettings.intToString(length));
                                } else {
                                    log(5, "EVENT,TUNNELRECV tclient recpacket " + AppSettings.longStr(recvCount) + " received to " + transportName()
                                            + " port " + AppSettings.intToString(localPort) + " from " + engine.hostPort(lastHost, lastPort) + ". length is "
                                            + AppSettings.intToString(length));
                                }
                            }
                            if (length > mtu) {
                                log(5, "WARNING, rec length is " + AppSettings.intToString(length));
                                continue;
                            }
                            step = 19;
                            plain[length] = 0;
                            // Priority follows the engine state: high in a call, low when idle,
                            // normal otherwise, changing only when the state differs from
                            // threadState.
                            if (threadState != 1 && engine.isInCall()) {
                                threadState = 1;
                                engine.setHighPriority("tclient155");
                            } else if (threadState != 3 && engine.isIdle()) {
                                threadState = 3;
                                engine.setLowPriority("tclient156");
                            } else if (threadState != 2 && !engine.isIdle() && !engine.isInCall()) {
                                threadState = 2;
                                engine.setNormalPriority("tclient157");
                            }
                            // Same local address detection as in sendRaw, here re-reading the
                            // address after three checks.
                            if (localAddrChecks < engine.maxAddressChecks && engine.localAddress.length() < 3) {
                                try {
                                    step = 21;
                                    localAddrChecks++;
                                    if (localAddr.length() < 1 || localAddrChecks > 3 || !engine.isIpAddress(localAddr)) {
                                        localAddr = engine.ipString(udpSocket.getLocalAddress());
                                    }
                                    if (localAddr.length() > 2 && engine.isIpAddress(localAddr) && !engine.isLoopback(localAddr) && !engine.isAnyAddress(localAddr) && engine.isUsableAddress(localAddr)) {
                                        engine.localAddress = localAddr;
                                        engine.setLocalAddress(localAddr);
                                        log(3, "EVENT,tclientlocaladdress(3) is " + engine.localAddress);
                                    }
                                } catch (Throwable e) {}
                            }
                            AppSettings.receivedBytes += length;
                            engine.dataReceived = true;
                            step = 22;
                            // Hands the data to the tunnel with the peer and local port; plain is
                            // reused by the next read, so anything the tunnel keeps must be
                            // copied.
                            tunnel.onReceive(this, lastHost, lastPort, plain, length, localPort);
                            step = 23;
                            // On transports 6, 8 and 11 with link quality above 900, a received
                            // HTTP response carrying a Proxy-Authenticate header and no SIP text
                            // makes the socket run the proxy CONNECT handshake again.
                            if ((transportType == 6 || transportType == 8 || transportType == 11) && tunnel.linkQuality() > 900) {
                                String text = AppSettings.bytesToString(plain, 0, length);
                                if (text.indexOf("HTTP/1.") >= 0
                                        && text.toLowerCase(AppSettings.locale).indexOf("\nproxy-authenticate:") >= 0
                                        && text.indexOf("SIP") < 0) {
                                    proxyConnect(lastHost, lastPort);
                                }
                            }
                            idleRounds = 0;
                            continue;
                        }
                        // Empty read: back off 70 or 150 ms in sleep mode depending on lowLatency,
                        // otherwise yield for a nanosecond with lowLatency or sleep 5 ms.
                        step = 15;
                        if (engine.logLevel > 5) {
                            log(6, "WARNING,emtpy recpacket received. can be normal " + AppSettings.intToString(length));
                        }
                        if (engine.isSleepMode()) {
                            if (engine.lowLatency) {
                                sleep(70L);
                                continue;
                            }
                            sleep(150L);
                            continue;
                        }
                        if (engine.lowLatency) {
                            sleep(0L, 1);
                            continue;
                        }
                        sleep(5L);
                        continue;
                    } catch (SocketTimeoutException e) {
                        step = 24;
                        // Read timeouts, from the 18 to 28 s SO_TIMEOUT set on UDP and TLS
                        // sockets, are tolerated five times in a row; the sixth flags a reconnect,
                        // so with 20 s timeouts that is about two minutes of silence.
                        timeoutCount++;
                        errorCount++;
                        if (timeoutCount > 5) {
                            log(5, "WARNING, tclientsock need reconnect because read timeout");
                            needReconnect = true;
                            timeoutCount = 0;
                            sleep(100L);
                        }
                    } catch (Throwable e) {
                        // Any other read failure flags a reconnect at once; logging is quieter
                        // when the engine closed the TCP socket in the last 2 s or under
                        // quickReinit.
                        errorCount++;
                        needReconnect = true;
                        if (engine.lastTcpClose != 0L && AppSettings.now() - engine.lastTcpClose < 2000L) {
                            log(5, "EVENT,tclient tcpsocket disconnected (" + AppSettings.intToString(step) + ")");
                        } else if (e != null && e.getMessage() != null
                                && e.getMessage().indexOf("tcpsocket closed") >= 0) {
                            log(4, "EVENT,tclient rec event (" + AppSettings.intToString(step) + ") " + e.getMessage());
                        } else if (!engine.quickReinit) {
                            log(4, "WARNING,tclient rec error");
                            engine.logError(4, "tclient rec error (" + AppSettings.intToString(step) + ") ", e);
                        }
                        sleep(100L);
                    }
                    try {
                        if (!closing) {
                            sleep(0L, 1);
                        }
                        // A reconnect request ends a stream connection right away, while UDP waits
                        // until more than 10 errors have piled up.
                        if (!closing && needReconnect && (transportType > 2 || errorCount > 10)) {
                            log(3, "WARNING, tclientsock need reconnect b");
                            markDisconnected();
                            sleep(1000L);
                        }
                    } catch (Throwable e) {
                        engine.logError(2, "tcp reconnect", e);
                        if (!closing) {
                            sleep(0L, 1);
                        }
                    }
                }
                log(5, "EVENT, tclient thread finished");
            } catch (Throwable e) {
                try {
                    engine.logError(2, "tcpclient extern catch " + AppSettings.intToString(step), e);
                } catch (Throwable e1) {}
            }
            // The peer is rated afterwards: if anything arrived, lastHost and remoteHost are
            // marked good and an active connect task's score rises, a negative score being halved
            // first (-6 becomes -3, then -2); if nothing arrived and the socket gave up or lived
            // over 1.2 s they are marked bad and a positive score is halved and decremented (5
            // becomes 2, then 1).
            try {
                if (connStats != null) {
                    if (recvCount > 0L) {
                        if (lastHost != null && lastHost.length() > 0) {
                            connStats.markGood(lastHost);
                        }
                        if (tunnel != null && tunnel.connectTask != null && tunnel.connectTask.isActive()) {
                            if (tunnel.connectTask.score < 0) {
                                tunnel.connectTask.score /= 2;
                            }
                            tunnel.connectTask.score++;
                        }
                        if (remoteHost != null && remoteHost.length() > 0 && (lastHost == null || !remoteHost.equals(lastHost))) {
                            connStats.markGood(remoteHost);
                        }
                    } else if (recvCount < 1L && (gaveUp || startTime != 0L && AppSettings.now() - startTime > 1200L)) {
                        if (lastHost != null && lastHost.length() > 0) {
                            connStats.markBad(lastHost);
                        }
                        if (tunnel != null && tunnel.connectTask != null && tunnel.connectTask.isActive()) {
                            if (tunnel.connectTask.score > 0) {
                                tunnel.connectTask.score /= 2;
                            }
                            tunnel.connectTask.score--;
                        }
                        if (remoteHost != null && remoteHost.length() > 0 && (lastHost == null || !remoteHost.equals(lastHost))) {
                            connStats.markBad(remoteHost);
                        }
                    }
                }
            } catch (Throwable e) {}
            // Unless already closing, a suspend is sent and the thread waits up to 2.5 s (1 s on
            // quick exit) for closing, then closes everything and waits up to 4 s (2 s) more
            // before terminate; each wait ends early as soon as closing is set.
            try {
                if (!closing) {
                    try {
                        disconnectTunnel();
                        if (threadState >= 3) {
                            engine.setNormalPriority("tclientdestr1");
                        }
                        int waits = 25;
                        if (AppSettings.quickExit) {
                            waits = 10;
                        }
                        for (int n = 0; n < waits && !closing; n++) {
                            sleep(100L);
                        }
                    } catch (Throwable e) {}
                }
                closeAll();
                if (!closing) {
                    try {
                        if (threadState != 1) {
                            engine.setHighPriority("tclientdestr2");
                        }
                        int waits = 40;
                        if (AppSettings.quickExit) {
                            waits = 20;
                        }
                        for (int n = 0; n < waits && !closing; n++) {
                            sleep(100L);
                        }
                    } catch (Throwable e) {}
                }
                terminate();
                return;
            } catch (Throwable e) {
                return;
            }
        } catch (Throwable e) {
            AppSettings.logFatal("FATALCATCH: TClientSock.runex");
            return;
        }
    }

    /**
     * Receive path for data handed in from outside the run loop: it does the same counting as run,
     * logs and skips chunks longer than mtu after counting them, and forwards the rest to
     * tunnel.onReceive with lastHost and lastPort.
     */
    void onHttpData(byte[] data, int length) {
        if (length >= 1 && data != null) {
            recvCount += 1L;
            recvTotal += 1L;
            timeoutCount = 0;
            errorCount = 0;
            engine.lastReceiveTime = AppSettings.now();
            engine.networkUnreachable = 0;
            if (lastRecvTime != 0L && AppSettings.now() - lastRecvTime > 6000L) {
                subsIn = 0;
            }
            subsIn++;
            checkReadOnly();
            lastRecvTime = AppSettings.now();
            if (firstRecvTime == 0L) {
                firstRecvTime = AppSettings.now();
            }
            recvBytes += length;
            AppSettings.receivedBytes += length;
            if (length > mtu) {
                log(5, "WARNING, http rec length is " + AppSettings.intToString(length));
                return;
            }
            tunnel.onReceive(this, lastHost, lastPort, data, length, localPort);
        }
    }

    String transportName() {
        return ConnStats.transportName(transportType);
    }

    /**
     * Closes only the stream side (TCP, TLS and their streams) and clears those references; unlike
     * closeAll it leaves the UDP socket, HTTP browser and async sender open and does not touch
     * initialized.
     */
    void closeStreams() {
        try {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Throwable e) {}
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Throwable e) {}
            }
            if (tcpSocket != null) {
                try {
                    tcpSocket.close();
                } catch (Throwable e) {}
            }
            if (tlsSocket != null) {
                try {
                    tlsSocket.close();
                } catch (Throwable e) {}
            }
            inStream = null;
            outStream = null;
            tcpSocket = null;
            tlsSocket = null;
            sslFactory = null;
        } catch (Throwable e) {}
    }

    /**
     * Sends request to the proxy and collects the reply text, reusing the open stream when there
     * is one and otherwise opening a direct TCP or TLS connection to proxyHost:proxyPort. It reads
     * up to 100 times into a 9000-byte buffer and stops on end of stream, an empty read, no
     * further bytes 100 ms after a read, the timeout, or the read after Connection: close. It
     * returns the text gathered, or an empty string on failure and for transport 13.
     */
    String tcpRequest(String proxyHost, int proxyPort, String request, int timeout) {
        String response = "";
        try {
            if (transportType == 13) {
                return "";
            }
            byte[] requestBytes = AppSettings.toBytes(request);
            boolean serverClosing = false;
            try {
                if (engine.logLevel > 3) {
                    log(4, "EVENT, tcp tcp req " + AppSettings.intToString(request.length()) + " bytes");
                }
                byte[] buf = new byte[9000];
                if (transportType == 7 && (tlsSocket == null || inStream == null || outStream == null || !tlsSocket.isConnected())) {
                    connectTls(null, proxyHost, proxyPort);
                    if (tlsSocket == null) {
                        log(4, "WARNING, cannot open tls");
                        engine.reportNetworkProblem();
                        closeStreams();
                        return "";
                    }
                    if (engine.trafficClassMode != 0) {
                        if (engine.randomInt(0, 100) > 30) {
                            tlsSocket.setTrafficClass(16);
                        }
                        if (engine.randomInt(0, 100) > 30) {
                            tlsSocket.setPerformancePreferences(1, 5, 1);
                        }
                    }
                    if (engine.disableNagle != 0 && engine.randomInt(0, 100) > 30) {
                        log(8, "EVENT,enable nagle 3");
                        tlsSocket.setTcpNoDelay(false);
                        nagleOff = false;
                    }
                    log(5, "EVENT,tcp connect to " + engine.hostPort(proxyHost, proxyPort));
                    if (engine.bufferSize(false, 1, 5) > 0) {
                        tlsSocket.setReceiveBufferSize(engine.bufferSize(false, 1, 5));
                        tlsSocket.setSendBufferSize(engine.bufferSize(true, 1, 5));
                    }
                    tlsSocket.setSoTimeout(timeout);
                    if (!tlsSocket.isConnected()) {
                        tlsSocket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
                    }
                    lastHost = proxyHost;
                    lastPort = proxyPort;
                    inStream = tlsSocket.getInputStream();
                    outStream = tlsSocket.getOutputStream();
                } else if (transportType > 2 && (tcpSocket == null || inStream == null || outStream == null || !tcpSocket.isConnected())) {
                    tcpSocket = new Socket(Proxy.NO_PROXY);
                    if (engine.trafficClassMode != 0 && engine.randomInt(0, 100) > 30) {
                        tcpSocket.setTrafficClass(16);
                    }
                    if (engine.trafficClassMode != 0 && engine.randomInt(0, 100) > 30) {
                        tcpSocket.setPerformancePreferences(1, 5, 1);
                    }
                    if (engine.disableNagle != 0 && engine.randomInt(0, 100) > 30) {
                        log(8, "EVENT,enable nagle 5");
                        tcpSocket.setTcpNoDelay(false);
                        nagleOff = false;
                    }
                    log(5, "EVENT,tcp connect to " + engine.hostPort(proxyHost, proxyPort));
                    tcpSocket.setSoTimeout(timeout);
                    if (engine.bufferSize(false, 1, 5) > 0) {
                        tcpSocket.setReceiveBufferSize(engine.bufferSize(false, 1, 5));
                        tcpSocket.setSendBufferSize(engine.bufferSize(true, 1, 5));
                    }
                    tcpSocket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
                    lastHost = proxyHost;
                    lastPort = proxyPort;
                    inStream = tcpSocket.getInputStream();
                    outStream = tcpSocket.getOutputStream();
                }
                if (inStream == null || outStream == null) {
                    log(4, "WARNING, tcp tcp no input/output");
                    engine.reportNetworkProblem();
                    closeStreams();
                    return "";
                }
                outStream.write(requestBytes, 0, requestBytes.length);
                long started = AppSettings.now();
                int reads = 0;
                while (true) {
                    if (reads >= 100 || closing) {
                        break;
                    }
                    int read = inStream.read(buf, 0, buf.length - 3);
                    if (read == -1) {
                        log(4, "EVENT, tcp tcp read eof a");
                        break;
                    }
                    if (read <= 0) {
                        if (response.length() < 1) {
                            log(4, "EVENT, tcp tcp read eof b");
                        }
                        break;
                    }
                    buf[read] = 0;
                    response = response + AppSettings.bytesToString(buf, 0, read);
                    if (serverClosing) {
                        log(4, "EVENT, tcp tcp close request2");
                        break;
                    }
                    // After a Connection: close header one more read is allowed, then the loop
                    // ends and the streams are closed below.
                    if (response.indexOf("Connection: close") > 0) {
                        serverClosing = true;
                    }
                    engine.sleep(100L);
                    // available() below 1 after the 100 ms pause is taken as the end of the reply.
                    if (inStream.available() < 1) {
                        log(4, "EVENT, tcp tcp close request1");
                        break;
                    }
                    if (AppSettings.now() - started > timeout) {
                        if (response.length() < 1) {
                            log(4, "EVENT, tcp tcp read timeout");
                        }
                        break;
                    }
                    reads++;
                }
            } catch (Throwable e) {
                engine.logError(4, "tTCPTCPRequest1", e);
            }
            // An empty reply counts as a network problem.
            if (response.length() < 1) {
                engine.reportNetworkProblem();
            }
            if (serverClosing) {
                closeStreams();
            }
            if (engine.logLevel > 3) {
                if (response.length() < 1) {
                    log(4, "EVENT, tcp tcp nothing received");
                    return response;
                }
                log(4, "EVENT, tcp tcp rec " + AppSettings.intToString(response.length()) + " bytes\r\n" + response);
            }
            return response;
        } catch (Throwable e) {
            engine.logError(3, "TCPTCPRequest2", e);
            return response;
        }
    }

    boolean connectViaProxy() {
        return proxyConnect("", 0);
    }

    /**
     * Opens an HTTP CONNECT tunnel through a proxy on this socket's stream and returns whether it
     * is usable; it also returns true when no proxy address can be found, so the caller carries on
     * over the direct connection. It first tries without new credentials (or with the stored
     * authorization), then answers up to 4 challenges with basic or digest credentials from system
     * properties, the engine or a user prompt.
     */
    boolean proxyConnect(String proxyHost, int proxyPort) {
        try {
            if (transportType == 13) {
                return true;
            }
            // The timeout is 6 to 11 s, or 1.5 to 4 s under the short-timeout conditions used for
            // connecting.
            int timeout = engine.randomInt(6000, 11000);
            if (!engine.isInCall() && (engine.preferShortTimeouts && !engine.hasStableNetwork() || tunnel.failCount < 1 && engine.isIdle())) {
                timeout = engine.randomInt(1500, 4000);
            }
            String targetHost;
            if (remoteHost.length() > 0) {
                targetHost = remoteHost;
            } else {
                targetHost = tunnel.connectHost;
            }
            // The CONNECT target is remoteHost, or tunnel.connectHost when that is empty, with
            // port 80 when no remote port is set.
            String destination = engine.hostPort(targetHost, remotePort > 0 ? remotePort : 80);
            proxyOk = false;
            if (proxyPort < 2 || proxyHost.length() < 1) {
                proxyHost = engine.proxyHost("", destination);
                proxyPort = engine.proxyPort(0, destination);
            }
            if (proxyPort < 1 || proxyHost.length() < 2) {
                log(5, "EVENT,tcp proxyconnect no proxy address found");
                return true;
            }
            // The request reuses a previously accepted authorization line, adds a Host line on a
            // draw above 80 and sends a browser-style User-Agent.
            String request = "" + "CONNECT " + destination + " HTTP/1.1\r\n";
            if (engine.proxyAuthorization.length() > 0) {
                request = request + engine.proxyAuthorization + "\r\n";
            }
            if (engine.randomInt(0, 100) > 80) {
                request = request + "Host: " + destination + "\r\n";
            }
            request = request + "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0\r\n";
            request = request + "\r\n";
            boolean connected = false;
            String response = tcpRequest(proxyHost, proxyPort, request, timeout);
            // Success means a 200 or 202 status line for HTTP/1.0 or 1.1 starting within the first
            // 6 characters of the reply; it lowers engine.proxyState to at most 10.
            int okPos = response.indexOf("HTTP/1.0 200");
            if (okPos < 0 || okPos > 5) {
                okPos = response.indexOf("HTTP/1.1 200");
            }
            if (okPos < 0 || okPos > 5) {
                okPos = response.indexOf("HTTP/1.0 202");
            }
            if (okPos < 0 || okPos > 5) {
                okPos = response.indexOf("HTTP/1.1 202");
            }
            if (okPos < 0 || okPos > 5) {
                okPos = response.indexOf("HTTP/1.0 200");
            }
            if (okPos >= 0 && okPos <= 5) {
                connected = true;
                if (engine.proxyState > 10) {
                    engine.proxyState = 10;
                }
                log(3, "EVENT,tcp proxyconnect connect capability succeeed without auth");
            }
            boolean retried = false;
            String user = "";
            String password = "";
            // Credentials may also come from the proxy.authentication.username and
            // proxy.authentication.password system properties; missing ones become empty strings.
            try {
                user = System.getProperty("proxy.authentication.username");
                password = System.getProperty("proxy.authentication.password");
            } catch (Throwable e) {}
            if (user == null) {
                user = "";
            }
            if (password == null) {
                password = "";
            }
            if (!connected) {
                for (int attempt = 0; attempt < 4 && !closing; attempt++) {
                    // A Proxy-Authenticate header, or failing that WWW-Authenticate, must appear
                    // after a line break; without one the loop stops.
                    int authPos = response.toLowerCase(AppSettings.locale).indexOf("\nproxy-authenticate:");
                    if (authPos < 1) {
                        authPos = response.toLowerCase(AppSettings.locale).indexOf("\nwww-authenticate:");
                    }
                    if (authPos < 1) {
                        log(3, "WARNING,tcp proxyconnect no ok and no auth request");
                        break;
                    }
                    log(3, "WARNING,tcp proxyconnect auth try");
                    proxyCredentials = engine.proxyUsername + ":" + engine.proxyPassword;
                    // System-property credentials replace the engine's only when both parts are
                    // non-empty, differ from the engine's pair and from the pair last tried, and
                    // the engine has none yet or its pair already failed; otherwise the engine's
                    // credentials are used, and when they are missing or failed and the engine
                    // allows it, the user is asked.
                    if (!retried && engine.proxyPassword.length() >= 1 && engine.proxyUsername.length() >= 1 || user.length() <= 0 || password.length() <= 0
                            || (user + ":" + password).equals(engine.proxyUsername + ":" + engine.proxyPassword) || (user + ":" + password).equals(proxyCredentials)) {
                        if ((retried || engine.proxyPassword.length() < 1 || engine.proxyUsername.length() < 1) && engine.canAskProxyAuth()) {
                            if (engine.proxyState > 18) {
                                engine.proxyState = 18;
                            }
                            // ask the user interface for credentials and wait for its answer
                            uiBridge.asyncneedproxyauthui = 1;
                            // Polls every 100 ms for up to 2800 rounds, about 280 s, until the
                            // flag becomes 0 for an error, 3 when done or 4 when canceled.
                            for (int wait = 0; wait < 2800; wait++) {
                                engine.sleep(100L);
                                if (uiBridge.asyncneedproxyauthui == 0) {
                                    log(3, "WARNING,tcp proxyconnect auth ui err");
                                    break;
                                }
                                if (uiBridge.asyncneedproxyauthui == 3) {
                                    log(3, "WARNING,tcp proxyconnect auth done");
                                    break;
                                }
                                if (uiBridge.asyncneedproxyauthui == 4) {
                                    log(3, "WARNING,tcp proxyconnect auth canceled");
                                    break;
                                }
                            }
                        }
                    } else {
                        engine.proxyUsername = user;
                        engine.proxyPassword = password;
                    }
                    if (engine.proxyPassword.length() < 1 || engine.proxyUsername.length() < 1) {
                        log(3, "WARNING,tcp proxyconnect auth done but no result");
                        break;
                    }
                    // The challenge runs from the header name to the next carriage return at least
                    // 10 characters on; containing digest selects digest authentication, otherwise
                    // basic authentication is built.
                    String challenge = response.substring(authPos + 1, response.indexOf(13, authPos + 10)).trim();
                    String authorization;
                    if (challenge.toLowerCase(AppSettings.locale).indexOf("digest") >= 0) {
                        authorization = engine.digestAuthorization(challenge, "", "CONNECT", engine.proxyUsername, engine.proxyPassword);
                    } else {
                        authorization = engine.basicAuthorization(challenge, engine.proxyUsername, engine.proxyPassword);
                    }
                    if (authorization.length() <= 0) {
                        log(3, "WARNING,tcp proxyconnect auth alg ret null");
                        break;
                    }
                    String retry;
                    // The retry uses the same HTTP version as the proxy's reply and carries the
                    // computed authorization line.
                    if (response.indexOf("HTTP/1.1") >= 0) {
                        retry = "" + "CONNECT " + destination + " HTTP/1.1\r\n";
                    } else {
                        retry = "" + "CONNECT " + destination + " HTTP/1.0\r\n";
                    }
                    retry = retry + authorization + "\r\n";
                    retry = retry
                            + "User-Agent: Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.41 Safari/537.36\r\n";
                    retry = retry + "\r\n";
                    // The connection is closed before retrying when the reply was empty, announced
                    // Connection: close, or was HTTP/1.0 or 0.9 without keep-alive, so tcpRequest
                    // opens a new one.
                    if (response.length() < 1 || response.indexOf("Connection: close") >= 0 || response.indexOf("Connection: keep-alive")
                            < 0 && (response.indexOf("HTTP/1.0") >= 0 || response.indexOf("HTTP/0.9") >= 0)) {
                        closeStreams();
                    }
                    response = tcpRequest(proxyHost, proxyPort, retry, timeout);
                    int authOkPos = response.indexOf("HTTP/1.0 200");
                    if (authOkPos < 0 || authOkPos > 5) {
                        authOkPos = response.indexOf("HTTP/1.1 200");
                    }
                    if (authOkPos < 0 || authOkPos > 5) {
                        authOkPos = response.indexOf("HTTP/1.0 202");
                    }
                    if (authOkPos < 0 || authOkPos > 5) {
                        authOkPos = response.indexOf("HTTP/1.1 202");
                    }
                    if (authOkPos < 0 || authOkPos > 5) {
                        authOkPos = response.indexOf("HTTP/1.0 200");
                    }
                    // An accepted authorization is stored in engine.proxyAuthorization and reused
                    // by later CONNECT requests.
                    if (authOkPos >= 0 && authOkPos <= 5) {
                        engine.proxyAuthorization = authorization;
                        if (engine.proxyState > 10) {
                            engine.proxyState = 10;
                        }
                        log(3, "WARNING,tcp proxyconnect connect capability succeeed with auth");
                        connected = true;
                        break;
                    }
                    log(3, "WARNING,tcp proxyconnect auth failed " + AppSettings.intToString(attempt));
                    proxyCredentials = engine.proxyUsername + ":" + engine.proxyPassword;
                    retried = true;
                }
            }
            // A failed handshake closes the stream so the next init round starts on a fresh
            // connection.
            if (!connected) {
                closeStreams();
                log(3, "WARNING,tcp proxyconnect connect not connected");
                return false;
            }
            log(3, "EVENT,tcp proxyconnect connect succeed");
            proxyOk = true;
            return true;
        } catch (Throwable e) {
            engine.logError(3, "TCPProxyConnectDetect", e);
            closeStreams();
            return false;
        }
    }

    boolean isOpen() {
        return true;
    }
}
