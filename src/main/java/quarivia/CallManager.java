package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The SIP engine thread, held as mainthread: the signalling transport (UDP, or TCP to the server),
 * the registration with digest authentication, its refresh and unregister, OPTIONS, and the call
 * lines, each a CallSession. TLS and tunnel connections hand what they receive to processPacket.
 */
public class CallManager extends Thread
{
    AppSettings engine;
    SipCore core;
    volatile boolean registered = false;
    volatile boolean stopping = false;
    /** A probe of another account (API_GetAccountRegState) raises no notifications. */
    boolean probe = false;

    // the account
    String user = "";
    String authUser = "";
    String password = "";
    /** MD5(user:realm:password), when the password was given in that form. */
    String ha1 = "";
    String domain = "";
    String proxy = "";
    String displayName = "";

    // the transport
    boolean useTcp = false;
    DatagramSocket udp = null;
    Socket tcp = null;
    /** TLS (transport 2), behind the licence as ConfigLoader has it, and the tunnel (transport 3). */
    TlsConnection tls = null;
    TunnelThread tunnel = null;
    String localIp = "127.0.0.1";
    int localPort = 0;
    final Random random = new Random();

    // the registration: one REGISTER in flight at a time
    String regCallId = "";
    String regFromTag = "";
    int regCseq = 0;
    String regRequest = "";
    int regExpires = 3600;
    boolean regPending = false;
    boolean regProvisional = false;
    boolean unregistering = false;
    long regSentAt = 0;
    long regRetransmitAt = 0;
    long regInterval = 500;
    int regChallenges = 0;
    long refreshAt = 0;
    String failReason = "";
    /** As the REGISTER notification counts it: 0 in progress, 1 registered, 2 failed, 3 unregistered. */
    volatile int regState = -1;
    final Map<String, String> optionsPending = new HashMap<String, String>();
    /** The final answers to the last requests received, by top Via, Call-ID and CSeq: a repeat gets its answer again and is not handled twice (RFC 3261 17.2.2). */
    final Map<String, String> answered = new java.util.LinkedHashMap<String, String>()
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest)
        {
            // The 64 most recent are kept in insertion order. A repeat of an older request is
            // handled again as new.
            return size() > 64;
        }
    };
    /** The key in answered of the request being handled. */
    String answering = null;
    /** Requests outside the calls by Call-ID (MESSAGE, PUBLISH, NOTIFY) until answered, and the subscriptions both ways. */
    final Map<String, Dialog> dialogs = new HashMap<String, Dialog>();
    /** Header lines API_SetSIPHeader put on the requests sent. */
    String extraHeaders = "";
    /** SDP lines API_SetSDPField gave, and whether each overwrites the line of its name. */
    final Map<String, Boolean> sdpFields = new java.util.LinkedHashMap<String, Boolean>();
    /** The last SIP messages sent ("> " first) and received ("< "), newest last. */
    final java.util.LinkedList<String> history = new java.util.LinkedList<String>();
    int smsReference = 0;
    int blfVersion = 0;

    // the calls: by Call-ID, and by line (1 up to maxLines, 4 when it is not set)
    final Map<String, CallSession> calls = new HashMap<String, CallSession>();
    CallSession[] lines;
    int currentLine = 1;
    String lastCallDetails = "";
    volatile boolean audioRunning = false;
    /** The echo canceller of the audio loops while the AEC setting is on: the capture against what was played. */
    volatile AEC aec = null;
    /** Until when (ms) the echo test plays what is captured back locally. */
    volatile long echoUntil = 0;

    CallManager(SipCore sipCore)
    {
        core = sipCore;
        engine = sipCore.common;
        setDaemon(true);
        setName("CallManager");
        lines = new CallSession[(engine.maxLines > 0 ? engine.maxLines : 4) + 1];
    }

    /** Opens the transport: UDP on signalingPort (0 any), or TCP to the server. */
    boolean open()
    {
        try
        {
            useTcp = engine.transportMode == 1;
            // The tunnel comes before the transport mode. Transport 2 below appVersion 40 falls
            // through to UDP.
            if (AppSettings.tunnelUse > 0 && AppSettings.tunnelServerAddress.length() > 0) return startTunnel();
            if (engine.transportMode == 2 && AppSettings.appVersion >= 40) return startTls();
            if (!useTcp)
            {
                // without a signalingport, the port the NAT check found its mapping for
                udp = new DatagramSocket(engine.signalingPort > 0 ? engine.signalingPort : engine.lastBoundPort);
                // The 100 ms timeout lets the run loop call tick about ten times a second with no
                // traffic.
                udp.setSoTimeout(100);
                localPort = udp.getLocalPort();
            }
            return true;
        }
        catch (Exception e)
        {
            engine.logError(2, "SIP open transport", e);
            return false;
        }
    }

    /** SIP over TLS: the connection is made with the first message sent. */
    /** TLS, through the JVM's SOCKS proxy (socksProxyHost) or HTTP proxy (http.proxyHost, by CONNECT) when one is set, as the tunnel takes them. */
    boolean startTls()
    {
        useTcp = true;
        engine.transport = 2;
        engine.systemProxy = engine.proxyFor(domain);
        String http = AppSettings.getSystemProperty("http.proxyHost");
        if (http.length() > 0) engine.httpProxyAddress = engine.hostPort(http, AppSettings.parseInt(AppSettings.getSystemProperty("http.proxyPort"), 80));
        tls = new TlsConnection(this);
        return true;
    }

    /** Starts the tunnel (the server relays the SIP over UDP) and waits up to 15 s until it is up or has failed. */
    boolean startTunnel()
    {
        useTcp = false;
        tunnel = new TunnelThread(this);
        engine.mainTunnel = tunnel;
        tunnel.start();
        // 150 × 100 ms = 15 s. True even when the tunnel failed; tick then fails the pending
        // REGISTER with the tunnel's reason.
        for (int i = 0; i < 150 && !tunnel.acked && tunnel.failReason.length() < 1; i++) AppSettings.sleep(100);
        return true;
    }

    boolean socketOpen()
    {
        if (tls != null) return tls.isReady();
        if (tunnel != null) return tunnel.acked;
        return udp != null ? !udp.isClosed() : tcp != null && tcp.isConnected() && !tcp.isClosed();
    }

    @Override
    public void run()
    {
        engine.registerThread("CallManager");
        byte[] buf = new byte[65536];
        while (!stopping)
        {
            try
            {
                if (udp != null)
                {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try
                    {
                        udp.receive(p);
                        // processPacket decodes the bytes into a String at once, so buf can be
                        // reused for the next datagram.
                        processPacket(p.getAddress().getHostAddress(), p.getPort(), p.getData(), p.getLength(), localPort, 0);
                    }
                    catch (SocketTimeoutException e) {}
                }
                else AppSettings.sleep(100);
                tick();
            }
            catch (Throwable e)
            {
                // Any Throwable is logged so one bad message does not end the engine thread.
                if (!stopping) engine.logError(3, "CallManager", e);
            }
        }
    }

    /** Retransmits and times out the REGISTER and the call messages in flight, and refreshes the registration. */
    synchronized void tick()
    {
        long now = AppSettings.now();
        // Iterates over a copy because a call's tick, and the removal here, change calls.
        for (CallSession s : new ArrayList<CallSession>(calls.values()))
        {
            s.tick(now);
            // A finished call stays 32 s (64 × 500 ms) with nothing left to retransmit, so late
            // repeats still find it.
            if (s.state == CallSession.FINISHED && s.retransmit.length() < 1 && now - s.endTime > 32000) calls.remove(s.callId);
        }
        for (Dialog d : new ArrayList<Dialog>(dialogs.values()))
        {
            // Subscriptions and watchers stay; any other request with no final answer for 32 s is
            // dropped and reported as 408.
            if (d.method.equals("SUBSCRIBE") || d.kind.equals("watch") || now - d.sentAt < 32000) continue;
            dialogs.remove(d.callId);
            report(d, 408, "408 Request Timeout");
        }
        // A tunnel that failed before its ack fails the pending REGISTER at once rather than after
        // 32 s.
        if (regPending && tunnel != null && !tunnel.acked && tunnel.failReason.length() > 0)
        {
            regPending = false;
            registrationFailed(tunnel.failReason);
        }
        if (regPending)
        {
            if (now - regSentAt > 32000)
            {
                regPending = false;
                registrationFailed("408 Request Timeout");
            }
            else if (!useTcp && !regProvisional && now >= regRetransmitAt)
            {
                // Retransmitted only over UDP; TCP and TLS carry the message reliably.
                send(regRequest);
                // Doubles from 500 ms up to 4 s: 500, 1000, 2000, 4000, then 4000 each time, until
                // a provisional arrives or 32 s pass.
                regInterval = Math.min(regInterval * 2, 4000);
                regRetransmitAt = now + regInterval;
            }
        }
        else if (registered && refreshAt > 0 && now >= refreshAt)
        {
            engine.log(5, "EVENT,refresh registration");
            register(regExpires);
        }
    }

    // ---------------------------------------------------------------- sending

    /** The host and port requests go to: the proxy if one is set, else the domain. */
    String[] target()
    {
        return hostPort(proxy.length() > 0 ? proxy : domain);
    }

    /** The host and port of an address, a URI or a name-addr (port 5060 when it names none). */
    static String[] hostPort(String address)
    {
        // Strips a display name and brackets. For "\"A\" <sip:1@h:5070;transport=tcp>":
        // "sip:1@h:5070;transport=tcp", then "h:5070", giving {"h", "5070"}.
        String t = address.replaceAll("^[^<]*<|>.*$", "");
        if (t.toLowerCase(Locale.ROOT).startsWith("sip:")) t = t.substring(4);
        // With no '@', indexOf gives -1 and the whole string is kept.
        t = t.substring(t.indexOf('@') + 1);
        int semi = t.indexOf(';');
        if (semi >= 0) t = t.substring(0, semi);
        String host = t;
        String port = "5060";
        // "[::1]:5062" gives {"::1", "5062"}, and "[::1]" gives port 5060.
        if (t.startsWith("["))
        {
            host = t.substring(1, t.indexOf(']'));
            if (t.indexOf("]:") > 0) port = t.substring(t.indexOf("]:") + 2);
        }
        else if (t.indexOf(':') > 0)
        {
            host = t.substring(0, t.indexOf(':'));
            port = t.substring(t.indexOf(':') + 1);
        }
        // The port stays text; callers parse it, taking 5060 when it is not a number.
        return new String[] {host, port};
    }

    synchronized boolean send(String msg)
    {
        return send(msg, null);
    }

    /** Sends a request to an address (a route or a contact), or with null where target() says. */
    synchronized boolean send(String msg, String to)
    {
        try
        {
            String[] t = to == null ? target() : hostPort(to);
            byte[] data = msg.getBytes(charset(msg));
            // Recorded before sending, so history holds it even when the send fails.
            remember("> ", msg);
            // The name is resolved on every transport; one that does not resolve fails the send,
            // tunnel and TLS included.
            InetAddress addr = InetAddress.getByName(t[0]);
            int port = AppSettings.parseInt(t[1], 5060);
            if (tunnel != null)
            {
                // The tunnel takes no address; its server relays the message.
                if (!tunnel.sendSip(data)) throw new Exception("the tunnel is not up " + tunnel.failReason);
            }
            else if (tls != null) sendTls(t[0], port, data);
            else if (useTcp)
            {
                // One connection is reused while open, whatever address this message names; it is
                // reopened only once closed.
                if (tcp == null || tcp.isClosed()) connectTcp(addr, port);
                tcp.getOutputStream().write(data);
                tcp.getOutputStream().flush();
            }
            else udp.send(new DatagramPacket(data, data.length, addr, port));
            engine.log(5, "EVENT,SIP out to " + t[0] + ":" + t[1] + "\r\n" + msg);
            return true;
        }
        catch (Exception e)
        {
            engine.logError(3, "SIP send", e);
            return false;
        }
    }

    /** Sends over the TLS connection, connecting it first. */
    private void sendTls(String host, int port, byte[] data) throws Exception
    {
        connectTls(host, port);
        if (!tls.sendPacket(host, port, data, data.length, null, true)) throw new Exception("TLS connection to " + host + " is down");
    }

    /** Connects the TLS connection once and starts its reader. */
    private void connectTls(String host, int port) throws Exception
    {
        // Connects only once: after the reader thread has started, it never connects again.
        if (tls.getState() != Thread.State.NEW) return;
        String name = hostPort(domain)[0];
        // The domain goes to the connection only when it is a name rather than an address; a
        // result below 1 is a failure.
        if (tls.connectWithDomain(host, port, 0, engine.isDomainName(name) ? name : "") < 1) throw new Exception("TLS connection to " + host + " failed");
        localPort = tls.localPort;
        localIp = tls.socket.getLocalAddress().getHostAddress();
        // The reader starts only after the local address and port are taken for Via and Contact.
        tls.start();
    }

    private void connectTcp(InetAddress addr, int port) throws Exception
    {
        tcp = new Socket();
        if (engine.signalingPort > 0) tcp.bind(new InetSocketAddress(engine.signalingPort));
        // Gives up after 6 s.
        tcp.connect(new InetSocketAddress(addr, port), 6000);
        localPort = tcp.getLocalPort();
        localIp = tcp.getLocalAddress().getHostAddress();
        // The reader keeps its own socket. After a reconnect an old reader sees s != tcp and
        // leaves registered alone.
        final Socket s = tcp;
        Thread reader = new Thread(() -> readTcp(s), "CallManagerTcp");
        reader.setDaemon(true);
        reader.start();
    }

    /** Reads messages from the TCP connection, each framed by its Content-Length. */
    private void readTcp(Socket s)
    {
        try
        {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c;
            // Read a byte at a time so nothing past the header is taken; the body is then read
            // exactly by Content-Length.
            while (!stopping && (c = in.read()) >= 0)
            {
                head.write(c);
                String h = head.toString(StandardCharsets.UTF_8);
                if (!h.endsWith("\r\n\r\n")) continue;
                // A blank header, a CRLF keep-alive, is dropped.
                if (h.trim().length() < 1)
                {
                    head.reset();
                    continue;
                }
                // A missing or unreadable Content-Length reads no body; at end of stream
                // readNBytes returns what there is.
                head.writeBytes(in.readNBytes(AppSettings.parseInt(header(h, "Content-Length"), 0)));
                byte[] msg = head.toByteArray();
                processPacket(s.getInetAddress().getHostAddress(), s.getPort(), msg, msg.length, localPort, 1);
                head.reset();
            }
        }
        catch (Exception e)
        {
            if (!stopping) engine.logError(3, "SIP tcp read", e);
        }
        // the connection is gone: so is the registration over it
        try
        {
            s.close();
        }
        catch (Exception e) {}
        // Only the end of the current connection clears registered, which also stops tick's
        // refresh.
        if (!stopping && s == tcp) registered = false;
    }

    /** The address advertised in Via, Contact and SDP: the public one the NAT check found (UDP, not tunnelled), else the local one. */
    String publicIp()
    {
        // TCP, TLS (useTcp is set for it) and the tunnel always advertise the local address.
        return !useTcp && tunnel == null && engine.extAddress.length() > 0 ? engine.extAddress : localIp;
    }

    /** The public port when the NAT check found a stable mapping (natMatch above 0), else the local one. */
    int publicPort()
    {
        return !useTcp && tunnel == null && engine.natMatch > 0 && engine.extPort > 0 ? engine.extPort : localPort;
    }

    String via(String branch)
    {
        return "Via: SIP/2.0/" + (tls != null ? "TLS " : useTcp ? "TCP " : "UDP ") + publicIp() + ":" + AppSettings.intToString(publicPort())
            + ";branch=" + branch + ";rport\r\n";
    }

    String contact()
    {
        return "<sip:" + user + "@" + publicIp() + ":" + AppSettings.intToString(publicPort()) + (tls != null ? ";transport=tls" : useTcp ? ";transport=tcp" : "") + ">";
    }

    String newId()
    {
        // Clearing the sign bit keeps the hex free of '-': 1 to 16 digits.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------- registration

    /** Sends REGISTER for expires seconds; 0 unregisters. A refresh keeps the Call-ID. */
    synchronized boolean register(int expires)
    {
        if (domain.length() < 1 || user.length() < 1)
        {
            registrationFailed("no server address or username");
            return false;
        }
        findLocalIp();
        // Call-ID and From tag are made once and kept for every refresh and the unregister.
        if (regCallId.length() < 1)
        {
            regCallId = newId() + "@" + localIp;
            regFromTag = newId();
        }
        unregistering = expires == 0;
        // An unregister keeps the last expiry for the next register.
        if (expires > 0) regExpires = expires;
        // Reset per register(), not per sendRegister(), so the challenge retries stay bounded.
        regChallenges = 0;
        regState = 0;
        if (!unregistering) notifyState(0, "Registering...", "");
        return sendRegister("");
    }

    /** The local address toward the server, for Via, Contact and SDP (TCP and TLS connect first and take their socket's). */
    void findLocalIp()
    {
        try
        {
            String[] t = target();
            int port = AppSettings.parseInt(t[1], 5060);
            if (tunnel != null) return;
            if (tls != null) connectTls(t[0], port);
            else if (!useTcp) localIp = routeTo(t[0], port);
            else if (tcp == null || tcp.isClosed()) connectTcp(InetAddress.getByName(t[0]), port);
        }
        catch (Exception e) {}
    }

    private boolean sendRegister(String authorization)
    {
        int expires = unregistering ? 0 : regExpires;
        // Each REGISTER, a challenge retry too, takes the next CSeq.
        regCseq++;
        String aor = "sip:" + user + "@" + domain;
        regRequest = "REGISTER sip:" + domain + " SIP/2.0\r\n"
            + via("z9hG4bK" + newId())
            + "Max-Forwards: 70\r\n"
            + "From: " + (displayName.length() > 0 ? "\"" + displayName + "\" " : "") + "<" + aor + ">;tag=" + regFromTag + "\r\n"
            + "To: <" + aor + ">\r\n"
            + "Call-ID: " + regCallId + "\r\n"
            + "CSeq: " + AppSettings.intToString(regCseq) + " REGISTER\r\n"
            + "Contact: " + contact().replace(">", pushParameters() + ">") + ";expires=" + AppSettings.intToString(expires) + "\r\n"
            + "Expires: " + AppSettings.intToString(expires) + "\r\n"
            + authorization
            + "User-Agent: " + (AppSettings.userAgent.length() > 0 ? AppSettings.userAgent : AppSettings.appName) + "\r\n"
            + "Content-Length: 0\r\n\r\n";
        regPending = true;
        regProvisional = false;
        regSentAt = AppSettings.now();
        regInterval = 500;
        regRetransmitAt = regSentAt + regInterval;
        return send(regRequest);
    }

    /** The RFC 8599 push parameters of the REGISTER's contact while push notifications are on and a token is set, else "". */
    String pushParameters()
    {
        if (engine.getPushState(false) == 0 || AppSettings.fcmClientId.length() < 1) return "";
        return ";pn-provider=fcm;pn-prid=" + AppSettings.fcmClientId + (AppSettings.packageName.length() > 0 ? ";pn-param=" + AppSettings.packageName : "");
    }

    private void onRegisterResponse(int code, String reason, String msg)
    {
        // A provisional answer stops UDP retransmission; the 32 s timeout in tick still applies.
        if (code < 200)
        {
            regProvisional = true;
            return;
        }
        // Cleared before a challenge retry; sendRegister sets it again.
        regPending = false;
        // At most two challenges per register(): the first always, the second only when stale. A
        // third 401 or 407 ends as a failure below.
        if ((code == 401 || code == 407) && regChallenges < 2)
        {
            String challenge = header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            // A second challenge is answered only when the server marks the nonce stale.
            if (regChallenges == 0 || challenge.toLowerCase(Locale.ROOT).contains("stale=true"))
            {
                regChallenges++;
                sendRegister((code == 401 ? "Authorization: " : "Proxy-Authorization: ")
                    + authorization(challenge, "REGISTER", "sip:" + domain) + "\r\n");
                return;
            }
        }
        if (code >= 300)
        {
            registrationFailed(AppSettings.intToString(code) + " " + reason);
            return;
        }
        if (unregistering)
        {
            registered = false;
            refreshAt = 0;
            regState = 3;
            notifyState(3, "Unregistered.", "");
            return;
        }
        // Read before registered is set. An expiry of 0 sets refreshAt to now, so tick refreshes
        // on its next pass.
        int expires = contactExpires(msg);
        registered = true;
        failReason = "";
        engine.lastRegisterTime = AppSettings.now();
        float div = engine.actualRegisterExpiresDiv > 1 ? engine.actualRegisterExpiresDiv : 2;
        // With 3600 s granted and div 2, the refresh comes after 1 800 000 ms (30 min). A div of 1
        // or less counts as 2.
        refreshAt = AppSettings.now() + (long) (expires * 1000L / div);
        regState = 1;
        notifyState(1, "Registered.", "");
    }

    /** The expiry the registrar granted our contact, else the Expires header, else what we asked. */
    int contactExpires(String msg)
    {
        for (String line : msg.split("\r\n"))
        {
            String l = line.toLowerCase(Locale.ROOT);
            // The registrar may list every binding of the address; only the one with our public
            // address and port gives our expiry.
            if ((l.startsWith("contact:") || l.startsWith("m:")) && l.contains(publicIp() + ":" + publicPort()))
            {
                Matcher m = Pattern.compile("expires=(\\d+)").matcher(l);
                if (m.find()) return AppSettings.parseInt(m.group(1), regExpires);
            }
        }
        return AppSettings.parseInt(header(msg, "Expires"), regExpires);
    }

    private void registrationFailed(String reason)
    {
        registered = false;
        refreshAt = 0;
        failReason = reason;
        regState = 2;
        engine.log(2, "WARNING,register failed: " + reason);
        notifyState(2, "Register Failed", reason);
    }

    /** Raises the REGISTER and the global STATUS notification of a registration state. */
    private void notifyState(int state, String text, String reason)
    {
        // A probe changes regState but raises no notification.
        if (probe) return;
        int reg = state == 1 ? SIPNotification.Status.REGISTER_STATE_YES : state == 2 ? SIPNotification.Status.REGISTER_STATE_FAILED : state == 3 ? SIPNotification.Status.REGISTER_STATE_UNREGISTERED : SIPNotification.Status.REGISTER_STATE_WORKING_UNKNOWN;
        core.addNotification("REGISTER,0," + AppSettings.intToString(state) + "," + text + ",true,0," + user + "," + reason);
        core.addNotification("STATUS,-1," + text + ",," + user + ",0,,," + (socketOpen() ? "1" : "0") + ","
            + AppSettings.intToString(reg) + ",0,0,0,0,0,");
    }

    /** The Authorization header value for a Digest challenge (MD5, qop=auth when offered). */
    String authorization(String challenge, String method, String uri)
    {
        return digest(challenge, method, uri, authUser.length() > 0 ? authUser : user, password, ha1, newId());
    }

    /** A Digest answer (MD5, qop=auth when offered) for a name and password, or its HA1 when one is given. */
    static String digest(String challenge, String method, String uri, String name, String password, String ha1, String cnonce)
    {
        Map<String, String> p = new HashMap<String, String>();
        // Takes key=value and key="value" pairs, the quoted text without quotes, and lowercases
        // the keys.
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(challenge);
        while (m.find()) p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(2));
        String realm = p.getOrDefault("realm", "");
        String nonce = p.getOrDefault("nonce", "");
        // A given HA1 replaces MD5(name:realm:password); it only matches a challenge of the realm
        // it was made for.
        String a1 = ha1.length() > 0 ? ha1 : md5(name + ":" + realm + ":" + password);
        String a2 = md5(method + ":" + uri);
        String h = "Digest username=\"" + name + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
        String qop = p.getOrDefault("qop", "");
        // "auth,auth-int" contains "auth", so qop=auth is answered.
        if (qop.toLowerCase(Locale.ROOT).contains("auth"))
        {
            // nc is always 00000001 because each answer takes a fresh cnonce and uses it once.
            h = h + ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
                + md5(a1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + a2) + "\"";
        }
        else h = h + ", response=\"" + md5(a1 + ":" + nonce + ":" + a2) + "\"";
        if (p.containsKey("opaque")) h = h + ", opaque=\"" + p.get("opaque") + "\"";
        return h + ", algorithm=MD5";
    }

    static String md5(String s)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            // Each byte gives two lowercase hex digits: 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch (Exception e)
        {
            // MD5 is required on every Java SE platform, so this empty result is not expected.
            return "";
        }
    }

    /** The local address a packet to host would leave from. */
    static String routeTo(String host, int port) throws Exception
    {
        try (DatagramSocket s = new DatagramSocket())
        {
            // Connecting a UDP socket sends nothing; it only picks the route, and so the local
            // address.
            s.connect(InetAddress.getByName(host), port);
            return s.getLocalAddress().getHostAddress();
        }
    }

    // ---------------------------------------------------------------- OPTIONS

    /** Sends OPTIONS to uri; the answer comes back as an EVENT notification. */
    synchronized boolean options(String uri, String from)
    {
        String callId = newId() + "@" + localIp;
        if (from.length() < 1) from = "sip:" + user + "@" + domain;
        // Removed only when a final answer for this Call-ID arrives.
        optionsPending.put(callId, uri);
        return send("OPTIONS " + uri + " SIP/2.0\r\n"
            + via("z9hG4bK" + newId())
            + "Max-Forwards: 70\r\n"
            + "From: <" + from + ">;tag=" + newId() + "\r\n"
            + "To: <" + uri + ">\r\n"
            + "Call-ID: " + callId + "\r\n"
            + "CSeq: 1 OPTIONS\r\n"
            + "Accept: application/sdp\r\n"
            + "Content-Length: 0\r\n\r\n");
    }

    // ---------------------------------------------------------------- requests outside the calls

    /**
     * A request outside the calls (MESSAGE, PUBLISH, SUBSCRIBE, our NOTIFY) and, for a
     * subscription either way, its dialog: kept by Call-ID until the final answer (for the digest
     * retry and the report), a subscription until it ends.
     */
    static class Dialog
    {
        /**
         * toTag is "" until the subscription's 2xx, or for a watcher, the tag from its From.
         */
        String method, uri, to, callId, fromTag, toTag = "", headers = "", type = "", body = "";
        /** chat, sms, ussd, composing, message, publish; a subscription: its event; a watcher of ours: watch */
        String kind, peer, target = null, from = null;
        int cseq = 0, line = -1, challenges = 0;
        long sentAt = 0;

        Dialog(String method, String uri, String kind, String peer, int line)
        {
            this.method = method;
            this.uri = uri;
            this.to = "<" + uri + ">";
            this.kind = kind;
            this.peer = peer;
            this.line = line;
        }
    }

    /** Sends a new request outside the calls to uri, from our address. */
    synchronized boolean request(Dialog d)
    {
        findLocalIp();
        d.callId = newId() + "@" + localIp;
        d.fromTag = newId();
        return send(d, "");
    }

    /** Sends the dialog's request (again, with the next CSeq). */
    synchronized boolean send(Dialog d, String authorization)
    {
        // Every send, a digest retry too, takes the next CSeq; onAnswer ignores answers to any
        // other.
        d.cseq++;
        d.sentAt = AppSettings.now();
        // Put again on each send, so the 32 s timeout counts from the latest one.
        dialogs.put(d.callId, d);
        String aor = "sip:" + user + "@" + domain;
        String r = d.method + " " + d.uri + " SIP/2.0\r\n" + via("z9hG4bK" + newId()) + "Max-Forwards: 70\r\n"
            + "From: " + (d.from != null ? "<" + d.from + ">" : (displayName.length() > 0 ? "\"" + displayName + "\" " : "") + "<" + aor + ">")
            + ";tag=" + d.fromTag + "\r\n" + "To: " + d.to + (d.toTag.length() > 0 ? ";tag=" + d.toTag : "") + "\r\n"
            + "Call-ID: " + d.callId + "\r\nCSeq: " + AppSettings.intToString(d.cseq) + " " + d.method + "\r\n"
            + "Contact: " + contact() + "\r\n" + d.headers + authorization + extraHeaders
            + (d.type.length() > 0 ? "Content-Type: " + d.type + "\r\n" : "")
            + "User-Agent: " + (AppSettings.userAgent.length() > 0 ? AppSettings.userAgent : AppSettings.appName) + "\r\n"
            + "Content-Length: " + AppSettings.intToString(d.body.getBytes(charset(d.type)).length) + "\r\n\r\n" + d.body;
        return send(r, d.target);
    }

    /** A 3GPP SMS body is binary, one char a byte; all else is UTF-8. */
    static java.nio.charset.Charset charset(String msg)
    {
        // Text with no CRLF is taken as a content type itself (d.type); otherwise the message's
        // Content-Type decides.
        return (msg.indexOf("\r\n") < 0 ? msg : header(msg, "Content-Type")).contains("vnd.3gpp.sms") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
    }

    synchronized void remember(String direction, String msg)
    {
        history.add(direction + msg);
        // Keeps the 200 newest.
        if (history.size() > 200) history.removeFirst();
    }

    /** The final answer to a request outside the calls: the digest retry, then its report. */
    private void onAnswer(Dialog d, int code, String reason, String msg)
    {
        // Provisional answers, and answers to a CSeq other than the latest, are ignored.
        if (code < 200 || AppSettings.parseInt(header(msg, "CSeq").split("\\s+")[0], -1) != d.cseq) return;
        // One challenge only for these requests.
        if ((code == 401 || code == 407) && d.challenges < 1)
        {
            d.challenges++;
            String challenge = header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            send(d, (code == 401 ? "Authorization: " : "Proxy-Authorization: ") + authorization(challenge, d.method, d.uri) + "\r\n");
            return;
        }
        report(d, code, AppSettings.intToString(code) + " " + reason);
        // a subscription, also one ending, stays until the NOTIFY that says it is terminated
        if (d.method.equals("SUBSCRIBE") && code < 300)
        {
            // The 2xx gives the to-tag and the remote target for later requests of the
            // subscription.
            d.toTag = CallSession.tagOf(header(msg, "To"));
            if (CallSession.contactUri(msg).length() > 0) d.uri = CallSession.contactUri(msg);
        }
        else if (!d.kind.equals("watch") || code >= 300) dialogs.remove(d.callId);
    }

    /** The CHATREPORT (status 2 sent, 3 failed) of a chat or SMS, the USSD of a USSD request. */
    void report(Dialog d, int code, String result)
    {
        String line = AppSettings.intToString(d.line);
        boolean ok = code >= 200 && code < 300;
        if (d.kind.equals("chat") || d.kind.equals("sms"))
            core.addNotification("CHATREPORT," + line + "," + d.peer + "," + (ok ? "2,sent" : "3," + result) + ",," + md5(d.body) + ",");
        else if (d.kind.equals("ussd")) core.addNotification("USSD," + line + "," + (ok ? "1," : "0,") + result);
        else if (!ok) engine.log(3, "WARNING," + d.method + " to " + d.uri + " answered " + result);
    }

    /**
     * A request outside the calls: MESSAGE (chat, is-composing, USSD, 3GPP SMS), SUBSCRIBE to our
     * presence or calls, NOTIFY of a subscription (or, with voicemail on, an unsolicited message-summary), and an
     * INVITE from a number the black or white list refuses. False leaves it to the caller.
     */
    boolean onRequest(String method, String msg, String host, int port, int transport, Dialog d)
    {
        String from = header(msg, "From");
        String peer = CallSession.userOf(from);
        String type = header(msg, "Content-Type").toLowerCase(Locale.ROOT);
        String body = body(msg);
        // Only INVITE and MESSAGE are checked against the lists.
        int block = method.equals("INVITE") || method.equals("MESSAGE") ? core.blocked(peer) : 0;
        if (block > 0)
        {
            // Any code set besides 403 goes out with the reason "Rejected".
            int code = engine.blockRejectCode > 0 ? engine.blockRejectCode : 403;
            reply(host, port, transport, response(msg, code, code == 403 ? "Forbidden" : "Rejected", newId(), "", ""));
            core.addNotification("BLOCK," + AppSettings.intToString(block) + "," + method + " from " + peer + " rejected");
            return true;
        }
        if (method.equals("MESSAGE"))
        {
            // Every MESSAGE is answered 200 before its content is read.
            reply(host, port, transport, response(msg, 200, "OK", newId(), "", ""));
            if (type.contains("im-iscomposing"))
                core.addNotification("CHATCOMPOSING,-1," + peer + "," + (body.contains(">active<") ? "1" : "2"));
            else if (type.contains("ussd"))
                core.addNotification("USSD,-1,2," + (body.contains("<ussd-string>") ? between(body, "ussd-string") : body.trim()));
            else if (type.contains("vnd.3gpp.sms")) engine.log(4, "EVENT,3GPP SMS from " + peer + " (" + AppSettings.intToString(body.length()) + " bytes)");
            else core.addNotification("CHAT,-1," + peer + "," + (AppSettings.base64Chat > 0 || body.matches("(?s).*[,\r\n].*")
                ? "_BASE64_" + java.util.Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)) : body));
            return true;
        }
        String event = header(msg, "Event").split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (method.equals("SUBSCRIBE"))
        {
            if (!event.equals("presence") && !event.equals("dialog"))
            {
                reply(host, port, transport, response(msg, 489, "Bad Event", newId(), "", ""));
                return true;
            }
            // A d already present is a refresh of a watcher; its tags are kept.
            if (d == null)
            {
                d = new Dialog("NOTIFY", CallSession.contactUri(msg), "watch", peer, -1);
                d.callId = header(msg, "Call-ID");
                d.fromTag = newId();
                // The watcher's From becomes our To, with its tag moved into toTag.
                d.to = from.replaceAll(";\\s*tag=[^;>\\s]*", "");
                d.toTag = CallSession.tagOf(from);
                d.target = d.uri;
                d.headers = "Event: " + event + "\r\n";
            }
            // 3600 s when Expires is absent. Expires 0 is answered 200, and then the NOTIFY ends
            // and drops the subscription.
            int expires = AppSettings.parseInt(header(msg, "Expires"), 3600);
            // The To tag of the 200 is the From tag our NOTIFYs carry, so both belong to one
            // dialog.
            reply(host, port, transport, response(msg, 200, "OK", d.fromTag, "Expires: " + AppSettings.intToString(expires) + "\r\nContact: " + contact() + "\r\n", ""));
            dialogs.put(d.callId, d);
            notifyWatcher(d, expires);
            return true;
        }
        // && binds before ||: a NOTIFY of our subscription, or a message-summary with voicemail
        // on.
        if (method.equals("NOTIFY") && (d != null && d.method.equals("SUBSCRIBE") || event.equals("message-summary") && engine.voiceMail > 0))
        {
            reply(host, port, transport, response(msg, 200, "OK", d != null ? d.fromTag : newId(), "", ""));
            if (d != null) peer = d.peer;
            if (event.equals("presence"))
            {
                String basic = between(body, "basic");
                // Commas would split the notification's fields.
                String note = between(body, "note").replace(',', ' ');
                core.contactPresence.put(peer, new String[] {basic, note.length() > 0 ? note : basic});
                core.addNotification("PRESENCE," + peer + "," + basic + "," + note + ",,");
            }
            else if (event.equals("dialog"))
            {
                Matcher m = Pattern.compile("<dialog\\s([^>]*)>").matcher(body);
                String attrs = m.find() ? m.group(1) : "";
                Matcher dir = Pattern.compile("direction=\"(\\w+)\"").matcher(attrs);
                Matcher id = Pattern.compile("call-id=\"([^\"]*)\"").matcher(attrs);
                // No <dialog> element means no calls: terminated.
                String state = attrs.length() > 0 ? between(body, "state") : "terminated";
                core.addNotification("BLF," + peer + "," + (dir.find() ? dir.group(1).replace("recipient", "receiver") : "undefined") + ","
                    + state + "," + (id.find() ? id.group(1) : ""));
            }
            else if (event.equals("message-summary"))
            {
                String voice = header(body, "Voice-Message");
                // "Yes" in any case gives true. A Voice-Message of "2/8 (0/0)" gives the count
                // "2".
                core.addNotification("MWI," + header(body, "Messages-Waiting").trim().equalsIgnoreCase("yes") + ","
                    + AppSettings.voiceMailNum + "," + user + "," + voice.split("/")[0].trim() + "," + voice);
            }
            // The subscription ends only when the NOTIFY says terminated.
            if (d != null && header(msg, "Subscription-State").startsWith("terminated")) dialogs.remove(d.callId);
            return true;
        }
        return false;
    }

    /** The text of the first element of that name in an XML body ("" when there is none). */
    static String between(String xml, String element)
    {
        // Takes a namespace prefix, so "<rpid:note>x<" matches note. Only text before any child
        // element counts, trimmed.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + element + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Our presence as PIDF: open unless it is offline, invisible or closed, with the text as note. */
    String pidf()
    {
        String status = engine.lastPresence.length() > 0 ? engine.lastPresence : "Online";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + user + "@" + domain
            + "\">\r\n<tuple id=\"t1\"><status><basic>" + (status.matches("(?i)offline|invisible|closed") ? "closed" : "open")
            + "</basic></status><note>" + status + "</note></tuple>\r\n</presence>\r\n";
    }

    /** Tells a watcher our presence (PIDF) or our calls (dialog-info); with expires 0 the subscription ends. */
    synchronized void notifyWatcher(Dialog d, int expires)
    {
        if (d.headers.contains("presence"))
        {
            d.type = "application/pidf+xml";
            d.body = pidf();
        }
        else
        {
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\""
                + AppSettings.intToString(blfVersion++) + "\" state=\"full\" entity=\"sip:" + user + "@" + domain + "\">\r\n");
            for (CallSession s : lines)
            {
                if (s == null) continue;
                // The CallSession states are taken in order: from FINISHED up terminated, from
                // CONNECTED up confirmed.
                String state = s.state >= CallSession.FINISHED ? "terminated" : s.state >= CallSession.CONNECTED ? "confirmed"
                    : s.state == CallSession.CALLING ? "trying" : "early";
                b.append("<dialog id=\"").append(s.callId).append("\" call-id=\"").append(s.callId).append("\" direction=\"")
                    .append(s.outgoing ? "initiator" : "recipient").append("\"><state>").append(state).append("</state></dialog>\r\n");
            }
            d.type = "application/dialog-info+xml";
            d.body = b.append("</dialog-info>\r\n").toString();
        }
        // Replaces any earlier Subscription-State, so the headers hold one.
        d.headers = d.headers.replaceAll("Subscription-State: [^\r]*\r\n", "") + "Subscription-State: "
            + (expires > 0 ? "active;expires=" + AppSettings.intToString(expires) : "terminated") + "\r\n";
        send(d, "");
        // Expiry 0 sends the terminating NOTIFY and forgets the watcher.
        if (expires < 1) dialogs.remove(d.callId);
    }

    /** The local SDP with the fields API_SetSDPField gave: each replaces the line of its name (up to ':') or, when not told to overwrite, is added. */
    String withSdpFields(String sdp)
    {
        for (Map.Entry<String, Boolean> f : sdpFields.entrySet())
        {
            // The name runs up to ':' when there is one, "a=rtpmap:" for "a=rtpmap:8 PCMA/8000",
            // else up to '=': "c=".
            String name = f.getKey().substring(0, f.getKey().indexOf(f.getKey().indexOf(':') > 0 ? ':' : '=') + 1);
            // Replaces only the first match; the name must follow a CRLF. Added fields expect the
            // SDP to end with CRLF.
            if (f.getValue() && sdp.contains("\r\n" + name)) sdp = sdp.replaceFirst("\r\n" + Pattern.quote(name) + "[^\r]*", Matcher.quoteReplacement("\r\n" + f.getKey()));
            else sdp = sdp + f.getKey() + "\r\n";
        }
        return sdp;
    }

    /** Tells every watcher of an event (presence or dialog) the new state. */
    synchronized void notifyWatchers(String event)
    {
        for (Dialog d : new ArrayList<Dialog>(dialogs.values()))
            if (d.kind.equals("watch") && d.headers.contains("Event: " + event)) notifyWatcher(d, 3600);
    }

    // ---------------------------------------------------------------- receiving

    /** Handles one SIP message that a transport received. */
    synchronized boolean processPacket(String host, int port, byte[] buf, int len, int localPort, int transport)
    {
        // Decoded twice. ISO-8859-1, one char per byte, never fails and reads the Content-Type,
        // which picks the charset of the real decode.
        String msg = new String(buf, 0, len, charset(new String(buf, 0, len, StandardCharsets.ISO_8859_1)));
        if (msg.trim().length() < 1) return true;
        engine.log(5, "EVENT,SIP in from " + host + ":" + AppSettings.intToString(port) + "\r\n" + msg);
        remember("< ", msg);
        // With no CRLF the first line is "", handled as a request with method "".
        String first = msg.substring(0, Math.max(0, msg.indexOf("\r\n")));
        String callId = header(msg, "Call-ID");
        String[] cseq = header(msg, "CSeq").split("\\s+");
        CallSession call = calls.get(callId);
        if (first.startsWith("SIP/2.0"))
        {
            String[] f = first.split(" ", 3);
            int code = AppSettings.parseInt(f[1], 0);
            String reason = f.length > 2 ? f[2] : "";
            // Only an answer to the latest REGISTER counts: its Call-ID, its CSeq and one pending.
            // Answers to earlier tries are dropped.
            if (cseq.length > 1 && cseq[1].equals("REGISTER") && callId.equals(regCallId)
                && AppSettings.parseInt(cseq[0], -1) == regCseq && regPending)
                onRegisterResponse(code, reason, msg);
            else if (cseq.length > 1 && cseq[1].equals("OPTIONS") && code >= 200 && optionsPending.containsKey(callId))
                core.addNotification("EVENT,OPTIONS " + optionsPending.remove(callId) + " answered " + AppSettings.intToString(code) + " " + reason);
            else if (call != null && cseq.length > 1) call.onResponse(code, reason, msg, cseq[1], AppSettings.parseInt(cseq[0], -1));
            else if (dialogs.containsKey(callId)) onAnswer(dialogs.get(callId), code, reason, msg);
            return true;
        }
        String method = first.split(" ")[0];
        // Top Via (its branch), Call-ID and CSeq tell transactions apart. A repeat finds its
        // stored answer, and an ACK differs by its CSeq method.
        answering = header(msg, "Via") + " " + callId + " " + header(msg, "CSeq");
        try
        {
            String repeat = answered.get(answering);
            if (repeat == null) return handleRequest(call, method, msg, host, port, transport);
            reply(host, port, transport, repeat);
            return true;
        }
        finally
        {
            // Cleared so that answers sent outside request handling are not stored in answered.
            answering = null;
        }
    }

    /** A request that is no repeat: for a call, outside the calls, or a new INVITE. */
    private boolean handleRequest(CallSession call, String method, String msg, String host, int port, int transport)
    {
        String callId = header(msg, "Call-ID");
        // First the call, then the requests outside calls, then a new INVITE.
        if (call != null && call.onRequest(method, msg, host, port, transport)) return true;
        // An ACK is never answered, so it skips onRequest.
        if (!method.equals("ACK") && onRequest(method, msg, host, port, transport, dialogs.get(callId))) return true;
        if (method.equals("INVITE") && call == null)
        {
            int free = freeLine(-1);
            // With no free line an INVITE gets 486.
            if (free < 1) reply(host, port, transport, response(msg, 486, "Busy Here", newId(), "", ""));
            else
            {
                call = new CallSession(this, free);
                lines[free] = call;
                calls.put(callId, call);
                call.incoming(msg, host, port, transport);
            }
            return true;
        }
        if (method.equals("ACK")) return true;
        boolean options = method.equals("OPTIONS");
        boolean noCall = method.equals("BYE") || method.equals("CANCEL");
        // OPTIONS outside a call gets 200 with Allow, BYE or CANCEL without a call 481, anything
        // else 501.
        reply(host, port, transport, response(msg, options ? 200 : noCall ? 481 : 501,
            options ? "OK" : noCall ? "Call/Transaction Does Not Exist" : "Not Implemented", newId(),
            options ? "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, REGISTER, MESSAGE, SUBSCRIBE, NOTIFY\r\nAccept: application/sdp\r\n" : "", ""));
        return true;
    }

    /** An answer to a request: its Via, From, Call-ID and CSeq, and its To with the tag added when absent. */
    String response(String request, int code, String reason, String tag, String extra, String body)
    {
        StringBuilder r = new StringBuilder("SIP/2.0 " + AppSettings.intToString(code) + " " + reason + "\r\n");
        for (String line : request.substring(0, request.indexOf("\r\n\r\n") + 2).split("\r\n"))
        {
            String l = line.toLowerCase(Locale.ROOT);
            if (l.startsWith("via:") || l.startsWith("v:") || l.startsWith("from:") || l.startsWith("f:") || l.startsWith("call-id:")
                || l.startsWith("i:") || l.startsWith("cseq:") || (code > 100 && code < 300 && l.startsWith("record-route:"))) r.append(line).append("\r\n");
            else if (l.startsWith("to:") || l.startsWith("t:")) r.append(line).append(l.contains(";tag=") || code == 100 ? "" : ";tag=" + tag).append("\r\n");
        }
        r.append(extra);
        if (body.length() > 0) r.append("Content-Type: application/sdp\r\n");
        return r.append("Content-Length: ").append(AppSettings.intToString(body.length())).append("\r\n\r\n").append(body).toString();
    }

    /** Sends an answer back where its request came from (over TCP, on the connection). */
    void reply(String host, int port, int transport, String text)
    {
        try
        {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            remember("> ", text);
            // Only final answers are stored, and the first for a key is kept, so a repeat gets
            // exactly what was sent.
            if (answering != null && !text.startsWith("SIP/2.0 1")) answered.putIfAbsent(answering, text);
            if (transport == 1 && tcp != null) tcp.getOutputStream().write(data);
            else if (transport == 2 && tls != null) tls.sendPacket(host, port, data, data.length, null, false);
            else if (transport == 3 && tunnel != null) tunnel.sendSip(data);
            else if (udp != null) udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            engine.log(5, "EVENT,SIP out to " + host + ":" + AppSettings.intToString(port) + "\r\n" + text);
        }
        catch (Exception e)
        {
            engine.logError(3, "SIP answer", e);
        }
    }

    /**
     * The compact forms, so that either name finds a header.
     */
    static final Map<String, String> COMPACT = Map.of("via", "v", "from", "f", "to", "t", "call-id", "i", "contact", "m", "content-length", "l");

    /** The first value of a header (long or compact name), "" when absent. */
    static String header(String msg, String name)
    {
        String compact = COMPACT.getOrDefault(name.toLowerCase(Locale.ROOT), "");
        for (String line : msg.split("\r\n"))
        {
            int i = line.indexOf(':');
            // Lines with no name before ':' are skipped. Body lines are searched too, which
            // message-summary relies on.
            if (i < 1) continue;
            String n = line.substring(0, i).trim();
            if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(compact)) return line.substring(i + 1).trim();
        }
        return "";
    }

    /** Every value of a header, the comma-separated ones of one line apart, in order. */
    static List<String> headers(String msg, String name)
    {
        List<String> values = new ArrayList<String>();
        for (String line : msg.substring(0, Math.max(0, msg.indexOf("\r\n\r\n"))).split("\r\n"))
        {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name))
                for (String v : line.substring(i + 1).split(",(?=\\s*<)")) values.add(v.trim());
        }
        return values;
    }

    static String body(String msg)
    {
        int i = msg.indexOf("\r\n\r\n");
        return i < 0 ? "" : msg.substring(i + 4);
    }

    // ---------------------------------------------------------------- calls

    /** The call of a line; a line below 1 means the current line, else the ringing or the first call. */
    synchronized CallSession session(int line)
    {
        if (line > 0) return line < lines.length ? lines[line] : null;
        // A busy current line is returned whatever its state.
        if (lines[currentLine] != null) return lines[currentLine];
        CallSession any = null;
        for (CallSession s : lines)
        {
            if (s != null && s.state == CallSession.INCOMING && !s.ignored) return s;
            if (any == null) any = s;
        }
        return any;
    }

    /** A free line: the one asked for if it is free, else the current one, else the first free; -1 when all are busy. */
    int freeLine(int line)
    {
        // A line asked for in range gives it or -1; one past the last counts as not asked.
        if (line > 0 && line < lines.length) return lines[line] == null ? line : -1;
        if (lines[currentLine] == null) return currentLine;
        for (int i = 1; i < lines.length; i++) if (lines[i] == null) return i;
        return -1;
    }

    /** Calls a number (on the domain for callees) or a full sip: URI; an empty number dials nothing. */
    synchronized boolean call(int line, String number, String calleeDomain)
    {
        String n = number.trim();
        int free = freeLine(line);
        if (n.length() < 1 || free < 1)
        {
            engine.log(3, "WARNING,call not placed: " + (n.length() < 1 ? "no number" : "no free line"));
            return false;
        }
        findLocalIp();
        CallSession s = new CallSession(this, free);
        lines[free] = s;
        // A placed call becomes the current line.
        currentLine = free;
        s.call(uriOf(n, calleeDomain));
        // Kept under the Call-ID as it stands after call().
        calls.put(s.callId, s);
        return true;
    }

    /**
     * As SIPREC client (siprec_src on), offers a connected call to the recording server
     * siprec_srs_uri: a call of its own (line 0, no line of the phone) whose INVITE carries the
     * metadata; it ends with the call recorded.
     */
    synchronized void siprec(CallSession recorded)
    {
        if (engine.siprecSrc < 1 || engine.siprecSrsUri.length() < 1 || recorded.siprec != null) return;
        CallSession rs = new CallSession(this, 0);
        rs.siprec = new SiprecSession(SiprecSession.MODE_SRC, rs);
        rs.siprec.peer = recorded;
        // Both calls share one SiprecSession; while recorded.siprec is set, a second offer returns
        // early.
        recorded.siprec = rs.siprec;
        rs.call(uriOf(engine.siprecSrsUri, domain));
        calls.put(rs.callId, rs);
    }

    /** A full sip: URI as it is, else number@domain (or number's own @domain). */
    static String uriOf(String number, String domain)
    {
        String n = number.trim();
        // "100" with domain d gives "sip:100@d"; "100@e" gives "sip:100@e".
        return n.startsWith("sip:") || n.startsWith("sips:") ? n : "sip:" + n + (n.indexOf('@') > 0 ? "" : "@" + domain);
    }

    /** Ends the call of a line; -2 ends them all. */
    synchronized boolean hangup(int line, String reason)
    {
        if (line != -2)
        {
            CallSession s = session(line);
            if (s != null) s.hangup(reason);
            return s != null;
        }
        boolean any = false;
        // Iterates over a copy because hangup may free lines while it runs.
        for (CallSession s : lines.clone())
        {
            if (s == null) continue;
            s.hangup(reason);
            any = true;
        }
        return any;
    }

    synchronized void lineFreed(CallSession s)
    {
        if (s.line < lines.length && lines[s.line] == s) lines[s.line] = null;
    }

    synchronized boolean hasCallInProgress()
    {
        for (CallSession s : lines) if (s != null) return true;
        return false;
    }

    synchronized boolean hasCallInSpeaking()
    {
        return getConnectedCallCount() > 0;
    }

    synchronized int getConnectedCallCount()
    {
        int n = 0;
        for (CallSession s : lines) if (s != null && s.state == CallSession.CONNECTED) n++;
        return n;
    }

    /** A command for the engine from the API or a window. */
    boolean handleCommand(int command, Object session, int line, String target, String text)
    {
        // 34: push set up through the gateway; the registration is renewed with the push parameters
        if (command == 34 && registered) return register(regExpires);
        if (command == 1) return core.API_SendChat(line, target, text);
        engine.log(3, "WARNING,command not handled: " + AppSettings.intToString(command));
        return false;
    }

    // ---------------------------------------------------------------- the audio device

    /** The calls whose media runs. */
    synchronized List<CallSession> mediaCalls()
    {
        List<CallSession> list = new ArrayList<CallSession>();
        for (CallSession s : lines) if (s != null && s.mediaRunning) list.add(s);
        return list;
    }

    /** Starts the capture and playback loops that the calls with media share, unless they run. */
    synchronized void startAudio()
    {
        // Calls starting media together start one pair of loops.
        if (audioRunning) return;
        audioRunning = true;
        if (engine.aecMode > 0 && aec == null)
        {
            aec = new AEC(null, engine);
            aec.setValues(1, engine.denoiseMode, engine.agcMode, engine.aecMode, 0, 1f, 8000, 320);
            aec.setDaemon(true);
            aec.start();
        }
        for (boolean capture : new boolean[] {true, false})
        {
            Thread t = new Thread(() -> audioLoop(capture), capture ? "AudioCapture" : "AudioPlayback");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Every 20 ms, while a call has media or the echo test runs: the capture loop reads the
     * microphone, scales it by the input volume and hands it to each call (and, in the echo test,
     * to the local sounds); the playback loop mixes the frame of each call that
     * is played with the local sounds, scales it by the output volume and plays it. Without a
     * device the loop keeps the pace with silence.
     */
    private void audioLoop(boolean capture)
    {
        DataLine line = openLine(capture ? TargetDataLine.class : SourceDataLine.class);
        // 320 bytes = 160 16-bit samples = 20 ms at 8000 Hz.
        byte[] pcm = new byte[320];
        while (!stopping)
        {
            List<CallSession> media = mediaCalls();
            boolean echo = System.currentTimeMillis() < echoUntil;
            // The loops end when no call has media and the echo test is over; startAudio starts
            // them again.
            if (media.isEmpty() && !echo) break;
            if (capture)
            {
                if (line == null) AppSettings.sleep(20);
                else ((TargetDataLine) line).read(pcm, 0, pcm.length);
                int[] frame = new int[160];
                addFrame(frame, pcm);
                byte[] scaled = clip(frame, engine.volumeIn);
                AEC a = aec;
                // the AEC holds back the first frames while it fills its delay
                if (a != null && a.processRecordedAudio(scaled, scaled.length) == 0) scaled = new byte[scaled.length];
                for (CallSession s : media) s.sendFrame(scaled, media);
                // Locked because the playback loop takes from the same buffer.
                if (echo) synchronized (core.localSound) { core.localSound.write(scaled, 0, scaled.length); }
                continue;
            }
            int[] mix = new int[160];
            for (CallSession s : media)
            {
                s.lastFrame = s.nextFrame();
                VoiceRecorder r = s.recorder;
                if (r != null) r.write(false, s.lastFrame);
                addFrame(mix, s.lastFrame);
            }
            addQueued(mix, core.localSound);
            byte[] out = clip(mix, engine.volumeOut);
            engine.lastPlayTime = AppSettings.now();
            AEC a = aec;
            if (a != null && !media.isEmpty()) a.storeReceivedAudio(out, out.length, media.get(0).player);
            synchronized (core.received)
            {
                // 8000 × 2 × 60 = 960 000 bytes, 60 s of 8 kHz 16-bit audio; later frames are not
                // kept.
                if (core.received.size() < 8000 * 2 * 60) core.received.write(out, 0, out.length);
            }
            if (line == null) AppSettings.sleep(20);
            else ((SourceDataLine) line).write(out, 0, out.length);
        }
        synchronized (this)
        {
            audioRunning = false;
            // Marked finished so its thread ends; a later startAudio makes a new one.
            if (aec != null) aec.finished = true;
            aec = null;
        }
        if (line != null) line.close();
    }

    /** Adds a frame of 16-bit little-endian PCM (null or short: what there is) to a mix. */
    static void addFrame(int[] mix, byte[] pcm)
    {
        // Summed in int so a mix does not wrap before clip.
        for (int i = 0; pcm != null && i < mix.length && 2 * i + 1 < pcm.length; i++) mix[i] += PcmConvert.readSample(pcm, 2 * i, false);
    }

    /** Adds the next 20 ms of queued 16-bit PCM (a sound or stream) to a mix and takes it off the queue. */
    static void addQueued(int[] mix, ByteArrayOutputStream queue)
    {
        synchronized (queue)
        {
            if (queue.size() < 1) return;
            byte[] queued = queue.toByteArray();
            addFrame(mix, queued);
            queue.reset();
            // Keeps what follows the first 320 bytes; a shorter remainder is mixed whole and
            // dropped.
            queue.write(queued, Math.min(320, queued.length), Math.max(0, queued.length - 320));
        }
    }

    /** A mix scaled to a volume in percent, as 16-bit little-endian PCM, clipped to its range. */
    static byte[] clip(int[] mix, int percent)
    {
        byte[] out = new byte[2 * mix.length];
        for (int i = 0; i < mix.length; i++)
            PcmConvert.writeSample((short) Math.max(-32768, Math.min(32767, mix[i] * percent / 100)), out, 2 * i, false);
        return out;
    }

    /** A started line of the audio device the core names for it (else the default), or null when there is none. */
    DataLine openLine(Class<?> type)
    {
        try
        {
            String name = type == TargetDataLine.class ? core.recordingDevice : core.playbackDevice;
            DataLine.Info info = new DataLine.Info(type, CallSession.PCM);
            DataLine l = null;
            for (Mixer.Info m : AudioSystem.getMixerInfo())
                if (name.length() > 0 && m.getName().equals(name)) l = (DataLine) AudioSystem.getMixer(m).getLine(info);
            if (l == null) l = (DataLine) AudioSystem.getLine(info);
            if (l instanceof TargetDataLine) ((TargetDataLine) l).open(CallSession.PCM);
            else ((SourceDataLine) l).open(CallSession.PCM);
            l.start();
            return l;
        }
        catch (Exception e)
        {
            engine.log(2, "WARNING,no audio device: " + e);
            // With null the loops keep their 20 ms pace by sleeping.
            return null;
        }
    }

    /** Stops the engine: ends the calls and unregisters (unless told not to), then closes the transport. */
    void shutdown(boolean unregister)
    {
        // Calls end first so their BYEs go out while the transport is open.
        hangup(-2, "");
        if (unregister && registered)
        {
            register(0);
            // until the unregister has its final answer (regPending is cleared while a challenge is answered)
            for (int i = 0; i < 40 && regState == 0; i++) AppSettings.sleep(50);
        }
        // Set only after the wait, so the run loop still receives the unregister's answer.
        stopping = true;
        try
        {
            if (udp != null) udp.close();
            if (tcp != null) tcp.close();
            if (tls != null) tls.shutdown();
            if (tunnel != null) tunnel.shutdown();
            // Cleared only when the main tunnel is this one.
            if (engine.mainTunnel == tunnel) engine.mainTunnel = null;
        }
        catch (Exception e) {}
    }
}
