package quarivia;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The common object: settings, utilities, logging and the notification queue. One instance is
 * shared by the window, the SIP core and the media code; getInstance returns the current one.
 * Every string field is non-null by default.
 */
public class AppSettings
{
    /** The instance the program runs with, set once the configuration is loaded. */
    static AppSettings current = null;

    public static int chatIdMode = 0;

    // log queue limits (LogQueueThread)
    static boolean smallLogQueue = false;
    static int logQueueExtra = 0;
    /** Set when logging itself failed; later failures are not logged again. */
    static boolean logDisabled = false;
    /** Above 0 log lines go through the LogQueueThread, else they are written at once. */
    static int useLoggerThread = 1;
    static Locale locale = Locale.getDefault();

    /**
     * Lines with a level above this are dropped. applyLogLevel keeps it within minLogLevel and
     * maxLogLevel.
     */
    public int logLevel = 1;
    /**
     * Grows by one line per written line while logPolling is on. Nothing in this class removes
     * lines.
     */
    List<String> logQueue = Collections.synchronizedList(new LinkedList<String>());
    /** Log text not yet shown in the Logs window. */
    StringBuilder logBuffer = new StringBuilder();
    Writer logFileWriter = null;
    /**
     * Set to false by each write to the log file.
     */
    boolean diskFlushed = true;
    long lastFlushTime = 0;
    LogQueueThread logThread = null;
    boolean exiting = false;
    boolean stopping = false;
    String lastStep = "";
    String tag = "";
    QuariVia phone = null;
    SipCore core = null;
    long ownerThreadId = 0;
    long startTick = 0;
    long lastSignal = 0;
    long lastChatTick = 0;
    long lastRegisterTime = 0;
    boolean idle = false;
    int videoState = 0;
    int audioRoute = 0;
    int callCount = 0;
    int pushTransport = 0;
    int altPushTransport = 0;
    boolean pushApiUsed = false;
    String pushStatus = "unsupported";
    static boolean terminating = false;
    static int chatMode = 1;
    static boolean pushUnavailable = false;
    /** Whether this device takes push notifications (the "lasthasfcm" setting, read while it is -5); below 1 it does not. */
    static int pushSupportLevel = -5;
    static int pushSetting = 0;
    java.util.Properties storedSettings = null;
    java.util.List<java.awt.Window> windows = new java.util.ArrayList<java.awt.Window>();

    // audio level statistics (VoiceActivityDetector)
    long sentLevelSum = 0;
    int sentLevelCount = 0;
    int sentLevelMax = 0;
    boolean sentLevelUpdated = false;
    long receivedLevelSum = 0;
    int receivedLevelCount = 0;
    int receivedLevelMax = 0;
    boolean receivedLevelUpdated = false;
    int peerStatsLevel = 0;
    int agcMode = 0;
    static boolean debugMode = false;

    // the native media library (Mediaench): failures of its audio, its players, and where it is loaded from
    int recErrors = 0;
    int playErrors = 0;
    int nativeFailures = 0;
    Mediaench activeRecorder = null;
    int activeRecorderInstance = 0;
    Mediaench activePlayer = null;
    int activePlayerInstance = 0;
    static int volumeCheckMode = 0;
    String webSoundLib = "";
    public String downloadServer = "";
    int useDownloadServer = 0;
    public String cacheDir = "";
    int libBuild = 0;
    public String fileSeparator = java.io.File.separator;

    // ---------------------------------------------------------------- configuration

    static int allowCallRedirect = 0;
    static boolean allowSimpleUdpEncrypt = false;
    static int allowSwitchToTunnel = 0;
    static String alternateLocalPorts = "";
    static int alwaysAllowLowCodec = 0;
    static String appName = "QuariVia";
    static int appVersion = 0;
    static int askForWhitelist = 0;
    static int audioManagerMode = 0;
    static int audioPlayerUsage = 0;
    static String authUserOverride = "";
    static int autoAecLevel = 0;
    static boolean autoBandwidthSaving = false;
    static int autoProvisioningMode = 0;
    static boolean autoTransportDetect = false;
    static boolean autoTransportHttp = false;
    static long autoUnregister = 0;
    static String backupServer = "";
    static String backupServerDomain = "";
    static int base64Chat = 0;
    static int brandId = 0;
    static String brandName = "";
    static String callTo = "";
    static String calltoOverride = "";
    static Locale caseLocale = Locale.ROOT;
    static int changeSystemSettings = 0;
    static String charset = "";
    static String charsetBytes = "";
    static String charsetMedia = "";
    static int chatAcceptAsOk = 0;
    static boolean chatHidden = false;
    static int checkVolumeLevel = 0;
    static int checkVolumeSettings = 0;
    static int configVersion = 0;
    static String contactExportFtp = "";
    static boolean debugEnabled = false;
    static String defaultData = "";
    static int defaultDir = 0;
    static String defaultEvent = "";
    static String defaultFilter = "";
    static int defaultLine = 0;
    static String defaultServerAddress = "";
    static String defaultUpperServer = "";
    static String defaultUrl = "";
    static int destroyMode = 0;
    static String directServerAddress = "";
    static String directServerDomain = "";
    static int disableSameCall = 0;
    static int displayChat = 0;
    static boolean displayChatDefault = false;
    static int displayLevel = 0;
    static String displayText = "";
    static boolean embedded = false;
    static int enableBlf = 0;
    static int enableMediaEnc = 0;
    static int enablePresence = 0;
    static int encryptionMethod = 0;
    static boolean encryptionOn = false;
    static int encryptionSeries = 0;
    static long extClockDiff = 0;
    static int extraHeaders = 0;
    static String fallbackServer = "";
    static String fastEncryptKey = "";
    static int fastExit = 0;
    static String fcmClientId = "";
    static String fcmGateway = "";
    static int fcmSent = 0;
    static int featureLevel = 0;
    static String fileTransferFtp = "";
    static String fileTransferUrl = "";
    static String fileTransferWeb = "";
    static int forceTls = 0;
    static String forcedServerAddress = "";
    static boolean fromExe = false;
    static String gatewayAddress = "";
    static String gatewayDomainAndPort = "";
    static boolean guiEnabled = true;
    static int handleExceptions = 0;
    static int handleFeKey = 0;
    static boolean hasGui = true;
    static boolean headless = false;
    static boolean hideLogWindow = false;
    static boolean hideServerFlag = false;
    static String httpServerAddress = "";
    static int ims3gpp = 0;
    static int ims3gppAuthUname = 0;
    static int ims3gppMinPhoneLen = 0;
    static int ims3gppPhoneNum = 0;
    static int ims3gppSms = 0;
    static int ims3gppSmsMultipart = 0;
    static String ims3gppSmsc = "";
    static int ims3gppUssd = 0;
    static int instanceCount = 0;
    static boolean ipv6Available = false;
    static boolean isAndroid = false;
    static boolean isDesktop = true;
    static boolean isDirectCall = false;
    static boolean isHeadless = false;
    static boolean isMultiLine = false;
    static boolean isPlugin = false;
    static boolean isProxyCall = false;
    static boolean isSameCallOnA = false;
    static boolean isSameCallOnB = false;
    static boolean isSdk = false;
    static boolean isService = false;
    static boolean isSingleLine = false;
    static boolean isUnixService = false;
    static boolean isWeb = false;
    static boolean keepLocale = false;
    static String knownDomain = "";
    static String knownIp = "";
    static int languageIndex = 0;
    static String languageName = "";
    static String licenseId = "";
    static int licenseLevel = 0;
    static int licenseType = 0;
    /**
     * The failure marker that canSaveBandwidth compares g729State and narrowCodec3State with. It
     * differs from their default of 0.
     */
    static int loadFailed = -1;
    static boolean logCat = false;
    static int logQueSize = 0;
    static int logScaleFactor = 1;
    static int logToConsole = 0;
    static int logViewMode = 2;
    static int maxLogLevel = 0;
    static int minLogLevel = 0;
    static int minTimeout = 0;
    static int nativeCallIntegration = 0;
    static boolean noAutoRegister = false;
    static int normalizeNumber = 0;
    static int notifyChatId = 0;
    static int offlineChat = 0;
    static String offlineChatText = "";
    static int operationMode = 0;
    static int optionalSupport = 0;
    static int p2pRtp = 0;
    static int p2pRtpEncrypt = 0;
    static int p2pSignaling = 0;
    static String packageName = "";
    static String passPhrase = "";
    static String passwordOverride = "";
    static String platform = "";
    /** 1 the desktop phone; 3 and up are the mobile platforms. */
    static int platformType = 1;
    static int portKnock = 0;
    static int ppPhone = 0;
    static int ppPhoneLevel = 0;
    static int ppPhoneMode = 0;
    static String preconfigServerAddress = "";
    static boolean preserveLocale = false;
    static int prevConfigVersion = 0;
    static String profilePicDownloadUrl = "";
    static String profilePicFtp = "";
    static String proxyAddress = "";
    static int pushNotificationsDefault = 0;
    static String quariViaForVideoUrl = "";
    static boolean quiet = false;
    static String relayAddress = "";
    static int remoteHttpPort = 0;
    static int remoteTunnelTlsPort = 0;
    static int retryCount = 0;
    static int rtpStun = 0;
    static int runMode = 0;
    static int runService = 0;
    static String sCodec = "";
    static String sPrefCodec = "";
    static String sPrefVCodec = "";
    static String sVCodec = "";
    static int scheduledWakeup = 0;
    static int scheduledWakeupStarted = 0;
    static String sdpSessionName = "";
    static String secondaryUpperServer = "";
    static int sendChatIsComposing = 0;
    static int sendSessionProgress = 0;
    static int separateChatDiag = 0;
    static String serverAddress = "";
    static String serverInputText = "";
    static String serverList = "";
    static String serverOverride = "";
    static String serverSalt = "";
    static String serviceClassName = "";
    static boolean serviceMode = false;
    static int showServerInput = 0;
    static boolean showTextArea = false;
    static int shutdownHook = 0;
    static boolean silentMode = false;
    static String sipProto = "";
    static int siprecWarnLevel = 0;
    static boolean skipAutoProvisioning = false;
    static boolean skipDocParams = false;
    static String ssidCodeValue = "";
    static int ssidMatched = 0;
    static String ssidVal = "";
    static int streamingLevel = 0;
    static String stunServer = "";
    static String stunServer2 = "";
    static boolean suppressErrors = false;
    static int systemExit = 0;
    static boolean systemOut = false;
    static String systemUsername = "";
    static int textMessaging = 0;
    static int threePcc = 0;
    static boolean trackSubscriptions = false;
    static String tunnelServerAddress = "";
    static int tunnelUse = 0;
    // the TLS and tunnel transports (apiLevel is Android's, 0 here)
    static int obfuscation = 0;
    static int keyOffset = 0;
    static int apiLevel = 0;
    static boolean permissionBlocked = false;
    static boolean quickExit = false;
    static long receivedBytes = 0;
    static long retryDelay = 0;
    static int upnpNat = 0;
    static String upperProxy = "";
    static String upperServerDomain = "";
    static String upperServerIp = "";
    static int upperServerMode = 0;
    static int upperServerTransport = 0;
    static int useCommDevice = 0;
    static int useStun = 0;
    static String userAgent = "";
    public static boolean verboseLogging = false;
    static String voiceMailNum = "";
    static int voiceRecOption = 0;
    static int waveHeaderLen = 0;
    static boolean webPortMode = false;
    static String webrtcServerAddress = "";
    static String wphoneAppUrl = "";
    static int wsPtrtFlag = 0;
    static int wsptrtFallback = 0;
    static int wsptrtMode = 0;
    static int xdidChange = 0;

