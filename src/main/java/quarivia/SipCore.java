package quarivia;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;

/**
 * The SIP user agent behind SipStackWrapper's API_* calls: start and stop of the stack (the
 * CallManager engine thread), credentials, registration, parameters, the notification queue, and
 * the calls on their lines.
 */
public class SipCore
{
    public AppSettings common = null;
    public CallManager mainthread = null;
    /** The network watchdog, running with the stack. */
    QuariViaCheckThread checkThread = null;

    String username = "";
    String authUsername = "";
    String password = "";
    String md5Password = "";
    String domain = "";
    String proxy = "";
    String displayName = "";
    String domainCallee = "";
    boolean noUnregister = false;
    boolean terminated = false;
    String statusText = "";

    final LinkedList<String> notifications = new LinkedList<String>();
    SIPNotificationListener listener = null;
    final Hashtable<Integer, Hashtable<String, String>> lineParameters = new Hashtable<Integer, Hashtable<String, String>>();

    /** The number the last call dialled (the window's Redial). */
    String lastDialled = "";
    // the audio device: the mixers by name ("" the default)
    String playbackDevice = "";
    String recordingDevice = "";
    /** 16-bit PCM to play locally (API_PlaySound), and what was played of the calls (API_GetMedia). */
    final java.io.ByteArrayOutputStream localSound = new java.io.ByteArrayOutputStream();
    final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();

    // ---------------------------------------------------------------- notifications

    /** Queues a notification line for poll and hands it, parsed, to the listener. */
    void addNotification(String line)
    {
        if (line.startsWith("STATUS,-1,")) statusText = line.split(",", 4)[2];
        synchronized (notifications)
        {
            notifications.add(line);
            notifications.notifyAll();
        }
        common.log(5, "EVENT,notification " + line);
        SIPNotificationListener l = listener;
        if (l == null) return;
        try
        {
            SIPNotification n = API_ParseNotification(line);
            if (n != null) l.onNotification(n);
        }
        catch (Throwable e)
        {
            common.logError(3, "notification listener", e);
        }
    }

    public boolean API_SetNotificationListener(SIPNotificationListener l)
    {
        listener = l;
        return true;
    }

    /** All queued lines, CRLF separated; "" when none. */
    public String API_Poll(boolean all)
    {
        synchronized (notifications)
        {
            String s = String.join("\r\n", notifications);
            notifications.clear();
            return s;
        }
    }

