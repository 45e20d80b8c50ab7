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
    /**
     * Set by API_Stop, cleared by API_Start and API_ReStart. API_PollSync stops waiting once it is
     * set.
     */
    boolean terminated = false;
    String statusText = "";

    /**
     * Guarded by its own monitor, which also wakes API_PollSync.
     */
    final LinkedList<String> notifications = new LinkedList<String>();
    SIPNotificationListener listener = null;
    final Hashtable<Integer, Hashtable<String, String>> lineParameters = new Hashtable<Integer, Hashtable<String, String>>();

    /** The CDR of the last call a rating was asked for (API_NeedRatingRequest). */
    String ratedCall = "";
    /** The number the last call dialled (the window's Redial). */
    String lastDialled = "";
    // the audio device: the mixers by name ("" the default)
    String playbackDevice = "";
    String recordingDevice = "";
    /** 16-bit PCM to play locally (API_PlaySound), and what was played of the calls (API_GetMedia). */
    final java.io.ByteArrayOutputStream localSound = new java.io.ByteArrayOutputStream();
    final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
    /** What the presence NOTIFYs said, by peer: open or closed, and the note. */
    final java.util.Map<String, String[]> contactPresence = new java.util.concurrent.ConcurrentHashMap<String, String[]>();

    // ---------------------------------------------------------------- notifications

    /** Queues a notification line for poll and hands it, parsed, to the listener. */
    void addNotification(String line)
    {
        // For "STATUS,-1,x,y" the status text becomes x. The limit of 4 keeps commas after that
        // field out of the split.
        if (line.startsWith("STATUS,-1,")) statusText = line.split(",", 4)[2];
        synchronized (notifications)
        {
            notifications.add(line);
            // Wakes the threads waiting in API_PollSync.
            notifications.notifyAll();
        }
        common.log(5, "EVENT,notification " + line);
        // Read once into a local, so a listener cleared at the same time cannot be null at the
        // call.
        SIPNotificationListener l = listener;
        if (l == null) return;
        try
        {
            // The listener gets the line parsed. A line that does not parse (null) is queued but
            // not handed on.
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
            // The 500 ms timeout rechecks terminated even when no notify comes.
            while (notifications.isEmpty() && !terminated)
            {
                try
                {
                    notifications.wait(500);
                }
                catch (InterruptedException e)
                {
                    // When interrupted, whatever is queued is returned, possibly "".
                    break;
                }
            }
            // API_Poll takes the monitor already held, so no line can be queued between the wait
            // and the drain.
            return API_Poll(all);
        }
    }

    public SIPNotification API_GetNotification()
    {
        String line;
        synchronized (notifications)
        {
            // Takes only the oldest line, which API_Poll will then no longer return.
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
        // Clearing terminated lets API_PollSync wait again.
        terminated = false;
        common.startTick = AppSettings.now();
        addNotification("START,api");
    }

    /** Opens the transport and starts the engine thread. */
    public synchronized boolean API_StartStack()
    {
        // A second call while the engine runs changes nothing and answers true.
        if (mainthread != null) return true;
        // API_Start runs only when the API was never started (startTick 0).
        if (common.startTick == 0) API_Start();
        // The parameters go first: the log level, NAT check and engine all read the values set
        // here.
        applyParameters();
        common.applyLogLevel(); // opens the log file in logpath
        // The NAT check runs before the transport opens, because the transport opens on the port
        // it checked.
        checkNat();
        CallManager cm = new CallManager(this);
        // On failure mainthread stays null, so a later call tries again.
        if (!cm.open()) return false;
        mainthread = cm;
        // The window shares the same engine.
        if (common.phone != null) common.phone.mainthread = cm;
        cm.start();
        checkThread = new QuariViaCheckThread(common);
        // A daemon, so the watchdog alone does not keep the JVM running.
        checkThread.setDaemon(true);
        checkThread.start();
        new webcamlister(common).start();
        addNotification("START,sip");
        return true;
    }

    /**
     * With NAT detection on (usestun) over UDP, the NAT check runs before the transport opens on the
     * port it checked; waitforstun bounds the wait (10 s when unset).
     */
    void checkNat()
    {
        // Cleared first, so a NAT result from an earlier start never survives a start that skips
        // or fails the check.
        common.extAddress = "";
        common.extPort = 0;
        common.natMatch = 0;
        common.natFailed = false;
        // No check when usestun is below 1 or the transport is TCP (mode 1).
        if (AppSettings.useStun < 1 || common.transportMode == 1) return;
        NatChecker nc = new NatChecker(common);
        common.natCheckThread = nc;
        nc.start();
        try
        {
            // Bounded wait, e.g. waitforstun 3000 waits at most 3 s. The checker is terminated
            // afterwards whether or not it finished.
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
        // Only an account that is registered now registers again.
        if (cm != null && cm.registered) cm.register(regExpires());
    }

    /** Unregisters (unless API_NoUnregister was called) and stops the engine thread. */
    public void API_Stop(boolean keepP2pPorts)
    {
        // Kept in a local because mainthread is cleared below.
        CallManager cm = mainthread;
        if (checkThread != null) checkThread.cancel();
        checkThread = null;
        if (cm != null)
        {
            // After API_NoUnregister the engine stops without unregistering. The flag stays set in
            // this class once set.
            cm.shutdown(!noUnregister);
            mainthread = null;
            if (common.phone != null) common.phone.mainthread = null;
            addNotification("STOP,sip");
        }
        // Set after the engine is down. The STOP,api notification below wakes API_PollSync, which
        // then returns.
        terminated = true;
        addNotification("STOP,api");
    }

    public boolean API_ReStart()
    {
        API_Stop(false);
        // API_Stop set terminated; clearing it lets pollers wait again. resetAdvice 0 also ends
        // the reset advice of API_ShouldReset.
        terminated = false;
        common.resetAdvice = 0;
        // Registers again only when a user name is set.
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
            // join(0) waits without limit, so API_WaitFor() blocks until the engine ends.
            cm.join(ms);
        }
        catch (InterruptedException e) {}
        // An interrupted wait still answers whether the engine has ended.
        return !cm.isAlive();
    }

    public boolean API_IsTerminated()
    {
        return terminated;
    }

    /** The transport and register settings from the parameters (API, command line or config). */
    void applyParameters()
    {
        // Each setting falls back to its current value, so a name not given keeps what it had.
        // This runs again on every API_SetParameter.
        common.logLevel = common.getInt("loglevel", common.logLevel);
        common.logPolling = common.getInt("logpolling", common.logPolling);
        common.signalingPort = common.getInt("signalingport", common.signalingPort);
        String t = common.getString("transport", "").trim().toLowerCase(AppSettings.caseLocale);
        // Any other transport value leaves transportMode as it was.
        if (t.equals("udp")) common.transportMode = 0;
        else if (t.equals("tcp")) common.transportMode = 1;
        common.registerInterval = common.getLong("registerinterval", common.registerInterval);
        common.dtmfMode = common.getInt("dtmfmode", common.dtmfMode);
        common.vad = common.getInt("vad", common.vad);
        // "mediaencryption" wins over "mediaenc" when both are set.
        common.mediaEnc = common.getInt("mediaencryption", common.getInt("mediaenc", common.mediaEnc));
        common.strictSrtp = common.getInt("strictsrtp", common.strictSrtp);
        common.permissiveSrtpDecode = common.getInt("permissivesrtpdecode", common.permissiveSrtpDecode);
        common.srtpSuite = common.getString("srtp_suite", common.srtpSuite);
        // lasthasfcm is read only while pushSupportLevel is still -5.
        if (AppSettings.pushSupportLevel == -5) AppSettings.pushSupportLevel = common.getInt("lasthasfcm", AppSettings.pushSupportLevel);
        AppSettings.ims3gppSms = common.getInt("ims3gpp_sms", AppSettings.ims3gppSms);
        AppSettings.ims3gppSmsMultipart = common.getInt("ims3gpp_sms_multipart", AppSettings.ims3gppSmsMultipart);
        AppSettings.ims3gppSmsc = common.getString("ims3gpp_smsc", AppSettings.ims3gppSmsc);
        AppSettings.ims3gppUssd = common.getInt("ims3gpp_ussd", AppSettings.ims3gppUssd);
        common.blacklist = common.getString("blacklist", common.blacklist).trim();
        common.whitelist = common.getString("whitelist", common.whitelist).trim();
        AppSettings.useStun = common.getInt("usestun", AppSettings.useStun);
        AppSettings.stunServer = common.getString("stunserver", AppSettings.stunServer).trim();
        AppSettings.stunServer2 = common.getString("stunserver2", AppSettings.stunServer2).trim();
        AppSettings.natType = common.getInt("nattype", AppSettings.natType);
        // the files, recording, SIPREC, log, tunnel, TLS and presence settings, as ConfigLoader reads them for the window
        common.httpAddr = common.getString("http_addr", common.httpAddr).trim();
        common.ftpAddr = common.getString("ftp_addr", common.ftpAddr).trim();
        common.voiceRecFtpAddr = common.getString("voicerecftp_addr", common.voiceRecFtpAddr).trim();
        common.voiceRecHttpAddr = common.getString("voicerechttp_addr", common.voiceRecHttpAddr).trim();
        common.voiceRecFileNamePrefix = common.getString("voicerecfilenameprefix", common.voiceRecFileNamePrefix);
        common.uploadRetryMode = common.getInt("uploadretry", common.uploadRetryMode);
        common.keepRecFiles = common.getInt("keeprecfiles", common.keepRecFiles);
        common.httpUploadMode = common.getInt("httpuploadmode", common.httpUploadMode);
        // 2 is lowered to 1 below the licence's timeout, as ConfigLoader does
        common.siprecSrc = Math.min(1, common.getInt("siprec_src", common.siprecSrc));
        common.siprecSrs = Math.min(1, common.getInt("siprec_srs", common.siprecSrs));
        common.siprecSrsUri = common.getString("siprec_srs_uri", common.siprecSrsUri);
        // The log path is normalized as a folder and then expanded.
        common.logPath = common.expandPath(common.normalizeDir(common.getString("logpath", common.logPath)));
        // The default follows the log level: above 4 on, below 2 off, else the current value. With
        // loglevel 5 and no canlogtofile, the file log is on.
        common.logToFile = common.getInt("canlogtofile", common.logLevel > 4 ? 1 : common.logLevel < 2 ? 0 : common.logToFile);
        AppSettings.logToConsole = common.getInt("logtoconsole", AppSettings.logToConsole);
        AppSettings.tunnelUse = common.getInt("usetunneling", AppSettings.tunnelUse);
        AppSettings.tunnelServerAddress = common.getString("tunnelserveraddress", AppSettings.tunnelServerAddress).trim();
        common.autoTransportUdp = common.getBoolean("autotransport_udp", common.autoTransportUdp);
        common.autoTransportTcpDirect = common.getBoolean("autotransport_tcpdirect", common.autoTransportTcpDirect);
        common.autoTransportTcpDirect2 = common.getBoolean("autotransport_tcpdirect2", common.autoTransportTcpDirect2);
        common.autoTransportTcpProxy = common.getBoolean("autotransport_tcpproxy", common.autoTransportTcpProxy);
        common.autoTransportTcpProxySocks = common.getBoolean("autotransport_tcpproxysocks", common.autoTransportTcpProxySocks);
        common.autoTransportTcpRemoteProxySocks = common.getBoolean("autotransport_tcpremoteproxysocks", common.autoTransportTcpRemoteProxySocks);
        common.autoTransportRemoteProxyConnect = common.getBoolean("autotransport_remoteproxyconnect", common.autoTransportRemoteProxyConnect);
        common.autoTransportTls = common.getBoolean("autotransport_tls", common.autoTransportTls); // TunnelThread keeps it behind the licence gate
        common.autoTransportRemoteTunnel = common.getBoolean("autotransport_remotetunnel", common.autoTransportRemoteTunnel);
        common.autoTransportProxyConnect = common.getBoolean("autotransport_proxyconnect", common.autoTransportProxyConnect);
        AppSettings.autoTransportHttp = common.getBoolean("autotransport_http", AppSettings.autoTransportHttp);
        common.proxyUsername = common.getString("proxyusername", common.proxyUsername).trim();
        common.proxyPassword = common.getString("proxypassword", common.proxyPassword).trim();
        common.tlsClientCertFile = common.getString("tlsclientcertfile", common.tlsClientCertFile);
        common.tlsClientCertPass = common.getString("tlsclientcertpass", common.tlsClientCertPass);
        common.tlsClientCertType = common.getString("tlsclientcerttype", common.tlsClientCertType);
        common.tlsVersion = common.getString("tlsversion", common.tlsVersion).trim();
        common.tlsPolicy = common.getInt("tlspolicy", common.tlsPolicy);
        common.enablePresenceSip = common.getInt("enablepresencesip", common.enablePresenceSip);
    }

    // ---------------------------------------------------------------- credentials and registration

    public boolean API_SetCredentials(String pwd, String user, String dom)
    {
        password = pwd;
        // A new plain password drops the MD5 hash, so the old HA1 is not sent with it.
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
            // Set before the call, because the overload called does not touch authUsername.
            authUsername = p.GetFieldAuthusername();
            return API_SetCredentials(p.GetFieldPwd(), p.GetFieldUsername(), p.GetFieldServer(), p.GetFieldDisplayname(), "");
        }
        authUsername = common.getString("authusername", "");
        // The proxy is taken only on the parameter path; the window path keeps the current one.
        proxy = common.getString("proxyaddress", proxy);
        return API_SetCredentials(common.getString("password", ""), common.getString("username", ""),
            common.getString("serveraddress", ""), common.getString("displayname", ""), "");
    }

    /** md5pwd is MD5(username:realm:password), so the password itself is not kept. */
    public boolean API_SetCredentialsMD5(String md5pwd, String user, String nonce, String dom)
    {
        // API_SetCredentials clears md5Password, so the hash must be set after it.
        API_SetCredentials("", user, dom);
        // Kept trimmed and lower case.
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
        // True when either differs; the comparison is case sensitive.
        return !user.equals(username) || !dom.equals(domain);
    }

    public void API_NoUnregister()
    {
        noUnregister = true;
    }

    public boolean API_Register(String pwd, String dom, String prx, String callee, String user, boolean asyncDns)
    {
        // An empty user keeps the current user name; the display name is kept as well.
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
        // Loads the credentials only when neither user nor domain is set.
        if (username.length() < 1 && domain.length() < 1) API_SetCredentials();
        if (!API_StartStack()) return false;
        // The account is copied into the engine on every register, so changes since the last one
        // take effect.
        account(mainthread);
        return mainthread.register(regExpires());
    }

    int regExpires()
    {
        // registerinterval 0 or below gives 3600 s.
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
        // An empty user, or the account's own, unregisters the engine itself.
        if (user.length() < 1 || user.equals(username)) return cm.register(0);
        // Any other user name goes through a separate probe engine with the account's password,
        // domain and proxy.
        CallManager other = probe(user, authUser, password, domain, proxy);
        if (other == null) return false;
        other.register(0);
        waitForRegistration(other);
        other.shutdown(false);
        // True only when the probe ended in regState 3, the state API_IsRegisteredEx reports as
        // REGISTER_STATE_UNREGISTERED.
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
            case 0: return SIPNotification.Status.REGISTER_STATE_WORKING_UNKNOWN;
            case 1: return SIPNotification.Status.REGISTER_STATE_YES;
            case 2: return SIPNotification.Status.REGISTER_STATE_FAILED;
            case 3: return SIPNotification.Status.REGISTER_STATE_UNREGISTERED;
            // Any state other than 0 to 3 depends on whether a user name is set.
            default: return username.length() > 0 ? SIPNotification.Status.REGISTER_STATE_UNKNOWN : SIPNotification.Status.REGISTER_STATE_NOTNEEDED;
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
        // 7 is reported as failed and 2 as registered, as API_GetAccountRegStateString maps them.
        if (cm == null) return 7;
        // The probe registers for 60 s only.
        cm.register(60);
        waitForRegistration(cm);
        int state = cm.regState == 1 ? 2 : 7;
        // Unregisters only when the probe did register.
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
        // The probe flag is set before the engine opens and starts.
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
        // Waits 20 ms, then up to 700 × 50 ms = 35 s while a registration is pending. It returns
        // either way; callers read regState.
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
        // Only a line below 1 has status text; any other line gives "".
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
        // Splits at CRLF, LF or CR. A line without '=', or starting with it, is skipped.
        for (String line : text.split("\r\n|\n|\r"))
        {
            int i = line.indexOf('=');
            // The call comes before && ok, so a failed line does not stop the lines after it. The
            // answer is false when any line failed.
            if (i > 0) ok = API_SetParameter(line.substring(0, i).trim(), line.substring(i + 1).trim()) && ok;
        }
        return ok;
    }

    /** An API parameter wins over the command line and the config file. */
    public boolean API_SetParameter(String name, String value)
    {
        if (name == null || name.trim().length() < 1) return false;
        // The override is recorded first, then the value is set, then every setting is re-read.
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
        // Names are stored through AppSettings.key, as API_GetLineParameter looks them up.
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
        // A line without its own value falls back to the global parameter.
        return v != null ? v : API_GetParameter(name);
    }

    // ---------------------------------------------------------------- OPTIONS

    public boolean API_CapabilityRequest(String dest, String from)
    {
        if (!API_StartStack()) return false;
        // An engine without a domain gets the account copied in first.
        if (mainthread.domain.length() < 1) account(mainthread);
        // A bare address gets "sip:"; a sip: or sips: URI is kept as it is.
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
        // The account is copied only into an engine with no user yet; API_Register copies it every
        // time.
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
            // Lines are searched from index 1, so index 0 is skipped.
            for (int i = 1; i < cm.lines.length; i++)
            {
                CallSession s = cm.lines[i];
                // With a line below 1, the lowest-numbered ringing line is taken.
                if (s != null && s.state == CallSession.INCOMING && (line < 1 || i == line)) return s;
            }
        }
        return null;
    }

    public boolean API_Call(int line, String number)
    {
        CallManager cm = engineForCall();
        // A blank number is not remembered for Redial. A number is remembered even when the call
        // fails.
        if (number.trim().length() > 0) lastDialled = number;
        // domainCallee, when set, is used instead of the account's domain.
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
        // A line below 1 means the current line only; API_Accept takes any ringing line instead.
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
        // The first standalone three-digit code from 300 to 699 is used: "code=603" gives 603
        // Decline. "4860" gives no match, so 486 is sent.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b([3-6]\\d\\d)\\b").matcher(params);
        int code = m.find() ? AppSettings.parseInt(m.group(1), 486) : 486;
        // Codes other than 486, 603 and 480 are sent with reason "Rejected".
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
        // Without a ringing call or a target, nothing is sent.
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
            // A finished call counts as no line: -1.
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
        // 0 and lines beyond the engine's lines are refused. Each change raises a LINE
        // notification.
        if (cm == null || line < 1 || line >= cm.lines.length) return false;
        cm.currentLine = line;
        addNotification("LINE," + AppSettings.intToString(line));
        return true;
    }

    public boolean API_SetLineEx(String callId)
    {
        // An unknown Call-ID gives -1, which API_SetLine refuses.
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
        // A connected call wins over one being set up.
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
        // The text after the last comma of that CDR line.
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
        // The line's last STATUS line, parsed back to get its number.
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
        // Outgoing calls and source 0 use the peer address. An empty header also falls back to it.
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
        // Toggles the local hold.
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
        // The stored mute state maps to bits, 1 for playback and 2 for microphone: 0↔0, 2↔1, 3↔2,
        // 4↔3. With mute 2, muting com 2 gives bits 3, stored as 4; then unmuting com 1 gives bits
        // 2, stored as 3.
        int bits = (s.mute == 4 ? 3 : s.mute == 2 ? 1 : s.mute == 3 ? 2 : 0);
        int dir = com == 1 || com == 2 ? com : 3;
        bits = mute ? bits | dir : bits & ~dir;
        s.mute = bits == 3 ? 4 : bits == 1 ? 2 : bits == 2 ? 3 : 0;
        // The state is stored either way; only a connected call reports it with a STATUS.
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
            // Local play maps to dest -3. The buffered stream gives the mark and reset the next
            // method needs.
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
            // The stream must support mark. Only the first 4 bytes are read, within the mark limit
            // of 12.
            in.mark(12);
            byte[] head = in.readNBytes(4);
            in.reset();
            // "RIFF" at the start means a WAV, converted to CallSession.PCM. Any other data is
            // taken as raw PCM.
            byte[] pcm = new String(head, "ISO-8859-1").equals("RIFF")
                ? javax.sound.sampled.AudioSystem.getAudioInputStream(CallSession.PCM, javax.sound.sampled.AudioSystem.getAudioInputStream(in)).readAllBytes()
                : in.readAllBytes();
            // The stream is closed here on success.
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
        // -3 writes to the local sound. Any other dest writes to the line's call, and false is
        // returned without one.
        java.io.ByteArrayOutputStream to = dest == -3 ? localSound : s != null ? s.toPeer : null;
        if (to == null) return false;
        synchronized (to)
        {
            // Appended, so sounds sent one after another queue up.
            to.write(buf, 0, len);
        }
        return true;
    }

    /** What was played of the calls since the last call, 16-bit PCM at 8 kHz. */
    public byte[] API_GetMedia(int com)
    {
        synchronized (received)
        {
            // Read and reset under one lock, so each byte is returned once.
            byte[] media = received.toByteArray();
            received.reset();
            return media;
        }
    }

    public boolean API_SetVolumeIn(int percent)
    {
        // Negative values become 0; there is no upper limit.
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
        // dir picks the device: 1 the microphone, any other value the playback.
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
            // Mixers without any playback or capture line are left out.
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
        // CRLF on both sides makes only a whole name match: "Out" does not match "Out 2". Names,
        // not descriptions, are compared, case sensitive. An empty name, the default, always
        // passes.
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
        // An empty target is refused; domainCallee is preferred over the domain.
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
        // The engine's lock is held through API_Call below, so the conference's lines cannot
        // change meanwhile.
        synchronized (cm)
        {
            CallSession current = cm.session(line);
            StringBuilder group = new StringBuilder();
            for (CallSession s : cm.lines)
            {
                // Without check, only the line's own call joins.
                if (s == null || s.state != CallSession.CONNECTED || !check && s != current) continue;
                s.conference = true;
                if (s.localHold) s.hold(false);
                group.append(group.length() > 0 ? ";" : "").append(s.peerName());
            }
            if (peer.trim().length() > 0)
            {
                // The call just placed is taken to be on the current line.
                if (!API_Call(-1, peer)) return false;
                cm.lines[cm.currentLine].conference = true;
                group.append(group.length() > 0 ? ";" : "").append(cm.lines[cm.currentLine].peerName());
            }
            // The notification is "GROUP,line,peer;peer;...", with the current line.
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
        // INFO under the engine's lock. A blank header sends no extra header line.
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
        // toByteArray is signed, so 255 gives 00 FF; the leading 00 is dropped, giving FF. 256
        // gives 01 00, and 0 stays the single byte 00.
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
        // Mode 0 to 7 only. Mode 1 gives the byte 0x20.
        return mode >= 0 && mode < 8 && rtpExtension(line, 1, new byte[] {(byte) (mode << 5)});
    }

    private boolean rtpExtension(int line, int id, byte[] data)
    {
        CallSession s = call(line);
        // ID 1 to 14 and at most 16 bytes; anything else changes nothing and answers false.
        if (s == null || id < 1 || id > 14 || data.length > 16) return false;
        synchronized (s.rtpExtensions)
        {
            // Empty data removes the element.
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
        // The same line is queued as a notification.
        addNotification(stat);
        return stat;
    }

    // ---------------------------------------------------------------- jobs the core does not carry yet
    // Video: each answers as the
    // wrapper does without a core (false, "", -1 or 0), and logs the call.

    private boolean unsupported(String name)
    {
        // Always false, after a level-4 warning.
        common.log(4, "WARNING,not supported yet: " + name);
        return false;
    }

    /** The application may be stopped soon: the log file is flushed and all settings saved for the next start. */
    public void API_MightStop()
    {
        common.log(3, "EVENT,might stop");
        try
        {
            // A failed flush is ignored so the settings are still saved.
            if (common.logFileWriter != null) common.logFileWriter.flush();
        }
        catch (Exception e) {}
        SaveAllSettings();
    }

    /** Saves the account and every parameter given through the API or the command line, for the next start. */
    public void SaveAllSettings()
    {
        // The window saves its own fields. The account below is written only without a window and
        // with a user name set.
        if (common.phone != null) common.phone.SaveSettings();
        String[] account = {"serveraddress", domain, "username", username, "password", password, "authusername", authUsername, "displayname", displayName};
        for (int i = 0; common.phone == null && username.length() > 0 && i < account.length; i += 2) common.setString(account[i], account[i + 1]);
        // Iterates a copy of the overrides.
        for (java.util.Map.Entry<String, String> e : new Hashtable<String, String>(common.overrides).entrySet()) common.setString(e.getKey(), e.getValue());
    }

    /** Unless the account was unregistered: opens the transport again when it is down, and registers (a refresh when all looks up). */
    public void API_CheckConnection()
    {
        CallManager cm = mainthread;
        if (cm == null || username.length() < 1) return;
        synchronized (cm)
        {
            // Does nothing after an explicit unregister (regState 3), or while a registration is
            // pending on an open socket.
            if (cm.regState == 3 || cm.socketOpen() && cm.regPending) return;
            // the server may have lost the binding while all looks up here
            if (!cm.socketOpen() || !cm.registered) common.log(3, "EVENT,connection down: registering again");
            // The transport is reopened before the register is sent.
            if (!cm.socketOpen()) cm.open();
            cm.register(regExpires());
        }
    }
    /** A keep-alive over the tunnel (HTTP and the other tunnel transports); false when no tunnel runs. */
    public boolean API_HTTPKeepAlive()
    {
        CallManager cm = mainthread;
        // The tunnel must exist and have been acked.
        if (cm == null || cm.tunnel == null || !cm.tunnel.acked) return false;
        cm.tunnel.sendKeepAlive();
        return true;
    }

    /** Keeps the NAT binding of the SIP port open: an RFC 5626 CRLF keep-alive to the server given (host:port), else to the SIP server. */
    public boolean API_NATKeepAlive(String stun)
    {
        CallManager cm = mainthread;
        // A double CRLF. Without a target it goes to the SIP server.
        return cm != null && cm.send("\r\n\r\n", stun == null || stun.trim().length() < 1 ? null : stun.trim());
    }

    /** True once for each call that was connected and has ended: the user may be asked to rate it. */
    public boolean API_NeedRatingRequest()
    {
        CallManager cm = mainthread;
        String cdr = cm == null ? "" : cm.lastCallDetails;
        // Each CDR answers true at most once: the one last asked about gives false.
        if (cdr.length() < 1 || cdr.equals(ratedCall)) return false;
        ratedCall = cdr;
        // True unless the CDR's eighth field is "0".
        return !cdr.split(",")[7].equals("0");
    }

    /** Whether the peer of a line's call is on the vendor's domain, compared with serverMarker as ConfigLoader compares the server. */
    public boolean API_PeerIsMizu(int line)
    {
        CallSession s = call(line);
        // A substring match of serverMarker in the peer's address and target.
        return s != null && (s.remoteAddr + s.remoteTarget).indexOf(common.serverMarker) >= 0;
    }
    public boolean API_ServerIsMizu() { return domain.indexOf(common.serverMarker) >= 0; }
    /** 1 after the watchdog saw the network change, until the stack is restarted; else 0. */
    public int API_ShouldReset() { return common.resetAdvice; }
    /** A reset is advised before a call after a network change or while offline. */
    public boolean API_ShouldResetBeforeCall() { return common.resetAdvice > 0 || common.getOnlineState() == 0; }
    /** The SSL context TLS takes instead of the one it builds from the settings. */
    public boolean API_SetSSLContext(SSLContext c)
    {
        common.sslContext = c;
        return true;
    }

    /** A self test, logged: whether the engine runs with its transport open. */
    public boolean API_Test()
    {
        CallManager cm = mainthread;
        boolean ok = cm != null && cm.isAlive() && cm.socketOpen();
        common.log(2, "EVENT,test: engine " + (ok ? "running" : "not running") + ", " + API_GetGlobalStatus());
        return ok;
    }

    /** The Wi-Fi network the device is on: the value the ssidcode setting is compared with, as ConfigLoader does. */
    public boolean API_SetSSID(String ssid)
    {
        AppSettings.ssidCodeValue = ssid == null ? "" : ssid.trim();
        // ssidMatched is only set to 1 here, on a case-insensitive match, and never cleared here.
        if (AppSettings.ssidCodeValue.length() > 0 && common.getString("ssidcode", "").trim().equalsIgnoreCase(AppSettings.ssidCodeValue)) AppSettings.ssidMatched = 1;
        common.log(5, "EVENT,ssid " + AppSettings.ssidCodeValue);
        return true;
    }

    /** Removes the saved settings, so the next start has none of them. */
    public boolean API_DelSettings(int what)
    {
        common.reset(true, true, what);
        return true;
    }

    /** MD5 of the configuration in effect (the config file's and the given parameters, sorted): it changes when they do. */
    public String API_GetConfigHash()
    {
        java.util.TreeMap<String, String> all = new java.util.TreeMap<String, String>(common.configSettings);
        all.putAll(common.overrides);
        // The TreeMap sorts by name, so the hash does not depend on insertion order. Overrides
        // replace config values of the same name.
        return CallManager.md5(all.toString());
    }

    /** 1 when the current call's media goes as SRTP, else 0. */
    public int API_IsEncrypted()
    {
        CallSession s = call(-1);
        // Only the current call is checked.
        return s != null && s.srtpOut != null ? 1 : 0;
    }

    /** The program's folder: appDir when set, else the folder of its jar or classes. */
    public String API_GetBindir()
    {
        if (common.appDir.length() > 0) return common.appDir;
        try
        {
            java.io.File f = new java.io.File(SipCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A jar gives its folder and a classes folder gives itself, with a trailing separator.
            return (f.isFile() ? f.getParentFile() : f).getPath() + java.io.File.separator;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /** The folder of the saved settings, made when it is missing. */
    public String API_GetWorkdir()
    {
        common.ensureDir(common.userDirectory);
        return common.userDirectory;
    }

    public String API_GetAltWorkdir() { return common.altDir; }

    /** The folder of the log file: logPath, or the working directory when it is not set. */
    public String API_GetLogPath()
    {
        return common.logPath.length() > 0 ? common.logPath : System.getProperty("user.dir") + java.io.File.separator;
    }

    /** A new user of this device: the device ID becomes the uuid given (a new one when empty), saved, and the account is cleared. */
    public boolean API_NewUser(String uuid)
    {
        // A blank uuid gets a random one.
        common.rDeviceId = uuid == null || uuid.trim().length() < 1 ? java.util.UUID.randomUUID().toString() : uuid.trim();
        common.setString("rdeviceid", common.rDeviceId);
        return API_ClearCredentials();
    }

    /** The hardware address of the first network interface that is up and has one, as aa:bb:cc:dd:ee:ff; "" when none has. */
    public String API_GetMAC()
    {
        try
        {
            for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
            {
                byte[] mac = n.getHardwareAddress();
                // Skips loopback, down interfaces, and those without a MAC or with one shorter
                // than 6 bytes. The first in enumeration order wins.
                if (mac == null || mac.length < 6 || n.isLoopback() || !n.isUp()) continue;
                StringBuilder s = new StringBuilder();
                // %02x on a byte gives two digits even for negative bytes: -1 gives "ff".
                for (byte b : mac) s.append(s.length() > 0 ? ":" : "").append(String.format("%02x", b));
                return s.toString();
            }
        }
        catch (Exception e)
        {
            common.logError(4, "MAC address", e);
        }
        return "";
    }

    /** The device ID: the rdeviceid setting, else one made now and saved for the next starts. */
    public String API_GetDeviceID()
    {
        if (common.rDeviceId.length() < 1) common.rDeviceId = common.getString("rdeviceid", "").trim();
        // Made once and saved, so later starts keep it.
        if (common.rDeviceId.length() < 1) common.setString("rdeviceid", common.rDeviceId = java.util.UUID.randomUUID().toString());
        return common.rDeviceId;
    }

    /** The line of a call that rings in hidden from the user (ignored), -1 when there is none. */
    public int API_HiddenLine()
    {
        CallManager cm = mainthread;
        if (cm == null) return -1;
        synchronized (cm)
        {
            // Only a call that is ignored and still ringing counts.
            for (CallSession s : cm.lines) if (s != null && s.ignored && s.state == CallSession.INCOMING) return s.line;
        }
        return -1;
    }
    public boolean API_SendChat(String to, String text) { return API_SendChat(-1, to, text); }
    public boolean API_SendChat(int line, String to, String text) { return API_SendChat(line, to, text, "", 0); }
    public boolean API_SendChat(int line, String to, String text, String store) { return API_SendChat(line, to, text, store, 0); }

    /** A chat message: SIP MESSAGE in text/plain to a number on the domain or a sip: URI; its answer gives the CHATREPORT. */
    public boolean API_SendChat(int line, String to, String text, String store, int now)
    {
        return message(line, to, "chat", "text/plain;charset=UTF-8", text);
    }

    /** RFC 3994: the peer is told that a message is being typed. */
    public boolean API_SendChatIsComposing(int line, String to)
    {
        return message(line, to, "composing", "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n");
    }

    /** A MESSAGE with any body and type (text/plain when none), to the line's peer when no address is given. */
    public boolean API_SendSIPMessage(int line, String body, String type, String from, String to)
    {
        CallSession s = call(line);
        // Without an address and without a call the target is "", so nothing is sent.
        CallManager.Dialog d = dialog("MESSAGE", to.length() > 0 ? to : s != null ? CallSession.addrUri(s.remoteAddr) : "", "message", line);
        if (d == null) return false;
        d.type = type.length() > 0 ? type : "text/plain;charset=UTF-8";
        d.body = body;
        if (from.length() > 0) d.from = CallManager.uriOf(from, domain);
        return mainthread.request(d);
    }

    private boolean message(int line, String to, String kind, String type, String body)
    {
        CallManager.Dialog d = dialog("MESSAGE", to, kind, line);
        if (d == null) return false;
        d.type = type;
        d.body = body;
        return mainthread.request(d);
    }

    /** A request outside the calls to a number on the domain or a sip: URI; null with no target or no engine. */
    private CallManager.Dialog dialog(String method, String to, String kind, int line)
    {
        // An empty target, or an engine that cannot start, gives null.
        if (to.trim().length() < 1 || engineForCall() == null) return null;
        String uri = CallManager.uriOf(to, domainCallee.length() > 0 ? domainCallee : domain);
        return new CallManager.Dialog(method, uri, kind, CallSession.userOf(uri), line);
    }

    /** A raw SIP message, the text of a file (or the text given), sent to the server. */
    public boolean API_SendSIP(String file)
    {
        CallManager cm = engineForCall();
        if (cm == null) return false;
        String text = file;
        try
        {
            // The text of the file when it exists, else the argument itself.
            if (common.fileExists(file)) text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), java.nio.charset.StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            common.logError(3, "API_SendSIP", e);
            return false;
        }
        // Bare LF becomes CRLF; an existing CRLF is kept.
        return cm.send(text.replaceAll("\r?\n", "\r\n"));
    }

    /** A header of the last message received on the line (of any, with no call there). */
    public String API_GetSIPHeader(int line, String name)
    {
        return CallManager.header(findMessage("< ", LineToCallID(line), "", ""), name);
    }

    /** A header line ("Name: value") for the requests sent from now on; an empty value removes the header of that name. */
    public boolean API_SetSIPHeader(int line, String header)
    {
        CallManager cm = engineForCall();
        int colon = header.indexOf(':');
        // A header without a name before its ':' is refused.
        if (cm == null || colon < 1) return false;
        String name = header.substring(0, colon).trim();
        // Earlier lines of that name are removed, case insensitive, and the name is quoted so
        // regex characters match literally. An empty value only removes.
        cm.extraHeaders = cm.extraHeaders.replaceAll("(?im)^" + java.util.regex.Pattern.quote(name) + ":.*\r\n", "")
            + (header.substring(colon + 1).trim().length() > 0 ? name + ": " + header.substring(colon + 1).trim() + "\r\n" : "");
        return true;
    }

    /** A field of the peer's last SDP on the line: the rest of its first line starting with name= (or with name, when it holds '='). */
    public String API_GetSDPField(int line, String name)
    {
        // Only a received message whose text or body starts "v=", i.e. an SDP.
        String sdp = CallManager.body(findMessage("< ", LineToCallID(line), "", "v="));
        // "m" looks for "m="; "a=rtpmap" is used as it is. With "m", "m=audio 4000 RTP/AVP 0"
        // gives "audio 4000 RTP/AVP 0".
        String prefix = name.indexOf('=') > 0 ? name : name + "=";
        for (String l : sdp.split("\r\n")) if (l.startsWith(prefix)) return l.substring(prefix.length());
        return "";
    }

    /** A line for the local SDP: it replaces the line of the same name (up to ':') when told to overwrite, else is added. */
    public boolean API_SetSDPField(int line, String field, int overwrite)
    {
        CallManager cm = engineForCall();
        // The field must have '=' second, like "a=...".
        if (cm == null || field.indexOf('=') != 1) return false;
        cm.sdpFields.put(field.trim(), overwrite > 0);
        return true;
    }

    /** A message of the line's call with that CSeq number (below 1 any); direction 0 received, 1 sent, else either. */
    public String API_GetSIPMessage(int line, int cseq, int direction)
    {
        // The CSeq number also matches "CSeq: 2 INVITE", since findMessage accepts the number
        // followed by a space.
        return findMessage(direction == 0 ? "< " : direction == 1 ? "> " : "", LineToCallID(line), cseq > 0 ? AppSettings.intToString(cseq) : "", "");
    }

    public String API_GetLastRecInvite() { return findMessage("< ", "", "", "INVITE "); }
    public String API_GetLastSentInvite() { return findMessage("> ", "", "", "INVITE "); }
    public String API_GetLastRecSIPMessage(String cseq) { return findMessage("< ", "", cseq.trim(), ""); }

    /** The newest message kept: sent ("> ") or received ("< "), of a Call-ID, with a CSeq (number, or number and method), starting so or with a body starting so ("" any). */
    private String findMessage(String direction, String callId, String cseq, String start)
    {
        CallManager cm = mainthread;
        if (cm == null) return "";
        synchronized (cm)
        {
            // Newest first.
            for (java.util.Iterator<String> i = cm.history.descendingIterator(); i.hasNext(); )
            {
                String m = i.next();
                // Each kept entry starts with its two-character direction, "> " or "< ".
                String text = m.substring(2);
                String c = CallManager.header(text, "CSeq");
                // An empty start matches any message.
                if (m.startsWith(direction) && (text.startsWith(start) || CallManager.body(text).startsWith(start)) && (callId.length() < 1 || CallManager.header(text, "Call-ID").equals(callId))
                    && (cseq.length() < 1 || c.equals(cseq) || c.startsWith(cseq + " "))) return text;
            }
        }
        return "";
    }

    /** RFC 7433 user-to-user information on the requests sent from now on ("" removes it). */
    public boolean API_SetUUI(int line, String uui, int flags)
    {
        // An empty uui removes the header, as an empty value does in API_SetSIPHeader.
        return API_SetSIPHeader(line, "User-to-User: " + uui);
    }

    public boolean API_SendSMS(int line, String to, String text) { return API_SendSMS(line, to, text, "", 0); }

    /**
     * An SMS: with ims3gpp_sms a 3GPP SMS over IP (TS 24.341), each part of the SMS-SUBMIT in an
     * RP-DATA to the SMSC (ims3gpp_smsc) in a MESSAGE of type application/vnd.3gpp.sms, a long text
     * in concatenated parts with ims3gpp_sms_multipart (else only its first part); without, a chat MESSAGE.
     */
    public boolean API_SendSMS(int line, String to, String text, String store, int now)
    {
        if (AppSettings.ims3gppSms < 1) return API_SendChat(line, to, text, store, now);
        String smsc = AppSettings.ims3gppSmsc.trim();
        // "sip:+123@host" gives "+123".
        String number = to.trim().replaceAll("^sips?:|@.*$", "");
        if (number.length() < 1 || engineForCall() == null) return false;
        app.sms.SubmitMessage m = new app.sms.SubmitMessage();
        // A leading + selects address type 0x91, else 0x81; the + is not part of the digits.
        m.setAddress(number.replace("+", ""), number.startsWith("+") ? 0x91 : 0x81);
        String smscNumber = smsc.replaceAll("^sips?:|@.*$", "");
        // The SMSC address is set only when it is digits with an optional leading +.
        if (smscNumber.matches("\\+?\\d+")) m.setSmscAddress(smscNumber.replace("+", ""), 0x91);
        // 0 when every character is LF, CR, or in 0x20–0x7E other than 0x60: "Hi" gives 0, while
        // "ä" or "`" gives 8.
        m.setDataCodingScheme(text.matches("[\\x0A\\x0D\\x20-\\x5F\\x61-\\x7E]*") ? 0 : 8);
        m.setText(text);
        CallManager cm = mainthread;
        synchronized (cm)
        {
            // Incremented under the engine's lock and wrapped to a byte: after 255 comes 0.
            int ref = ++cm.smsReference & 0xFF;
            m.setMessageReference(ref);
            app.sms.PduEncoder encoder = new app.sms.PduEncoder();
            java.util.List<?> parts = AppSettings.ims3gppSmsMultipart > 0 ? encoder.encodeBytesParts(m, ref) : java.util.List.of(encoder.encodeFirstPart(m, ref));
            boolean ok = true;
            for (int i = 0; i < parts.size(); i++)
            {
                // Each part's RP reference counts on from ref, wrapping at 256.
                byte[] rp = rpData((ref + i) & 0xFF, (byte[]) parts.get(i));
                common.log(4, "EVENT,SMS to " + number + " part " + AppSettings.intToString(i + 1) + "/" + AppSettings.intToString(parts.size())
                    + " RP-DATA " + app.sms.PduCodec.toHex(rp));
                CallManager.Dialog d = dialog("MESSAGE", smsc.length() > 0 ? smsc : number, "sms", line);
                d.peer = number;
                d.type = "application/vnd.3gpp.sms";
                // One character per byte, so the binary RP-DATA survives as text.
                d.body = new String(rp, java.nio.charset.StandardCharsets.ISO_8859_1);
                ok = cm.request(d) && ok;
            }
            return ok;
        }
    }

    /**
     * RP-DATA from the phone (TS 24.011 7.3.1.2): type 0, the reference, no originator, the SMSC as
     * destination (the leading field of the PDU PduEncoder makes), then the length and the TPDU.
     */
    static byte[] rpData(int reference, byte[] pdu)
    {
        // pdu[0] holds the SMSC address length, so the field is that many bytes plus its length
        // byte. pdu[0] 7 gives the first 8 bytes; 0 gives 1.
        int smsc = 1 + (pdu[0] & 0xFF);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0);
        out.write(reference);
        out.write(0);
        out.write(pdu, 0, smsc);
        // The TPDU's length, written as one byte.
        out.write(pdu.length - smsc);
        out.write(pdu, smsc, pdu.length - smsc);
        return out.toByteArray();
    }

    /** A USSD code: with ims3gpp_ussd in a 3GPP ussd-data XML body, else as text, in a MESSAGE to the code on the domain; the answer gives USSD. */
    public boolean API_SendUSSD(int line, String to, String marker)
    {
        String code = to.trim();
        boolean ims = AppSettings.ims3gppUssd > 0;
        // '#' is percent-encoded in the address only; the body keeps the code as it is.
        return message(line, code.replace("#", "%23"), "ussd", ims ? "application/vnd.3gpp.ussd+xml" : "text/plain;charset=UTF-8", ims
            ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data><language>en</language><ussd-string>" + code + "</ussd-string></ussd-data>\r\n" : code);
    }

    /** Our presence text, "" until set (watchers are told Online). */
    public String API_GetPresenceStatus() { return common.lastPresence; }

    /** Sets our presence and tells the watchers (NOTIFY); with enablepresencesip 2 or more it is also published (PUBLISH). */
    public boolean API_SetPresenceStatus(String status)
    {
        common.lastPresence = status.trim();
        common.setString("lastpresence", common.lastPresence);
        CallManager cm = mainthread;
        if (cm == null) return true;
        cm.notifyWatchers("presence");
        // Below 2, only the watchers' NOTIFY is sent.
        if (common.enablePresenceSip < 2) return true;
        // The PUBLISH goes to the account's own user name.
        CallManager.Dialog d = dialog("PUBLISH", username, "publish", -1);
        d.headers = "Event: presence\r\nExpires: " + AppSettings.intToString(expires()) + "\r\n";
        d.type = "application/pidf+xml";
        d.body = cm.pidf();
        return cm.request(d);
    }

    public boolean API_CheckPresence(String peer) { return subscribe(peer, "presence", true); }
    public boolean API_CheckBLF(String peer) { return subscribe(peer, "dialog", true); }
    public boolean API_DisableBLF(String peer) { return subscribe(peer, "dialog", false); }
    public boolean API_Unsubscribe() { return subscribe("", "", false); }

    /** What the last presence NOTIFY of the peer said: open or closed, and as text its note. */
    public String API_GetContactPresence(String peer) { return contactPresence.getOrDefault(peer.trim(), new String[] {"", ""})[0]; }
    public String API_GetContactPresenceStr(String peer) { return contactPresence.getOrDefault(peer.trim(), new String[] {"", ""})[1]; }

    /** Voicemail is checked only when the voicemail setting survives ConfigLoader's gate. */
    public boolean API_CheckVoicemail()
    {
        if (common.voiceMail < 1)
        {
            common.log(3, "WARNING,voicemail is not enabled");
            return false;
        }
        return subscribe(AppSettings.voiceMailNum.length() > 0 ? AppSettings.voiceMailNum : username, "message-summary", true);
    }

    public boolean API_CheckVoicemail(int line) { return API_CheckVoicemail(); }

    int expires()
    {
        // presenceExpire 0 or below gives 3600 s.
        return common.presenceExpire > 0 ? (int) common.presenceExpire : 3600;
    }

    /**
     * SUBSCRIBE to a peer's event (presence, dialog for BLF, message-summary); off ends the
     * subscriptions to it (with no peer, all of them; with no event, of every event) by Expires 0.
     */
    boolean subscribe(String peer, String event, boolean on)
    {
        CallManager cm = engineForCall();
        if (cm == null || on && peer.trim().length() < 1) return false;
        String uri = CallManager.uriOf(peer, domainCallee.length() > 0 ? domainCallee : domain);
        boolean found = false;
        synchronized (cm)
        {
            for (CallManager.Dialog d : new java.util.ArrayList<CallManager.Dialog>(cm.dialogs.values()))
            {
                // The event and peer are each checked only when given; the peer is matched against
                // To as "<uri>".
                if (!d.method.equals("SUBSCRIBE") || event.length() > 0 && !d.kind.equals(event) || peer.length() > 0 && !d.to.equals("<" + uri + ">")) continue;
                // The stored dialog is rewritten, so later refreshes keep the new Expires.
                d.headers = d.headers.replaceAll("Expires: \\d+", "Expires: " + (on ? AppSettings.intToString(expires()) : "0"));
                found = cm.send(d, "") || found;
            }
        }
        // A new SUBSCRIBE is sent only when turning on and none existed. Turning off with none
        // answers false.
        if (found || !on) return found;
        CallManager.Dialog d = dialog("SUBSCRIBE", peer, event, -1);
        d.headers = "Event: " + event + "\r\nAccept: application/" + (event.equals("presence") ? "pidf+xml" : event.equals("dialog")
            ? "dialog-info+xml" : "simple-message-summary") + "\r\nExpires: " + AppSettings.intToString(expires()) + "\r\n";
        return cm.request(d);
    }

    // the contact list, a contact a line (name,phone,sip,speeddial,status), kept in the settings as "contacts"
    private java.util.LinkedHashMap<String, String[]> contacts = null;

    private synchronized java.util.LinkedHashMap<String, String[]> contacts()
    {
        if (contacts == null)
        {
            contacts = new java.util.LinkedHashMap<String, String[]>();
            // The field is set before loading, so the contacts() call inside addContacts returns
            // this map and does not load again.
            addContacts(common.getString("contacts", ""));
        }
        return contacts;
    }

    private synchronized boolean addContacts(String list)
    {
        for (String line : list.split("\r\n|\n|\r"))
        {
            if (line.trim().length() < 1) continue;
            // Padded to 5 fields and extra fields dropped: "a,b" gives a, b, "", "", "".
            String[] c = java.util.Arrays.copyOf(line.split(",", -1), 5);
            for (int i = 0; i < c.length; i++) c[i] = c[i] == null ? "" : c[i].trim();
            // A contact whose name gives the same key replaces the earlier one.
            contacts().put(AppSettings.key(c[0]), c);
        }
        // Every change saves the whole list; addContacts("") is used only to save.
        common.setString("contacts", API_GetContacts());
        return true;
    }

    private synchronized boolean setContactField(String name, int field, String value)
    {
        // A missing contact is made with the given name.
        contacts().computeIfAbsent(AppSettings.key(name), k -> new String[] {name.trim(), "", "", "", ""})[field] = value.trim();
        return addContacts("");
    }

    private String contactField(String name, int field)
    {
        String[] c = contacts().get(AppSettings.key(name));
        return c == null ? "" : c[field];
    }

    public boolean API_PushContactlist(String list) { return addContacts(list); }

    public synchronized boolean API_SetContacts(String list)
    {
        contacts().clear();
        return addContacts(list);
    }

    public synchronized String API_GetContacts()
    {
        StringBuilder b = new StringBuilder();
        for (String[] c : contacts().values()) b.append(b.length() > 0 ? "\r\n" : "").append(String.join(",", c));
        return b.toString();
    }

    public boolean API_AddContact(String c) { return addContacts(c); }

    public synchronized boolean API_DelContact(String c)
    {
        boolean had = contacts().remove(AppSettings.key(c)) != null;
        return addContacts("") && had;
    }

    public String API_GetContact(String c) { return contacts().containsKey(AppSettings.key(c)) ? String.join(",", contacts().get(AppSettings.key(c))) : ""; }
    /**
     * Sets the phone field, the same as API_SetContactPhone.
     */
    public boolean API_SetContact(String c, String v) { return setContactField(c, 1, v); }
    public boolean API_SetContactPhone(String c, String v) { return setContactField(c, 1, v); }
    public boolean API_SetContactSIP(String c, String v) { return setContactField(c, 2, v); }

    public synchronized boolean API_SetContactName(String c, String v)
    {
        String[] contact = contacts().remove(AppSettings.key(c));
        if (contact == null || v.trim().length() < 1) return false;
        contact[0] = v.trim();
        // Stored under the new name's key; the renamed contact moves to the end of the list.
        contacts().put(AppSettings.key(v), contact);
        return addContacts("");
    }

    public boolean API_SetContactSpeedDial(String c, String v) { return setContactField(c, 3, v); }
    public boolean API_SetContactStatus(String c, String v) { return setContactField(c, 4, v); }
    public String API_GetContactPhone(String c) { return contactField(c, 1); }
    public String API_GetContactSIP(String c) { return contactField(c, 2); }
    public String API_GetContactName(String c) { return contactField(c, 0); }
    public String API_GetContactSpeedDial(String c) { return contactField(c, 3); }

    /** The black and white lists: numbers (user parts) separated by commas, semicolons or spaces; kept in the settings. */
    public boolean API_SetBlacklist(String list)
    {
        common.blacklist = list.trim();
        common.setString("blacklist", common.blacklist);
        return true;
    }

    /**
     * Appended with a comma; an entry already in the list is added again.
     */
    public boolean API_AddToBlacklist(String peer) { return API_SetBlacklist(common.blacklist + (common.blacklist.length() > 0 ? "," : "") + peer.trim()); }
    public String API_GetBlacklist() { return common.blacklist; }

    public boolean API_SetWhitelist(String list)
    {
        common.whitelist = list.trim();
        common.setString("whitelist", common.whitelist);
        return true;
    }

    public boolean API_AddToWhitelist(String peer) { return API_SetWhitelist(common.whitelist + (common.whitelist.length() > 0 ? "," : "") + peer.trim()); }
    public String API_GetWhitelist() { return common.whitelist; }

    /** 1 when the peer is on the black list, 2 when a white list is set and it is not on it, else 0. */
    int blocked(String peer)
    {
        // Entries are split at commas, semicolons or whitespace and compared whole, case
        // insensitive. With blacklist "100; 200", peer "200" gives 1.
        java.util.List<String> black = java.util.Arrays.asList(common.blacklist.toLowerCase(AppSettings.caseLocale).split("[,;\\s]+"));
        java.util.List<String> white = java.util.Arrays.asList(common.whitelist.toLowerCase(AppSettings.caseLocale).split("[,;\\s]+"));
        String p = peer.toLowerCase(AppSettings.caseLocale);
        // An empty white list blocks nobody.
        return black.contains(p) ? 1 : common.whitelist.length() > 0 && !white.contains(p) ? 2 : 0;
    }
    public boolean API_NumExists() { return unsupported("API_NumExists"); }
    /**
     * Records the call of a line (dest 0 stops, 1 into a file, 2 and 3 the file then uploaded by
     * FTP or HTTP) into file, or one the settings name; only with the voicerecording setting on.
     */
    public boolean API_VoiceRecord(int dest, int line, String file)
    {
        CallSession s = call(line);
        // With voicerecording off nothing records, even with an explicit dest.
        if (common.voiceRecording < 1 || s == null)
        {
            common.log(3, "WARNING,voice record: " + (s == null ? "no call" : "voicerecording is off"));
            return false;
        }
        return s.record(dest, file, true);
    }
    public boolean API_VoiceRecord(int dest, int line, String file, int params) { return API_VoiceRecord(dest, line, file); }
    public boolean API_VoiceRecord(int dest, int line) { return API_VoiceRecord(dest, line, ""); }
    /**
     * The dest is the voicerecording setting itself.
     */
    public boolean API_VoiceRecord(int line) { return API_VoiceRecord(common.voiceRecording, line, ""); }
    public boolean API_VoiceRecord(String file) { return API_VoiceRecord(common.voiceRecording, -1, file); }
    public boolean API_VoiceRecord() { return API_VoiceRecord(common.voiceRecording, -1, ""); }
    public boolean API_Record(int line) { return API_VoiceRecord(line); }
    public String API_GetLastRecFileName() { return common.lastRecordingFile; }
    /** Deletes the recordings waiting for an upload retry, and empties the list. */
    public boolean API_RecFiles_Del()
    {
        String[] f = common.pendingUploads.split(",");
        // The list is taken as pairs with the file name second: "x,f1,y,f2" deletes f1 and f2.
        for (int i = 1; i < f.length; i += 2) common.deleteFile(f[i]);
        return API_RecFiles_Clear();
    }
    public boolean API_RecFiles_Clear()
    {
        common.pendingUploads = "";
        common.saveSettingsLater();
        return true;
    }
    public boolean API_RecFiles_Upload() { return common.retryUploads(); }

    /** A file name in the phone's folder (userDirectory), unless the path is absolute. */
    private String localFile(String name)
    {
        // userDirectory is prefixed exactly as it is, with no separator added.
        return new java.io.File(name).isAbsolute() ? name : common.userDirectory + name;
    }

    /** Writes text (UTF-8, or raw: one byte a character) into a local file. */
    private boolean saveFile(String name, String data, java.nio.charset.Charset charset)
    {
        try
        {
            java.nio.file.Path path = java.nio.file.Paths.get(localFile(name));
            // Missing folders are made first.
            if (path.getParent() != null) java.nio.file.Files.createDirectories(path.getParent());
            java.nio.file.Files.write(path, data.getBytes(charset));
            return true;
        }
        catch (Exception e)
        {
            common.logError(3, "save file " + name, e);
            return false;
        }
    }

    public boolean API_SaveFile(String name, String data) { return saveFile(name, data, java.nio.charset.StandardCharsets.UTF_8); }
    /**
     * Characters above U+00FF are written as '?'.
     */
    public boolean API_SaveFileRaw(String name, String data) { return saveFile(name, data, java.nio.charset.StandardCharsets.ISO_8859_1); }
    /** Sends a file's text to the provisioning server: a POST to the name on http_addr. */
    public boolean API_SaveFileRemote(String name, String data) { return httpRequest(name, data) != null; }
    public String API_LoadFile(String name) { return new java.io.File(localFile(name)).exists() ? common.readFile(localFile(name)) : ""; }
    /** Fetches a file of the provisioning server into the phone's folder, in the background: by FTP from ftp_addr when set, else from http_addr. */
    public boolean API_LoadFileRemote(String name)
    {
        // Runs in the background; the answer is true before any file arrives.
        if (common.ftpAddr.length() > 0) new FtpDownloader(common, "", name, localFile(name), FtpDownloader.MODE_STORE).start();
        else new Thread(() -> { String data = httpRequest(name, null); if (data != null) API_SaveFile(name, data); }, "LoadFileRemote").start();
        return true;
    }
    public String API_LoadFileRemoteSync(String name) { String data = httpRequest(name, null); return data == null ? "" : data; }
    public String API_HTTPGet(String url) { String data = httpRequest(url, null); return data == null ? "" : data; }
    public boolean API_HTTPPost(String url, String data) { return httpRequest(url, data) != null; }
    /**
     * Empty data sends a GET.
     */
    public String API_HTTPReq(String url, String data) { String answer = httpRequest(url, data.length() > 0 ? data : null); return answer == null ? "" : answer; }
    public boolean API_HTTPReqAsync(String url, String data)
    {
        // The answer is only logged.
        new Thread(() -> common.log(4, "EVENT,HTTP answer from " + url + ": " + API_HTTPReq(url, data)), "HTTPReq").start();
        return true;
    }

    /** An HTTP request, a GET or with data a POST, to url (without a scheme: on http_addr); the answer's body, null when it failed. */
    String httpRequest(String url, String data)
    {
        try
        {
            // "cfg.xml" and "/cfg.xml" both become http_addr + "/cfg.xml".
            if (url.indexOf("://") < 0) url = common.httpAddr + (url.startsWith("/") ? "" : "/") + url;
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // 10 s to connect and 20 s to read.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (data != null)
            {
                c.setDoOutput(true);
                c.getOutputStream().write(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // A status of 400 or above gives null after a warning.
            if (c.getResponseCode() >= 400)
            {
                common.log(3, "WARNING,HTTP " + AppSettings.intToString(c.getResponseCode()) + " from " + url);
                return null;
            }
            try (InputStream in = c.getInputStream())
            {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        catch (Exception e)
        {
            common.logError(3, "HTTP " + url, e);
            return null;
        }
    }
    /** The echo test: what the microphone captures is played back locally for ten seconds. */
    public String API_TestEcho(String ref)
    {
        CallManager cm = mainthread;
        if (cm == null) return "Not started";
        // Echo runs for ten seconds from now.
        cm.echoUntil = System.currentTimeMillis() + 10000;
        cm.startAudio();
        return "OK";
    }
    /** Offers video in the call: a re-INVITE with an m=video line (no camera is driven here). */
    public boolean API_AddVideo(int line, int localClose, int com)
    {
        CallSession s = call(line);
        return s != null && s.setVideo(true);
    }

    /** Whether a call's peer offers video. */
    public boolean API_IsIncomingVideo()
    {
        CallManager cm = mainthread;
        if (cm == null) return false;
        synchronized (cm)
        {
            for (CallSession s : cm.lines) if (s != null && s.remoteVideo) return true;
        }
        return false;
    }
    public void API_VideoAccept(int line, int camera, boolean feedback) { unsupported("API_VideoAccept"); }
    public boolean API_VideoDisplayAccept() { return unsupported("API_VideoDisplayAccept"); }
    public String API_VideoGetCodec() { return ""; }
    public String API_VideoGetCointainer() { return ""; }
    public int API_VideoGetPayload() { return -1; }
    public boolean API_StopVideo(int line, int com)
    {
        CallSession s = call(line);
        // Stops only a call that has video on.
        return s != null && s.video && s.setVideo(false);
    }
    public String API_GetVideoRTPAddrForPlayback() { return ""; }
    public boolean API_SendVideoRTP(int line, byte[] data, int marker) { return unsupported("API_SendVideoRTP"); }
}
