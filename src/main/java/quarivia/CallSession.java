package quarivia;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * One call line, held by CallManager: the dialog of a call placed or received (INVITE with its
 * digest retry, CANCEL, ACK and BYE), its SDP offer/answer, and its RTP audio. What is captured is
 * encoded in 20 ms frames and sent through the PlayerState's AudioPlayQueue; what arrives waits in
 * a small jitter buffer, is decoded and played.
 */
public class CallSession
{
    /** Call states; 7 to 14 are the RTP phase. */
    static final int CALLING = 1, RINGING = 3, INCOMING = 4, CONNECTED = 7, FINISHED = 15;
    /**
     * 8 kHz, 16-bit, mono, signed, little-endian: 320 bytes per 20 ms.
     */
    static final AudioFormat PCM = new AudioFormat(8000, 16, 1, true, false);

    CallManager callManager;
    AppSettings engine;
    int line;
    volatile int state = 0;
    boolean outgoing = false;
    boolean ignored = false;
    boolean cancelled = false;
    boolean provisional = false;
    int challenges = 0;

    // the dialog
    String callId = "";
    String localTag = "";
    String remoteTag = "";
    String localAddr = "";
    String remoteAddr = "";
    String requestUri = "";
    String remoteTarget = "";
    String remoteDisplay = "";
    /** The Session-IDs (RFC 7989) of this side and the peer, for SIPREC; SiprecSession makes them when empty. */
    String sipSessionId = "";
    String remoteSessionId = "";
    /** The SIPREC metadata of this call: as recording server, of an INVITE received; as client, of the call recorded. */
    SiprecSession siprec = null;
    List<String> routes = new ArrayList<String>();
    int localCseq = 0;
    int inviteCseq = 0;
    String invite = "";
    String inviteBranch = "";
    String lastResponse = "";
    String lastStatus = "";
    String statusText = "";
    // where an incoming INVITE came from: its answers go back there
    String sourceHost = "";
    int sourcePort = 0;
    int sourceTransport = 0;

    // a request, or a 2xx answer, sent again over UDP until it is answered (or acknowledged)
    String retransmit = "";
    String retransmitMethod = "";
    boolean retransmitReply = false;
    long retransmitAt = 0;
    long retransmitInterval = 500;
    long retransmitUntil = 0;

    long startTime = AppSettings.now();
    long connectTime = 0;
    long endTime = 0;
    int discParty = 0;
    String discReason = "";

    // the media
    DatagramSocket rtp = null;
    String remoteRtpHost = "";
    int remoteRtpPort = 0;
    int payloadType = -1;
    int eventPayloadType = -1;
    /** The call's codec as SDP names it; Opus and G.722.1 code the 8 kHz audio resampled to their rate. */
    String codecName = "";
    Opus opusEncoder = null, opusDecoder = null;
    G7221Codec g7221Encoder = null, g7221Decoder = null;
    /** RTP timestamp units in 20 ms: the codec's clock rate / 50. */
    int tsStep = 160;
    /** Video offered by this side (its m=video on a port of its own; no camera sends there) and by the peer. */
    boolean video = false;
    boolean remoteVideo = false;
    DatagramSocket videoRtp = null;
    long sdpVersion = 1;
    /** SRTP by the mediaenc setting: this side's key (RFC 4568 inline), the a=crypto tag, the peer's profile, and the contexts (null: plain RTP). */
    String srtpKey = Srtp.newKey();
    String srtpTag = "1";
    String profile = "RTP/AVP";
    Srtp srtpOut = null;
    Srtp srtpIn = null;
    PlayerState player = null;
    final TreeMap<Integer, byte[]> jitter = new TreeMap<Integer, byte[]>();
    /**
     * -1 until the first packet. playedKey starts below any key, so every frame can be buffered.
     */
    int lastSeq = -1;
    int lastKey = 0;
    int playedKey = Integer.MIN_VALUE;
    boolean filling = true;
    long lastArrival = 0;
    long lastStamp = 0;
    double jitterEstimate = 0;
    int seq = 0;
    int ts = 0;
    int ssrc = 0;
    int rtpSent = 0;
    int rtpReceived = 0;
    /** How the AEC treated this call's audio: 0 not at all, 1 processed, 2 echo cancelled. */
    int aecUsage = 0;
    volatile boolean mediaRunning = false;
    /** What the peer's audio played in the last 20 ms, for the other lines of a conference. */
    byte[] lastFrame = null;
    /** DTMF digits waiting to go as RFC 4733 events; the one going, its start and frames sent. */
    final StringBuffer dtmfQueue = new StringBuffer();
    int dtmfEvent = -1;
    int dtmfStart = 0;
    int dtmfFrames = 0;
    long lastEventStamp = -1;
    /** RFC 8285 one-byte header extension elements put on the RTP sent, by ID (1 to 14). */
    final Map<Integer, byte[]> rtpExtensions = new TreeMap<Integer, byte[]>();
    /** The voice activity of the microphone (in the send path, with the VAD setting on) and of the peer. */
    VoiceActivityDetector localVad = null;
    VoiceActivityDetector remoteVad = null;
    /** 16-bit PCM queued for the peer: played sounds and streams. */
    final ByteArrayOutputStream toPeer = new ByteArrayOutputStream();
    /** The recording of both directions, while one runs. */
    volatile VoiceRecorder recorder = null;

    // hold and mute, as STATUS counts them
    boolean localHold = false;
    boolean remoteHold = false;
    boolean conference = false;
    /** The call whose REFER placed this one: told by NOTIFY how this one goes, and ended when it answers. */
    CallSession referredBy = null;
    /** SIPNotification.Status.MUTE_STATE_*: 0 none, 2 playback, 3 microphone, 4 both. */
    int mute = 0;
    volatile boolean ringing = false;

    CallSession(CallManager manager, int lineNumber)
    {
        callManager = manager;
        engine = manager.engine;
        line = lineNumber;
        try
        {
            int port = engine.rtpPort > 0 ? engine.rtpPort + 2 * (line - 1) : 0;
            try
            {
                rtp = new DatagramSocket(port);
            }
            catch (Exception busy)
            {
                rtp = new DatagramSocket(0);
            }
        }
        catch (Exception e)
        {
            engine.logError(2, "RTP open", e);
        }
    }

    // ---------------------------------------------------------------- placing a call

    /** Sends the INVITE with an SDP offer to a request URI. */
    void call(String uri)
    {
        outgoing = true;
        requestUri = uri;
        remoteAddr = "<" + uri + ">";
        String display = callManager.displayName;
        localAddr = (display.length() > 0 ? "\"" + display + "\" " : "") + "<sip:" + callManager.user + "@" + callManager.domain + ">";
        callId = callManager.newId() + "@" + callManager.localIp;
        localTag = callManager.newId();
        state = CALLING;
        sendInvite("");
        status("Calling");
    }

    /**
     * Sends a new INVITE with the SDP offer, or the SIPREC multipart offer. Its authorization
     * header line comes from a digest retry.
     */
    private void sendInvite(String authorization)
    {
        // Each INVITE, including a digest retry, takes a new CSeq and a new branch, so it is a new
        // transaction.
        inviteCseq = ++localCseq;
        inviteBranch = "z9hG4bK" + callManager.newId();
        String extra = "Contact: " + callManager.contact() + "\r\n" + authorization, body = sdp();
        if (siprec != null && siprec.call == this)
        {
            // the SIPREC client's offer (RFC 7866): both streams of the call recorded (label 1 sent,
            // 2 received) and the metadata
            extra = "Contact: " + callManager.contact() + ";+sip.src\r\n" + authorization + "Require: siprec\r\nContent-Type: multipart/mixed;boundary=siprec\r\n";
            // The SIPREC client only sends, so the audio section is sent twice as sendonly: label
            // 1 for what this side sends and 2 for what it receives.
            String media = body.substring(body.indexOf("m=audio")).replace("a=sendrecv", "a=sendonly");
            body = "--siprec\r\nContent-Type: application/sdp\r\n\r\n" + body.substring(0, body.indexOf("m=audio")) + media + "a=label:1\r\n" + media + "a=label:2\r\n"
                + "--siprec\r\nContent-Type: application/rs-metadata+xml\r\nContent-Disposition: recording-session\r\n\r\n" + siprec.buildXml() + "--siprec--\r\n";
        }
        invite = request("INVITE", inviteCseq, inviteBranch, "", extra, body);
        startRetransmit(invite, "INVITE", false);
        callManager.send(invite, null);
    }