    /** As API_Poll, but waits until a line is queued or the stack is stopped. */
    public String API_PollSync(boolean all)
    {
        synchronized (notifications)
        {
            while (notifications.isEmpty() && !terminated)
            {
                try
                {
                    notifications.wait(500);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
            return API_Poll(all);
        }
    }

    public SIPNotification API_GetNotification()
    {
        String line;
        synchronized (notifications)
        {
            line = notifications.poll();
        }
        return line == null ? null : API_ParseNotification(line);
    }

    public SIPNotification API_ParseNotification(String line)
    {
        return SIPNotification.parse(common, line);
    }

    public boolean API_AddLog(String line)
    {
        return API_AddLog(1, line);
    }

    public boolean API_AddLog(int level, String line)
    {
        common.log(level, line);
        return true;
    }

    // ---------------------------------------------------------------- start and stop

    public void API_Start()
    {
        terminated = false;
        common.startTick = AppSettings.now();
        addNotification("START,api");
    }

    /** Opens the transport and starts the engine thread. */
    public synchronized boolean API_StartStack()
    {
        if (mainthread != null) return true;
        if (common.startTick == 0) API_Start();
        applyParameters();
        checkNat();
        CallManager cm = new CallManager(this);
        if (!cm.open()) return false;
        mainthread = cm;
        if (common.phone != null) common.phone.mainthread = cm;
        cm.start();
        checkThread = new QuariViaCheckThread(common);
        checkThread.setDaemon(true);
        checkThread.start();
        addNotification("START,sip");
        return true;
    }

    /**
     * With NAT detection on (usestun) over UDP, the NAT check runs before the transport opens on the
     * port it checked; waitforstun bounds the wait (10 s when unset).
     */
    void checkNat()
    {
        common.extAddress = "";
        common.extPort = 0;
        common.natFailed = false;
        if (AppSettings.useStun < 1 || common.transportMode == 1) return;
        NatChecker nc = new NatChecker(common);
        common.natCheckThread = nc;
        nc.start();
        try
        {
            nc.join(common.waitForStun > 0 ? common.waitForStun : 10000);
        }
        catch (InterruptedException e) {}
        nc.terminate();
        common.log(3, "EVENT,nat check " + (common.natFailed ? "failed" : "found " + common.extAddress + ":"
            + AppSettings.intToString(common.extPort) + " match " + AppSettings.intToString(common.natMatch)));
    }

    /** The watchdog saw the network change: a registered account registers again from its new address. */
    void networkChanged()
    {
        CallManager cm = mainthread;
        if (cm != null && cm.registered) cm.register(regExpires());
    }

    /** Unregisters (unless API_NoUnregister was called) and stops the engine thread. */
    public void API_Stop(boolean keepP2pPorts)
    {
        CallManager cm = mainthread;
        if (checkThread != null) checkThread.cancel();
        checkThread = null;
        if (cm != null)
        {
            cm.shutdown(!noUnregister);
            mainthread = null;
            if (common.phone != null) common.phone.mainthread = null;
            addNotification("STOP,sip");
        }
        terminated = true;
        addNotification("STOP,api");
    }

    public boolean API_ReStart()
    {
        API_Stop(false);
        terminated = false;
        common.resetAdvice = 0;
        return API_StartStack() && (username.length() < 1 || API_Register());
    }

    public boolean API_WaitFor()
    {
        return API_WaitFor(0);
    }

    /** Waits for the engine thread to end; true when it has. */
    public boolean API_WaitFor(int ms)
    {
        CallManager cm = mainthread;
        if (cm == null) return true;
        try
        {
            cm.join(ms);
        }
        catch (InterruptedException e) {}
        return !cm.isAlive();
    }

    public boolean API_IsTerminated()
    {
        return terminated;
    }

    /** The transport and register settings from the parameters (API, command line or config). */
    void applyParameters()
    {
        common.logLevel = common.getInt("loglevel", common.logLevel);
        common.logPolling = common.getInt("logpolling", common.logPolling);
        common.signalingPort = common.getInt("signalingport", common.signalingPort);
        String t = common.getString("transport", "").trim().toLowerCase(AppSettings.caseLocale);
        if (t.equals("udp")) common.transportMode = 0;
        else if (t.equals("tcp")) common.transportMode = 1;
        common.registerInterval = common.getLong("registerinterval", common.registerInterval);
        common.dtmfMode = common.getInt("dtmfmode", common.dtmfMode);
        common.vad = common.getInt("vad", common.vad);
        AppSettings.useStun = common.getInt("usestun", AppSettings.useStun);
        AppSettings.stunServer = common.getString("stunserver", AppSettings.stunServer).trim();
        AppSettings.stunServer2 = common.getString("stunserver2", AppSettings.stunServer2).trim();
        AppSettings.natType = common.getInt("nattype", AppSettings.natType);
    }

    // ---------------------------------------------------------------- credentials and registration

    public boolean API_SetCredentials(String pwd, String user, String dom)
    {
        password = pwd;
        md5Password = "";
        username = user;
        domain = dom;
        return true;
    }

    public boolean API_SetCredentials(String pwd, String user, String dom, String display, String callee)
    {
        displayName = display;
        domainCallee = callee;
        return API_SetCredentials(pwd, user, dom);
    }

    /** The credentials from the window's fields, or else from the parameters. */
    public boolean API_SetCredentials()
    {
        QuariVia p = common.phone;
        if (p != null)
        {
            authUsername = p.GetFieldAuthusername();
            return API_SetCredentials(p.GetFieldPwd(), p.GetFieldUsername(), p.GetFieldServer(), p.GetFieldDisplayname(), "");
        }
        authUsername = common.getString("authusername", "");
        proxy = common.getString("proxyaddress", proxy);
        return API_SetCredentials(common.getString("password", ""), common.getString("username", ""),
            common.getString("serveraddress", ""), common.getString("displayname", ""), "");
    }

    /** md5pwd is MD5(username:realm:password), so the password itself is not kept. */
    public boolean API_SetCredentialsMD5(String md5pwd, String user, String nonce, String dom)
    {
        API_SetCredentials("", user, dom);
        md5Password = md5pwd.trim().toLowerCase(AppSettings.caseLocale);
        return true;
    }

    public boolean API_ClearCredentials()
    {
        API_SetCredentials("", "", "", "", "");
        authUsername = "";
        return true;
    }

    public boolean API_CredentialsChanged(String user, String dom)
    {
        return !user.equals(username) || !dom.equals(domain);
    }

    public void API_NoUnregister()
    {
        noUnregister = true;
    }

    public boolean API_Register(String pwd, String dom, String prx, String callee, String user, boolean asyncDns)
    {
        API_SetCredentials(pwd, user.length() > 0 ? user : username, dom, displayName, callee);
        proxy = prx;
        return API_Register();
    }

    public boolean API_RegisterEx(String phoneNumber)
    {
        username = phoneNumber;
        return API_Register();
    }

    /** Registers the account; the stack is started first when it is not running. */
    public boolean API_Register()
    {
        if (username.length() < 1 && domain.length() < 1) API_SetCredentials();
        if (!API_StartStack()) return false;
        account(mainthread);
        return mainthread.register(regExpires());
    }

    int regExpires()
    {
        return common.registerInterval > 0 ? (int) common.registerInterval : 3600;
    }

    void account(CallManager cm)
    {
        cm.user = username;
        cm.authUser = authUsername;
        cm.password = password;
        cm.ha1 = md5Password;
        cm.domain = domain;
        cm.proxy = proxy;
        cm.displayName = displayName;
    }

    /** REGISTER with Expires 0: for the account, or for another user name of the same server. */
    public boolean API_Unregister(String user, String authUser, int dest, int destLine)
    {
        CallManager cm = mainthread;
        if (cm == null) return false;
        if (user.length() < 1 || user.equals(username)) return cm.register(0);
        CallManager other = probe(user, authUser, password, domain, proxy);
        if (other == null) return false;
        other.register(0);
        waitForRegistration(other);
        other.shutdown(false);
        return other.regState == 3;
    }

    public boolean API_IsRegistered()
    {
        return mainthread != null && mainthread.registered;
    }

    public boolean API_Registered()
    {
        return API_IsRegistered();
    }

    /** The register state as STATUS counts it (SIPNotification.Status.REGISTER_STATE_*). */
    public int API_IsRegisteredEx()
    {
        CallManager cm = mainthread;
        if (cm == null) return 0;
        switch (cm.regState)
        {
            case 0: return 4;
            case 1: return 2;
            case 2: return 7;
            case 3: return 6;
            default: return username.length() > 0 ? 0 : 1;
        }
    }

    public String API_GetRegFailReason(boolean forceUpdate)
    {
        return mainthread == null ? "" : mainthread.failReason;
    }

    /** Registers another account with its own credentials, reports the state, then unregisters it. */
    public int API_GetAccountRegState(String account, String pwd, String sipuriReg, String prx, boolean requireEncryption, boolean forceIp)
    {
        String dom = sipuriReg.startsWith("sip:") ? sipuriReg.substring(4) : sipuriReg;
        if (dom.indexOf('@') >= 0) dom = dom.substring(dom.indexOf('@') + 1);
        CallManager cm = probe(account, "", pwd, dom, prx);
        if (cm == null) return 7;
        cm.register(60);
        waitForRegistration(cm);
        int state = cm.regState == 1 ? 2 : 7;
        if (cm.regState == 1)
        {
            cm.register(0);
            waitForRegistration(cm);
        }
        cm.shutdown(false);
        return state;
    }

    public String API_GetAccountRegStateString(String account, String pwd, String sipuriReg, String prx, boolean requireEncryption, boolean forceIp)
    {
        return API_GetAccountRegState(account, pwd, sipuriReg, prx, requireEncryption, forceIp) == 2 ? "Registered" : "Register Failed";
    }

    private CallManager probe(String user, String authUser, String pwd, String dom, String prx)
    {
        CallManager cm = new CallManager(this);
        cm.probe = true;
        cm.user = user;
        cm.authUser = authUser;
        cm.password = pwd;
        cm.domain = dom;
        cm.proxy = prx;
        if (!cm.open()) return null;
        cm.start();
        return cm;
    }

    private void waitForRegistration(CallManager cm)
    {
        AppSettings.sleep(20);
        for (int i = 0; i < 700 && cm.regPending; i++) AppSettings.sleep(50);
    }

    public String API_GetMySIPURI(boolean update)
    {
        return "sip:" + username + "@" + domain;
    }

    public String API_GetProfileStatusText(String profile)
    {
        return statusText;
    }

    // ---------------------------------------------------------------- state

    public boolean API_IsOnline()
    {
        return common.getOnlineState() == 2;
    }

    public String API_GetStatus(int line)
    {
        return line < 1 ? statusText : "";
    }

    public String API_GetStatus(int line, int count)
    {
        return API_GetStatus(line);
    }

    public int API_GetStatusId(int line)
    {
        return line < 1 ? API_IsRegisteredEx() : 0;
    }

    public String API_GetGlobalStatus()
    {
        return statusText;
    }

    public String API_GetVersion()
    {
        return AppSettings.appName;
    }

    public String API_GetAddress()
    {
        CallManager cm = mainthread;
        return cm == null ? "" : cm.localIp + ":" + AppSettings.intToString(cm.localPort);
    }

    // ---------------------------------------------------------------- parameters

    /** name=value lines, as on the command line. */
    public boolean API_SetParameters(String text)
    {
        boolean ok = true;
        for (String line : text.split("\r\n|\n|\r"))
        {
            int i = line.indexOf('=');
            if (i > 0) ok = API_SetParameter(line.substring(0, i).trim(), line.substring(i + 1).trim()) && ok;
        }
        return ok;
    }

    /** An API parameter wins over the command line and the config file. */
    public boolean API_SetParameter(String name, String value)
    {
        if (name == null || name.trim().length() < 1) return false;
        common.putOverride(name, value);
        common.setValue(name, value, false, 779, false);
        applyParameters();
        return true;
    }

    public boolean API_SetParameter(String name, int value)
    {
        return API_SetParameter(name, AppSettings.intToString(value));
    }

    public boolean API_SetParameter(String name, long value)
    {
        return API_SetParameter(name, AppSettings.longStr(value));
    }

    public boolean API_SetParameter(String name, boolean value)
    {
        return API_SetParameter(name, AppSettings.boolToString(value));
    }

    public String API_GetParameter(String name)
    {
        return common.getString(name, "");
    }

    public boolean API_SetLineParameter(int line, String name, String value, int com)
    {
        lineParameters.computeIfAbsent(line, k -> new Hashtable<String, String>()).put(AppSettings.key(name), value);
        return true;
    }

    public boolean API_SetLineParameter(int line, String name, int value, int com)
    {
        return API_SetLineParameter(line, name, AppSettings.intToString(value), com);
    }

    public boolean API_SetLineParameter(int line, String name, long value, int com)
    {
        return API_SetLineParameter(line, name, AppSettings.longStr(value), com);
    }

    public boolean API_SetLineParameter(int line, String name, boolean value, int com)
    {
        return API_SetLineParameter(line, name, AppSettings.boolToString(value), com);
    }

    /** A line's own value, else the global parameter. */
    public String API_GetLineParameter(int line, String name)
    {
        Hashtable<String, String> p = lineParameters.get(line);
        String v = p == null ? null : p.get(AppSettings.key(name));
        return v != null ? v : API_GetParameter(name);
    }

    // ---------------------------------------------------------------- OPTIONS

    public boolean API_CapabilityRequest(String dest, String from)
    {
        if (!API_StartStack()) return false;
        if (mainthread.domain.length() < 1) account(mainthread);
        String uri = dest.startsWith("sip:") || dest.startsWith("sips:") ? dest : "sip:" + dest;
        return mainthread.options(uri, from);
    }

    /** OPTIONS to the server. */
    public boolean API_CapabilityRequest()
    {
        if (domain.length() < 1) API_SetCredentials();
        return API_CapabilityRequest("sip:" + domain, "");
    }

    // ---------------------------------------------------------------- calls and lines
    // A line below 1 means the current line (for an incoming call, the one ringing); -2 all lines.

    /** The engine with the account set, started when it is not running. */
    private CallManager engineForCall()
    {
        if (!API_StartStack()) return null;
        if (mainthread.user.length() < 1)
        {
            if (username.length() < 1) API_SetCredentials();
            account(mainthread);
        }
        return mainthread;
    }

    private CallSession call(int line)
    {
        CallManager cm = mainthread;
        return cm == null ? null : cm.session(line);
    }

    /** The ringing call of a line, or with a line below 1 the first one ringing. */
    private CallSession ringing(int line)
    {
        CallManager cm = mainthread;
        if (cm == null) return null;
        synchronized (cm)
        {
            for (int i = 1; i < cm.lines.length; i++)
            {
                CallSession s = cm.lines[i];
                if (s != null && s.state == CallSession.INCOMING && (line < 1 || i == line)) return s;
            }
        }
        return null;
    }

    public boolean API_Call(int line, String number)
    {
        CallManager cm = engineForCall();
        if (number.trim().length() > 0) lastDialled = number;
        return cm != null && cm.call(line, number, domainCallee.length() > 0 ? domainCallee : domain);
    }

    public boolean API_Call(int line, String number, int com)
    {
        return API_Call(line, number);
    }

    public boolean API_CallEx(int line, String number, int com)
    {
        return API_Call(line, number);
    }

    public boolean API_Accept(int line)
    {
        CallSession s = ringing(line);
        return s != null && s.accept();
    }

    /** Answers only the ringing call of that very line (the current one for a line below 1). */
    public boolean API_AcceptStrict(int line)
    {
        CallSession s = ringing(line < 1 && mainthread != null ? mainthread.currentLine : line);
        return s != null && s.accept();
    }

    public boolean API_Reject(int line)
    {
        return API_RejectEx(line, "");
    }

    /** Rejects with the SIP code the params name (486 Busy Here when they name none). */
    public boolean API_RejectEx(int line, String params)
    {
        CallSession s = ringing(line);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b([3-6]\\d\\d)\\b").matcher(params);
        int code = m.find() ? AppSettings.parseInt(m.group(1), 486) : 486;
        String reason = code == 486 ? "Busy Here" : code == 603 ? "Decline" : code == 480 ? "Temporarily Unavailable" : "Rejected";
        return s != null && s.reject(code, reason, "");
    }

    public boolean API_Ignore(int line)
    {
        CallSession s = ringing(line);
        return s != null && s.ignore();
    }

    /** Answers the ringing call 302 with the target (a number on the domain, or a sip: URI) as Contact. */
    public boolean API_Forward(int line, String target)
    {
        CallSession s = ringing(line);
        String t = target.trim();
        if (s == null || t.length() < 1) return false;
        return s.reject(302, "Moved Temporarily", "Contact: <" + CallManager.uriOf(t, domain) + ">\r\n");
    }

    public boolean API_StartRing(int line)
    {
        CallSession s = call(line);
        if (s != null) s.startRing();
        return s != null;
    }

    public boolean API_StopRing(int line)
    {
        CallSession s = call(line);
        if (s != null) s.stopRing();
        return s != null;
    }

    public boolean API_Hangup()
    {
        return API_Hangup(-1, "");
    }

    public boolean API_Hangup(int line)
    {
        return API_Hangup(line, "");
    }

    /** Ends a call; a reason goes into the BYE's Reason header. */
    public boolean API_Hangup(int line, String reason)
    {
        CallManager cm = mainthread;
        return cm != null && cm.hangup(line, reason);
    }

    public String LineToCallID(int line)
    {
        CallSession s = call(line);
        return s == null ? "" : s.callId;
    }

    public int CallIDToLine(String callId)
    {
        CallManager cm = mainthread;
        if (cm == null) return -1;
        synchronized (cm)
        {
            CallSession s = cm.calls.get(callId);
            return s == null || s.state == CallSession.FINISHED ? -1 : s.line;
        }
    }

    /** The Call-ID of the next line with a call after the one of callId ("" gives the first; "" at the end). */
    public String API_NextCallID(String callId)
    {
        CallManager cm = mainthread;
        if (cm == null) return "";
        int from = callId.length() > 0 ? CallIDToLine(callId) : 0;
        if (from < 0) return "";
        for (int i = from + 1; i < cm.lines.length; i++) if (cm.lines[i] != null) return cm.lines[i].callId;
        return "";
    }

    public boolean API_SetLine(int line)
    {
        CallManager cm = mainthread;
        if (cm == null || line < 1 || line >= cm.lines.length) return false;
        cm.currentLine = line;
        addNotification("LINE," + AppSettings.intToString(line));
        return true;
    }

    public boolean API_SetLineEx(String callId)
    {
        return API_SetLine(CallIDToLine(callId));
    }

    public int API_GetLine()
    {
        return mainthread == null ? -1 : mainthread.currentLine;
    }

    /** 0 no call, 1 a call being set up or ringing, 2 a call connected. */
    public int API_IsInCall()
    {
        CallManager cm = mainthread;
        return cm == null ? 0 : cm.hasCallInSpeaking() ? 2 : cm.hasCallInProgress() ? 1 : 0;
    }

    public boolean API_IsSpeaking()
    {
        return mainthread != null && mainthread.hasCallInSpeaking();
    }

    /** The disconnect reason of the last call that ended, or errortext when none has. */
    public String API_GetDiscReasonText(String errortext)
    {
        CallManager cm = mainthread;
        String cdr = cm == null ? "" : cm.lastCallDetails;
        return cdr.length() > 0 ? cdr.substring(cdr.lastIndexOf(',') + 1) : errortext;
    }

    public String API_GetIncomingDisplay(int line)
    {
        CallSession s = ringing(line);
        return s == null ? "" : s.remoteDisplay.length() > 0 ? s.remoteDisplay : s.peerName();
    }

    /** The line's state as STATUS counts it (SIPNotification.Status.STATUS_*), 0 for a free line. */
    public int API_GetLineStatus(int line)
    {
        CallSession s = call(line);
        return s == null ? 0 : ((SIPNotification.Status) API_ParseNotification(s.lastStatus)).getStatus();
    }

    public String API_GetLineStatusText(int line)
    {
        CallSession s = call(line);
        return s == null ? "" : s.statusText;
    }

    /** The CDR line of the last call that ended. */
    public String API_GetLastCallDetails()
    {
        return mainthread == null ? "" : mainthread.lastCallDetails;
    }

    public String API_GetCallerID()
    {
        return API_GetCallerID(-1, 0);
    }

    public String API_GetCallerID(int line)
    {
        return API_GetCallerID(line, 0);
    }

    /** The peer's user: from From or To (0), or P-Asserted-Identity (1) or Remote-Party-ID (2) of an incoming INVITE. */
    public String API_GetCallerID(int line, int source)
    {
        CallSession s = call(line);
        if (s == null) return "";
        String h = s.outgoing || source < 1 ? "" : CallManager.header(s.invite, source == 1 ? "P-Asserted-Identity" : "Remote-Party-ID");
        return CallSession.userOf(h.length() > 0 ? h : s.remoteAddr);
    }

    /** The line's last STATUS line. */
    public String API_GetLineDetails(int line)
    {
        CallSession s = call(line);
        return s == null ? "" : s.lastStatus;
    }

    // ---------------------------------------------------------------- in a call: hold, mute, sound, statistics

    public boolean API_Hold(int line, boolean hold)
    {
        CallSession s = call(line);
        return s != null && s.hold(hold);
    }

    public boolean API_HoldChange(int line)
    {
        CallSession s = call(line);
        return s != null && s.hold(!s.localHold);
    }

    /** SIPNotification.Status.HOLD_STATE_*. */
    public int API_IsOnHold(int line)
    {
        CallSession s = call(line);
        return s == null ? 0 : s.holdState();
    }

    /** Mutes the microphone. */
    public boolean API_Mute(int line, boolean mute)
    {
        return API_MuteEx(line, mute, 2);
    }

    /** Mutes by direction (com): 1 the playback, 2 the microphone, else both; a STATUS tells the new state. */
    public boolean API_MuteEx(int line, boolean mute, int com)
    {
        CallSession s = call(line);
        if (s == null) return false;
        int bits = (s.mute == 4 ? 3 : s.mute == 2 ? 1 : s.mute == 3 ? 2 : 0);
        int dir = com == 1 || com == 2 ? com : 3;
        bits = mute ? bits | dir : bits & ~dir;
        s.mute = bits == 3 ? 4 : bits == 1 ? 2 : bits == 2 ? 3 : 0;
        if (s.state == CallSession.CONNECTED) s.callStatus();
        return true;
    }

    /** SIPNotification.Status.MUTE_STATE_*. */
    public int API_IsMuted(int line)
    {
        CallSession s = call(line);
        return s == null ? 0 : s.mute;
    }

    /** Plays a WAV file to the peer of a line, or locally (islocal); any PCM format Java Sound converts. */
    public boolean API_PlaySound(int dest, String file, int a, boolean b, boolean local, boolean ring, int mode, String c, boolean d)
    {
        try
        {
            return API_StreamSoundStream(local ? -3 : dest, mode, new java.io.BufferedInputStream(new java.io.FileInputStream(file)));
        }
        catch (Exception e)
        {
            common.logError(3, "API_PlaySound", e);
            return false;
        }
    }

    /** Sends a sound to the peer of a line (-3: plays it locally): a WAV stream, or 16-bit PCM at 8 kHz. */
    public boolean API_StreamSoundStream(int dest, int mode, InputStream in)
    {
        try
        {
            in.mark(12);
            byte[] head = in.readNBytes(4);
            in.reset();
            byte[] pcm = new String(head, "ISO-8859-1").equals("RIFF")
                ? javax.sound.sampled.AudioSystem.getAudioInputStream(CallSession.PCM, javax.sound.sampled.AudioSystem.getAudioInputStream(in)).readAllBytes()
                : in.readAllBytes();
            in.close();
            return API_StreamSoundBuff(dest, mode, pcm, pcm.length);
        }
        catch (Exception e)
        {
            common.logError(3, "API_StreamSoundStream", e);
            return false;
        }
    }

    public boolean API_StreamSoundBuff(int dest, int mode, byte[] buf, int len)
    {
        CallSession s = dest == -3 ? null : call(dest);
        java.io.ByteArrayOutputStream to = dest == -3 ? localSound : s != null ? s.toPeer : null;
        if (to == null) return false;
        synchronized (to)
        {
            to.write(buf, 0, len);
        }
        return true;
    }

    /** What was played of the calls since the last call, 16-bit PCM at 8 kHz. */
    public byte[] API_GetMedia(int com)
    {
        synchronized (received)
        {
            byte[] media = received.toByteArray();
            received.reset();
            return media;
        }
    }

    public boolean API_SetVolumeIn(int percent)
    {
        common.volumeIn = Math.max(0, percent);
        return true;
    }

    public boolean API_SetVolumeOut(int percent)
    {
        common.volumeOut = Math.max(0, percent);
        return true;
    }

    /** dest 0 the playback, 1 the microphone. */
    public boolean API_SetVolume(int dest, int percent)
    {
        return dest == 1 ? API_SetVolumeIn(percent) : API_SetVolumeOut(percent);
    }

    /** rx the playback, tx the microphone. */
    public boolean API_SetVolume(int dest, int rx, int tx)
    {
        return API_SetVolumeOut(rx) && API_SetVolumeIn(tx);
    }

    public int API_GetVolume(int dest)
    {
        return dest == 1 ? common.volumeIn : common.volumeOut;
    }

    public int API_GetVolume(int dest, int dir)
    {
        return API_GetVolume(dir);
    }

    /** The loudspeaker instead of the earpiece: a desktop plays through the one playback device. */
    public boolean API_SetSpeakerMode(boolean on)
    {
        common.speakerMode = on ? 1 : 0;
        return true;
    }

    /** The Java Sound mixers with a playback or a capture line, by name (or description), one a line. */
    public String API_GetAudioDeviceList(int description)
    {
        StringBuilder list = new StringBuilder();
        for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo())
        {
            javax.sound.sampled.Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(m);
            if (mixer.getSourceLineInfo().length + mixer.getTargetLineInfo().length < 1) continue;
            list.append(list.length() > 0 ? "\r\n" : "").append(description > 0 ? m.getDescription() : m.getName());
        }
        return list.toString();
    }

    /** type 0 the playback device, 1 the microphone; "" the default. */
    public boolean API_SetAudioDevice(int type, String name)
    {
        if (type == 1) recordingDevice = name;
        else playbackDevice = name;
        return true;
    }

    /** With check, only a device Java Sound has is taken. */
    public boolean API_SetAudioDevice(int type, String name, int check)
    {
        if (check > 0 && name.length() > 0 && !("\r\n" + API_GetAudioDeviceList(0) + "\r\n").contains("\r\n" + name + "\r\n")) return false;
        return API_SetAudioDevice(type, name);
    }

    public String API_GetAudioDevice(int type)
    {
        return type == 1 ? recordingDevice : playbackDevice;
    }

    /** Blind transfer: REFER to the target; the call ends when the peer's NOTIFY reports it answered. */
    public boolean API_Transfer(int line, String target)
    {
        CallSession s = call(line);
        return s != null && target.trim().length() > 0 && s.refer(CallManager.uriOf(target, domainCallee.length() > 0 ? domainCallee : domain));
    }

    public boolean API_Conf(String peer)
    {
        return API_ConfEx(-1, peer, true, -1);
    }

    /**
     * A local conference: the connected calls (all with check, else the line's) join it, held ones
     * are resumed, and a peer given is called into it; each line then hears the others mixed in.
     */
    public boolean API_ConfEx(int line, String peer, boolean check, int com)
    {
        CallManager cm = engineForCall();
        if (cm == null) return false;
        synchronized (cm)
        {
            CallSession current = cm.session(line);
            StringBuilder group = new StringBuilder();
            for (CallSession s : cm.lines)
            {
                if (s == null || s.state != CallSession.CONNECTED || !check && s != current) continue;
                s.conference = true;
                if (s.localHold) s.hold(false);
                group.append(group.length() > 0 ? ";" : "").append(s.peerName());
            }
            if (peer.trim().length() > 0)
            {
                if (!API_Call(-1, peer)) return false;
                cm.lines[cm.currentLine].conference = true;
                group.append(group.length() > 0 ? ";" : "").append(cm.lines[cm.currentLine].peerName());
            }
            addNotification("GROUP," + AppSettings.intToString(cm.currentLine) + "," + group);
            return true;
        }
    }

    /** DTMF digits by the DTMF mode setting; false when the line has no call connected. */
    public boolean API_Dtmf(int line, String digits)
    {
        CallSession s = call(line);
        return s != null && s.dtmf(digits);
    }

    /** A SIP INFO in the call's dialog carrying the given header line. */
    public boolean API_Info(int line, String header)
    {
        CallSession s = call(line);
        if (s == null) return false;
        synchronized (mainthread)
        {
            return s.info(header.trim().length() > 0 ? header.trim() + "\r\n" : "", "");
        }
    }

    public String API_VAD()
    {
        return API_VAD(-1);
    }

    /** The voice activity of a call's two sides, also raised as the VAD notification. */
    public String API_VAD(int line)
    {
        CallSession s = call(line);
        if (s == null) return "";
        addNotification("VAD," + s.vad());
        return s.vad();
    }

    /** An RFC 8285 one-byte extension element (ID 1 to 14) on the call's RTP: the value's bytes, big-endian, at least one. */
    public boolean API_RTPHeaderExtension(int line, int id, int value)
    {
        byte[] data = java.math.BigInteger.valueOf(value).toByteArray();
        return rtpExtension(line, id, data.length > 1 && data[0] == 0 ? java.util.Arrays.copyOfRange(data, 1, data.length) : data);
    }

    /** The same with a text value (UTF-8, 1 to 16 bytes); an empty one removes the element. */
    public boolean API_RTPHeaderExtension(int line, int id, String value)
    {
        return rtpExtension(line, id, value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** ED-137 push-to-talk: its PTT type (0 off, 1 on...) in the top three bits of extension element 1. */
    public boolean API_ED137PTT(int line, int mode, int ignore)
    {
        return mode >= 0 && mode < 8 && rtpExtension(line, 1, new byte[] {(byte) (mode << 5)});
    }

    private boolean rtpExtension(int line, int id, byte[] data)
    {
        CallSession s = call(line);
        if (s == null || id < 1 || id > 14 || data.length > 16) return false;
        synchronized (s.rtpExtensions)
        {
            if (data.length < 1) s.rtpExtensions.remove(id);
            else s.rtpExtensions.put(id, data);
        }
        return true;
    }

    /** The RTPSTAT line of a call (packets sent, received, jitter in ms, lost), also raised as a notification. */
    public String API_RTPStat(int line)
    {
        CallSession s = call(line);
        if (s == null) return "";
        String stat = s.rtpStat();
        addNotification(stat);
        return stat;
    }

    // ---------------------------------------------------------------- jobs the core does not carry yet
    // Chat, presence, recording, contacts, files and video: each answers as the
    // wrapper does without a core (false, "", -1 or 0), and logs the call.

    private boolean unsupported(String name)
    {
        common.log(4, "WARNING,not supported yet: " + name);
        return false;
    }

    public void API_MightStop() { unsupported("API_MightStop"); }
    public void SaveAllSettings() { unsupported("SaveAllSettings"); }
    public void API_CheckConnection() { unsupported("API_CheckConnection"); }
    public boolean API_HTTPKeepAlive() { return unsupported("API_HTTPKeepAlive"); }
    public boolean API_NATKeepAlive(String stun) { return unsupported("API_NATKeepAlive"); }
    public boolean API_NeedRatingRequest() { return unsupported("API_NeedRatingRequest"); }
    public boolean API_PeerIsMizu(int line) { return unsupported("API_PeerIsMizu"); }
    public boolean API_ServerIsMizu() { return domain.indexOf(common.serverMarker) >= 0; }
    /** 1 after the watchdog saw the network change, until the stack is restarted; else 0. */
    public int API_ShouldReset() { return common.resetAdvice; }
    /** A reset is advised before a call after a network change or while offline. */
    public boolean API_ShouldResetBeforeCall() { return common.resetAdvice > 0 || common.getOnlineState() == 0; }
    public boolean API_SetSSLContext(SSLContext c) { return unsupported("API_SetSSLContext"); }
    public boolean API_Test() { return unsupported("API_Test"); }
    public boolean API_SetSSID(String ssid) { return unsupported("API_SetSSID"); }
    public boolean API_DelSettings(int what) { return unsupported("API_DelSettings"); }
    public String API_GetConfigHash() { unsupported("API_GetConfigHash"); return ""; }
    public int API_IsEncrypted() { return 0; }
    public String API_GetBindir() { return common.appDir; }
    public String API_GetWorkdir() { return common.userDirectory; }
    public String API_GetAltWorkdir() { return common.altDir; }
    public String API_GetLogPath() { return common.logPath; }
    public boolean API_NewUser(String s) { return unsupported("API_NewUser"); }
    public String API_GetMAC() { unsupported("API_GetMAC"); return ""; }
    public String API_GetDeviceID() { unsupported("API_GetDeviceID"); return ""; }
    public int API_HiddenLine() { return -1; }
    public boolean API_SendChat(String from, String text) { return unsupported("API_SendChat"); }
    public boolean API_SendChat(int line, String to, String text) { return unsupported("API_SendChat"); }
    public boolean API_SendChat(int line, String to, String text, String store) { return unsupported("API_SendChat"); }
    public boolean API_SendChat(int line, String to, String text, String store, int now) { return unsupported("API_SendChat"); }
    public boolean API_SendChatIsComposing(int line, String to) { return unsupported("API_SendChatIsComposing"); }
    public boolean API_SendSIPMessage(int line, String body, String type, String from, String to) { return unsupported("API_SendSIPMessage"); }
    public boolean API_SendSIP(String file) { return unsupported("API_SendSIP"); }
    public String API_GetSIPHeader(int line, String name) { return ""; }
    public boolean API_SetSIPHeader(int line, String header) { return unsupported("API_SetSIPHeader"); }
    public String API_GetSDPField(int line, String name) { return ""; }
    public boolean API_SetSDPField(int line, String field, int overwrite) { return unsupported("API_SetSDPField"); }
    public String API_GetSIPMessage(int line, int cseq, int direction) { return ""; }
    public String API_GetLastRecInvite() { return ""; }
    public String API_GetLastSentInvite() { return ""; }
    public String API_GetLastRecSIPMessage(String cseq) { return ""; }
    public boolean API_SetUUI(int line, String uui, int flags) { return unsupported("API_SetUUI"); }
    public boolean API_SendSMS(int line, String to, String text) { return unsupported("API_SendSMS"); }
    public boolean API_SendSMS(int line, String to, String text, String store, int now) { return unsupported("API_SendSMS"); }
    public boolean API_SendUSSD(int line, String to, String marker) { return unsupported("API_SendUSSD"); }
    public String API_GetPresenceStatus() { return ""; }
    public boolean API_SetPresenceStatus(String status) { return unsupported("API_SetPresenceStatus"); }
    public boolean API_CheckPresence(String peer) { return unsupported("API_CheckPresence"); }
    public boolean API_CheckBLF(String peer) { return unsupported("API_CheckBLF"); }
    public boolean API_DisableBLF(String peer) { return unsupported("API_DisableBLF"); }
    public boolean API_Unsubscribe() { return unsupported("API_Unsubscribe"); }
    public String API_GetContactPresence(String peer) { return ""; }
    public String API_GetContactPresenceStr(String peer) { return ""; }
    public boolean API_CheckVoicemail() { return unsupported("API_CheckVoicemail"); }
    public boolean API_CheckVoicemail(int line) { return unsupported("API_CheckVoicemail"); }
    public boolean API_PushContactlist(String list) { return unsupported("API_PushContactlist"); }
    public boolean API_SetContacts(String list) { return unsupported("API_SetContacts"); }
    public String API_GetContacts() { return ""; }
    public boolean API_AddContact(String c) { return unsupported("API_AddContact"); }
    public boolean API_DelContact(String c) { return unsupported("API_DelContact"); }
    public String API_GetContact(String c) { return ""; }
    public boolean API_SetContact(String c, String v) { return unsupported("API_SetContact"); }
    public boolean API_SetContactPhone(String c, String v) { return unsupported("API_SetContactPhone"); }
    public boolean API_SetContactSIP(String c, String v) { return unsupported("API_SetContactSIP"); }
    public boolean API_SetContactName(String c, String v) { return unsupported("API_SetContactName"); }
    public boolean API_SetContactSpeedDial(String c, String v) { return unsupported("API_SetContactSpeedDial"); }
    public boolean API_SetContactStatus(String c, String v) { return unsupported("API_SetContactStatus"); }
    public String API_GetContactPhone(String c) { return ""; }
    public String API_GetContactSIP(String c) { return ""; }
    public String API_GetContactName(String c) { return ""; }
    public String API_GetContactSpeedDial(String c) { return ""; }
    public boolean API_SetBlacklist(String list) { return unsupported("API_SetBlacklist"); }
    public boolean API_AddToBlacklist(String peer) { return unsupported("API_AddToBlacklist"); }
    public String API_GetBlacklist() { return ""; }
    public boolean API_SetWhitelist(String list) { return unsupported("API_SetWhitelist"); }
    public boolean API_AddToWhitelist(String peer) { return unsupported("API_AddToWhitelist"); }
    public String API_GetWhitelist() { return ""; }
    public boolean API_NumExists() { return unsupported("API_NumExists"); }
    public boolean API_VoiceRecord(int dest, int line, String file) { return unsupported("API_VoiceRecord"); }
    public boolean API_VoiceRecord(int dest, int line, String file, int params) { return unsupported("API_VoiceRecord"); }
    public boolean API_VoiceRecord(int dest, int line) { return unsupported("API_VoiceRecord"); }
    public boolean API_VoiceRecord(int line) { return unsupported("API_VoiceRecord"); }
    public boolean API_VoiceRecord(String file) { return unsupported("API_VoiceRecord"); }
    public boolean API_VoiceRecord() { return unsupported("API_VoiceRecord"); }
    public boolean API_Record(int line) { return unsupported("API_Record"); }
    public String API_GetLastRecFileName() { return ""; }
    public boolean API_RecFiles_Del() { return unsupported("API_RecFiles_Del"); }
    public boolean API_RecFiles_Clear() { return unsupported("API_RecFiles_Clear"); }
    public boolean API_RecFiles_Upload() { return unsupported("API_RecFiles_Upload"); }
    public boolean API_SaveFile(String name, String data) { return unsupported("API_SaveFile"); }
    public boolean API_SaveFileRaw(String name, String data) { return unsupported("API_SaveFileRaw"); }
    public boolean API_SaveFileRemote(String name, String data) { return unsupported("API_SaveFileRemote"); }
    public String API_LoadFile(String name) { return ""; }
    public boolean API_LoadFileRemote(String name) { return unsupported("API_LoadFileRemote"); }
    public String API_LoadFileRemoteSync(String name) { return ""; }
    public String API_HTTPGet(String url) { return ""; }
    public boolean API_HTTPPost(String url, String data) { return unsupported("API_HTTPPost"); }
    public String API_HTTPReq(String url, String data) { return ""; }
    public boolean API_HTTPReqAsync(String url, String data) { return unsupported("API_HTTPReqAsync"); }
    /** The echo test: what the microphone captures is played back locally for ten seconds. */
    public String API_TestEcho(String ref)
    {
        CallManager cm = mainthread;
        if (cm == null) return "Not started";
        cm.echoUntil = System.currentTimeMillis() + 10000;
        cm.startAudio();
        return "OK";
    }
    public boolean API_AddVideo(int line, int localClose, int com) { return unsupported("API_AddVideo"); }
    public boolean API_IsIncomingVideo() { return false; }
    public void API_VideoAccept(int line, int camera, boolean feedback) { unsupported("API_VideoAccept"); }
    public boolean API_VideoDisplayAccept() { return unsupported("API_VideoDisplayAccept"); }
    public String API_VideoGetCodec() { return ""; }
    public String API_VideoGetCointainer() { return ""; }
    public int API_VideoGetPayload() { return -1; }
    public boolean API_StopVideo(int line, int com) { return unsupported("API_StopVideo"); }
    public String API_GetVideoRTPAddrForPlayback() { return ""; }
    public boolean API_SendVideoRTP(int line, byte[] data, int marker) { return unsupported("API_SendVideoRTP"); }
}