    String CONFIG_PARAM_FILE = "wpcfg.ini";
    String SF_CONFIG_FILE = "wpcfgsf.ini";
    String acceptHeader = "";
    int acceptHoldChange = 0;
    int acceptSettingsFromSip = 0;
    int acceptSrvExpire = 0;
    String acceptText = "";
    int accountState = 0;
    int ackForAuthRequest = 0;
    float actualRegisterExpiresDiv = 0f;
    long actualRegisterExpiresVal = 0;
    int addContactToRoute = 0;
    boolean advanced = false;
    boolean advancedFeature = false;
    int aec = 0;
    int aecFast = 0;
    int aecFastManual = 0;
    /** The AEC's filter length in samples (at most 1920, the AEC's own size) and how many 20 ms frames the capture waits. */
    int aecFilterLength = 1920;
    int aecMode = 0;
    int aecNative = 0;
    int aecOrigMode = 0;
    int aecRecBuffCount = 3;
    /** The AEC's state shared by its instances: load failed, errors, start time, instance numbers, status. */
    final Object aecLock = new Object();
    boolean aecLoadFailed = false;
    long aecErrorCount = 0;
    long aecInitTime = 0;
    int aecInstanceCounter = 0;
    String aecStatus = "";
    /** When the playback last played audio, and a buffering phase (mode 1) during which the AEC waits. */
    long lastPlayTime = 0;
    int bufferingMode = 0;
    long bufferingUntil = 0;
    String aecType = "";
    int aecVolume = 0;
    int aecVolumeChange = 0;
    int agc = 0;
    int agcFast = 0;
    int agcNative = 0;
    int agcOrig = 0;
    int allCallCount = 0;
    int allSuccCallCount = 0;
    int allowEcho = 0;
    String allowEventsHeader = "";
    int allowFirstDrop = 0;
    boolean allowHttpUserInteraction = false;
    String allowList = "";
    int allowRecall = 0;
    int allowRecordRouteComma = 0;
    int allowReinit = 0;
    int allowReplace = 0;
    int allowRuntimeCodecChange = 0;
    int allowShortPackets = 0;
    int allowSpeedUp = 0;
    boolean allowTransferNotConnectedCalls = false;
    int allowVendorServices = 0;
    String altDir = "";
    int altExternPublicIp = 0;
    int answerWithAllCodec = 0;
    int apiConnectPort = 0;
    String apiKey = "";
    int apiMode = 0;
    String appDir = "";
    int aqTest = 0;
    String archive = "";
    int asSpeakerMode = 0;
    String assertedIdentity = "";
    int asyncAudioOpen = 0;
    int asyncFileSave = 0;
    int audioBufferLength = 0;
    int audioDeviceHash = 0;
    int audioDeviceHash2 = 0;
    String audioDeviceIn = "";
    String audioDeviceOut = "";
    String audioDeviceRing = "";
    int audioPlayThread = 0;
    int audioPlayThread2 = 0;
    int audioPlayer = 0;
    int audioQueueMaxSize = 0;
    int audioRecThread = 0;
    int audioRecorder = 0;
    String authMode = "";
    int authType = 0;
    int autoAcceptDelay = 0;
    int autoAcceptPresenceRequests = 0;
    String autoAcceptSipHeader = "";
    int autoCallMode = 0;
    int autoCfgSave = 1;
    int autoDisableCodec = 0;
    String autoForwardReason = "";
    int autoHold = 0;
    int autoIgnore = 0;
    int autoMute = 0;
    int autoProvisioning = 0;
    int autoProvisioningState = 0;
    int autoRegister = 0;
    int autoRegisterExtra = 0;
    int autoRejectDiscCode = 0;
    boolean autoServerSelect = false;
    boolean autoTransportProxyConnect = false;
    boolean autoTransportRemoteProxyConnect = false;
    boolean autoTransportRemoteTunnel = false;
    boolean autoTransportTcpDirect = false;
    boolean autoTransportTcpDirect2 = false;
    boolean autoTransportTcpProxy = false;
    boolean autoTransportTcpProxySocks = false;
    boolean autoTransportTcpRemoteProxySocks = false;
    boolean autoTransportTls = false;
    boolean autoTransportUdp = false;
    int autoTransportUdpPacketLoss1 = 0;
    int autoTransportUdpPacketLoss2 = 0;
    int autoUnregisterExtra = 0;
    int autoUseBluetooth = 0;
    int bandwidthSaving = 0;
    int bandwidthSavingLevel = 0;
    String bargeInHeader = "";
    String baseDir = "";
    int beepFrequency = 0;
    int beepOnConnect = 0;
    int beepOnIncoming = 0;
    int beepType = 0;
    String bindIp = "";
    int bindToLocalIp = 0;
    String blacklist = "";
    String blfUserList = "";
    int blockMode = 0;
    int blockRejectCode = 0;
    int button17Mode = 1;
    String callForwardAlways = "";
    int callForwardCode = 0;
    String callForwardFallback = "";
    String callForwardOnBusy = "";
    String callForwardOnNoAnswer = "";
    int callForwardOnNoAnswerTimeout = 0;
    Object callHandler = null;
    int callReceiver = 0;
    int callRetryOnReject = 0;
    long callTimeout = 0;
    long callTimeoutMillis = 0;
    int callerIdDisplay = 0;
    String callto = "";
    int canCloseAudioLine = 0;
    int canLoadG729 = 0;
    int canLoadGsm = 0;
    boolean canTransportSwitch = false;
    boolean canTryUdpDirectEp = false;
    int canUseUdpNotifications = 0;
    int cfgFileVersion = 0;
    boolean changeAudioDevImmediate = false;
    int changeCodecForConf = 0;
    int changeSpToRing = 0;
    boolean changed = false;
    boolean checkDisplayNamePending = false;
    boolean checkHeadset = false;
    int checkIfSdpReceived = 0;
    int checkLastSdpConnect = 0;
    int checkMicrophone = 0;
    int checkMultiARecords = 0;
    int checkNativeCall = 0;
    int checkPermissions = 0;
    int checkSrvRecords = 0;
    int checkSubscriptionState = 0;
    int checkSystemHttpProxy = 0;
    int checkTargetBranch = 0;
    int checkViaAddress = 0;
    int ciscoTest = 0;
    int clearCredentialsOnUnreg = 0;
    String cmdVideoDevices = "";
    String cmdVideoPlay = "";
    String cmdVideoPlaySelf = "";
    String cmdVideoPlaySelfStream = "";
    String cmdVideoRecCamera = "";
    String cmdVideoRecScreen = "";
    int codecFrameCount = 0;
    boolean codecRetry = false;
    boolean compactDefaultTrue = false;
    int conferenceAddAllLines = 0;
    int conferenceTrackLines = 0;
    String configFileName = "quarivia.cfg";
    String configFileNameEx = "";
    /**
     * The config file's name=value pairs from parseServerDetails, plus the applied defaults.
     * getString reads this second, after overrides.
     */
    Hashtable<String,String> configSettings = new Hashtable<>();
    int contactAddress = 0;
    int contactAddressFailback = 0;
    int contactAddressTransport = 0;
    String continuousCallTo = "";
    boolean cpuAlwaysPartialLock = false;
    boolean cpuPartialLock = false;
    int cpuSpeed = 0;
    boolean cropIpv6ScopeId = false;
    String customSdpField = "";
    String customSdpMediaField = "";
    String customSipHeader = "";
    int debugStreaming = 0;
    int defMute = 0;
    int defPtt = 0;
    int defSetHeld = 0;
    int defSetHeldVideo = 0;
    int defSetMuted = 0;
    /**
     * Keys must already be lower case, because applyDefaults copies them into configSettings
     * without key().
     */
    Hashtable<String,String> defaults = new Hashtable<>();
    int demoOnAbort = 0;
    int denoise = 0;
    int denoiseMode = 0;
    int denoiseNative = 0;
    int denoiseOrig = 0;
    int detectDtmf = 0;
    int detectLanPeers = 0;
    String deviceAddress = "";
    int disableLocalhostQuery = 0;
    int disableNagle = 0;
    int disableTransferRequests = 0;
    int disableWbForPstn = 0;
    int disableWbOnMac = 0;
    int disableWriteToDesktop = 0;
    int discCode = 0;
    int discMode = 0;
    int discOnIncomingRefer = 0;
    int discOnTransfer = 0;
    int discOnUnregister = 0;
    int disconEd137RtpTimeout = 0;
    boolean displayDisplayName = false;
    boolean displaySipUsername = false;
    int diversion = 0;
    String dndExceptions = "";
    int dnsLookup = 0;
    int dnsRecordTimeout = 0;
    int doubleSendRtp = 0;
    int dropDuplicatePackets = 0;
    int dtmfDuration = 0;
    int dtmfMode = 0;
    int dtmfPayload = 0;
    int dtmfWait = 0;
    int echoScore = 0;
    int ed137 = 0;
    String email = "";
    boolean enableAeconMac = false;
    int enableAudioStreams = 0;
    int enableAutoAccept = 0;
    int enableDirectCalls = 0;
    int enableNoMicVoiceWarning = 0;
    boolean enablePrack = false;
    int enablePresenceSip = 0;
    boolean enableRtcp = false;
    int enableTransferToOtherDomains = 0;
    int encV2ProxyMode = 0;
    int encV2TMode = 0;
    int encryptionMode = 0;
    int engineMode = 0;
    String eventName = "";
    int events = 0;
    String exContactList = "";
    int exitMethod = 0;
    boolean exitRequested = false;
    String exitUrl = "";
    int extCheckLocalIp = 0;
    int extraCodec = 0;
    int extraProcessing = 0;
    String extraRegisterAccounts = "";
    boolean fastEncrypt = false;
    byte[] fastEncryptCipher = new byte[0];
    String favLocalIp = "";
    int favorizeContactAddr = 0;
    String ffmpegExeName = "";
    String ffplayExeName = "";
    String fineTuneHistory = "";
    int fixTheContactPort = 0;
    int focusAudio = 0;
    int forceGc = 0;
    int forceReregister = 0;
    int forceSingleAudioStream = 0;
    int forceVad = 0;
    int forceWifi = 0;
    boolean forwardOnAutoAnswer = false;
    String ftpAddr = "";
    String ftpAutoProvisioning = "";
    String ftpContacts = "";
    int uploadRetryMode = 0;
    int g7221Bitrate = 0;
    int g7221Payload = 121;
    int g7221UwbBitrate = 0;
    int g7221UwbPayload = 0;
    int g729Codec = 0;
    int g729Enabled = 0;
    int g729State = 0;
    int geolocation = 0;
    int getSockLocalIp = 0;
    int gsmEnabled = 0;
    int h261Enabled = 0;
    int h263Enabled = 0;
    int h264Enabled = 0;
    int h265Enabled = 0;
    boolean handleAppletStop = false;
    int handleSipAlg = 0;
    boolean hasAudio = false;
    int hasCall = 0;
    boolean hasConference = false;
    boolean hasConnect = false;
    boolean hasHold = false;
    int hasIncomingCall = 0;
    boolean hasLogo = false;
    boolean hasMute = false;
    boolean hasRedial = false;
    int hasVolume = 0;
    int hideAutoCalls = 0;
    boolean hideServer = false;
    boolean hideUsernamePwdInput = false;
    int holdExplicit = 0;
    int holdOnTransfer = 0;
    int holdType = 0;
    int honorAirplane = 0;
    int honorDataSaver = 0;
    int honorDnd = 0;
    String httpAddr = "";
    int httpContentLength = 0;
    int httpMode = 0;
    int httpRecStreaming = 0;
    long httpSessionTimeout = 0;
    int httpUploadMode = 0;
    int iconLevel = 0;
    long idleSeconds = 0;
    long idleTimeout = 0;
    int ignorePrevHoldState = 0;
    int ilbcEnabled = 0;
    int ilbcPayload = 0;
    int inRtpPort = 0;
    int incCodecFrameCount = 0;
    int incCodecFrameCountHttp = 0;
    int incomingCallAlert = 0;
    boolean increasePriority = false;
    int inet = 0;
    String infoContentType = "";
    int initCount = 0;
    int initState = 0;
    boolean initialized = false;
    int interval = 0;
    boolean invRecordRoute = false;
    int inverseTransfer = 0;
    long invisibleSince = 0;
    int ipCheckState = 0;
    boolean ipv4Checked = false;
    boolean ipv4Enabled = false;
    boolean ipv6Checked = false;
    boolean ipv6Enabled = false;
    boolean ipvDualStack = false;
    int jHour = 0;
    int jMin = 0;
    String jTime = "";
    int jitterSize = 0;
    int jsAsyncSend = 0;
    long keepAliveIval = 0;
    int keepAliveType = 0;
    int keepCustomValues = 0;
    int keepDeviceAwakeInCall = 0;
    int keepRecFiles = 0;
    int keepVideoSdpOnHold = 0;
    int lastCodecUsed = 0;
    int lastEpVoiceRecording = 0;
    int lastIndex = 0;
    String lastOperatorCode = "";
    String lastPresence = "";
    int level = 0;
    int licenseStatus = 0;
    String lineSeparator = "";
    boolean listenOnIpv6 = false;
    int loadAECcalculated = 0;
    int loadContacts = 0;
    boolean loadDone = false;
    int loadHardwaremedia = 0;
    boolean loadPLC = false;
    boolean loadSettingsNeeded = false;
    int localAddrFromSock = 0;
    int localApiPort = 0;
    String localIp = "";
    String localSdpIp = "";
    int localSdpPort = 0;
    String logPath = "";
    /** At 1 or more, written log lines are also kept in logQueue for SipStackWrapper.getLogs. */
    int logPolling = 0;
    int logScale = 3;
    int logToFile = 0;
    int mainLogicWaitMultiplier = 0;
    int mainTimer = 0;
    int maxForwards = 0;
    int maxJitterPackets = 0;
    int maxLines = 0;
    int maxLinesEx = 0;
    long maxLogSize = 0;
    int maxMaxSipMessageSize = 0;
    int maxSigStreams = 0;
    int maxSimCalls = 0;
    int maxSipMessageSize = 0;
    int maxVoiceRecDiff = 0;
    String md5Auth = "";
    int mediaEnc = 0;
    int mediaEncCopy = 0;
    String mediaEncExt = "";
    int mediaOpenRst = 0;
    long mediaOpenTimeout = 0;
    long mediaTimeout = 0;
    long mediaTimeoutNotify = 0;
    int mpeg1Enabled = 0;
    int mpeg2Enabled = 0;
    int mpeg4Enabled = 0;
    boolean multiLineGui = false;
    int multipleRtp = 0;
    int multipleSigStreams = 0;
    int musicOnHold = 0;
    String musicOnHoldFile = "";
    boolean mustConnect = false;
    int muteOnHold = 0;
    int mvidelaunchType = 0;
    int narrowCodec1 = 0;
    int narrowCodec1Active = 0;
    int narrowCodec2 = 0;
    int narrowCodec2Active = 0;
    int narrowCodec3 = 0;
    int narrowCodec3State = 0;
    int natMode = 0;
    int natOpenPacketType = 0;
    int natOpenPackets = 0;
    int natOpenPacketsAlways = 0;
    boolean needUnregister = false;
    int networkChecks = 0;
    String networkChecksDomain = "";
    int networkSpeed = 0;
    int newDialogForRefer = 0;
    String nextCallId = "";
    int noStopRing = 0;
    int notificationEventThread = 0;
    int notificationPolling = 0;
    int notificationsSingleton = 0;
    String numberRewriteRulesAdv = "";
    String oldFcmAccounts = "";
    String operatorCode = "";
    int optimizeCodecConConf = 0;
    boolean optionalFeature = false;
    int optionsAnswer = 0;
    public int opusAutoBiw = 0;
    int opusCfgAnyRate = 0;
    /** The opus_cfg_* settings; below 0 (unset) the Opus profile's own value stays. */
    public int opusCfgBitrate = -1;
    public int opusCfgBw = -1;
    public int opusCfgComplexity = -1;
    public int opusCfgDtx = -1;
    public int opusCfgFec = -1;
    public int opusCfgLoss = -1;
    public int opusCfgSampleRate = -1;
    public int opusCfgVbr = -1;
    int opusChannels = 0;
    public String opusExt = "";
    int opusNbEnabled = 0;
    public boolean opusOnMac32Bit = false;
    /** Opus: the library failed (not tried again), its load under codecLock, DTX forced, FEC frames decoded. */
    public boolean opusFailed = false;
    public final Object codecLock = new Object();
    public long codecLoadTime = 0;
    public int codecLoadState = 0;
    public int dtxForced = 0;
    public long fecDecodedCount = 0;
    int opusPayload = 0;
    int opusReopenCount = 0;
    int opusReopenRate = 0;
    int opusSwbPayload = 0;
    int opusUwbPayload = 0;
    int opusWbPayload = 107;
    /**
     * getString reads this first. Keys are lower-cased through key().
     */
    Hashtable<String,String> overrides = new Hashtable<>();
    String passwordDefault = "";
    int passwordMode = 0;
    int pastMaxCallCount = 0;
    int pcmaEnabled = 0;
    int pcmaEncMode = 0;
    int pcmuEnabled = 0;
    int permissiveSrtpDecode = 0;
    int playDisc = 0;
    int playDtmfSound = 0;
    int playRing = 0;
    int playSideAec = 0;
    int playbackStreamFormat = 0;
    boolean plc = false;
    boolean plcEnabled = false;
    int plcOrig = 0;
    int polling = 0;
    int preInitWinAudio = 0;
    boolean preferConfiguredServer = false;
    int preferIpv = 0;
    boolean preferUserSettings = false;
    long presenceExpire = 0;
    String presenceUserList = "";
    String presetUsername = "";
    /** The primary (G.711 µ-law) and secondary (A-law) codecs: preferred and on, as ConfigLoader's fallback leaves them. */
    int primaryCodec = 2;
    String privacy = "";
    int processMutedRtp = 0;
    String profileStatusText = "";
    String profilelevelid = "";
    String provisionedServer = "";
    int provisioningMode = 0;
    int proximitySensor = 0;
    String proxyPassword = "";
    String proxyUsername = "";
    int ptime = 0;
    int pttId = 0;
    boolean pushAllowed = false;
    boolean pushBlocked = false;
    int pushType = 0;
    int pwdEncrypted = 0;
    int qos = 0;
    int quality = 0;
    String quariviaToJs = "";
    int quariviaToJsMode = 0;
    String rDeviceId = "";
    boolean readOnly = false;
    boolean ready = false;
    int realTimePlayback = 0;
    String realm = "";
    int recAudioBuffers = 0;
    int recAudioMode = 0;
    int reconnectOnNoKeepAlive = 0;
    String referredIdentity = "";
    int refreshMixers = 0;
    long registerInterval = 0;
    int registerMode = 0;
    int rejectAction = 0;
    int rejectCallTo = 0;
    int rejectCallsFromUnknown = 0;
    boolean rejectOnBusy = false;
    int rejectOnPhoneBusy = 0;
    String rejectText = "";
    boolean releaseAfterWidebandCheck = false;
    String remotePartyId = "";
    String remoteProxyPassword = "";
    String remoteProxyUsername = "";
    int remoteTcpTunnelingRPort = 0;
    int reopenWithDifferentSampleRate = 0;
    int replaceType = 0;
    Hashtable<String,String> resetCache = new Hashtable<>();
    int resetSettingsOnVersionChange = 0;
    int restrictedCodec = 0;
    String rewriteRules = "";
    int ringCode = 0;
    int ringInCall = 0;
    long ringTimeout = 0;
    String ringtone = "";
    String ringtoneOut = "";
    int rrOrder = 0;
    byte[] rtpExtraHeader = new byte[0];
    int rtpExtraHeaderNotify = 0;
    int rtpExtraHeaderProfile = 0;
    long rtpKeepAliveIval = 0;
    long rtpKeepAliveMultiplier = 0;
    int rtpPort = 0;
    int rtpStat = 0;
    int saveDnsResults = 0;
    String savedPassword = "";
    int searchForLocalAddress = 0;
    int secondaryCodec = 1;
    int secondaryStatus = 0;
    int sendBlockNotifications = 0;
    int sendEarlyAck = 0;
    int sendEarlyDtmf = 0;
    int sendEarlyMedia = 0;
    int sendHighLoadNotifications = 0;
    boolean sendMac = false;
    int sendMediaDir = 0;
    int sendMediaFrom = 0;
    int sendMediaInConf = 0;
    int sendMediaInTo = 0;
    int sendMediaMType = 0;
    int sendMediaMarks = 0;
    int sendMediaMode = 0;
    int sendMediaOutLine = 0;
    int sendMediaOutTo = 0;
    int sendMediaSeq = 0;
    String sendMediaToIp = "";
    int sendMediaType = 0;
    int sendRegisterNotifications = 0;
    boolean sendRegistrationEvent = false;
    int sendReinviteOnNoAudio = 0;
    int sendRtpOnDisabled = 0;
    int sendRtpOnFailed = 0;
    boolean sendRtpOnMuted = false;
    String sendSipLine = "";
    int separateAudioPlayerForEp = 0;
    String serverApiKey = "";
    String serverApiUrl = "";
    boolean serverLocked = false;
    String serverMarker = "vendor-site.example";
    int sessionId = 0;
    int setFinalCodec = 0;
    int setInstanceId = 0;
    int setRInstance = 0;
    int setRoutePath = 0;
    int setServerFromTarget = 0;
    Hashtable<String,String> settingsCache = new Hashtable<>();
    String shortUserDirectory = "";
    boolean showButton1 = true;
    boolean showButton18 = true;
    boolean showButton19 = true;
    boolean showButton23 = true;
    boolean showButton25 = true;
    boolean showLogo = false;
    boolean showToasts = false;
    int sigTos = 0;
    int signalingPort = 0;
    int silenceSuppress = 0;
    int silenceSuppressFast = 0;
    int silenceSuppressForce = 0;
    int singleAudioStream = 0;
    boolean singleInstance = false;
    String sipDomain = "";
    int sipMsgNotifications = 0;
    String sipUui = "";
    String siprecDetail = "";
    int siprecSrc = 0;
    int siprecSrcStart = 0;
    int siprecSrs = 0;
    int siprecSrsHide = 0;
    String siprecSrsUri = "";
    boolean skipAudioDevFail = false;
    int smsLevel = 0;
    int speakerMode = 0;
    /** The microphone and speaker volumes in percent (the API and the window's sliders). */
    int volumeIn = 100;
    int volumeOut = 100;
    int speakerPhoneOutput = 0;
    int speakerPhonePlayer = 0;
    int speexEnabled = 0;
    int speexPayload = 0;
    int speexUwbEnabled = 0;
    int speexUwbPayload = 0;
    int speexWbEnabled = 0;
    int speexWbPayload = 0;
    String sprop = "";
    String srtpSuite = "";
    int srvAllWeight = 0;
    int srvCanFailOver = 0;
    boolean startRecordingFirst = false;
    int startSipStack = 0;
    int statJitterAll = 0;
    int statJitterStart = 0;
    int stats = 0;
    int stats2 = 0;
    String statusTag = "";
    boolean stereoMode = false;
    boolean stopRequested = false;
    int stopRingBeforePlay = 0;
    String storageDir = "";
    int streamSoundIsRtp = 0;
    int strictAudioCheck = 0;
    boolean strictIp = false;
    int strictSrtp = 0;
    int strictSsrc = 0;
    int stunIsNotOkCount = 0;
    int stunIsNotOkCount2 = 0;
    int stunIsNotOkCount3 = 0;
    int subsErrorCount = 0;
    int subsExpiredCount = 0;
    String subsLastError = "";
    String subsLastEvent = "";
    int subsLastIndex = 0;
    String subsLastTarget = "";
    int subsNotifyCount = 0;
    int subsOkCount = 0;
    int subsPendingCount = 0;
    int subsReceived = 0;
    int subsRefreshCount = 0;
    int subsRejectCount = 0;
    int subsRetryCount = 0;
    int subsSent = 0;
    int subsState = 0;
    int subsTimeoutCount = 0;
    int subscribeFailCount = 0;
    int subscribeForTransfer = 0;
    Subscriber subscriber = null;
    boolean subscriberEnabled = false;
    String supportList = "";
    int syncVoiceRec = 0;
    int systemBeepType = 0;
    int targetCanBeRawAddress = 0;
    String techPrefix = "";
    int theoraEnabled = 0;
    long timer = 0;
    long timer2 = 0;
    long timer3 = 0;
    int timerInterval = 0;
    String tlsClientCertFile = "";
    String tlsClientCertPass = "";
    String tlsClientCertType = "";
    String tlsContext = "";
    int tlsPolicy = 0;
    String tlsVersion = "";
    int toneplayerMode = 0;
    int tos = 0;
    int traceLevel = 0;
    int transferDelay = 0;
    int transferType = 0;
    int transferWithReplace = 0;
    int translateMode = 0;
    int transport = 0;
    int transportFallback = 0;
    int transportMode = 0;
    int transportSetting = 0;
    int tunnelCallLevel = 0;
    int tunnelMode = 0;
    String tunnelUrl = "";
    // the TLS connection and the tunnel (TlsConnection, TunnelThread, TunnelSocket)
    TunnelThread mainTunnel = null;
    javax.net.ssl.SSLContext sslContext = null;
    java.net.Proxy systemProxy = null;
    String httpProxyAddress = "";
    String defaultProxyHost = "";
    int defaultProxyPort = 0;
    boolean httpProxyOnly = false;
    boolean proxyPreferred = false;
    String proxyAuthorization = "";
    int proxyState = 0;
    int proxyCallPort = 0;
    int systemProxySet = 0;
    String foundProxyHost = "";
    int foundProxyPort = 0;
    byte sendKey = 0;
    byte frameMarker = '.';
    byte frameXor1 = 0;
    byte frameXor2 = 0;
    byte frameXor3 = 0;
    byte frameXor4 = 0;
    int keyLength = 0;
    int trafficClass = 0;
    int trafficClassMode = 0;
    boolean sampleTrafficClass = false;
    int allowMultiple = 0;
    int blockNetwork = 0;
    int defaultLocalPort = 0;
    boolean acceptAnyAddress = false;
    boolean closing = false;
    boolean resetReconnectCount = false;
    boolean reregisterOnReconnect = false;
    boolean suppressReceiveErrors = false;
    int activeCalls = 0;
    int connectFailScore = 0;
    int sendFailState = 0;
    int networkUnreachable = 0;
    int networkType = 0;
    int networkRetries = 0;
    long networkCheckTime = 0;
    long firstConnectTime = 0;
    long lastReceiveTime = 0;
    long lastNetworkErrorTime = 0;
    long lastSendError = 0;
    long lastDelayedSend = 0;
    long lastTcpClose = 0;
    long mainLoopTime = 0;
    long mainLoopResume = 0;
    boolean accessDenied = false;
    boolean dataReceived = false;
    boolean lowLatency = false;
    boolean preferShortTimeouts = false;
    boolean quickReinit = false;
    boolean simulateLoss = false;
    String localAddress = "";
    String detectedAddress = "";
    int maxAddressChecks = 3;
    /**
     * Written from several threads, hence a synchronized set. Nothing here removes an entry.
     */
    final java.util.Set<String> failedHosts = Collections.synchronizedSet(new java.util.HashSet<String>());
    int udpConnect = 0;
    int udpReadTimeout = 0;
    int unbindBeforeReregister = 0;
    int unholdOnTransfer = 0;
    boolean unlockPhone = false;
    int unregExtraAccounts = 0;
    String upperServer = "";
    String upperServerConfig = "";
    boolean useAudioDevicePlayback = false;
    boolean useAudioDeviceRecord = false;
    int useHttpProxy = 0;
    int useLastRecvFrameCount = 0;
    int useNativeAudio = 0;
    int useNativeAudioTurnedOffAt = 0;
    int useRoutingApi = 0;
    int useServerDomainForRefer = 0;
    String userDataDirectory = "";
    String userDir = System.getProperty("user.home", ".") + java.io.File.separator;
    int userDirType = 0;
    /**
     * Ends with a separator, so storedFile and ownCacheDir append file names directly.
     */
    String userDirectory = System.getProperty("user.home", ".") + java.io.File.separator + ".quarivia" + java.io.File.separator;
    int userPort = 0;
    int userRejectDiscCode = 0;
    int vad = 0;
    int vadByLine = 0;
    int vadStat = 0;
    long vadStatIval = 0;
    /**
     * The last value setValue recorded for each key, used to tell whether a value changed.
     */
    Hashtable<String,String> valuesCache = new Hashtable<>();
    int vibrate = 0;
    int vibrateOnCall = 0;
    String videoAddParam1 = "";
    String videoAddParam2 = "";
    String videoAddParam3 = "";
    int videoAlwaysOnTop = 0;
    int videoAutoAccept = 0;
    int videoAutoSend = 0;
    int videoAutoSendOnRec = 0;
    int videoBitrate = 0;
    int videoBorder = 0;
    int videoCaching = 0;
    String videoCodecParams = "";
    int videoCodecUse = 0;
    int videoDownload = 0;
    String videoDownloadLin = "";
    int videoDownloadMode = 0;
    String videoDownloadOsx = "";
    String videoDownloadWin = "";
    int videoExitMethod = 0;
    String videoExitUrl = "";
    String videoExtraParams = "";
    String videoFakeInput = "";
    String videoFfconfig = "";
    int videoFps = 0;
    int videoH263Payload = 34;
    int videoH264Payload = 99;
    int videoH265Payload = 0;
    int videoHeight = 0;
    int videoHoldOnStop = 0;
    String videoHtmlPageMode = "";
    String videoHtmlPageName = "";
    String videoHtmlPageNameRec = "";
    String videoIp = "";
    int videoJitter = 0;
    int videoKeyframes = 0;
    int videoLeft = 0;
    String videoLevel = "";
    int videoLiveCache = 0;
    String videoMlibDirPlay = "";
    String videoMlibDirRec = "";
    int videoMpeg4Payload = 0;
    String videoMrl = "";
    String videoMuxer = "";
    int videoNetworkCache = 0;
    String videoPacketizationMode = "";
    String videoParam1 = "";
    String videoParam2 = "";
    String videoParam3 = "";
    String videoParam4 = "";
    String videoParam5 = "";
    String videoParam6 = "";
    String videoParam7 = "";
    String videoParam8 = "";
    String videoParam9 = "";
    int videoPayloadRewrite = 0;
    int videoPayloadRewriteRtp = 0;
    String videoPixelFmt = "";
    int videoPlatform = 0;
    String videoPlayerAddParam1 = "";
    String videoPlayerAddParam2 = "";
    String videoPlayerAddParam3 = "";
    String videoPlayerIp = "";
    int videoPlayerLaunchMode = 0;
    String videoPlayerMrl = "";
    String videoPlayerParam1 = "";
    String videoPlayerParam2 = "";
    String videoPlayerParam3 = "";
    String videoPlayerParam4 = "";
    String videoPlayerParam5 = "";
    String videoPlayerParam6 = "";
    String videoPlayerParam7 = "";
    String videoPlayerParam8 = "";
    String videoPlayerParam9 = "";
    String videoPlayerPath = "";
    int videoPlayerPort = 0;
    int videoPort = 0;
    int videoPortFfPlayListen = 0;
    int videoPortFfmpegSendTo = 0;
    int videoPreview = 0;
    int videoPreviewAlwaysOnTop = 0;
    int videoPreviewFHeight = 0;
    int videoPreviewFWidth = 0;
    int videoPreviewLeft = 0;
    int videoPreviewTop = 0;
    String videoProfile = "";
    int videoQuality = 0;
    String videoRecAddParam1 = "";
    String videoRecAddParam2 = "";
    String videoRecAddParam3 = "";
    String videoRecIp = "";
    String videoRecMrl = "";
    String videoRecParam1 = "";
    String videoRecParam2 = "";
    String videoRecParam3 = "";
    String videoRecParam4 = "";
    String videoRecParam5 = "";
    String videoRecParam6 = "";
    String videoRecParam7 = "";
    String videoRecParam8 = "";
    String videoRecParam9 = "";
    int videoRecPort = 0;
    String videoRecordParams = "";
    int videoRecorderLaunchMode = 0;
    String videoRecorderPath = "";
    int videoRelay = 0;
    int videoRelayOpennat = 0;
    int videoRtpRewrite = 0;
    String videoScreenAddParam1 = "";
    String videoScreenAddParam2 = "";
    String videoScreenAddParam3 = "";
    String videoScreenIp = "";
    String videoScreenMrl = "";
    String videoScreenParam1 = "";
    String videoScreenParam2 = "";
    String videoScreenParam3 = "";
    String videoScreenParam4 = "";
    String videoScreenParam5 = "";
    String videoScreenParam6 = "";
    String videoScreenParam7 = "";
    String videoScreenParam8 = "";
    String videoScreenParam9 = "";
    int videoScreenPort = 0;
    String videoSdpFileName = "";
    String videoSdpFilePath = "";
    int videoSendSdp = 0;
    int videoSeparateJvm = 0;
    int videoStartPlay = 0;
    int videoStopOnStop = 0;
    int videoSuppressLocalRtp = 0;
    int videoTestMode = 0;
    int videoTestPlay = 0;
    String videoTitleLocalDirect = "";
    String videoTitleLocalStream = "";
    String videoTitleRemote = "";
    int videoTop = 0;
    int videoVHeight = 0;
    int videoVWidth = 0;
    String videoVenc = "";
    int videoVp8Payload = 0;
    int videoVp9Payload = 0;
    String videoWebcamName = "";
    int videoWidth = 0;
    int viewMode = 1;
    int voiceMail = 0;
    int voiceMailFailed = 0;
    int voiceRecFileName = 0;
    String voiceRecFileNamePrefix = "";
    int voiceRecFormat = 0;
    String voiceRecFtpAddr = "";
    String voiceRecHttpAddr = "";
    int voiceRecording = 0;
    int voiceRecordingBuff = 0;
    int voiceRecordingUploadSec = 0;
    /** Uploads waiting for a retry, as "remote,local," pairs (FtpUploadThread, HttpFileUpload). */
    String pendingUploads = "";
    /** The last recording written (API_GetLastRecFileName); "" once its upload removed it. */
    String lastRecordingFile = "";
    /** When a file transfer last made progress. */
    long lastActivity = 0;
    /** At 2 or more the file transfers fall back to built-in servers; an unlicensed copy has 0. */
    int accessLevel = 0;
    /** The level of the file transfers' event lines. */
    int eventLogLevel = 5;
    /** Set, FtpDownloader counts the bytes of a download into countedBytes instead of keeping the file. */
    int countOnly = 0;
    /**
     * Bytes counted, instead of kept, while countOnly is set.
     */
    long countedBytes = 0;
    /** The separator of the parts of a URL path. */
    String pathSep = "/";
    /** Counts the uploads, for the COUNTER placeholder of upload names. */
    static int uploadCounter = 0;
    int volumeIcons = 0;
    int vp8Enabled = 0;
    int vp9Enabled = 0;
    int waitForClose = 0;
    int waitForMediaEnc = 0;
    int waitForStun = 0;
    int waitForTransferNotify = 0;
    long waitForUnregister = 0;
    int webApiPort = 0;
    String whitelist = "";
    int wideCodec1 = 0;
    int wideCodec1Active = 0;
    int wideCodec2 = 0;
    int wideCodec2Active = 0;
    int wideCodec3 = 0;
    int wideCodec3Active = 0;
    int wideCodec4 = 0;
    int wideCodec4Active = 0;
    int wideCodec5 = 0;
    int wideCodec5Active = 0;
    int wideCodec6 = 0;
    int wideCodec67State = 0;
    int wideCodec7 = 0;
    String wpNotificationPrefix = "";
    int wpapiCache = 0;
    String wpapiConnectAddress = "";
    int wpapiConnectPort = 0;
    String wpapiListenIp = "";
    int wpapiListenPort = 0;
    int wpapiListenPortTls = 0;
    int wpapiUdpListenPort = 0;
    int wrongPubRegDetected = 0;