    /** A request of this dialog; before the dialog exists, one to the request URI. */
    String request(String method, int cseq, String branch, String toTag, String extra, String body)
    {
        StringBuilder r = new StringBuilder(method + " " + (remoteTarget.length() > 0 ? remoteTarget : requestUri) + " SIP/2.0\r\n");
        r.append(callManager.via(branch)).append("Max-Forwards: 70\r\n");
        for (String route : routes) r.append("Route: ").append(route).append("\r\n");
        r.append("From: ").append(localAddr).append(";tag=").append(localTag).append("\r\n");
        r.append("To: ").append(remoteAddr).append(toTag.length() > 0 ? ";tag=" + toTag : "").append("\r\n");
        r.append("Call-ID: ").append(callId).append("\r\n");
        r.append("CSeq: ").append(AppSettings.intToString(cseq)).append(" ").append(method).append("\r\n");
        r.append(extra).append(callManager.extraHeaders);
        // A multipart body brings its own Content-Type in extra.
        if (body.length() > 0 && extra.indexOf("Content-Type:") < 0) r.append("Content-Type: application/sdp\r\n");
        return r.append("Content-Length: ").append(AppSettings.intToString(body.length())).append("\r\n\r\n").append(body).toString();
    }

    /** Where requests of the dialog go: the first route, else the peer's contact; null before the dialog. */
    String destination()
    {
        return routes.size() > 0 ? routes.get(0) : remoteTarget.length() > 0 ? remoteTarget : null;
    }

    /** An answer to our INVITE, BYE or CANCEL. */
    void onResponse(int code, String reason, String msg, String method, int cseq)
    {
        if (!method.equals("INVITE"))
        {
            // A final answer to BYE, CANCEL, REFER, NOTIFY or INFO stops that request's resends.
            if (method.equals(retransmitMethod)) retransmit = "";
            return;
        }
        // Answers to an earlier INVITE, such as one that was challenged, are ignored.
        if (cseq != inviteCseq) return;
        String tag = tagOf(CallManager.header(msg, "To"));
        if (code < 200)
        {
            provisional = true;
            if (retransmitMethod.equals("INVITE")) retransmit = "";
            // A CANCEL goes only after a provisional answer. A hangup made before that is sent
            // here, at the first 1xx.
            if (cancelled && !retransmitMethod.equals("CANCEL"))
            {
                cancel();
                return;
            }
            if (code > 100 && state == CALLING)
            {
                state = RINGING;
                status("Ringing");
            }
            // A 183 with SDP starts early media before the answer.
            if (code == 183 && CallManager.body(msg).length() > 0 && applySdp(CallManager.body(msg))) startMedia();
        }
        else if (code < 300)
        {
            if (retransmitMethod.equals("INVITE")) retransmit = "";
            // dialog() overwrites remoteTag, remoteTarget and routes. These are saved here so the
            // extra fork can be ACKed and ended in its own dialog, then restored.
            if (remoteTag.length() > 0 && !tag.equals(remoteTag))
            {
                // another fork answered too: acknowledged and ended in its own dialog, its SDP left alone
                String ownTag = remoteTag, ownTarget = remoteTarget;
                List<String> ownRoutes = routes;
                dialog(tag, msg);
                callManager.send(request("ACK", inviteCseq, "z9hG4bK" + callManager.newId(), tag, "", ""), destination());
                callManager.send(request("BYE", ++localCseq, "z9hG4bK" + callManager.newId(), tag, "", ""), destination());
                remoteTag = ownTag;
                remoteTarget = ownTarget;
                routes = ownRoutes;
                return;
            }
            // Only the first 2xx makes the dialog. A retransmitted 2xx of the same dialog is just
            // ACKed again.
            if (remoteTag.length() < 1) dialog(tag, msg);
            if (CallManager.body(msg).length() > 0) applySdp(CallManager.body(msg));
            callManager.send(request("ACK", inviteCseq, "z9hG4bK" + callManager.newId(), remoteTag, "", ""), destination());
            // A 2xx to a re-INVITE (hold, resume, video) only updates the shown state.
            if (state == CONNECTED)
            {
                callStatus();
                return;
            }
            // When the call was hung up before this answer, it is still ACKed, then ended by BYE.
            if (state == FINISHED || cancelled)
            {
                bye("");
                finish(1, "Hangup");
                return;
            }
            state = CONNECTED;
            connectTime = AppSettings.now();
            status("Speaking");
            startMedia();
            // When early media already started the media, startMedia returned at once and made no
            // SIPREC call, so the call is made here.
            if (mediaRunning && line > 0) callManager.siprec(this); // early media started it before the answer
            if (referredBy != null)
            {
                referredBy.notifyRefer(AppSettings.intToString(code) + " " + reason);
                referredBy.hangup("");
            }
        }
        else
        {
            if (retransmitMethod.equals("INVITE")) retransmit = "";
            // An ACK for a non-2xx belongs to the INVITE transaction and reuses its branch. An ACK
            // for a 2xx gets a branch of its own.
            callManager.send(request("ACK", inviteCseq, inviteBranch, tag, "", ""), destination());
            if (state == CONNECTED)
            {
                engine.log(3, "WARNING,re-INVITE answered " + AppSettings.intToString(code) + " " + reason);
                return;
            }
            // At most two digest retries, each a new INVITE with a higher CSeq.
            if ((code == 401 || code == 407) && challenges < 2 && !cancelled && state != FINISHED)
            {
                challenges++;
                String challenge = CallManager.header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
                sendInvite((code == 401 ? "Authorization: " : "Proxy-Authorization: ")
                    + callManager.authorization(challenge, "INVITE", requestUri) + "\r\n");
                return;
            }
            // Party 1 means this side cancelled, and 2 means the peer refused.
            finish(cancelled ? 1 : 2, AppSettings.intToString(code) + " " + reason);
        }
    }

    /** The dialog a 2xx to our INVITE makes: the peer's tag, its contact and the route set (Record-Route reversed). */
    private void dialog(String tag, String msg)
    {
        remoteTag = tag;
        remoteTarget = contactUri(msg);
        routes = CallManager.headers(msg, "Record-Route");
        // As UAC, the Record-Route list is reversed to give the route set.
        Collections.reverse(routes);
    }

    /** CANCEL of our INVITE, once it has a provisional answer; the 487 that follows ends the call. */
    private void cancel()
    {
        String c = request("CANCEL", inviteCseq, inviteBranch, "", "", "");
        startRetransmit(c, "CANCEL", false);
        callManager.send(c, null);
    }

    /**
     * Sends BYE in the dialog, with a Reason header when reason is not empty. It is resent until
     * answered.
     */
    private void bye(String reason)
    {
        // Double quotes become single quotes so the reason stays one quoted string.
        String extra = reason.length() > 0 ? "Reason: SIP;cause=200;text=\"" + reason.replace("\"", "'") + "\"\r\n" : "";
        String b = request("BYE", ++localCseq, "z9hG4bK" + callManager.newId(), remoteTag, extra, "");
        startRetransmit(b, "BYE", false);
        callManager.send(b, destination());
    }

    /** Hold: a re-INVITE offering sendonly (inactive when the peer holds too); resume offers sendrecv. */
    boolean hold(boolean on)
    {
        synchronized (callManager)
        {
            // No re-INVITE while an earlier INVITE is still being resent.
            if (state != CONNECTED || retransmitMethod.equals("INVITE") && retransmit.length() > 0) return false;
            localHold = on;
            inviteCseq = ++localCseq;
            inviteBranch = "z9hG4bK" + callManager.newId();
            String r = request("INVITE", inviteCseq, inviteBranch, remoteTag, "Contact: " + callManager.contact() + "\r\n", sdp());
            startRetransmit(r, "INVITE", false);
            callManager.send(r, destination());
            callStatus();
            return true;
        }
    }

    /** Blind transfer: REFER with the target; the NOTIFYs that follow tell how its call goes. */
    boolean refer(String target)
    {
        synchronized (callManager)
        {
            if (state != CONNECTED) return false;
            String r = request("REFER", ++localCseq, "z9hG4bK" + callManager.newId(), remoteTag,
                "Refer-To: <" + target + ">\r\nReferred-By: " + localAddr + "\r\nContact: " + callManager.contact() + "\r\n", "");
            startRetransmit(r, "REFER", false);
            return callManager.send(r, destination());
        }
    }

    /** Tells the peer that REFERred this call how the new call goes ("100 Trying", then its final answer). */
    void notifyRefer(String result)
    {
        if (state != CONNECTED) return;
        // A 1xx keeps the refer subscription active. A final result ends it.
        boolean last = !result.startsWith("1");
        String r = request("NOTIFY", ++localCseq, "z9hG4bK" + callManager.newId(), remoteTag, "Event: refer\r\nSubscription-State: "
            + (last ? "terminated;reason=noresource" : "active") + "\r\nContent-Type: message/sipfrag\r\n", "SIP/2.0 " + result + "\r\n");
        startRetransmit(r, "NOTIFY", false);
        callManager.send(r, destination());
    }

    /** The state of a connected call: Hold while either side holds it, else Speaking. */
    void callStatus()
    {
        status(localHold || remoteHold ? "Hold" : "Speaking");
    }

    /** SIPNotification.Status.HOLD_STATE_*: 2 held here, 3 held by the peer, 4 both. */
    int holdState()
    {
        // Held here only gives 2, by the peer only 3, and both 4.
        return localHold ? (remoteHold ? 4 : 2) : remoteHold ? 3 : 0;
    }

    // ---------------------------------------------------------------- receiving a call

    /** A new INVITE: 100 Trying, then 180 Ringing with the local ringtone, or 488 when no codec is common. */
    void incoming(String msg, String host, int port, int transport)
    {
        invite = msg;
        sourceHost = host;
        sourcePort = port;
        sourceTransport = transport;
        callId = CallManager.header(msg, "Call-ID");
        String from = CallManager.header(msg, "From");
        remoteTag = tagOf(from);
        // The From tag is removed so remoteAddr is the bare address that goes into the To of this
        // side's requests.
        remoteAddr = from.replaceAll(";\\s*tag=[^;>\\s]*", "");
        // This finds the display name with or without quotes before the '<'. With no '<', the name
        // is empty.
        Matcher m = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<").matcher(remoteAddr);
        remoteDisplay = m.find() ? m.group(1).trim() : "";
        localAddr = CallManager.header(msg, "To");
        localTag = callManager.newId();
        remoteTarget = contactUri(msg);
        // As UAS, the Record-Route order is kept as received; the UAC reverses it in dialog().
        routes = CallManager.headers(msg, "Record-Route");
        // The INVITE's CSeq number, or 1 when it cannot be read.
        inviteCseq = AppSettings.parseInt(CallManager.header(msg, "CSeq").split("\\s+")[0], 1);
        answer(100, "Trying", "", "");
        String body = CallManager.body(msg);
        // An offer with no common codec, or with crypto this side refuses, gets 488.
        if (body.length() > 0 && !applySdp(body))
        {
            answer(488, "Not Acceptable Here", "", "");
            finish(1, "488 Not Acceptable Here");
            return;
        }
        if (engine.siprecSrs > 0 && body.contains("application/rs-metadata+xml"))
        {
            // as SIPREC server: the metadata of the call the client records
            siprec = new SiprecSession(SiprecSession.MODE_SRS, this);
            callManager.core.addNotification(siprec.buildNotification(body));
        }
        state = INCOMING;
        answer(180, "Ringing", "", "");
        status("Incoming");
        startRing();
    }

    /** Answers our INVITE where it came from. */
    private void answer(int code, String reason, String extra, String body)
    {
        lastResponse = callManager.response(invite, code, reason, localTag, extra, body);
        callManager.reply(sourceHost, sourcePort, sourceTransport, lastResponse);
    }

    /**
     * Answers the ringing call with 200 and the SDP answer, then starts the media. False unless
     * the call is ringing in.
     */
    boolean accept()
    {
        synchronized (callManager)
        {
            if (state != INCOMING) return false;
            stopRing();
            answer(200, "OK", "Contact: " + callManager.contact() + "\r\n", sdp());
            // The 200 is resent to the INVITE's source until the ACK arrives.
            startRetransmit(lastResponse, "ACK", true);
            state = CONNECTED;
            connectTime = AppSettings.now();
            status("Speaking");
            startMedia();
            return true;
        }
    }

    /** Refuses the ringing call with code (486 Busy Here unless told otherwise). */
    boolean reject(int code, String reason, String extra)
    {
        synchronized (callManager)
        {
            if (state != INCOMING) return false;
            answer(code, reason, extra, "");
            finish(1, AppSettings.intToString(code) + " " + reason);
            return true;
        }
    }

    /** Stops ringing and leaves the call unanswered. */
    boolean ignore()
    {
        if (state != INCOMING) return false;
        stopRing();
        ignored = true;
        return true;
    }