    public static AppSettings getInstance()
    {
        // On the first call with no instance set, this creates one with the field defaults and
        // keeps returning it.
        if (current == null) current = new AppSettings();
        return current;
    }

    boolean isDebugMode()
    {
        return debugMode;
    }

    // ---------------------------------------------------------------- conversion helpers

    public static String intToString(int n)
    {
        return Integer.toString(n);
    }

    public static String longStr(long n)
    {
        return Long.toString(n);
    }

    public static String floatToString(float f)
    {
        // Locale.US keeps a dot as the decimal separator under any default locale: 1.5f gives
        // "1.50".
        return String.format(Locale.US, "%.2f", f);
    }

    /** The number in s, or def when s is empty or no number. */
    public static int parseInt(String s, int def)
    {
        try
        {
            // Catching Throwable also catches the NullPointerException of a null s, so null gives
            // def too. " 42 " gives 42; "4.2" gives def.
            return Integer.parseInt(s.trim());
        }
        catch (Throwable e)
        {
            return def;
        }
    }

    public static long parseLong(String s, long def)
    {
        try
        {
            // Same rules as parseInt, for long values.
            return Long.parseLong(s.trim());
        }
        catch (Throwable e)
        {
            return def;
        }
    }

    /** true/yes/on/1 and false/no/off/0; anything else gives def. */
    public boolean parseBoolean(String s, boolean def)
    {
        if (s == null) return def;
        // Lower-casing with ROOT keeps "ON" and "Yes" matching under any default locale.
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0")) return false;
        return def;
    }

    public static byte[] toBytes(String s)
    {
        // A null string gives an empty array, never null.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    /** A request of the NAT echo protocol (a text protocol, as its answers): the command as text. */
    public static byte[] encodeRequest(String command)
    {
        return toBytes(command);
    }

    public static String bytesToString(byte[] b, int off, int len)
    {
        // Only a null array is handled; off and len are passed on unchecked.
        return b == null ? "" : new String(b, off, len, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- text helpers

    private static int find(String s, String sep, boolean ignoreCase)
    {
        if (!ignoreCase) return s.indexOf(sep);
        // Both sides are lower-cased, so the index refers to the lower-cased text.
        return s.toLowerCase(Locale.ROOT).indexOf(sep.toLowerCase(Locale.ROOT));
    }

    /** The text before the first sep, or all of s when sep is not in it. */
    public String substringBefore(String s, String sep, boolean ignoreCase)
    {
        if (s == null) return "";
        int i = find(s, sep, ignoreCase);
        // Example: "user@host" with "@" gives "user". A null s gives "".
        return i < 0 ? s : s.substring(0, i);
    }

    /** The text after the first sep, or "" when sep is not in it. */
    public String substringAfter(String s, String sep, boolean ignoreCase)
    {
        if (s == null) return "";
        int i = find(s, sep, ignoreCase);
        // Example: "a:b:c" with ":" gives "b:c".
        return i < 0 ? "" : s.substring(i + sep.length());
    }

    /** The text between start and the next end after it; "" when either is missing. */
    public String substringBetween(String s, String start, String end, boolean ignoreCase)
    {
        String rest = substringAfter(s, start, ignoreCase);
        int i = find(rest, end, ignoreCase);
        // Example: "x<a>y" with "<" and ">" gives "a". An empty rest gives "", even when end is
        // empty.
        if (rest.length() < 1 || i < 0) return "";
        return rest.substring(0, i);
    }

    /** Params from index from on, joined by commas again; the empty padding at the end is dropped. */
    public String joinParams(String[] params, int from)
    {
        // Only trailing null or empty entries are dropped: {"a","b","",""} gives "a,b", while
        // {"a","","c"} gives "a,,c".
        int last = params.length - 1;
        while (last >= from && (params[last] == null || params[last].length() < 1)) last--;
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= last; i++)
        {
            if (i > from) sb.append(',');
            // A null in the middle leaves an empty field between its commas.
            if (params[i] != null) sb.append(params[i]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- time

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Catching the exception cleared the interrupt flag, so it is set again; safeSleep
            // reads it.
            Thread.currentThread().interrupt();
        }
    }

    /** Sleeps; false when interrupted, so the caller stops waiting. */
    public static boolean safeSleep(int ms)
    {
        sleep(ms);
        // Once the thread is interrupted, each later sleep ends at once and this keeps returning
        // false until the flag is cleared.
        return !Thread.currentThread().isInterrupted();
    }

    static String timeStamp()
    {
        // A new formatter per call, because a SimpleDateFormat must not be shared between threads.
        // The same holds for the date helpers below.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }

    /** The date and time for the DATETIME placeholder of upload names and URLs, as yyyyMMdd_HHmmss. */
    public static String getDateTimeString()
    {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
    }

    public static String getDateString()
    {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    }

    public static String getTimeString()
    {
        return new SimpleDateFormat("HHmmss", Locale.ROOT).format(new Date());
    }

    // ---------------------------------------------------------------- logging

    /**
     * Logs line when level is at or below logLevel. With the logger thread on, the line is queued
     * and written by the LogQueueThread, which is started on first use.
     */
    public void log(int level, String line)
    {
        // Lines above logLevel and null lines are dropped before any queueing.
        if (level > logLevel || line == null) return;
        // While exiting, lines are written directly so they still reach the file before the writer
        // closes.
        if (useLoggerThread > 0 && !exiting)
        {
            synchronized (this)
            {
                // Checked and started under the lock so that two logging threads do not both start
                // a LogQueueThread. A dead or stopping thread is replaced.
                if (logThread == null || !logThread.isAlive() || logThread.stopRequested)
                {
                    logThread = new LogQueueThread(this);
                    // A daemon thread, so a pending queue never keeps the JVM from exiting.
                    logThread.setDaemon(true);
                    logThread.start();
                }
            }
            LogEntry e = new LogEntry();
            e.level = level;
            e.message = line;
            logThread.enqueue(e);
            return;
        }
        writeLog(level, line, null);
    }

    /**
     * Writes one line out: to the console, the log file, the Logs window buffer and, when
     * logPolling is on, the log queue. A null message (a queue marker) writes nothing.
     */
    void writeLog(int level, String message, String details)
    {
        if (message == null) return;
        try
        {
            // Format: time, level, message, then details when not empty, e.g. "12:00:01.250 5
            // EVENT,x".
            String line = timeStamp() + " " + intToString(level) + " " + message;
            if (details != null && details.length() > 0) line = line + " " + details;
            if (logToConsole > 0 || systemOut) System.out.println(line);
            synchronized (logBuffer)
            {
                // with no Logs window flushing it, the buffer keeps only as much as the window would
                if (logBuffer.length() > 1000 * logScale * logScale * logScale * logScaleFactor + 2000) logBuffer.setLength(0);
                logBuffer.append(line).append('\n');
            }
            if (logPolling > 0) logQueue.add(line);
            if (traceLevel > 0 && logFileWriter != null)
            {
                // Written only when applyLogLevel set a file level and the writer is open.
                // diskFlushed false marks data still to be flushed.
                logFileWriter.write(line + System.lineSeparator());
                diskFlushed = false;
            }
        }
        catch (Throwable e)
        {
            // Any failure, the file write included, drops this line and sets the static flag.
            logDisabled = true;
        }
    }

    public void logError(int level, String where, Throwable e)
    {
        log(level, "ERROR," + where + " " + e);
    }

    /** The static logger, used where no instance exists (or it is gone). */
    public static void logErrorStatic(String where, Throwable e)
    {
        // Goes straight to standard error, with no level check and no queue.
        System.err.println(timeStamp() + " ERROR," + where + " " + e);
    }

    public static void logFatal(String s)
    {
        System.err.println(timeStamp() + " " + s);
    }

    /** Names the calling thread and logs its start. */
    public void registerThread(String name)
    {
        try
        {
            // Renaming the thread can be refused; the start is logged either way.
            Thread.currentThread().setName(name);
        }
        catch (Throwable e) {}
        log(6, "EVENT,thread started: " + name);
    }

    /** Records the step a thread has reached, for the logs. */
    public void markStep(String step)
    {
        lastStep = step;
        log(7, "EVENT,step " + step);
    }

    // ---------------------------------------------------------------- the parameter store

    /** Keys are compared without case. */
    static String key(String name)
    {
        // Example: " ServerAddress " gives "serveraddress", and null gives "".
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** The settings saved for the next start, in userDirectory + configFileName. */
    private java.util.Properties stored()
    {
        // Loaded once, on first use. A missing or unreadable file leaves an empty set, and the
        // file is not read again.
        if (storedSettings == null)
        {
            storedSettings = new java.util.Properties();
            try (java.io.Reader r = new java.io.FileReader(storedFile(), StandardCharsets.UTF_8))
            {
                // Read through a UTF-8 Reader, matching the Writer in saveStored, so non-ASCII
                // values survive a save and a load.
                storedSettings.load(r);
            }
            catch (Throwable e) {}
        }
        return storedSettings;
    }

    private java.io.File storedFile()
    {
        return new java.io.File(userDirectory + configFileName);
    }

    private void saveStored()
    {
        // With autoCfgSave below 1, changes stay in memory only and are lost at exit.
        if (autoCfgSave < 1) return;
        try
        {
            // The directory is created first, since the first save can come before anything else
            // was written there.
            ensureDir(userDirectory);
            try (java.io.Writer w = new java.io.FileWriter(storedFile(), StandardCharsets.UTF_8))
            {
                stored().store(w, "QuariVia settings");
            }
        }
        catch (Throwable e)
        {
            logError(3, "save settings", e);
        }
    }

    /**
     * The value of a parameter: an override (API, command line, page URL) first, then the config
     * file, then the saved settings; def when none has it.
     */
    public String getString(String name, String def)
    {
        String k = key(name);
        // Example: a key set both through the API and in the config file returns the API's value.
        String v = overrides.get(k);
        if (v == null) v = configSettings.get(k);
        // The first miss may read the saved settings file.
        if (v == null) v = stored().getProperty(k);
        return v == null ? def : v;
    }

    public int getInt(String name, int def)
    {
        // An unset or non-numeric value gives def, since "" fails to parse.
        return parseInt(getString(name, ""), def);
    }

    public long getLong(String name, long def)
    {
        return parseLong(getString(name, ""), def);
    }

    public boolean getBoolean(String name, boolean def)
    {
        // An unset value gives def, because parseBoolean maps "" to def.
        return parseBoolean(getString(name, ""), def);
    }

    /** The value set through the API or the command line, "" when none. */
    public String getOverride(String name)
    {
        String v = overrides.get(key(name));
        return v == null ? "" : v;
    }

    public void putOverride(String name, String value)
    {
        overrides.put(key(name), value);
    }

    /** Records a parameter's value; true when it changed. */
    public boolean setValue(String name, String value, boolean save, int source, boolean nullSet)
    {
        // The old value is null on the first call, so that call reports a change. value must not
        // be null, since equals is called on it.
        String old = valuesCache.put(key(name), value);
        // Saving rewrites the whole settings file (see saveStored).
        if (save) setString(name, value);
        return !value.equals(old);
    }

    /** Saves a setting for the next start. */
    public void setString(String name, String value)
    {
        // null is saved as "", so a later getString finds "" instead of falling through to def.
        stored().setProperty(key(name), value == null ? "" : value);
        // Each call rewrites the file, so many calls in a row each write it.
        saveStored();
    }

    public void putInt(String name, int value)
    {
        setString(name, intToString(value));
    }

    public String resolveValue(String value)
    {
        return value.trim();
    }

    public String lookupDefault(Hashtable<String,String> table, String name)
    {
        return table == null ? null : table.get(key(name));
    }

    /** The command line with each line trimmed and empty lines dropped. */
    public String normalizeCommandLine(String cmd)
    {
        StringBuilder sb = new StringBuilder();
        // Only CRLF separates lines; a bare LF stays inside a line. Example: "a\r\n\r\n b " gives
        // "a\r\nb".
        for (String line : cmd.split("\r\n"))
        {
            if (line.trim().length() < 1) continue;
            if (sb.length() > 0) sb.append("\r\n");
            sb.append(line.trim());
        }
        return sb.toString();
    }

    /** Forgets the saved settings; the reason is logged. */
    public void reset(boolean all, boolean save, int reason)
    {
        log(3, "EVENT,reset settings (" + intToString(reason) + ")");
        // Clears only the saved settings. Overrides and configSettings stay, so getString still
        // finds their values.
        stored().clear();
        // Without save the file keeps the old values, and a restart before the next save reads
        // them again.
        if (save) saveStored();
    }

    public void restoreDefaults(boolean save, int reason)
    {
        reset(true, save, reason);
    }

    /** Without a config file version the built-in defaults stand; nothing is read. */
    public void loadDefaultConfig()
    {
        log(5, "EVENT,using the built-in default config");
    }

    public boolean fileExists(String path)
    {
        // Uses isFile, so a directory of that name does not count.
        return path != null && path.length() > 0 && new java.io.File(path).isFile();
    }

    /** A file of at least minSize bytes, such as a complete library download. */
    public boolean fileExists(String path, int minSize)
    {
        return fileExists(path) && new java.io.File(path).length() >= minSize;
    }

    /** A file that cannot be read is not loaded. */
    public boolean isFileBlocked(String path)
    {
        return !new java.io.File(path).canRead();
    }

    /** Copies a file over another; the same path is left as it is. */
    public boolean copyFile(String from, String to)
    {
        try
        {
            // Compares canonical paths, so "d/../f" and "f" count as one file and are not copied
            // onto themselves.
            if (new java.io.File(from).getCanonicalPath().equals(new java.io.File(to).getCanonicalPath())) return true;
            // An existing target is overwritten.
            java.nio.file.Files.copy(java.nio.file.Paths.get(from), java.nio.file.Paths.get(to), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (Throwable e)
        {
            logError(4, "copy file " + from, e);
            return false;
        }
    }

    public String readFile(String path)
    {
        try
        {
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), StandardCharsets.UTF_8);
        }
        catch (Throwable e)
        {
            logError(3, "readFile " + path, e);
            // A failed read and an empty file both give "".
            return "";
        }
    }

    /**
     * Reads a config file's name=value lines into configSettings (lines starting with #, ; or //
     * and [sections] are skipped). Returns the server details it names (server, username), "" when
     * it names none.
     */
    public String parseServerDetails(String text, int mode)
    {
        // Accepts any line ending style.
        for (String line : text.split("\r\n|\n|\r"))
        {
            line = line.trim();
            // Lines shorter than 3 characters, such as "a=", are skipped; "a=b" is the shortest
            // line kept.
            if (line.length() < 3 || line.startsWith("#") || line.startsWith(";") || line.startsWith("//") || line.startsWith("[")) continue;
            int i = line.indexOf('=');
            // ':' is taken only when the line has no '=' after its first character, so "k=a:b"
            // keeps "a:b" as the value.
            if (i < 1) i = line.indexOf(':');
            // An index below 1 means an empty name; such lines are skipped.
            if (i < 1) continue;
            // A later line with the same name replaces an earlier one. Names are lower-cased;
            // values are only trimmed.
            configSettings.put(key(line.substring(0, i)), line.substring(i + 1).trim());
        }
        log(5, "EVENT,config file read (" + intToString(mode) + ")");
        String server = configSettings.getOrDefault("serveraddress", "");
        String user = configSettings.getOrDefault("username", "");
        // Gives "server,user", where either part may be empty. The result is "" only when both are
        // empty.
        return server.length() + user.length() > 0 ? server + "," + user : "";
    }

    public void attach(QuariVia phone)
    {
        this.phone = phone;
    }

    public void setTag(String t)
    {
        tag = t;
    }

    /** The page hosting the applet: the settings know of none, so ConfigLoader asks the applet. */
    public java.net.URL getPageUrl()
    {
        return null;
    }

    // ---------------------------------------------------------------- log settings

    /**
     * Applies the log levels: logLevel kept within min/max, and with logToFile the log file in
     * logPath, written at traceLevel.
     */
    public void applyLogLevel()
    {
        // maxLogLevel 0 means there is no upper limit.
        if (maxLogLevel > 0 && logLevel > maxLogLevel) logLevel = maxLogLevel;
        if (logLevel < minLogLevel) logLevel = minLogLevel;
        // Without logToFile traceLevel is 0, and writeLog writes nothing to the file.
        traceLevel = logToFile > 0 ? logLevel : 0;
        if (traceLevel > 0 && logFileWriter == null)
        {
            try
            {
                ensureDir(logPath);
                // Opened once, in append mode. logPath must end with a separator, or the file name
                // is joined to the folder name. A failed open leaves the writer null and file
                // logging off.
                logFileWriter = new java.io.FileWriter(logPath + "quarivia_log.txt", StandardCharsets.UTF_8, true);
            }
            catch (Throwable e)
            {
                logError(2, "open log file", e);
            }
        }
    }

    public void logWarning(String line)
    {
        log(2, line);
    }

    // ---------------------------------------------------------------- paths, platform, language

    /** A leading ~ becomes the user's home directory. */
    public String expandPath(String path)
    {
        // Example: "~/rec" gives the home directory followed by "/rec".
        if (path.startsWith("~")) return System.getProperty("user.home", "") + path.substring(1);
        return path;
    }

    /** "" stays "", anything else ends with a separator. */
    public String normalizeDir(String dir)
    {
        dir = dir.trim();
        // "" stays "" so that prefixing it leaves a relative name. A trailing "/" is accepted on
        // every system.
        if (dir.length() < 1 || dir.endsWith("/") || dir.endsWith(java.io.File.separator)) return dir;
        return dir + java.io.File.separator;
    }

    public String extendedFileName(String name)
    {
        int i = name.lastIndexOf('.');
        // "ex" goes before the last dot when that dot is not the first character: "quarivia.cfg"
        // gives "quariviaex.cfg". "cfg" and ".cfg" get "ex" at the end.
        return i > 0 ? name.substring(0, i) + "ex" + name.substring(i) : name + "ex";
    }

    public void ensureDir(String dir)
    {
        // The result of mkdirs is not checked; a failure shows up when a file is written.
        if (dir.length() > 0) new java.io.File(dir).mkdirs();
    }

    public void resetPlatform()
    {
        isWeb = false;
        isDesktop = false;
        isService = false;
        isUnixService = false;
        isSdk = false;
    }

    /** Windows that close with the phone. */
    public void registerWindow(java.awt.Window w)
    {
        windows.add(w);
    }

    /** A text of the window in the chosen language; English is built in, no other is shipped. */
    public String translate(String s)
    {
        return s;
    }

    /** Translates the text of a label or button, or the title of a frame. */
    public void translate(java.awt.Component c)
    {
        if (c instanceof javax.swing.JLabel) ((javax.swing.JLabel) c).setText(translate(((javax.swing.JLabel) c).getText()));
        else if (c instanceof javax.swing.AbstractButton) ((javax.swing.AbstractButton) c).setText(translate(((javax.swing.AbstractButton) c).getText()));
        else if (c instanceof java.awt.Frame) ((java.awt.Frame) c).setTitle(translate(((java.awt.Frame) c).getTitle()));
    }

    /** Sets the default locale from a tag like "de" or "de-AT"; "" keeps it. */
    public void setLocale(String tag)
    {
        if (tag.trim().length() < 1) return;
        // "de_AT" becomes "de-AT", the form forLanguageTag reads.
        locale = Locale.forLanguageTag(tag.trim().replace('_', '-'));
        // Changes the JVM's default locale for all code. key() and the parsers use Locale.ROOT and
        // are not affected.
        Locale.setDefault(locale);
    }

    public void setLanguage(String name)
    {
        if (name.trim().length() > 0) languageName = name.trim();
    }

    public static String getSystemProperty(String name)
    {
        String v = System.getProperty(name);
        return v == null ? "" : v;
    }

    /** Sets a JVM property unless changing system settings is off; true when it was set. */
    public static boolean setSystemProperty(String name, String value)
    {
        // With changeSystemSettings 0, JVM properties are left untouched and the result is false.
        if (changeSystemSettings != 0) System.setProperty(name, value);
        return changeSystemSettings != 0;
    }

    public static void disableSystemSettingsChanges()
    {
        changeSystemSettings = 0;
    }

    public static boolean isWindows()
    {
        return getSystemProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean is32Bit()
    {
        // A JVM without this property counts as not 32-bit.
        return getSystemProperty("sun.arch.data.model").equals("32");
    }

    /** The file extension of native libraries here. */
    public String getLibExtension()
    {
        String os = getSystemProperty("os.name").toLowerCase(Locale.ROOT);
        if (isWindows()) return "dll";
        return os.startsWith("mac") ? "dylib" : "so";
    }

    /** Native libraries may be loaded (the Java runtime allows it). */
    public boolean canLoadNative()
    {
        return true;
    }

    /** The audio comm device stays in use (usecommdevice); else the native library disables it. */
    public boolean keepCommDevice()
    {
        return useCommDevice > 0;
    }

    /** The directory the program's classes or jar were loaded from, as a file: URL; "" when unknown. */
    public String getCodebase()
    {
        try
        {
            // Resolving "." against the URL of the jar or class folder gives the folder it is in,
            // ending with "/".
            return new java.net.URL(AppSettings.class.getProtectionDomain().getCodeSource().getLocation(), ".").toString();
        }
        catch (Throwable e)
        {
            return "";
        }
    }

    /** The URL of the text, null when it is none. */
    public java.net.URL toUrl(String url)
    {
        try
        {
            return new java.net.URL(url);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    // ---------------------------------------------------------------- small helpers

    public static String boolToString(boolean b)
    {
        return b ? "true" : "false";
    }

    public boolean isTrue(String s)
    {
        return parseBoolean(s, false);
    }

    /** A random number from lo to hi, both included. */
    public int randomInt(int lo, int hi)
    {
        // hi at or below lo gives lo. A new Random is made on each call.
        return hi <= lo ? lo : lo + new java.util.Random().nextInt(hi - lo + 1);
    }

    /** s with from replaced by to: every one when all, else the first. */
    public String replaceText(String s, String from, String to, boolean all)
    {
        // An empty from leaves s unchanged. String.replace would instead insert to between every
        // character.
        if (s == null || from == null || from.length() < 1) return s;
        if (all) return s.replace(from, to);
        int i = s.indexOf(from);
        return i < 0 ? s : s.substring(0, i) + to + s.substring(i + from.length());
    }

    /** -1, 0, 1 and 2 as switch values; def for anything else. */
    public static int parseSwitch(String s, int def)
    {
        int v = parseInt(s, def);
        // Example: "3" and "x" both give def.
        return v >= -1 && v <= 2 ? v : def;
    }

    public static float parseRatio(String s, float def)
    {
        try
        {
            return Float.parseFloat(s.trim());
        }
        catch (Throwable e)
        {
            return def;
        }
    }

    /** The number in s as text, "" when s holds none. */
    public static String formatInt(String s)
    {
        int v = parseInt(s, Integer.MIN_VALUE);
        // MIN_VALUE marks "no number", so the text "-2147483648" also gives "".
        return v == Integer.MIN_VALUE ? "" : intToString(v);
    }

    /** The code's own strings behind a number are hidden; none is decoded here. */
    public String stringFromCode(int code)
    {
        return "";
    }

    public static String instanceTag(int n)
    {
        // 1 gives "1 instance"; 0 and 2 give "0 instances" and "2 instances".
        return intToString(n) + (n > 1 ? " instances" : " instance");
    }

    public static String describeStatus(int status)
    {
        switch (status)
        {
            case 1: return "loading";
            case 2: return "loaded";
            case 3: return "starting";
            case 4: return "running";
            // 5 to 9 are "done (n)"; 0, negative values and 10 or more are "not started".
            default: return status >= 5 && status < 10 ? "done (" + intToString(status) + ")" : "not started";
        }
    }

    /** The first asked-for settings save: now. */
    public static long defaultAsyncCfgSave()
    {
        return now();
    }

    public static long getInvisibleTime()
    {
        return now();
    }

    /** Ends the program: writes out the log and exits the process. */
    public static void shutdown()
    {
        AppSettings s = current;
        if (s != null)
        {
            // Set before the writer closes so that later log calls write directly instead of
            // queueing.
            s.exiting = true;
            try
            {
                // Closing also writes out what the writer still buffers.
                if (s.logFileWriter != null) s.logFileWriter.close();
            }
            catch (Throwable e) {}
        }
        // Ends the JVM whatever other threads are still running, queued log lines included.
        System.exit(0);
    }
    // ---------------------------------------------------------------- startup: addresses, account, network, licence

    /** The NAT type the NAT check found (NatChecker reads it; 3 to 5 are the strict kinds); 0 unknown. */
    static int natType = 0;

    /** The public address found for this phone (NAT check or UPnP); "" when none. */
    String extAddress = "";

    // the NAT check (NatChecker): its echo servers when set directly, the local port it binds, what it found
    static String primaryServer = "";
    static String secondaryServer = "";
    static int primaryPort = 3478;
    static int secondaryPort = 3478;
    static int natRetry = 0;
    static boolean noHighPorts = false;
    NatChecker natCheckThread = null;
    /** When the running check started, 1 once it ended. */
    long natCheckState = 0;
    /** 1 running, 2 done, 3 bind failed. */
    int natState = 0;
    boolean natFailed = false;
    boolean natBindDenied = false;
    boolean fixedPort = false;
    boolean lowPortsOnly = false;
    int altPort = 0;
    int minPort = 0;
    int lastPort = 0;
    int boundPort = 0;
    int lastBoundPort = 0;
    /** The public port found; with natMatch 0 the mapping is not stable, 1 the address matched, 2 the port too. */
    int extPort = 0;
    int natMatch = 0;
    String stunHost = "";
    int stunPort = 0;
    String prevStunHost = "";
    int prevStunPort = 0;
    int buildYear = 0;
    int buildMonth = 0;
    long versionExpiry = 0;
    Mediaench upnpMediaench = null;
    long lastPacketTime = 0;
    int idleCount = 0;

    /** The addresses found to be this phone's own public ones. */
    java.util.Set<String> knownAddresses = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The last measured round trip to the server in ms; 0 when not measured. */
    int latency = 0;

    /** The last measured packet loss in percent; 0 when none or not measured. */
    int packetLoss = 0;

    /** When the job of jhour:jmin is next due, ms since 1970; 0 when none is scheduled. */
    long jobTime = 0;

    /** The extern API entries by slot (-1 for the keys without a number). */
    java.util.Map<Integer, ExternApiEntry> externApis = new java.util.concurrent.ConcurrentSkipListMap<>();

    /** One extern API entry (keys externapiN_url, _data, _event, _filter, _dir). */
    static class ExternApiEntry
    {
        String url = "";
        String data = "";
        String event = "";
        String filter = "";
        int line;
        int dir;
    }

    /** A new extern API entry for slot n; it replaces an entry the slot had. */
    public ExternApiEntry newExternApi(int n)
    {
        ExternApiEntry api = new ExternApiEntry();
        // ConcurrentSkipListMap keeps the slots in ascending order, with -1 first.
        externApis.put(n, api);
        return api;
    }

    /** The host part of an address: without a sip:/sips: scheme, ;parameters, a port and IPv6 brackets. */
    private static String addressHost(String address)
    {
        if (address == null) return "";
        String a = address.trim();
        String low = a.toLowerCase(Locale.ROOT);
        // The scheme is matched without case, so "SIP:" is stripped as well.
        if (low.startsWith("sip:")) a = a.substring(4);
        else if (low.startsWith("sips:")) a = a.substring(5);
        int i = a.indexOf(';');
        if (i >= 0) a = a.substring(0, i);
        // Bracketed IPv6: "[::1]:5060" gives "::1". Without a closing bracket, everything after
        // "[" is taken.
        if (a.startsWith("["))
        {
            i = a.indexOf(']');
            return i < 0 ? a.substring(1) : a.substring(1, i);
        }
        i = a.indexOf(':');
        // Only a single colon separates a port, so "::1" keeps all its colons. Example:
        // "sip:h:5060;transport=tcp" gives "h".
        if (i >= 0 && i == a.lastIndexOf(':')) a = a.substring(0, i);
        return a;
    }

    /** The address of an IP literal (IPv4 dotted or IPv6), null for anything else; no DNS look-up. */
    private static java.net.InetAddress parseIpLiteral(String s)
    {
        s = addressHost(s);
        if (s.length() < 1) return null;
        boolean v6 = s.indexOf(':') >= 0;
        if (!v6 && !s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
        // A zone id such as "%eth0" is allowed after an IPv6 address.
        if (v6 && !s.matches("[0-9a-fA-F:.]+(%[0-9a-zA-Z_.-]+)?")) return null;
        try
        {
            return java.net.InetAddress.getByName(s);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /** Whether the first bits of a and b are equal (both of one family). */
    private static boolean samePrefix(byte[] a, byte[] b, int bits)
    {
        // An IPv4 and an IPv6 address never match; 0 bits always match.
        if (a.length != b.length || bits < 0 || bits > a.length * 8) return false;
        for (int i = 0; i < bits; i++)
        {
            // Bits count from the most significant bit of the first octet, so 24 bits compare the
            // first three octets.
            int mask = 0x80 >> (i % 8);
            if ((a[i / 8] & mask) != (b[i / 8] & mask)) return false;
        }
        return true;
    }

    /** Whether the address names a port: host:port, [v6]:port or sip:host:port. */
    public boolean hasPort(String address)
    {
        if (address == null) return false;
        String a = address.trim();
        String low = a.toLowerCase(Locale.ROOT);
        if (low.startsWith("sip:")) a = a.substring(4);
        else if (low.startsWith("sips:")) a = a.substring(5);
        int i = a.indexOf(';');
        if (i >= 0) a = a.substring(0, i);
        i = a.lastIndexOf(':');
        // A trailing colon, as in "h:", names no port.
        if (i < 0 || i == a.length() - 1) return false;
        // a bare IPv6 address has several colons and no port
        if (a.indexOf(':') != i && !(a.startsWith("[") && a.charAt(i - 1) == ']')) return false;
        // Only digits may follow the colon, so "h:50a" names no port.
        for (int k = i + 1; k < a.length(); k++)
        {
            if (!Character.isDigit(a.charAt(k))) return false;
        }
        return true;
    }

    /** The address with :port after the host (before any ;parameters); a bare IPv6 host is bracketed. */
    public String addPort(String address, int port)
    {
        // An address that already has a port comes back unchanged.
        if (hasPort(address)) return address;
        String a = address.trim();
        String params = "";
        int i = a.indexOf(';');
        if (i >= 0)
        {
            params = a.substring(i);
            a = a.substring(0, i);
        }
        String scheme = "";
        String low = a.toLowerCase(Locale.ROOT);
        if (low.startsWith("sip:")) scheme = a.substring(0, 4);
        else if (low.startsWith("sips:")) scheme = a.substring(0, 5);
        a = a.substring(scheme.length());
        // Example: "::1" with 5060 gives "[::1]:5060", and "sip:h;transport=tcp" gives
        // "sip:h:5060;transport=tcp".
        if (a.indexOf(':') >= 0 && !a.startsWith("[")) a = "[" + a + "]";
        return scheme + a + ":" + intToString(port) + params;
    }

    /**
     * Whether the text can be a server address: a domain or IP address (it has a dot or a colon),
     * or localhost. A bare name without a dot, such as "acme", is an operator code, not an address.
     */
    public boolean isValidAddress(String address)
    {
        if (address == null) return false;
        String a = address.trim();
        if (a.length() < 1) return false;
        for (int i = 0; i < a.length(); i++)
        {
            // Whitespace anywhere means the text is no address.
            if (Character.isWhitespace(a.charAt(i))) return false;
        }
        String low = a.toLowerCase(Locale.ROOT);
        if (low.startsWith("sip:")) a = a.substring(4);
        else if (low.startsWith("sips:")) a = a.substring(5);
        // The index must be above 0, so a leading dot or colon alone does not count. "acme" gives
        // false and "localhost" gives true.
        return a.indexOf('.') > 0 || a.indexOf(':') > 0 || a.startsWith("[") || addressHost(a).equalsIgnoreCase("localhost");
    }

    /** The operator code for a server name: the name trimmed and in lower case. */
    public String toOperatorCode(String address)
    {
        if (address == null) return "";
        // caseLocale is ROOT by default, so the result does not depend on the default locale.
        return address.trim().toLowerCase(caseLocale);
    }

    /**
     * Looks up the SIP server for an operator code and puts it in provisionedServer ("" when none
     * is found). force marks a required look-up (no usable server is configured), quiet one whose
     * failure is only logged, tries the number of attempts.
     * No provisioning service whose request and answer the code describes is known, so nothing is
     * asked over the network: the result stays "" and the callers keep the configured server.
     */
    public void autoProvision(String opCode, boolean force, boolean quiet, int tries)
    {
        // Cleared first, so no earlier result survives this call.
        provisionedServer = "";
        log(quiet ? 5 : 3, "EVENT, autoprovisioning for operator code " + opCode + " (" + intToString(tries)
            + "): no provisioning service known, upper server " + upperServer);
    }

    /** A user name (or password) value cleaned: trimmed, and "" for null or the text "null". */
    public String normalizeUser(String s)
    {
        if (s == null) return "";
        s = s.trim();
        if (s.equalsIgnoreCase("null")) return "";
        return s;
    }

    /** Whether the "register" value switches registration on: a positive number or true/yes/on. */
    public boolean isRegisterEnabled(String value, boolean def)
    {
        if (value == null) return def;
        String v = value.trim();
        // Numbers count by their sign: "0" and "-1" are off and "2" is on. "" gives def.
        if (v.length() > 0 && v.matches("-?\\d+")) return parseInt(v, 0) > 0;
        return parseBoolean(v, def);
    }

    /**
     * The password of an encoded password setting: a value marked "_BASE64_" (as the code marks
     * base64 fields) is decoded; with always, an unmarked value is taken as base64 as well. A value
     * that cannot be decoded is returned as given.
     */
    public String decodePassword(boolean always, String pwd)
    {
        if (pwd == null) return "";
        String s = pwd;
        // The marker is 8 characters long; only the text after it is decoded.
        if (s.startsWith("_BASE64_")) s = s.substring(8);
        else if (!always) return pwd;
        try
        {
            return new String(java.util.Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        }
        catch (Throwable e)
        {
            log(3, "WARNING, the password could not be decoded");
            // On failure the given text comes back unchanged, marker included.
            return pwd;
        }
    }

    /** Keeps the configured local IP; a host name is resolved to its address. */
    public void setLocalIp(String ip)
    {
        String a = addressHost(ip);
        if (a.length() > 0 && parseIpLiteral(a) == null)
        {
            String r = resolveHost(a);
            // A name that does not resolve stays as the name, because resolveHost then returns its
            // input.
            if (parseIpLiteral(r) != null) a = r;
        }
        localIp = a;
        if (a.length() > 0) log(5, "EVENT, local ip set to " + a);
    }

    /**
     * Decides which IP families are used. The arguments are the raw parameters; "" means not
     * configured, and then the choice follows this host's addresses and the server, proxy and bind
     * addresses: IPv4 stays on unless the host has IPv6 only, IPv6 is turned on when one of those
     * addresses is an IPv6 address, and the preferred family is the server's. inet 4 or 6 allows
     * that family only.
     */
    public void configureIp(String inetText, String hasIpv4, String hasIpv6, String preferIpvText,
        String listenIpv6, String bindIpText, String serverAddress, String proxyAddress)
    {
        boolean has4 = false;
        boolean has6 = false;
        try
        {
            java.util.Enumeration<java.net.NetworkInterface> nis = java.net.NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements())
            {
                java.net.NetworkInterface ni = nis.nextElement();
                // Down and loopback interfaces are skipped, so a host with loopback only has
                // neither family.
                if (!ni.isUp() || ni.isLoopback()) continue;
                java.util.Enumeration<java.net.InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements())
                {
                    java.net.InetAddress ia = as.nextElement();
                    // IPv6 link-local addresses do not count as IPv6; IPv4 link-local addresses do
                    // count as IPv4.
                    if (ia instanceof java.net.Inet4Address) has4 = true;
                    else if (!ia.isLinkLocalAddress()) has6 = true;
                }
            }
        }
        catch (Throwable e)
        {
            logError(4, "configureIp", e);
        }
        ipv6Available = has6;
        ipv4Checked = true;
        ipv6Checked = true;

        // An unparsable inet keeps its current value.
        inet = parseInt(inetText, inet);
        if (bindIpText != null && bindIpText.trim().length() > 0) bindIp = bindIpText.trim();
        java.net.InetAddress server = parseIpLiteral(serverAddress);
        boolean v6Needed = server instanceof java.net.Inet6Address
            || parseIpLiteral(proxyAddress) instanceof java.net.Inet6Address
            || parseIpLiteral(bindIp) instanceof java.net.Inet6Address;

        // When no usable interface is found (neither family), IPv4 stays on.
        if (hasIpv4 == null || hasIpv4.trim().length() < 1) ipv4Enabled = has4 || !has6;
        else ipv4Enabled = parseBoolean(hasIpv4, ipv4Enabled);
        if (hasIpv6 == null || hasIpv6.trim().length() < 1)
        {
            // When unset, IPv6 is only ever switched on here, never off, so an earlier value
            // stays.
            if (v6Needed) ipv6Enabled = true;
        }
        else ipv6Enabled = parseBoolean(hasIpv6, ipv6Enabled);
        if (preferIpvText == null || preferIpvText.trim().length() < 1)
        {
            // Only a server given as an IP literal sets the preference; a host name leaves it as
            // it was.
            if (server instanceof java.net.Inet6Address) preferIpv = 2;
            else if (server instanceof java.net.Inet4Address) preferIpv = 1;
        }
        else preferIpv = parseInt(preferIpvText, preferIpv);
        if (listenIpv6 != null && listenIpv6.trim().length() > 0) listenOnIpv6 = parseBoolean(listenIpv6, listenOnIpv6);

        // inet 4 or 6 overrides the explicit IPv4 and IPv6 values set above.
        if (inet == 4)
        {
            ipv4Enabled = true;
            ipv6Enabled = false;
            preferIpv = 1;
        }
        else if (inet == 6)
        {
            ipv4Enabled = false;
            ipv6Enabled = true;
            preferIpv = 2;
        }
        // one family must stay usable
        if (!ipv4Enabled && !(ipv6Enabled && ipv6Available))
        {
            // Runs after the inet override, so inet 6 on a host without IPv6 still turns IPv4 back
            // on.
            if (has4 || !has6) ipv4Enabled = true;
            else ipv6Enabled = true;
        }
    }

    /** Whether the address (or the host it names) is a private, link-local, unique-local or loopback address. */
    public boolean isLanAddress(String address)
    {
        String h = addressHost(address);
        if (h.length() < 1) return false;
        java.net.InetAddress a = parseIpLiteral(h);
        // A host name is resolved here, so this call can wait on DNS.
        if (a == null) a = parseIpLiteral(resolveHost(h));
        if (a == null) return false;
        if (a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isLoopbackAddress()) return true;
        // IPv6 unique local addresses, fc00::/7
        return a instanceof java.net.Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc;
    }

    /** An IPv4 or IPv6 address literal (no DNS look-up). */
    public boolean isIpAddress(String s)
    {
        return parseIpLiteral(s) != null;
    }

    public boolean isDomainName(String s)
    {
        // "" is no domain name. Any text that is not an IP literal counts, even without a dot.
        return addressHost(s).length() > 0 && !isIpAddress(s);
    }

    /** The port an address names (host:port), else def. */
    public int resolvePort(String address, int def)
    {
        // Example: "[::1]:5070" gives 5070.
        return hasPort(address) ? parseInt(address.substring(address.lastIndexOf(':') + 1), def) : def;
    }

    /** No address a NAT maps to: the any address or a multicast one. */
    public boolean isBlockedAddr(String address)
    {
        java.net.InetAddress a = parseIpLiteral(address);
        // Host names give true as well, since they are not parsed.
        return a == null || a.isAnyLocalAddress() || a.isMulticastAddress();
    }

    /** The local address toward the server while the stack runs, else this host's. */
    public String localAddress()
    {
        SipCore c = core;
        // core is read once into c, so a concurrent attach(null) cannot make it null between the
        // check and the use.
        if (c != null && c.mainthread != null) return c.mainthread.localIp;
        try
        {
            return java.net.InetAddress.getLocalHost().getHostAddress();
        }
        catch (Throwable e)
        {
            // Used when even this host's own address cannot be found.
            return "127.0.0.1";
        }
    }

    /** UPnP is left to the upnpnat setting and to the native library's own checks. */
    public boolean upnpAllowed()
    {
        return true;
    }

    /** The vendor's version token has no known format here: none is decoded. */
    public String decodeToken(String token)
    {
        return "";
    }

    /** Marks an address as one of this phone's own public ones (found by the NAT check or UPnP). */
    public void addKnownAddress(String address)
    {
        if (address != null && address.length() > 0) knownAddresses.add(address);
    }

    public boolean isKnownAddress(String address)
    {
        return knownAddresses.contains(address);
    }

    /** The local port of the SIP transport; 0 while the stack is not started. */
    public int getLocalPort()
    {
        SipCore c = core;
        return c == null || c.mainthread == null ? 0 : c.mainthread.localPort;
    }

    /** The IP address of a host name as text; an IP address stays as it is, a name that cannot be resolved too. */
    public String resolveHost(String host)
    {
        String h = addressHost(host);
        // Example: "sip:h:5060" resolves only "h".
        if (h.length() < 1) return "";
        try
        {
            return java.net.InetAddress.getByName(h).getHostAddress();
        }
        catch (Throwable e)
        {
            log(5, "EVENT, cannot resolve " + h);
            // On failure the original text comes back, scheme and port included, not the stripped
            // host.
            return host;
        }
    }

    /**
     * The local network the IP address is on, as "network/prefix" (e.g. "192.168.1.0/24"), taken
     * from this host's interfaces; "" when it is on none of them or is no IP address.
     */
    public String getSubnet(String address)
    {
        java.net.InetAddress a = parseIpLiteral(address);
        if (a == null) return "";
        try
        {
            java.util.Enumeration<java.net.NetworkInterface> nis = java.net.NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements())
            {
                java.net.NetworkInterface ni = nis.nextElement();
                // Down interfaces are skipped; the first matching interface address decides.
                if (!ni.isUp()) continue;
                for (java.net.InterfaceAddress ia : ni.getInterfaceAddresses())
                {
                    byte[] local = ia.getAddress().getAddress();
                    int bits = ia.getNetworkPrefixLength();
                    if (!samePrefix(local, a.getAddress(), bits)) continue;
                    byte[] net = local.clone();
                    // Clears the host bits after the prefix: with 24 bits the last octet becomes
                    // 0.
                    for (int i = bits; i < net.length * 8; i++) net[i / 8] &= (byte) ~(0x80 >> (i % 8));
                    String s = java.net.InetAddress.getByAddress(net).getHostAddress();
                    return s + "/" + intToString(bits);
                }
            }
        }
        catch (Throwable e)
        {
            logError(4, "getSubnet", e);
        }
        return "";
    }

    /** Whether the address (or the host it names) lies in the subnet "network/prefix"; false for an empty subnet. */
    public boolean isSameSubnet(String subnet, String address)
    {
        if (subnet == null || subnet.trim().length() < 1) return false;
        String net = subnet.trim();
        int bits = -1;
        int i = net.indexOf('/');
        if (i >= 0)
        {
            bits = parseInt(net.substring(i + 1), -1);
            net = net.substring(0, i);
        }
        java.net.InetAddress n = parseIpLiteral(net);
        java.net.InetAddress a = parseIpLiteral(address);
        // A host name that is not an IP literal is resolved through DNS.
        if (a == null) a = parseIpLiteral(resolveHost(address));
        if (n == null || a == null) return false;
        // Without "/prefix" all bits are compared, so only the same address matches.
        if (bits < 0) bits = n.getAddress().length * 8;
        return samePrefix(n.getAddress(), a.getAddress(), bits);
    }

    /** The NAT type the NAT check found (3 to 5 are the kinds that need a relay); 0 when unknown. */
    public int getNatType()
    {
        return natType;
    }

    /** The last measured round trip to the server in ms; 0 when not measured. */
    public int getLatency()
    {
        return latency;
    }

    /** The last measured packet loss in percent. */
    public int getPacketLoss()
    {
        return packetLoss;
    }

    /** The local API ports of a service: 18522, the connect port one below. */
    public void applyServicePorts()
    {
        // Fixed values that replace whatever was configured.
        localApiPort = 18522;
        webApiPort = 18522;
        apiConnectPort = 18521;
    }

    /** The server field changed: the settings are to be saved. */
    public void serverChanged()
    {
        changed = true;
        log(5, "EVENT, server changed");
    }

    /**
     * Works out when the job of jhour:jmin is next due and keeps it in jobTime: daily at jHour:jMin,
     * or hourly at minute jMin when jHour is below 0. jMin below 0 schedules none.
     */
    public void scheduleJob()
    {
        if (jMin < 0)
        {
            jobTime = 0;
            return;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        long t = c.getTimeInMillis();
        c.set(java.util.Calendar.MILLISECOND, 0);
        c.set(java.util.Calendar.SECOND, 0);
        // The modulo keeps settings in range: jMin 75 acts as 15 and jHour 25 as 1.
        c.set(java.util.Calendar.MINUTE, jMin % 60);
        if (jHour >= 0)
        {
            c.set(java.util.Calendar.HOUR_OF_DAY, jHour % 24);
            // A time equal to now counts as past. Example: at 10:30 with 9:15, the job is due
            // tomorrow at 9:15.
            if (c.getTimeInMillis() <= t) c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        else if (c.getTimeInMillis() <= t) c.add(java.util.Calendar.HOUR_OF_DAY, 1);
        // Hourly example: at 10:30 with jHour -1, jMin 20 gives 11:20 and jMin 45 gives 10:45.
        jobTime = c.getTimeInMillis();
        log(5, "EVENT, job scheduled for " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(jobTime)));
    }

    /** Uploads a voice recording: by HTTP when voicerechttp_addr is set, else by FTP. */
    public void uploadVoiceRec(String path)
    {
        // dest 3 uploads by HTTP and 2 by FTP.
        uploadVoiceRec(path, voiceRecHttpAddr.length() > 0 ? 3 : 2, "", "", "", "");
    }

    /** Uploads a voice recording by HTTP (dest 3) or FTP (else), with the call's details for the placeholders. */
    void uploadVoiceRec(String path, int dest, String callId, String user, String caller, String called)
    {
        log(5, "EVENT, voice recording to upload: " + path.trim());
        if (dest == 3) new HttpFileUpload(path.trim(), getFileName(path.trim()), this, keepRecFiles, callId, user, caller, called).start();
        else new FtpUploadThread(path.trim(), "", this, keepRecFiles, callId, user, caller, called).start();
    }

    /** Starts the uploads waiting for a retry again, also those kept from before a restart (each queues itself again until it succeeds). */
    boolean retryUploads()
    {
        // The in-memory list is used first. Only when it is empty is the list saved before a
        // restart used.
        String[] fields = (pendingUploads.length() > 0 ? pendingUploads : getString("pendinguploads", "")).split(",");
        // Cleared before the uploads start, so entries they add back on failure are neither lost
        // nor doubled.
        pendingUploads = "";
        // Fields come in pairs of remote name then local path; an odd field left at the end is
        // ignored.
        for (int i = 0; i + 1 < fields.length; i += 2)
        {
            if (voiceRecHttpAddr.length() > 0) new HttpFileUpload(fields[i + 1], fields[i], this, keepRecFiles, false).start();
            else new FtpUploadThread(fields[i + 1], fields[i], this, keepRecFiles, true, false).start();
        }
        return fields.length > 1;
    }

    /** Takes an upload's entry ("name,path,") out of the retry list as a whole, not the same text inside another entry. */
    void removePendingUpload(String entry)
    {
        // The leading comma makes each match start at an entry boundary: removing "a,p," from
        // "a,p,ba,p," leaves "ba,p,". Every equal entry is removed.
        pendingUploads = ("," + pendingUploads).replace("," + entry, ",").substring(1);
        saveSettingsLater();
    }

    /** Keeps the uploads waiting for a retry in the settings, and asks the window, when there is one, to save its settings at its next tick. */
    void saveSettingsLater()
    {
        setString("pendinguploads", pendingUploads);
        if (phone != null) phone.asynccfgsave = now();
    }

    /** A notification field: its commas (the separator) become semicolons, line breaks spaces. */
    public String escape(String s)
    {
        // Example: "a,b\r\nc" gives "a;b  c".
        return s == null ? "" : s.replace(',', ';').replace('\r', ' ').replace('\n', ' ');
    }

    /** A status line from a file transfer (VREC), queued as a notification; code tells which step. */
    public void sendStatusEvent(String line, int code)
    {
        log(5, "EVENT, status " + intToString(code) + ": " + line);
        raiseEvent(line);
    }

    /** The hidden built-in strings are not decoded: "". */
    public String decodeString(String s)
    {
        return "";
    }

    /** Every text a in s replaced by b. */
    public String replaceText(String s, String a, String b)
    {
        return replaceText(s, a, b, true);
    }

    /** The file name at the end of a path or URL. */
    public String getFileName(String path)
    {
        // Both '/' and '\' count as separators. Without either, the whole text is returned.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** A path made into one file name: separators and colons become underscores. */
    public String getSafeFileName(String path)
    {
        // Example: "C:\rec/a.wav" gives "C__rec_a.wav".
        return path.replaceAll("[/\\\\:]", "_");
    }

    /** The path with another extension (ext without the dot). */
    public String replaceExtension(String path, String ext)
    {
        int dot = path.lastIndexOf('.');
        // A dot counts only after the last separator: "d.v/file" gives "d.v/file.ext".
        return (dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? path.substring(0, dot) : path) + "." + ext;
    }

    /** The host of an address or URL, without scheme, user, port and path. */
    public String getHostPart(String address)
    {
        String a = substringAfter(address, "://", false);
        // Without "://" the whole address is used.
        if (a.length() < 1) a = address;
        a = substringBefore(a, "/", false);
        a = a.substring(a.lastIndexOf('@') + 1);
        // A bracketed IPv6 host keeps its brackets: "[::1]:80" gives "[::1]".
        return a.startsWith("[") ? substringBefore(a, "]", false) + "]" : substringBefore(a, ":", false);
    }

    /** Waits (up to ms) until the file exists and stops growing, as a recorder may still write it. */
    public void waitForFileReady(String path, long ms)
    {
        java.io.File f = new java.io.File(path);
        long until = now() + ms, size = -1;
        // Stops once two samples 200 ms apart show the same size, or at the time limit even if the
        // file is still growing. size starts at -1, so at least one sample is taken.
        while (now() < until && (!f.exists() || f.length() != size))
        {
            size = f.exists() ? f.length() : -1;
            sleep(200);
        }
    }

    public boolean deleteFile(String path)
    {
        return new java.io.File(path).delete();
    }

    public long fileSize(String path)
    {
        return new java.io.File(path).length();
    }

    /** HTTPS uploads use the JVM's trust store and the https.protocols the upload sets. */
    public void prepareHttps()
    {
        log(5, "EVENT, https with " + System.getProperty("https.protocols", ""));
    }

    /** The number of bytes counted by a count-only download. */
    public static int countBytes(byte[] b, int off, int len)
    {
        // Returns len, since every byte offered is counted.
        return len;
    }

    /** Opens a downloaded file with the desktop's program for it (external: with no desktop it is only kept). */
    public void openDownloaded(boolean external, String path)
    {
        try
        {
            // Fails, and the failure is logged, where the desktop API is unsupported.
            java.awt.Desktop.getDesktop().open(new java.io.File(path));
        }
        catch (Throwable e)
        {
            logError(3, "open " + path, e);
        }
    }

    /** An error the user should see: logged and raised as an EVENT notification. */
    public void reportError(String text, String path)
    {
        log(2, text + " " + path);
        // escape keeps commas in the text from splitting the notification into fields.
        raiseEvent("EVENT," + escape(text + " " + path));
    }

    /** The stored number rewrite rules (key "rewriterules"); the current rules when none are stored. */
    public String loadRewriteRules()
    {
        // Trimmed, so line breaks around a stored value are dropped.
        return getString("rewriterules", rewriteRules).trim();
    }

    /**
     * The display text for label7: text with line breaks (real ones or written as \n) becomes
     * HTML with <br>; text that is HTML already, or has one line, is kept.
     */
    public String formatDisplay(String text)
    {
        if (text == null) return "";
        // A literal backslash-n pair in the setting counts as a line break.
        String t = text.replace("\\n", "\n").trim();
        // Single-line text and text that is already HTML are returned without escaping.
        if (t.indexOf('\n') < 0 || t.regionMatches(true, 0, "<html>", 0, 6)) return t;
        // '&' is replaced first so the entities added next are not escaped again. '\r' is dropped,
        // so CRLF gives a single <br>.
        t = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "");
        return "<html>" + t.replace("\n", "<br>") + "</html>";
    }

    /**
     * Applies the built-in defaults (the defaults table, also used for "DEF" values) to each
     * parameter no source sets, so the reads that follow find them.
     */
    public void applyDefaults()
    {
        int n = 0;
        for (java.util.Map.Entry<String, String> e : defaults.entrySet())
        {
            // getString checks all three sources, so an override, config value or saved value
            // keeps the default out.
            if (getString(e.getKey(), null) != null) continue;
            // Put into configSettings, below overrides, so a later override still wins.
            configSettings.put(e.getKey(), e.getValue());
            n++;
        }
        if (n > 0) log(5, "EVENT, " + intToString(n) + " defaults applied (brand " + intToString(brandId) + ")");
    }

    /**
     * IMS (3GPP) mode on turns its parts on: SMS over IP (with multipart), USSD, phone numbers and
     * the auth user name as the IMS identity; off turns them off. The ims3gpp_* keys read next
     * override each.
     */
    public void applyIms3gpp()
    {
        // Any positive ims3gpp counts as on.
        int on = ims3gpp > 0 ? 1 : 0;
        // Must run before the ims3gpp_* keys are read, or it overwrites their values.
        ims3gppSms = on;
        ims3gppSmsMultipart = on;
        ims3gppUssd = on;
        ims3gppPhoneNum = on;
        ims3gppAuthUname = on;
        log(5, "EVENT, ims3gpp " + intToString(ims3gpp));
    }

    /** An encryption series above 1 asks for encryption: encryptionMode 2 (on). */
    public void applyEncryption()
    {
        // Only raises the mode; a series of 1 or less leaves encryptionMode as it was.
        if (encryptionSeries > 1) encryptionMode = 2;
        log(5, "EVENT, encryption series " + intToString(encryptionSeries) + " method " + intToString(encryptionMethod));
    }

    /**
     * ED-137 (radio over IP) on: the RTP header extension gets the ED-137 profile 0x0167 unless a
     * profile is set ("rtpextraheader_profile", read later, still overrides).
     */
    public void applyEd137()
    {
        if (ed137 < 1) return;
        // 0 means unset; a configured profile is kept.
        if (rtpExtraHeaderProfile == 0) rtpExtraHeaderProfile = 0x0167;
        log(5, "EVENT, ed137 " + intToString(ed137));
    }

    /** The transport in use: 0 UDP, 1 TCP, 2 TLS, 3 to 5 the encrypted tunnel transports. */
    public int transportType()
    {
        return transport;
    }

    // ---------------------------------------------------------------- TLS and tunnel helpers

    /** host:port, an IPv6 host in brackets. */
    public String hostPort(String host, int port)
    {
        // Example: "::1" with 5060 gives "[::1]:5060". An already bracketed host is kept as it is.
        return (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + intToString(port);
    }

    /** The host of host:port, def when empty. */
    public String hostFromAddress(String address, String def)
    {
        return address.trim().length() < 1 ? def : getHostPart(address);
    }

    /** The host as it is, or its address when the name cannot be used (the kind is unused). */
    public String normalizeHost(String host, int kind)
    {
        return stripEnclosing(host.trim(), "[", "]");
    }

    public String stripEnclosing(String s, String start, String end)
    {
        // Both ends must match. "[" alone is too short and stays as it is.
        return s.startsWith(start) && s.endsWith(end) && s.length() >= start.length() + end.length()
            ? s.substring(start.length(), s.length() - end.length()) : s;
    }

    public String ipString(java.net.InetAddress a)
    {
        return a == null ? "" : a.getHostAddress();
    }

    public java.net.InetAddress resolve(String host, int from) throws java.net.UnknownHostException
    {
        return java.net.InetAddress.getByName(stripEnclosing(host, "[", "]"));
    }

    public java.net.InetAddress bindAddress()
    {
        return null;
    }

    public boolean isResolvable(String host)
    {
        try
        {
            resolve(host, 0);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean isLoopback(String host)
    {
        // Checks the text only, with no look-up. A name other than localhost that resolves to a
        // loopback address is not recognised.
        return host.startsWith("127.") || host.equals("::1") || host.equalsIgnoreCase("localhost");
    }

    public boolean isAnyAddress(String host)
    {
        // Only these three spellings match; other forms of the IPv6 any address do not.
        return host.equals("0.0.0.0") || host.equals("::") || host.equals("0:0:0:0:0:0:0:0");
    }

    public boolean isUsableAddress(String host)
    {
        // Link-local addresses are excluded by their prefix text.
        return isIpAddress(host) && !host.startsWith("169.254.") && !host.toLowerCase(Locale.ROOT).startsWith("fe80");
    }

    /** 1 an IPv4 address, 2 an IPv6 address, def for a name. */
    public int addressType(String host, int def)
    {
        if (!isIpAddress(host)) return def;
        // An IPv6 literal such as "::1" gives 2, an IPv4 literal gives 1 and a name gives def.
        return host.indexOf(':') >= 0 ? 2 : 1;
    }

    /** Remembers a host that could not be reached, for alternativeIp. */
    public void markHostFailed(String host)
    {
        failedHosts.add(host);
    }

    public boolean wasHostReachable(String address)
    {
        // Compared by host part, so a failed host counts as failed on any port.
        return !failedHosts.contains(getHostPart(address));
    }

    /** Another address of the host's name that has not failed yet, "" when there is none. */
    public String alternativeIp(String host)
    {
        try
        {
            // The resolver's order is followed. The first address that is neither the given host
            // nor a failed one is returned.
            for (java.net.InetAddress a : java.net.InetAddress.getAllByName(stripEnclosing(host, "[", "]")))
                if (!a.getHostAddress().equals(host) && !failedHosts.contains(a.getHostAddress())) return a.getHostAddress();
        }
        catch (Exception e) {}
        return "";
    }

    /** The server host to check a certificate against when the domain is an address that does not resolve. */
    public String fallbackServerHost(int port)
    {
        return getHostPart(getString("serveraddress", ""));
    }

    /** The local address a transport found its socket on. */
    public void setLocalAddress(String address)
    {
        detectedAddress = address;
    }

    /** Buffer size for the transports' sockets: 0 keeps the system's. */
    public int bufferSize(boolean send, int kind, int level)
    {
        return 0;
    }

    public void setNormalPriority(String tag)
    {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    }

    public void setHighPriority(String tag)
    {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    public void setLowPriority(String tag)
    {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

    public static String stackTrace(Throwable e)
    {
        java.io.StringWriter w = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }

    /** A transport failed: the failure is noted for the retries' timing. */
    public void reportNetworkProblem()
    {
        lastNetworkErrorTime = now();
    }

    /** Transports keep their own sockets and close them themselves; nothing else is held open here. */
    public void closeAll()
    {
    }

    public boolean isRegistered()
    {
        return core != null && core.mainthread != null && core.mainthread.registered;
    }

    public boolean isInCall()
    {
        CallManager cm = core == null ? null : core.mainthread;
        if (cm != null) for (CallSession s : cm.lines) if (s != null) return true;
        return false;
    }

    public boolean hasMediaTraffic()
    {
        return isInCall();
    }

    public boolean isSleepMode()
    {
        return false;
    }

    public boolean hasStableNetwork()
    {
        // lastNetworkErrorTime starts at 0, so before any failure only networkUnreachable decides.
        return networkUnreachable == 0 && now() - lastNetworkErrorTime > 60000;
    }

    public boolean useShortConnectTimeout()
    {
        return preferShortTimeouts;
    }

    /** 1 a wired or unknown network (a desktop has no mobile one). */
    public int networkType()
    {
        return 1;
    }

    public boolean networkRestrictionKnown()
    {
        return false;
    }

    /** 0 to 5: how fast the line is, from the networkspeed setting (3 when unknown). */
    public int speedClass()
    {
        // Example: 7 gives 5, and 0 or a negative value gives 3.
        return networkSpeed > 0 ? Math.min(5, networkSpeed) : 3;
    }

    /** The HTTP proxy (httpProxyAddress, else the JVM's http.proxyHost and http.proxyPort), def when none is set. */
    public String proxyHost(String def, String target)
    {
        String p = httpProxyAddress.length() > 0 ? httpProxyAddress : getSystemProperty("http.proxyHost");
        // The proxy address may carry a scheme, a user and a port; only its host is returned.
        return p.length() > 0 ? getHostPart(p) : def;
    }

    public int proxyPort(int def, String target)
    {
        // A proxy address without a port gives def. The system property's port defaults to 80.
        if (httpProxyAddress.length() > 0) return resolvePort(httpProxyAddress, def);
        return getSystemProperty("http.proxyHost").length() > 0 ? parseInt(getSystemProperty("http.proxyPort"), 80) : def;
    }

    /** Sets foundProxyHost and foundProxyPort to the HTTP proxy toward target ("" and 0 when none). */
    public void findProxy(String target)
    {
        foundProxyHost = proxyHost("", target);
        foundProxyPort = proxyPort(0, target);
    }

    /** The JVM's SOCKS proxy (socksProxyHost, socksProxyPort), null when none. */
    public java.net.Proxy proxyFor(String target)
    {
        String h = getSystemProperty("socksProxyHost");
        if (h.length() < 1) return null;
        // Port 1080 is used when socksProxyPort is unset or not a number.
        return new java.net.Proxy(java.net.Proxy.Type.SOCKS, new java.net.InetSocketAddress(h, parseInt(getSystemProperty("socksProxyPort"), 1080)));
    }

    /** Whether a window is there to ask for proxy credentials: none has such a dialog. */
    public boolean canAskProxyAuth()
    {
        return false;
    }

    /** The Proxy-Authorization header line answering a Basic challenge. */
    public String basicAuthorization(String challenge, String user, String password)
    {
        // The UTF-8 bytes of "user:password" in standard base64, as the Basic scheme expects.
        return "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString(toBytes(user + ":" + password));
    }

    /** The Proxy-Authorization header line answering a Digest challenge (MD5). */
    public String digestAuthorization(String challenge, String uri, String method, String user, String password)
    {
        return "Proxy-Authorization: " + CallManager.digest(challenge, method, uri, user, password, "", Long.toHexString(System.nanoTime()));
    }

    /**
     * The obfuscated TLS transports (3 to 5) are the vendor server's own and are not carried: no
     * setting selects them, the key packet is empty and the HTTP framing passes the message as it is.
     */
    public int buildKeyPacket(byte[] out, byte key, boolean a, boolean b, boolean c)
    {
        return 0;
    }

    public int decodeInto(byte[] dst, int off, byte[] src, int len)
    {
        // Copies len bytes from the start of src and returns the offset just after them.
        System.arraycopy(src, 0, dst, off, len);
        return off + len;
    }

    public boolean httpPreferred()
    {
        return false;
    }

    /** 1 an HTTP request, 2 an HTTP response, 0 anything else (SIP included). */
    public int httpMessageType(byte[] buf, int len)
    {
        // Only the first 200 bytes are examined.
        String s = bytesToString(buf, 0, Math.min(len, 200));
        if (s.startsWith("HTTP/1.")) return 2;
        int eol = s.indexOf("\r\n");
        // The first line must be a full request line such as "GET /x HTTP/1.1". A SIP request line
        // ends in "SIP/2.0" and gives 0.
        return eol > 0 && s.substring(0, eol).matches("[A-Z]+ \\S+ HTTP/1\\.[01]") ? 1 : 0;
    }

    /**
     * Trust comes from the JDK's trust store (javax.net.ssl.trustStore), which its default trust
     * managers read anew when it changes: nothing is kept here to renew.
     */
    public void renewTrustHandling()
    {
    }

    /** The cookie value that carries the tunnel's init data in an HTTP poll. */
    public String cookieValue(byte[] data, int len)
    {
        // URL-safe base64 without padding, so the value holds only letters, digits, '-' and '_'.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOf(data, len));
    }

    /**
     * Licence check. A licence key ("licenseid") cannot be verified, since no licence server can
     * be reached, so it is refused (licenseStatus 1, "License verification failed"); without one the
     * phone runs unlicensed (licenseStatus 0). No licence level is changed.
     */
    public void refresh()
    {
        if (licenseId.length() > 0)
        {
            // Any non-empty key gives 1. licenseLevel is left as it is.
            licenseStatus = 1;
            demoOnAbort = 0;
            log(1, "ERROR, license verification failed: the license cannot be verified, running unlicensed");
        }
        else
        {
            licenseStatus = 0;
            log(5, "EVENT, no license given, running unlicensed");
        }
    }

    /** Whether a trial licence is in use: never, the phone runs unlicensed. */
    public static boolean isTrial()
    {
        return false;
    }

    /** The cipher key of the fastencryptkey text: its UTF-8 bytes (empty for no key). */
    public static byte[] toCipherKey(String key)
    {
        // No key gives an empty array, never null.
        return key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Adds custom SIP header or SDP lines to current (lines joined by CRLF). A SIP header replaces
     * a header of the same name; an SDP line is added unless the same line is there already.
     */
    public String appendField(String current, String add, boolean sdp)
    {
        // Lines already in current are split on CRLF only; added lines are split on a bare LF as
        // well.
        StringBuilder sb = new StringBuilder(current == null ? "" : current.trim());
        for (String line : add.split("\r\n|\n"))
        {
            line = line.trim();
            if (line.length() < 1) continue;
            // Rebuilt once per added line, so a header added twice in one call ends up only once.
            String[] lines = sb.toString().split("\r\n");
            sb.setLength(0);
            boolean present = false;
            int colon = line.indexOf(':');
            for (String old : lines)
            {
                if (old.length() < 1) continue;
                // SDP lines must match exactly, case included.
                if (sdp && old.equals(line)) present = true;
                // Header names match without case and include the colon: "X-A: 2" replaces "x-a:
                // 1" but not "X-AB: 1".
                if (!sdp && colon > 0 && old.regionMatches(true, 0, line, 0, colon + 1)) continue;
                if (sb.length() > 0) sb.append("\r\n");
                sb.append(old);
            }
            // An SDP line that is already present stays where it was.
            if (present) continue;
            if (sb.length() > 0) sb.append("\r\n");
            sb.append(line);
        }
        return sb.toString();
    }

    /** The bytes of the RTP extra header given as hex (spaces and a 0x prefix allowed); empty when not hex. */
    public byte[] parseHeader(String text)
    {
        String s = text.replaceAll("\\s", "");
        // Example: "0x01 ff" gives {0x01, 0xFF}.
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        // An odd digit count or a non-hex character gives an empty array. Empty text also gives an
        // empty array, without a warning.
        if (s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*"))
        {
            log(2, "WARNING, rtpextraheader is not hex: " + text);
            return new byte[0];
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The webcam name trimmed and without enclosing quotes. */
    public String normalizeDevice(String name)
    {
        String s = name.trim();
        // A lone '"' (length 1) is kept.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1).trim();
        return s;
    }
    // ---------------------------------------------------------------- native libraries

    /**
     * Whether the loaders download a native library first: libUrl (an http URL) for G.722.1,
     * loadNativeFromWeb for Opus, webcamPath (not empty) for the webcam list. They download from
     * the codebase, else from downloadServer, into cacheDir.
     */
    String libUrl = "";
    public String loadNativeFromWeb = "";
    String webcamPath = "";
    /** Numbers the copies a loader makes of a downloaded library (1 to 8). */
    public int libCopyCounter = 0;
    public boolean preferLocalLibrary = false;
    /** The G.722.1 library, created once by the first G7221Codec opened. */
    final Object g7221Lock = new Object();
    G7221 g7221 = null;
    /** The webcam names webcamlister found ("NoWebcamFound" when none), and how its run went. */
    LinkedList<String> webcamNames = null;
    final Object webcamLock = new Object();
    boolean webcamFailed = false;
    long webcamStartTime = 0;
    int webcamStatus = 0;

    public static boolean isMac()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /** The desktop systems the native libraries are built for. */
    public static boolean isPlatformSupported()
    {
        // Every system but Android counts, whatever the desktop system is.
        return !isAndroid;
    }

    public String getAppDir()
    {
        return appDir;
    }

    public boolean isWebUrl(String s)
    {
        return s != null && s.toLowerCase(Locale.ROOT).matches("https?://.+");
    }

    /** The program's version number; 0 in this build. */
    int getVersion()
    {
        return appVersion;
    }

    /**
     * The folder a loader keeps a downloaded library in when cacheDir is not set: the phone's own
     * (userDirectory), which other users of the machine cannot write, not the shared temp directory.
     */
    public String ownCacheDir()
    {
        ensureDir(userDirectory);
        return userDirectory;
    }

    /** System.loadLibrary; false when the library is not on java.library.path. */
    public boolean loadSystemLibrary(String name)
    {
        try
        {
            // Searches java.library.path for the platform's file name. Any failure, not only a
            // missing file, gives false.
            System.loadLibrary(name);
            log(5, "EVENT,loaded library " + name);
            return true;
        }
        catch (Throwable e)
        {
            log(5, "EVENT,no library " + name + " on the library path");
            return false;
        }
    }

    /** Loads the library file from the application directory, else the working directory. */
    public boolean loadLocalLibrary(String name)
    {
        for (String dir : new String[] { appDir, getSystemProperty("user.dir") })
        {
            // mapLibraryName adds the platform's prefix and extension.
            String path = normalizeDir(dir) + System.mapLibraryName(name);
            // An empty app directory is skipped rather than treated as the working directory.
            if (dir.length() < 1 || !fileExists(path)) continue;
            try
            {
                // System.load needs an absolute path.
                System.load(new java.io.File(path).getAbsolutePath());
                return true;
            }
            catch (Throwable e)
            {
                logError(3, "load " + path, e);
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- codecs, audio processing, video, look

    /** RTP payload number -> internal codec id, filled by setPayloadType. */
    java.util.Hashtable<Integer, Integer> payloadTypes = new java.util.Hashtable<>();

    /** Video can be used here; switched by the "has_video" key. */
    static boolean videoSupport = true;

    /** Video is turned on ("has_video" true); cleared when support is switched off. */
    static boolean videoOn = false;

    /**
     * Records that RTP payload number payload carries the codec codecId (the negative internal
     * id, e.g. -109 for opus). The caller has already stored the number in the codec's own field.
     * Numbers outside the 7-bit RTP range 0 to 127 are ignored.
     */
    public void setPayloadType(int payload, int codecId)
    {
        // RTP payload types are 7 bits, so only 0 to 127 are accepted.
        if (payload < 0 || payload > 127)
        {
            log(3, "WARNING,invalid payload type " + intToString(payload) + " for codec " + intToString(codecId));
            return;
        }
        // A second codec for the same number replaces the first.
        payloadTypes.put(payload, codecId);
        log(5, "EVENT,payload " + intToString(payload) + " set for codec " + intToString(codecId));
    }

    /**
     * Whether an echo cancelling filter can run on this system: on Android, Windows and Linux,
     * and on macOS only when "enableaeconmac" is set.
     */
    public boolean hasAecFilter()
    {
        if (isAndroid) return true;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows") || os.startsWith("linux")) return true;
        // macOS needs the opt-in; any other system gives false.
        return os.startsWith("mac") && enableAeconMac;
    }

    /**
     * The device performance score the automatic AEC, denoise and AGC choices compare with
     * (550 to 1600). A positive configured cpuSpeed is the score itself; otherwise it is estimated
     * from the processor count: 800 for one core, 300 more per core, at most 2000.
     */
    public int getDeviceScore()
    {
        // A configured score is used as it is, without limits.
        if (cpuSpeed > 0) return cpuSpeed;
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores < 1) cores = 1;
        // More than 5 cores count as 5: 1 core gives 800, 4 give 1700 and 5 or more give 2000.
        if (cores > 5) cores = 5;
        return 500 + 300 * cores;
    }

    /**
     * Whether lowering the wide codecs saves bandwidth: some preferred (2) narrow codec can
     * actually be used, so g729 and narrowCodec3 count only when their library did not fail to
     * load.
     */
    public boolean canSaveBandwidth()
    {
        if (restrictedCodec > 1 || secondaryCodec > 1 || primaryCodec > 1) return true;
        if (narrowCodec1 > 1 || narrowCodec2 > 1) return true;
        // loadFailed (-1) marks a failed load; any other state counts as usable.
        if (g729Codec > 1 && g729State != loadFailed) return true;
        return narrowCodec3 > 1 && narrowCodec3State != loadFailed;
    }

    /**
     * Whether AEC, denoise, AGC and the extra processing may run at all: not on a device scoring
     * below 500, where even the cheapest processing would break up the audio.
     */
    public boolean audioProcessingAllowed()
    {
        // The estimate is at least 800, so only a configured cpuSpeed below 500 turns processing
        // off.
        return getDeviceScore() >= 500;
    }

    /**
     * Whether the restricted codec is allowed for the licence; asked only at licence levels 40
     * to 49. Like the other codec limits it needs featureLevel 2 or more, so an unlicensed copy
     * (featureLevel 0) does not get it.
     */
    public boolean restrictedCodecAllowed()
    {
        // Both conditions must hold, so featureLevel 0 (the default) always gives false.
        return licenseLevel >= 40 && featureLevel >= 2;
    }

    /**
     * Platform adjustments of the codec choice, run inside the licence limits: with
     * "disablewbonmac" on macOS the wide codecs are switched off. Codecs are only lowered here,
     * never raised, so no licence limit is undone.
     */
    public void adjustCodecs()
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Only the wideCodecN values are cleared; the *Active fields are left as they are.
        if (disableWbOnMac > 0 && os.startsWith("mac"))
        {
            log(5, "EVENT,wide codecs disabled on mac");
            wideCodec1 = 0;
            wideCodec2 = 0;
            wideCodec3 = 0;
            wideCodec4 = 0;
            wideCodec5 = 0;
            wideCodec6 = 0;
            wideCodec7 = 0;
        }
    }

    /**
     * The colour named by s: a name such as "black", "white", "red", "lightgray" or "grey", or a
     * number as #RRGGBB, 0xRRGGBB, decimal or "r,g,b". def when s is empty or not a colour.
     */
    public java.awt.Color parseColor(String s, java.awt.Color def)
    {
        if (s == null) return def;
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.length() < 1) return def;
        switch (s)
        {
            case "black": return java.awt.Color.black;
            case "white": return java.awt.Color.white;
            case "red": return java.awt.Color.red;
            case "green": return java.awt.Color.green;
            case "blue": return java.awt.Color.blue;
            case "yellow": return java.awt.Color.yellow;
            case "cyan": return java.awt.Color.cyan;
            case "magenta": return java.awt.Color.magenta;
            case "orange": return java.awt.Color.orange;
            case "pink": return java.awt.Color.pink;
            case "gray": case "grey": return java.awt.Color.gray;
            // Names are matched after lower-casing, so "LightGray" works too.
            case "lightgray": case "lightgrey": case "light_gray": return java.awt.Color.lightGray;
            case "darkgray": case "darkgrey": case "dark_gray": return java.awt.Color.darkGray;
            default: break;
        }
        try
        {
            if (s.indexOf(',') >= 0)
            {
                String[] p = s.split(",");
                // Needs exactly three parts. A component outside 0 to 255 makes Color throw, which
                // gives def.
                if (p.length != 3) return def;
                return new java.awt.Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[2].trim()));
            }
            // "#ff0000" is red. Color(int) ignores any bits above the 24 RGB bits.
            if (s.startsWith("#")) return new java.awt.Color(Integer.parseInt(s.substring(1), 16));
            if (s.startsWith("0x")) return new java.awt.Color(Integer.parseInt(s.substring(2), 16));
            // A plain decimal value: 16711680 is red as well.
            return new java.awt.Color(Integer.parseInt(s));
        }
        catch (Throwable e)
        {
            return def;
        }
    }

    /**
     * The slider value (0 to 100) for the stored speaker (true) or microphone volume, the
     * "volumeout" or "volumein" key; sliderValue when none is stored.
     */
    public int adjustVolume(boolean speaker, int sliderValue)
    {
        int v = getInt(speaker ? "volumeout" : "volumein", sliderValue);
        // Out-of-range stored values are clamped: 150 gives 100 and -5 gives 0.
        if (v < 0) v = 0;
        if (v > 100) v = 100;
        return v;
    }

    /** Whether video can be used: needs the GUI, and "has_video" false switches it off. */
    static boolean videoSupported()
    {
        return videoSupport && hasGui;
    }

    /** Switches video support; true also turns video on, false turns it off. */
    static void setVideoSupported(boolean b)
    {
        videoSupport = b;
        // Support and the on state are set together, so switching support off also turns video
        // off.
        videoOn = b;
    }

    /** Whether video is on: supported and turned on by "has_video". */
    static boolean videoActive()
    {
        // Needs both the on state and support, and support in turn needs the GUI.
        return videoOn && videoSupported();
    }

    /** The audio button becomes a settings button (audio and video device) when video is on. */
    static boolean showSettingsButton()
    {
        return videoActive();
    }

    // ---------------------------------------------------------------- the SIP stack's side

    /** Links the settings to the SIP core whose notifications they raise; null unlinks. */
    public void attach(SipCore sipCore)
    {
        core = sipCore;
    }

    /** Queues a notification line (e.g. "EVENT,...") through the SIP core. */
    public void raiseEvent(String line)
    {
        // Without a core the line is only logged at level 5, not queued.
        if (core != null) core.addNotification(line);
        else log(5, line);
    }

    public void debug(String line)
    {
        log(5, "EVENT," + line);
    }

    /** 14 is a ping: it only marks the settings as alive. */
    public void signal(int what)
    {
        lastSignal = now();
        // Every signal, pings included, updates lastSignal; only pings are not logged.
        if (what != 14) log(5, "EVENT,signal " + intToString(what));
    }

    public boolean setIdle(boolean idle, int from, boolean log)
    {
        // Logged only when the state changes. The method always returns true.
        boolean changed = this.idle != idle;
        this.idle = idle;
        if (changed && log) log(5, "EVENT,idle " + boolToString(idle) + " (" + intToString(from) + ")");
        return true;
    }

    public boolean isIdle()
    {
        return idle;
    }

    /** 0 offline (no network), 1 unknown, 2 online: the watchdog's last check, else the SIP stack's view of the network. */
    public int getOnlineState()
    {
        // Without a running stack the state is unknown (1), whatever the last check found.
        if (core == null || core.mainthread == null) return 1;
        // A check result (0 or 2) takes priority over the socket state.
        if (internetState >= 0) return internetState;
        return core.mainthread.socketOpen() ? 2 : 0;
    }

    /** The service's local API server. */
    SimpleTcpServer apiServer = null;

    // the network watchdog (QuariViaCheckThread)
    long lastCheckTime = 0;
    volatile int networkChangeState = 0;
    volatile boolean recheckRequested = false;
    boolean netCheckEnabled = true;
    boolean randomizeChecks = false;
    /** The last check: 0 offline, 2 online; -1 before the first. */
    volatile int internetState = -1;
    /** The interfaces that are up and their addresses, when last looked at. */
    String networkInterfaces = "";
    /** 1 after a network change, until the stack is restarted (API_ShouldReset). */
    volatile int resetAdvice = 0;

    /** A call is on a line. */
    public boolean isBusy()
    {
        SipCore c = core;
        // core is read once into c, so an attach from another thread cannot make it null between
        // the checks.
        if (c == null || c.mainthread == null) return false;
        for (CallSession s : c.mainthread.lines) if (s != null) return true;
        return false;
    }

    /** While the phone is idle (setIdle) a good state is not checked again. */
    public boolean isCheckDeferred()
    {
        return idle;
    }

    public boolean isInternetOk()
    {
        return internetState == 2;
    }

    /**
     * Online (2) when there is a route to the SIP server from an interface (without a running stack,
     * when an interface other than loopback is up), else offline (0). Coming online again
     * re-registers.
     */
    public int checkInternet(boolean quiet, boolean forced)
    {
        int state = 0;
        SipCore c = core;
        try
        {
            if (c != null && c.mainthread != null)
            {
                // An empty host in target[0] skips the route look-up but still counts as online. A
                // failing look-up throws and leaves the state at 0.
                String[] target = c.mainthread.target();
                // Port 5060 is used when the target's port is empty or not a number.
                if (target[0].length() > 0) CallManager.routeTo(target[0], parseInt(target[1], 5060));
                state = 2;
            }
            else
            {
                // Without a stack, any interface that is up and not loopback counts as online.
                for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
                    if (n.isUp() && !n.isLoopback()) state = 2;
            }
        }
        catch (Throwable e)
        {
            if (!quiet) log(4, "EVENT,network check: " + e);
        }
        int before = internetState;
        internetState = state;
        lastCheckTime = now();
        if (before != state) log(3, "EVENT,network " + (state == 2 ? "online" : "offline"));
        // Only a change from offline to online calls networkChanged. The first check, from -1,
        // does not.
        if (before == 0 && state == 2 && c != null) c.networkChanged();
        return state;
    }

    /** True when the interfaces or their addresses changed since the last look (first: only looks). */
    public boolean detectNetworkChange(boolean first)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
                if (n.isUp()) sb.append(n.getName()).append(n.getInterfaceAddresses()).append(';');
        }
        catch (Throwable e)
        {
            return false;
        }
        String before = networkInterfaces;
        networkInterfaces = sb.toString();
        // The first call only records the baseline. A failed listing above returns early and
        // leaves the baseline unchanged.
        if (first || networkInterfaces.equals(before)) return false;
        log(3, "EVENT,network changed");
        // Stays 1 until something else clears it; nothing in this class does.
        resetAdvice = 1;
        raiseEvent("SHOULDRESET,network changed");
        if (core != null) core.networkChanged();
        return true;
    }

    public static String contextInfo()
    {
        return Thread.currentThread().getName() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** Keeps a note in the saved settings. */
    public void saveNote(String name, String text)
    {
        setString(name, text);
    }

    // Push notifications need a device that takes them (pushSupportLevel 1 or more).

    /** 0 disabled, 12/13 direct, 23 gateway; other values mean on (the push setting while no transport is known). */
    public int getPushState(boolean check)
    {
        // Example: pushSetting 1 with pushTransport 0 gives 1. Any pushSupportLevel below 1,
        // including the initial -5, gives 0.
        return pushSetting < 1 || pushSupportLevel < 1 ? 0 : pushTransport > 0 ? pushTransport : pushSetting;
    }

    /** 0 none, 1 or 3 credentials usable, 2 or more a gateway configured. */
    public int getPushReadiness()
    {
        int r = 0;
        if (fcmClientId.length() > 0) r = 1;
        if (fcmGateway.length() > 0) r = r + 2;
        // A client id and a gateway together give 3.
        return pushSupportLevel < 1 ? 0 : r;
    }

    public void setPushSetting(int mode, int from)
    {
        pushSetting = mode;
        log(5, "EVENT,push setting " + intToString(mode) + " (" + intToString(from) + ")");
    }

    public static String pushStateName(int state)
    {
        switch (state)
        {
            case -1: return "default";
            case 0: return "disabled";
            case 1: return "enabled";
            case 2: return "direct";
            case 3: return "gateway";
            default: return intToString(state);
        }
    }

    public String getPackageName()
    {
        return packageName;
    }

    /** Whether the push gateway answers; there is none without push support. */
    public boolean gatewayReachable()
    {
        // Checks only the configuration; no request is made.
        return pushSupportLevel > 0 && fcmGateway.length() > 0;
    }
}