    /** A request of this dialog (or a repeated INVITE); false leaves it to CallManager. */
    boolean onRequest(String method, String msg, String host, int port, int transport)
    {
        if (method.equals("INVITE"))
        {
            // An INVITE without a To tag is a repeat of the first one. It gets the last answer
            // again, except while the call is ignored.
            if (tagOf(CallManager.header(msg, "To")).length() < 1)
            {
                if (!ignored && !outgoing && lastResponse.length() > 0) callManager.reply(host, port, transport, lastResponse);
                return true;
            }
            String body = CallManager.body(msg);
            if (body.length() > 0 && !applySdp(body))
            {
                callManager.reply(host, port, transport, callManager.response(msg, 488, "Not Acceptable Here", localTag, "", ""));
                return true;
            }
            // A re-INVITE gets this side's SDP in a 200, and hold changes follow from applySdp.
            callManager.reply(host, port, transport, callManager.response(msg, 200, "OK", localTag, "Contact: " + callManager.contact() + "\r\n", sdp()));
            callStatus();
            return true;
        }
        if (method.equals("ACK"))
        {
            if (retransmitReply) retransmit = "";
            // When the INVITE had no SDP, the offer comes in the ACK and media starts now.
            if (payloadType < 0 && CallManager.body(msg).length() > 0 && applySdp(CallManager.body(msg))) startMedia();
            return true;
        }
        if (method.equals("BYE"))
        {
            callManager.reply(host, port, transport, callManager.response(msg, 200, "OK", localTag, "", ""));
            finish(2, "Bye");
            return true;
        }
        if (method.equals("REFER"))
        {
            callManager.reply(host, port, transport, callManager.response(msg, 202, "Accepted", localTag, "", ""));
            notifyRefer("100 Trying");
            if (callManager.call(-1, addrUri(CallManager.header(msg, "Refer-To")), callManager.domain))
                callManager.lines[callManager.currentLine].referredBy = this;
            else notifyRefer("503 Service Unavailable");
            return true;
        }
        if (method.equals("NOTIFY"))
        {
            callManager.reply(host, port, transport, callManager.response(msg, 200, "OK", localTag, "", ""));
            Matcher frag = Pattern.compile("^SIP/2.0 (\\d+)").matcher(CallManager.body(msg));
            int code = frag.find() ? AppSettings.parseInt(frag.group(1), 0) : 0;
            engine.log(4, "EVENT,transfer of line " + AppSettings.intToString(line) + ": " + CallManager.body(msg).trim());
            // A 2xx in the sipfrag means the transfer target answered, so this call ends.
            if (code >= 200 && code < 300) hangup("");
            return true;
        }
        if (method.equals("INFO"))
        {
            callManager.reply(host, port, transport, callManager.response(msg, 200, "OK", localTag, "", ""));
            String body = CallManager.body(msg);
            Matcher signal = Pattern.compile("(?i)Signal\\s*=\\s*(\\S)").matcher(body);
            if (CallManager.header(msg, "Content-Type").toLowerCase(java.util.Locale.ROOT).contains("dtmf") && signal.find())
                callManager.core.addNotification("DTMF," + AppSettings.intToString(line) + "," + signal.group(1));
            else callManager.core.addNotification("INFO,REC," + AppSettings.intToString(line) + "," + peerName() + "," + body.trim().replace("\r\n", " "));
            return true;
        }
        if (method.equals("CANCEL"))
        {
            callManager.reply(host, port, transport, callManager.response(msg, 200, "OK", localTag, "", ""));
            if (state == INCOMING)
            {
                answer(487, "Request Terminated", "", "");
                finish(2, "Cancelled");
            }
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- ending

    /** Ends the call from this side: BYE when connected, CANCEL while it rings out, a reject while it rings in. */
    void hangup(String reason)
    {
        if (state == CONNECTED)
        {
            bye(reason);
            finish(1, reason.length() > 0 ? reason : "Hangup");
        }
        else if (state == INCOMING) reject(486, "Busy Here", "");
        else if (state == CALLING || state == RINGING)
        {
            cancelled = true;
            // Without a provisional answer the CANCEL waits; onResponse sends it at the first 1xx.
            if (provisional) cancel();
        }
    }

    /** The call is over: its media stops, STATUS Finished is sent, the line is freed and the CDR is sent. */
    void finish(int party, String reason)
    {
        // Finishing twice does nothing, so the BYE, CANCEL and timeout paths can all call this.
        if (state == FINISHED) return;
        state = FINISHED;
        stopRing();
        stopMedia();
        endTime = AppSettings.now();
        discParty = party;
        discReason = reason;
        // The SIPREC client leg ends with the call it records.
        if (siprec != null && siprec.call != this) siprec.call.hangup("");
        // The transferring peer is told of a failure only when the new call never connected.
        if (referredBy != null && connectTime == 0) referredBy.notifyRefer(reason);
        // The SIPREC client leg has no line, so it sends no STATUS or CDR.
        if (line < 1) return;
        status("Finished"); // the watchers' NOTIFY still finds the call on its line
        callManager.lineFreed(this);
        String caller = outgoing ? callManager.user : peerName();
        String called = outgoing ? peerName() : callManager.user;
        String cdr = "CDR," + AppSettings.intToString(line) + "," + peerName() + "," + caller + "," + called + ","
            + addrUri(remoteAddr) + "," + AppSettings.longStr(connectTime > 0 ? connectTime - startTime : 0) + ","
            + AppSettings.longStr(connectTime > 0 ? endTime - connectTime : 0) + "," + AppSettings.intToString(party) + ","
            + reason.replace(',', ';');
        callManager.lastCallDetails = cdr;
        callManager.core.addNotification(cdr);
    }

    /** Sends the retransmitted message again until its time is up (called by the engine's tick). */
    void tick(long now)
    {
        if (retransmit.length() < 1) return;
        // Past the limit the message is abandoned. An unanswered INVITE ends the call with 408, a
        // 200 never ACKed hangs up, and an unanswered CANCEL ends the call.
        if (now > retransmitUntil)
        {
            String method = retransmitMethod;
            retransmit = "";
            if (method.equals("INVITE") && state < CONNECTED) finish(2, "408 Request Timeout");
            else if (method.equals("ACK") && state == CONNECTED) hangup("");
            else if (method.equals("CANCEL")) finish(1, "Cancelled");
            return;
        }
        // Over TCP the message is not resent, but the 32 s limit above still ends it.
        if (callManager.useTcp || now < retransmitAt) return;
        if (retransmitReply) callManager.reply(sourceHost, sourcePort, sourceTransport, retransmit);
        else callManager.send(retransmit, retransmitMethod.equals("BYE") ? destination() : null);
        // The resend interval doubles from 500 ms: 500, 1000, 2000, 4000, then 4000 ms until the
        // limit.
        retransmitInterval = Math.min(retransmitInterval * 2, 4000);
        retransmitAt = now + retransmitInterval;
    }

    /**
     * Starts resending msg: first after 500 ms, and given up after 32 s.
     */
    private void startRetransmit(String msg, String method, boolean reply)
    {
        retransmit = msg;
        retransmitMethod = method;
        retransmitReply = reply;
        retransmitInterval = 500;
        retransmitAt = AppSettings.now() + retransmitInterval;
        // 32 s is 64 times the first 500 ms interval.
        retransmitUntil = AppSettings.now() + 32000;
    }

    // ---------------------------------------------------------------- state for the API

    /** Raises the STATUS notification of this line. */
    void status(String text)
    {
        statusText = text;
        engine.callCount = callManager.getConnectedCallCount();
        if (line < 1) return; // the SIPREC client's leg is no line of the phone
        // A comma would split the CSV fields of STATUS, so such a name goes as Base64.
        String display = remoteDisplay.indexOf(',') >= 0 ? "_BASE64_" + Base64.getEncoder().encodeToString(remoteDisplay.getBytes()) : remoteDisplay;
        lastStatus = "STATUS," + AppSettings.intToString(line) + "," + text + "," + peerName() + "," + callManager.user + ","
            + (outgoing ? "1," : "2,") + display + ",[" + callId + "],1," + AppSettings.intToString(callManager.core.API_IsRegisteredEx()) + ","
            + (state == FINISHED ? "0" : state >= CONNECTED ? "2" : "1") + "," + AppSettings.intToString(mute) + ","
            + AppSettings.intToString(holdState()) + ",0,0," + (conference ? "conference" : "") + "," + AppSettings.intToString(rtpSent) + ","
            + AppSettings.intToString(rtpReceived) + ",0,0,0,0,0,";
        callManager.core.addNotification(lastStatus);
        callManager.notifyWatchers("dialog");
    }

    String peerName()
    {
        return userOf(remoteAddr);
    }

    /** Both sides' AORs and display names and the codec, for the SIPREC metadata. */
    String getLocalAor()
    {
        return addrUri(localAddr);
    }

    String getRemoteAor()
    {
        return addrUri(remoteAddr);
    }

    String getLocalDisplayName()
    {
        return callManager.displayName;
    }

    String getRemoteDisplayName()
    {
        return remoteDisplay;
    }

    String getCodec()
    {
        return payloadType == 8 ? "PCMA" : payloadType == 0 ? "PCMU" : "";
    }

    /** The user part of an address (or its host when it has none). */
    static String userOf(String addr)
    {
        String uri = addrUri(addr);
        uri = uri.substring(uri.indexOf(':') + 1);
        // "sip:100@host;x=y" gives "100". "sip:host;transport=tcp" gives "host".
        return uri.indexOf('@') > 0 ? uri.substring(0, uri.indexOf('@')) : uri.split("[;:]")[0];
    }

    static String addrUri(String addr)
    {
        int i = addr.indexOf('<');
        // "\"Name\" <sip:100@host>;tag=1" gives "sip:100@host". Without brackets, the parameters
        // after the first ';' are dropped.
        return i >= 0 ? addr.substring(i + 1, addr.indexOf('>', i)) : addr.split(";")[0].trim();
    }

    static String contactUri(String msg)
    {
        return addrUri(CallManager.header(msg, "Contact"));
    }

    static String tagOf(String header)
    {
        // Only the first tag parameter counts. With none, this returns "".
        Matcher m = Pattern.compile(";\\s*tag=([^;>\\s]+)").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    // ---------------------------------------------------------------- SDP

    static final String PCMA = "PCMA/8000", OPUS = "opus/48000/2", G7221 = "G7221/16000";

    /**
     * Whether a codec (name/clock rate as in a=rtpmap) has code here and the settings, after the
     * licence limits, leave it on: G.711 A-law, the secondary codec (the primary one, µ-law, has
     * no code yet); Opus at 16 kHz (wideCodec3) and G.722.1 at 16 kHz (wideCodec6).
     */
    boolean supports(String codec)
    {
        if (codec.equalsIgnoreCase(OPUS)) return engine.wideCodec3 > 0;
        if (codec.equalsIgnoreCase(G7221)) return engine.wideCodec6 > 0;
        return codec.equalsIgnoreCase(PCMA) && engine.secondaryCodec > 0;
    }

    int g7221Bitrate()
    {
        return engine.g7221Bitrate > 0 ? engine.g7221Bitrate : 24000;
    }

    /**
     * The local SDP: the offer (the codecs that are on, the preferred ones (2) first, A-law
     * always), or once the peer's SDP has chosen a codec, the answer.
     */
    String sdp()
    {
        StringBuilder pts = new StringBuilder(), maps = new StringBuilder();
        if (payloadType >= 0) format(pts, maps, payloadType, codecName);
        else
        {
            // Pass 2 offers the codecs set to 2 or more, and pass 1 those set to 1. A-law goes in
            // pass 1 unless secondaryCodec is over 1, so it is always offered.
            for (int want = 2; want > 0; want--)
            {
                if (supports(OPUS) && Math.min(engine.wideCodec3, 2) == want) format(pts, maps, engine.opusWbPayload, OPUS);
                if (supports(G7221) && Math.min(engine.wideCodec6, 2) == want) format(pts, maps, engine.g7221Payload, G7221);
                if ((engine.secondaryCodec > 1) == (want == 2)) format(pts, maps, 8, PCMA);
            }
        }
        // An offer lists telephone-event as 101. An answer lists the peer's event type, or none
        // when the peer gave none.
        int event = payloadType >= 0 ? eventPayloadType : 101;
        if (event >= 0) format(pts, maps, event, "telephone-event/8000");
        // sendonly when this side holds, recvonly when the peer holds, and inactive when both do.
        String ip = callManager.publicIp(), direction = "a=" + (localHold ? (remoteHold ? "inactive" : "sendonly") : remoteHold ? "recvonly" : "sendrecv") + "\r\n";
        // The o= version rises with every SDP built, as RFC 3264 asks of a changed offer.
        return callManager.withSdpFields("v=0\r\no=- " + AppSettings.longStr(startTime) + " " + AppSettings.longStr(sdpVersion++) + " IN IP4 " + ip
            + "\r\ns=" + AppSettings.appName + "\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
            + AppSettings.intToString(callManager.tunnel != null ? callManager.tunnel.rtpPort : rtp == null ? 0 : rtp.getLocalPort()) + " " + (srtpOut != null ? profile : payloadType < 0 && engine.mediaEnc > 1 ? "RTP/SAVP" : "RTP/AVP") + pts + "\r\n" + maps
            + (srtpOut != null ? "a=crypto:" + srtpTag + " " + srtpOut.suite + " inline:" + srtpKey + "\r\n"
                : payloadType < 0 && engine.mediaEnc > 0 ? "a=crypto:1 " + srtpSuite() + " inline:" + srtpKey + "\r\n" : "")
            + "a=ptime:20\r\n" + direction + (video || remoteVideo || videoRtp != null ? videoSdp() + direction : ""));
    }

    /**
     * The m=video line by the video codec settings (vcodec H263, else H264, with its payload
     * number, video_bitrate and the codec parameters); port 0 (declined) while this side offers none, also once
     * video stopped (RFC 3264 keeps an m-line once offered).
     */
    private String videoSdp()
    {
        try
        {
            // The video socket opens at the first offer of video and then stays for the call.
            if (video && videoRtp == null) videoRtp = new DatagramSocket(0);
        }
        catch (Exception e)
        {
            engine.logError(3, "video port", e);
        }
        boolean h263 = AppSettings.sVCodec.equalsIgnoreCase("H263");
        String pt = AppSettings.intToString(h263 ? engine.videoH263Payload : engine.videoH264Payload);
        return "m=video " + AppSettings.intToString(video && videoRtp != null ? videoRtp.getLocalPort() : 0) + " RTP/AVP " + pt + "\r\n"
            + (engine.videoBitrate > 0 ? "b=AS:" + AppSettings.intToString(engine.videoBitrate) + "\r\n" : "")
            + "a=rtpmap:" + pt + (h263 ? " H263/90000" : " H264/90000") + "\r\n"
            + (engine.videoCodecParams.length() > 0 ? "a=fmtp:" + pt + " " + engine.videoCodecParams + "\r\n" : "");
    }

    /** Offers video (on) or stops it: a re-INVITE with the m=video line, as hold sends one. */
    boolean setVideo(boolean on)
    {
        synchronized (callManager)
        {
            if (state != CONNECTED) return false;
            video = on;
            // A re-INVITE that keeps the current hold state carries the new m=video line.
            return hold(localHold);
        }
    }

    /** A payload type of the m= line, with its a=rtpmap line and the format parameters it needs. */
    private void format(StringBuilder pts, StringBuilder maps, int pt, String codec)
    {
        String n = AppSettings.intToString(pt);
        pts.append(' ').append(n);
        maps.append("a=rtpmap:" + n + " " + codec + "\r\n");
        if (codec.startsWith("telephone-event")) maps.append("a=fmtp:" + n + " 0-15\r\n");
        if (codec.equals(G7221)) maps.append("a=fmtp:" + n + " bitrate=" + AppSettings.intToString(g7221Bitrate()) + "\r\n");
    }

    /**
     * Reads the peer's SDP: its RTP address, whether it holds the call (sendonly or inactive), and
     * as codec the first one it lists that this side has, with telephone-event when it lists that
     * too. False when no codec is common.
     */
    boolean applySdp(String body)
    {
        String host = "";
        String[] media = null;
        boolean held = false, inVideo = false;
        String crypto = null;
        remoteVideo = false;
        Map<String, String> names = new HashMap<String, String>();
        names.put("0", "PCMU/8000");
        names.put("8", PCMA);
        for (String l : body.split("\r?\n"))
        {
            l = l.trim();
            // Lines under m=video are kept from changing the audio fields. An m=video port of 0
            // means the peer declined video.
            if (l.startsWith("m=")) inVideo = l.startsWith("m=video ");
            if (inVideo) remoteVideo |= l.startsWith("m=video ") && !l.startsWith("m=video 0 ");
            else if (l.startsWith("c=")) host = l.substring(l.lastIndexOf(' ') + 1);
            else if (l.startsWith("m=audio ") && media == null) media = l.split("\\s+");
            else if (l.equals("a=sendonly") || l.equals("a=inactive")) held = true;
            else if (l.startsWith("a=crypto:") && crypto == null && engine.mediaEnc > 0 && l.split("\\s+").length > 2 && takesSuite(l.split("\\s+")[1])) crypto = l;
            else if (l.startsWith("a=rtpmap:"))
            {
                String[] f = l.substring(9).split("\\s+");
                if (f.length > 1) names.put(f[0], f[1]);
            }
        }
        // m=audio needs a port, a profile and at least one payload type.
        if (media == null || media.length < 4) return false;
        payloadType = -1;
        eventPayloadType = -1;
        for (int i = 3; i < media.length; i++)
        {
            // 0 and 8 are static types, known without an a=rtpmap.
            String name = names.getOrDefault(media[i], "");
            // The first telephone-event type is taken, and as codec the first one the peer lists
            // that supports() allows.
            if (name.toLowerCase().startsWith("telephone-event/") && eventPayloadType < 0) eventPayloadType = AppSettings.parseInt(media[i], -1);
            else if (payloadType < 0 && supports(name))
            {
                payloadType = AppSettings.parseInt(media[i], -1);
                codecName = name;
            }
        }
        remoteRtpHost = host;
        remoteRtpPort = AppSettings.parseInt(media[1], 0);
        remoteHold = held;
        // Refused crypto voids the codec, so the SDP counts as not acceptable.
        if (!applyCrypto(crypto, media[2])) payloadType = -1;
        return payloadType >= 0;
    }

    /** The suite offered: the srtp_suite setting when it names one there is code for, else the 80-bit tag. */
    String srtpSuite()
    {
        return java.util.Arrays.asList(Srtp.SUITES).contains(engine.srtpSuite) ? engine.srtpSuite : Srtp.SUITES[0];
    }

    /** A suite of the peer's this side takes: one there is code for, and the srtp_suite one when that is set. */
    boolean takesSuite(String suite)
    {
        // When the srtp_suite setting names no known suite, srtpSuite() falls back to the first
        // one, so any known suite is taken.
        return java.util.Arrays.asList(Srtp.SUITES).contains(suite) && (suite.equals(srtpSuite()) || !srtpSuite().equals(engine.srtpSuite));
    }

    /**
     * Takes the peer's a=crypto line (null when it gave none this side can use): SRTP both ways
     * with its key for what arrives. Without one the call is plain RTP when mediaenc is off, or 1
     * without strictsrtp; else false, and no media goes.
     */
    boolean applyCrypto(String crypto, String peerProfile)
    {
        if (crypto != null && crypto.contains("inline:"))
        {
            try
            {
                String[] f = crypto.substring(9).split("\\s+");
                // The key is what follows "inline:" (7 characters) in the third field.
                String key = f[2].substring(f[2].indexOf("inline:") + 7);
                // Contexts stay as they are when the key or suite is unchanged, so a re-INVITE
                // keeps the SRTP state.
                if (srtpIn == null || !srtpIn.inline.equals(key)) srtpIn = new Srtp(f[1], key);
                if (srtpOut == null || !srtpOut.suite.equals(f[1])) srtpOut = new Srtp(f[1], srtpKey);
                srtpTag = f[0];
                profile = peerProfile;
                return true;
            }
            catch (Exception e)
            {
                engine.logError(3, "SRTP key", e);
            }
        }
        srtpOut = srtpIn = null;
        // Without usable crypto, the call is plain RTP when mediaEnc is 0, or when it is 1 with
        // strictsrtp off.
        return engine.mediaEnc < 1 || engine.mediaEnc == 1 && engine.strictSrtp < 1;
    }

    // ---------------------------------------------------------------- RTP and audio

    void startMedia()
    {
        // Media starts once, and only with a socket, a peer port and a chosen codec.
        if (mediaRunning || rtp == null || remoteRtpPort < 1 || payloadType < 0) return;
        mediaRunning = true;
        // Random sequence, timestamp and SSRC for each call, as RFC 3550 asks.
        seq = callManager.random.nextInt(65536);
        ts = callManager.random.nextInt();
        ssrc = callManager.random.nextInt();
        player = new PlayerState(engine, rtp);
        player.playbackQueue = new AudioPlayQueue(player);
        player.playbackQueue.setDaemon(true);
        player.playbackQueue.start();
        if (codecName.equalsIgnoreCase(OPUS))
        {
            // 960 = 48000 / 50, the Opus clock units in 20 ms.
            tsStep = 960;
            opusEncoder = new Opus();
            opusEncoder.Init(engine, true, -1011);
            opusDecoder = new Opus();
            opusDecoder.Init(engine, false, -1011);
        }
        else if (codecName.equalsIgnoreCase(G7221))
        {
            // 320 = 16000 / 50.
            tsStep = 320;
            g7221Encoder = new G7221Codec(engine);
            g7221Encoder.open(1, g7221Bitrate(), 16000);
            g7221Decoder = new G7221Codec(engine);
            g7221Decoder.open(0, g7221Bitrate(), 16000);
        }
        if (engine.vad > 0)
        {
            localVad = new VoiceActivityDetector(true, engine, engine.vad, callId, "local");
            localVad.peer = player;
        }
        // The peer's VAD always runs, at level 1 or more, for the VAD notification.
        remoteVad = new VoiceActivityDetector(false, engine, Math.max(1, engine.vad), callId, "remote");
        daemon("RtpReceive", this::receiveLoop);
        callManager.startAudio();
        if (line > 0 && engine.voiceRecording > 0 && recorder == null) record(engine.voiceRecording, "", false);
        // SIPREC starts here only for a connected call; early media is handled when the answer
        // comes.
        if (line > 0 && state == CONNECTED) callManager.siprec(this);
    }

    /**
     * Stops the media, the recording and the coders. The socket is closed, so the session cannot
     * start media again.
     */
    void stopMedia()
    {
        // Cleared first so the receive loop ends. Closing the socket wakes its blocked receive,
        // and that exception is not logged.
        mediaRunning = false;
        record(0, "", false);
        if (player != null) player.playbackQueue.stopQueue();
        if (rtp != null) rtp.close();
        if (videoRtp != null) videoRtp.close();
        // encode and decode synchronize on this session, so a coder is never destroyed during a
        // frame.
        synchronized (this)
        {
            if (opusEncoder != null) opusEncoder.Destroy();
            if (opusDecoder != null) opusDecoder.Destroy();
            if (g7221Encoder != null) g7221Encoder.close();
            if (g7221Decoder != null) g7221Decoder.close();
        }
    }

    private void daemon(String name, Runnable r)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Records the call (dest 1 a file, 2 uploaded by FTP, 3 by HTTP; 0 stops a recording): into
     * file, else into voicerecfilenameprefix + rec_DATETIME_peer.wav, in the phone's folder unless
     * the path is absolute. False when the file cannot be written.
     */
    boolean record(int dest, String file, boolean user)
    {
        // The recorder is cleared before it stops, so sendFrame never writes to a stopped one.
        VoiceRecorder r = recorder;
        recorder = null;
        if (r != null) r.stop();
        if (dest < 1) return true;
        String path = file.length() > 0 ? file : engine.voiceRecFileNamePrefix + "rec_" + AppSettings.getDateTimeString() + "_" + engine.getSafeFileName(peerName()) + ".wav";
        // A relative path is put under the user directory, and missing parent folders are made.
        if (!new java.io.File(path).isAbsolute()) path = engine.userDirectory + path;
        new java.io.File(path).getAbsoluteFile().getParentFile().mkdirs();
        r = new VoiceRecorder(this, path, dest, user);
        // Only a recorder whose file opened is kept.
        if (r.file != null) recorder = r;
        return r.file != null;
    }

    /** Whether what the peer sends is played: not on hold either way, and the playback not muted. */
    boolean playing()
    {
        return !localHold && !remoteHold && mute != 2 && mute != 4;
    }

    /**
     * One 20 ms frame of the microphone (silence while it is muted), called by the engine's capture
     * loop: the sound queued for the peer and, in a conference, what the other lines played are
     * mixed in; it is encoded and queued as an RTP packet. Nothing is sent while the call is held.
     */
    void sendFrame(byte[] capture, List<CallSession> conference)
    {
        // Nothing is sent or recorded while either side holds the call.
        if (!mediaRunning || localHold || remoteHold) return;
        int[] mix = new int[160];
        // Muting the microphone (3 or 4) leaves the capture out, but queued sounds and the
        // conference still go.
        if (mute != 3 && mute != 4) CallManager.addFrame(mix, capture);
        CallManager.addQueued(mix, toPeer);
        if (this.conference) for (CallSession other : conference) if (other != this && other.conference) CallManager.addFrame(mix, other.lastFrame);
        // While a digit goes as events, its packet replaces this frame's audio.
        if (sendEvent()) return;
        byte[] pcm = CallManager.clip(mix, 100);
        VoiceRecorder r = recorder;
        if (r != null) r.write(true, pcm);
        boolean talking = localVad == null || localVad.processBuffer(pcm, pcm.length);
        // The timestamp advances even for a frame the VAD keeps back, so the gap in timestamps
        // shows the silence. The packet is stamped with this frame's start, ts - tsStep.
        ts += tsStep;
        byte[] payload = talking ? encode(pcm) : null;
        // Only the first packet of the call is marked.
        if (payload != null) sendRtp(packet(payloadType, rtpSent == 0, ts - tsStep, payload));
    }

    /** A 20 ms frame of 8 kHz PCM in the call's codec; null while its coder starts. */
    private synchronized byte[] encode(byte[] pcm)
    {
        byte[] out = new byte[Opus.MAX_PACKET];
        int n = 160;
        // The second argument is the byte length of the resampled frame. 320 bytes at 8 kHz make
        // 640 at 16 kHz.
        if (opusEncoder != null) n = opusEncoder.encode(resample(pcm, 8000, opusEncoder.sampleRate), pcm.length * opusEncoder.sampleRate / 8000, out);
        else if (g7221Encoder != null) n = g7221Encoder.encode(resample(pcm, 8000, 16000), 640, out);
        else G711Codec.encodeBuffer(pcm, 0, out, 0, 160, false);
        // A length of 0 or less sends no packet for this frame.
        return n > 0 ? Arrays.copyOf(out, n) : null;
    }

    /** The 8 kHz PCM of a frame received in the call's codec; null when it does not decode (yet). */
    private synchronized byte[] decode(byte[] buf, int off, int len)
    {
        byte[] in = Arrays.copyOfRange(buf, off, off + len), out = new byte[11520];
        if (opusDecoder == null && g7221Decoder == null)
        {
            G711Codec.decodeBuffer(in, 0, out, 0, len, false);
            // G.711 is one byte per sample, so len bytes decode to 2 * len bytes of 16-bit PCM.
            return Arrays.copyOf(out, 2 * len);
        }
        int n = opusDecoder != null ? opusDecoder.decode(in, len, out, 0) : g7221Decoder.decode(in, len, out);
        return n > 0 ? resample(Arrays.copyOf(out, n), opusDecoder != null ? opusDecoder.sampleRate : 16000, 8000) : null;
    }

    /** 16-bit little-endian PCM from one sample rate to another, by linear steps between the samples. */
    static byte[] resample(byte[] pcm, int from, int to)
    {
        if (from == to) return pcm;
        // The count is computed in long so n * to cannot overflow. 160 samples from 8 kHz to 16
        // kHz give 320.
        int n = pcm.length / 2, m = (int) ((long) n * to / from);
        byte[] out = new byte[2 * m];
        for (int i = 0; i < m; i++)
        {
            double x = (double) i * from / to;
            // Both neighbours are clamped to the last sample, so the end of an upsampled frame
            // repeats it instead of reading past the buffer.
            int k = Math.min((int) x, n - 1), k2 = Math.min(k + 1, n - 1);
            double a = PcmConvert.readSample(pcm, 2 * k, false), b = PcmConvert.readSample(pcm, 2 * k2, false);
            PcmConvert.writeSample((short) Math.round(a + (b - a) * (x - k)), out, 2 * i, false);
        }
        return out;
    }

    /** An RTP packet: the header, with the one-byte header extension when elements are set, and the payload. */
    private byte[] packet(int pt, boolean marked, int stamp, byte[] payload)
    {
        ByteArrayOutputStream ext = new ByteArrayOutputStream();
        synchronized (rtpExtensions)
        {
            for (Map.Entry<Integer, byte[]> e : rtpExtensions.entrySet())
            {
                // In the one-byte form, the ID is in the high nibble and the length minus 1 in the
                // low one, so an element holds 1 to 16 bytes. ID 1 with 3 bytes gives 0x12
                // followed by the 3 bytes.
                ext.write((e.getKey() << 4) | (e.getValue().length - 1));
                ext.write(e.getValue(), 0, e.getValue().length);
            }
        }
        while (ext.size() % 4 != 0) ext.write(0);
        int head = 12 + (ext.size() > 0 ? 4 + ext.size() : 0);
        byte[] p = new byte[head + payload.length];
        // 0x80 is version 2, and 0x90 also sets the extension bit. The marker is the top bit of
        // the second byte, so payload type 8 marked gives 0x88. The sequence number wraps at 16
        // bits.
        putInt(p, 0, ((ext.size() > 0 ? 0x90 : 0x80) << 24) | ((pt | (marked ? 0x80 : 0)) << 16) | (seq++ & 0xFFFF));
        putInt(p, 4, stamp);
        putInt(p, 8, ssrc);
        // 0xBEDE marks the one-byte form, and the low half gives the element words. With 4 bytes
        // of elements this is 0xBEDE0001.
        if (ext.size() > 0) putInt(p, 12, 0xBEDE0000 | ext.size() / 4);
        // The elements start right after the 4-byte extension header, at byte 16.
        System.arraycopy(ext.toByteArray(), 0, p, head - ext.size(), ext.size());
        System.arraycopy(payload, 0, p, head, payload.length);
        return p;
    }

    /**
     * An event code is the digit's index here: 0 to 9, then * is 10, # is 11, and A to D are 12 to
     * 15.
     */
    static final String DTMF_DIGITS = "0123456789*#ABCD";

    /**
     * Sends this frame's RFC 4733 packet while a digit goes: 8 frames of the event, then 3 end
     * packets; the 2 frames after them carry audio before the next digit. False for an audio frame.
     */
    private boolean sendEvent()
    {
        if (dtmfEvent < 0)
        {
            if (dtmfQueue.length() < 1 || eventPayloadType < 0) return false;
            dtmfEvent = DTMF_DIGITS.indexOf(Character.toUpperCase(dtmfQueue.charAt(0)));
            dtmfQueue.deleteCharAt(0);
            dtmfStart = ts;
            dtmfFrames = 0;
            // A character that is no DTMF digit is dropped, and this frame goes as audio.
            if (dtmfEvent < 0) return false;
        }
        if (++dtmfFrames > 11)
        {
            // Frames 12 and 13 carry audio. At 13 the digit is done, and the next call takes the
            // next one from the queue.
            if (dtmfFrames >= 13) dtmfEvent = -1;
            return false;
        }
        byte[] event = new byte[4];
        // Per RFC 4733: the event code, then the end bit with volume 10, then a duration that
        // grows by 160 each frame up to 1280 at frame 8. Frames 9 to 11 repeat 1280 with the end
        // bit set.
        putInt(event, 0, (dtmfEvent << 24) | (((dtmfFrames > 8 ? 0x80 : 0) | 10) << 16) | (160 * Math.min(dtmfFrames, 8)));
        // Every packet of one digit carries the digit's start timestamp, and only the first is
        // marked.
        sendRtp(packet(eventPayloadType, dtmfFrames == 1, dtmfStart, event));
        // The audio timestamp still advances, so the audio after the digit keeps its timing.
        ts += tsStep;
        return true;
    }

    /**
     * Sends DTMF digits by the DTMF mode setting: 0 as RFC 4733 events when the peer takes
     * telephone-event, else as INFO; 1 as SIP INFO (application/dtmf-relay); 2 as RFC 4733
     * events; 3 as tones in the audio. False when the call is not connected.
     */
    boolean dtmf(String digits)
    {
        synchronized (callManager)
        {
            if (state != CONNECTED || digits.length() < 1) return false;
            int mode = engine.dtmfMode;
            if (mode == 3)
            {
                for (char c : digits.toCharArray())
                {
                    short[] tone = new DtmfTone(engine, String.valueOf(c)).generate(8000, 15);
                    byte[] pcm = new byte[2 * tone.length];
                    for (int i = 0; i < tone.length; i++) PcmConvert.writeSample(tone[i], pcm, 2 * i, false);
                    synchronized (toPeer)
                    {
                        toPeer.write(pcm, 0, pcm.length);
                    }
                }
            }
            else if (mode == 2 || mode == 0 && eventPayloadType >= 0) dtmfQueue.append(digits);
            else for (char c : digits.toCharArray())
                info("Content-Type: application/dtmf-relay\r\n", "Signal=" + c + "\r\nDuration=160\r\n");
            return true;
        }
    }

    /** Sends an INFO in the dialog, with extra header lines and a body. */
    boolean info(String extra, String body)
    {
        if (state != CONNECTED) return false;
        String r = request("INFO", ++localCseq, "z9hG4bK" + callManager.newId(), remoteTag, extra, body);
        startRetransmit(r, "INFO", false);
        return callManager.send(r, destination());
    }

    /**
     * Protects the packet when SRTP is on and queues it to the peer. A failed protect drops the
     * packet.
     */
    private void sendRtp(byte[] packet)
    {
        AudioPacket p = new AudioPacket();
        try
        {
            p.payload = srtpOut == null ? packet : srtpOut.protect(packet);
        }
        catch (Exception e)
        {
            engine.logError(3, "SRTP protect", e);
            return;
        }
        p.length = p.payload.length;
        // The marker is read from the unprotected header.
        p.marked = (packet[1] & 0x80) != 0;
        p.isRtp = true;
        p.address = remoteRtpHost;
        p.port = remoteRtpPort;
        // rtpSent counts packets queued for sending.
        player.playbackQueue.enqueue(p);
        rtpSent++;
    }

    private static void putInt(byte[] b, int off, int v)
    {
        // Big-endian, as RTP fields are: 0x12345678 gives 12 34 56 78.
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (24 - 8 * i));
    }

    /**
     * Receives until mediaRunning is cleared. Errors after the socket closes are not logged.
     */
    private void receiveLoop()
    {
        byte[] buf = new byte[2048];
        while (mediaRunning)
        {
            try
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                rtp.receive(p);
                receivePacket(p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength(), rtp.getLocalPort(), null, false);
            }
            catch (Exception e)
            {
                if (mediaRunning) engine.logError(4, "RTP receive", e);
            }
        }
    }

    /** One RTP packet from the peer: a frame of the call's codec is decoded into the jitter buffer. */
    boolean receivePacket(String host, int port, byte[] buf, int len, int localPort, Object from, boolean tunnel)
    {
        // The header is at least 12 bytes, and the top two bits must be version 2 (0x80).
        if (len < 12 || (buf[0] & 0xC0) != 0x80) return false;
        try
        {
            // a packet that fails SRTP authentication is dropped, or with permissivesrtpdecode taken as plain RTP
            int plain = srtpIn == null ? len : srtpIn.unprotect(buf, len);
            // A negative result means the packet failed SRTP authentication. In permissive mode
            // the packet keeps its full length and is read as plain RTP.
            if (plain < 0 && engine.permissiveSrtpDecode < 1) return false;
            if (plain >= 0) len = plain;
        }
        catch (Exception e)
        {
            return false;
        }
        // The fixed 12 bytes are followed by one 4-byte CSRC per count in the low nibble of the
        // first byte.
        int head = 12 + 4 * (buf[0] & 0x0F);
        // With the X bit (0x10) set, a 4-byte extension header follows, and its last two bytes
        // give the extension length in 32-bit words. With no CSRC and a length of 1, the payload
        // starts at byte 20.
        if ((buf[0] & 0x10) != 0 && len >= head + 4) head += 4 + 4 * (((buf[head + 2] & 0xFF) << 8) | (buf[head + 3] & 0xFF));
        // The first byte is widened with 0xFFL so the 32-bit timestamp stays unsigned.
        long stamp = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
        if ((buf[1] & 0x7F) == eventPayloadType && len >= head + 4)
        {
            // an RFC 4733 event: reported once, at its first end packet
            if ((buf[head + 1] & 0x80) != 0 && stamp != lastEventStamp && (buf[head] & 0xFF) < DTMF_DIGITS.length())
            {
                lastEventStamp = stamp;
                callManager.core.addNotification("DTMF," + AppSettings.intToString(line) + "," + DTMF_DIGITS.charAt(buf[head] & 0xFF));
            }
            return true;
        }
        if ((buf[1] & 0x7F) != payloadType || len <= head) return false;
        int seq = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        byte[] pcm = decode(buf, head, len - head);
        if (pcm == null) return true;
        synchronized (jitter)
        {
            // The key counts frames from 0 for the first packet and advances by the signed 16-bit
            // distance between sequence numbers, so the key keeps rising across the wrap. If
            // lastSeq is 65535 and seq is 0, (short)(0 - 65535) is 1, so the key goes up by 1. A
            // late packet with seq 65534 gets lastKey - 1.
            int key = lastSeq < 0 ? 0 : lastKey + (short) (seq - lastSeq);
            // RFC 3550 interarrival jitter, in 8 kHz timestamp units
            long arrival = AppSettings.now() * 8;
            // The difference in arrival times minus the difference in RTP timestamps, with the
            // timestamps scaled to 8 kHz by 160 / tsStep, is smoothed by 1/16. For Opus, a stamp
            // step of 960 counts as 160. Suppose a G.711 packet comes 30 ms after the last instead
            // of 20: |240 - 160| = 80, so the estimate goes from 0 to 5.
            if (lastSeq >= 0) jitterEstimate += (Math.abs((arrival - lastArrival) - (stamp - lastStamp) * 160 / tsStep) - jitterEstimate) / 16.0;
            lastArrival = arrival;
            lastStamp = stamp;
            // Only a newer packet moves the reference. A late or duplicate one keeps lastKey and
            // lastSeq, so the next packet is still measured from the newest one seen.
            if (lastSeq < 0 || key > lastKey)
            {
                lastKey = key;
                lastSeq = seq;
            }
            // Frames at or before the one last played are dropped because playback has already
            // passed them. A duplicate key replaces the frame buffered under it.
            if (key > playedKey) jitter.put(key, pcm);
            while (jitter.size() > 50) jitter.pollFirstEntry();
            rtpReceived++;
        }
        return true;
    }

    /**
     * The next frame to play, in sequence order, once a few are buffered (again after running
     * dry); null while filling, or when this line is not played.
     */
    byte[] nextFrame()
    {
        synchronized (jitter)
        {
            // Playback waits until at least max(2, jitterSize) frames are buffered. It waits again
            // after the buffer runs dry.
            if (filling && jitter.size() < Math.max(2, engine.jitterSize)) return null;
            Map.Entry<Integer, byte[]> e = jitter.pollFirstEntry();
            filling = e == null;
            if (e == null) return null;
            playedKey = e.getKey();
            // The peer's VAD gets a copy of each 320-byte frame (20 ms of 8 kHz 16-bit audio),
            // even when the line is not played.
            if (remoteVad != null && e.getValue().length == 320) remoteVad.processBuffer(e.getValue().clone(), 320);
            // The frame is taken from the buffer even when not played, so the buffer keeps moving
            // through hold and mute.
            return playing() ? e.getValue() : null;
        }
    }

    /** The voice activity of both sides, as the VAD notification gives it. */
    String vad()
    {
        return "line: " + AppSettings.intToString(line) + " " + vadText("local", localVad) + " " + vadText("remote", remoteVad);
    }

    private static String vadText(String side, VoiceActivityDetector v)
    {
        return side + "_vad: " + (v != null) + " " + side + "_avg: " + AppSettings.intToString(v == null ? 0 : (int) v.averageLevel) + " "
            + side + "_max: " + AppSettings.intToString(v == null ? 0 : v.maxLevel) + " " + side + "_speaking: " + (v != null && v.isTalkingNow());
    }

    /** Packets sent, received and lost, and the jitter, as the RTPSTAT notification counts them. */
    String rtpStat()
    {
        // Keys start at 0, so lastKey + 1 packets were expected. If lastKey is 99 and 95 arrived,
        // 5 are lost.
        int lost = Math.max(0, lastKey + 1 - rtpReceived);
        // 0 means nothing was received, 2 means over 5 % lost, 4 means over 1 % lost, and 5 is
        // anything better. With 5 lost of 95 received, 500 > 475 gives 2.
        int quality = rtpReceived < 1 ? 0 : lost * 100 > rtpReceived * 5 ? 2 : lost * 100 > rtpReceived ? 4 : 5;
        // The estimate is in 8 kHz units, and 8 units make a millisecond.
        return "RTPSTAT," + AppSettings.intToString(quality) + "," + AppSettings.intToString(rtpSent) + "," + AppSettings.intToString(rtpReceived)
            + "," + AppSettings.intToString((int) (jitterEstimate / 8)) + "," + AppSettings.intToString(lost);
    }

    /** The local ringtone: 425 Hz, one second on and three off, until stopRing. */
    void startRing()
    {
        // A second start while ringing opens no second line.
        if (ringing) return;
        ringing = true;
        daemon("Ring", () -> {
            SourceDataLine out = (SourceDataLine) callManager.openLine(SourceDataLine.class);
            if (out == null) return;
            // 200 ms blocks: 85 whole cycles of 425 Hz, so each block goes on in phase
            byte[] tone = new byte[3200];
            for (int i = 0; i < 1600; i++) PcmConvert.writeSample((short) (6000 * Math.sin(2 * Math.PI * 425 * i / 8000)), tone, 2 * i, false);
            // Blocks 0 to 4 of each 20 are tone and the rest silence: 1 s on and 3 s off, repeated
            // until ringing is cleared.
            for (int n = 0; ringing; n = (n + 1) % 20) out.write(n < 5 ? tone : new byte[3200], 0, 3200);
            out.close();
        });
    }

    void stopRing()
    {
        ringing = false;
    }
}
