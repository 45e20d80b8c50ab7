package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * Loads startup configuration parameters.
 */
public class ConfigLoader
{
  /**
   * Must be set together with settings before loadSettings runs. Almost every step dereferences
   * both without a null check.
   */
  PhoneWindow phone = null;
  AppSettings settings = null;

  /**
   * Applies the configuration parameters to the settings and the GUI.
   */
  private void loadSettings()
  {
    // Each try block below stands alone, so a failure in one group leaves the earlier groups
    // applied and still lets the next group run. In the last, largest block, any throwable skips
    // every step after it.
    if (settings.logLevel > 4)
    {
      // At log level 5 and above, accountState is raised to at least 1 and jButton29 replaces
      // label7.
      if (settings.accountState < 1) settings.accountState = 1;
      phone.jButton29.setEnabled(true);
      phone.jButton29.setVisible(true);
      phone.label7.setVisible(false);
    }
    try
    {
      // Only display levels below 3 touch label7. It shows the formatted text, or is hidden when
      // there is no text. Errors here are ignored.
      if (AppSettings.displayLevel < 3)
      {
        if (AppSettings.displayText.length() > 0)
        {
          phone.label7.setText(settings.formatDisplay(AppSettings.displayText));
        }
        else
        {
          phone.label7.setVisible(false);
        }
      }
    }
    catch(Throwable th) {}

    try
    {
      // Boolean.valueOf yields true only for "true" in any case, so any other string means false.
      // compactDefaultTrue only changes the default when the key is missing.
      if (settings != null && settings.compactDefaultTrue) phone.iscompact = Boolean.valueOf(settings.getString("compact", "true"));
      else phone.iscompact = Boolean.valueOf(settings.getString("compact", "false"));
      // Auto call follows the compact flag unless noAutoRegister forbids it.
      phone.auto_call = phone.iscompact;
      if (AppSettings.noAutoRegister) phone.auto_call = false;
    }
    catch(Throwable th) {}

    try
    {
      // This reads preconfigServerAddress before "preconfig_serveraddress" is applied further
      // down. A server address therefore falls back to the value held before this load.
      AppSettings.serverAddress = settings.getString("serveraddress", AppSettings.preconfigServerAddress).trim();
      settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
      settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);
      settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
      AppSettings.fastEncryptKey = settings.getString("fastencryptkey", AppSettings.fastEncryptKey);
      // The cipher is derived from the key just loaded, so these two lines must stay in this
      // order.
      settings.fastEncryptCipher = AppSettings.toCipherKey(AppSettings.fastEncryptKey);
      // Hiding the labels together with their input fields keeps the form free of orphaned labels.
      if (!settings.displaySipUsername)
      {
        phone.jLabel1.setVisible(false);
        phone.field_authusername.setVisible(false);
      }
      if (!settings.displayDisplayName)
      {
        phone.jLabel4.setVisible(false);
        phone.field_displayname.setVisible(false);
      }
    }
    catch(Throwable msdan)
    {
      // Any failure in the address or display group is logged at level 3 and skipped, and the next
      // group still runs.
      settings.logError(3, "cannot load displayauthname", msdan);
    }

    try
    {
      AppSettings.debugMode = settings.getBoolean("debug", AppSettings.debugMode);
      settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction", settings.allowHttpUserInteraction);

    }
    catch(Throwable th) {}

    try
    {
      settings.startSipStack = settings.getInt("startsipstack", settings.startSipStack);
      // An empty default means a missing "register" key reaches the credential check below.
      String s2 = settings.getString("register", "");
      if (settings.isRegisterEnabled(s2, false))
      {
        if (phone.auto_register < 1) phone.auto_register = 1;
        if (settings.autoRegister < 1) settings.autoRegister = 1;
      }
      else
      {
        phone.auto_register = 0;
        settings.autoRegister = 0;
      }
      // The explicit values are checked after isRegisterEnabled and override its result. "false"
      // or "0" turns registration off and clears mustConnect. "true" or "2" raises both counters
      // to at least 1, and only "2" sets mustConnect.
      if (s2.equals("false") || s2.equals("0"))
      {
        phone.auto_register = 0;
        settings.autoRegister = 0;
        settings.mustConnect = false;
      }
      else if (s2.equals("true") || s2.equals("2"))
      {
        if (phone.auto_register < 1) phone.auto_register = 1;
        if (settings.autoRegister < 1) settings.autoRegister = 1;
        if (s2.equals("2")) settings.mustConnect = true;
      }
      else
      {
        settings.registerMode = 0;
        // The username is the first non-empty value in this order: the GUI fields, then
        // "username", "t47r41", "sipusername", "authusername", "sipuser", "user", "usr" and
        // "callerid". "user" and "usr" are taken without normalizeUser.
        String s5 = phone.GetFieldUsername();
        if (s5.length() < 1) s5 = phone.GetFieldAuthusername();
        if (s5.length() < 1) s5 = settings.normalizeUser(settings.getString("username", s5));
        if (s5.length() < 1) s5 = settings.normalizeUser(settings.getString("t47r41", s5).trim());
        if (s5.length() < 1)
        {
          s5 = settings.normalizeUser(settings.getString("sipusername", s5));
          if (s5.length() < 1) s5 = settings.normalizeUser(settings.getString("authusername", s5));
          if (s5.length() < 1) s5 = settings.normalizeUser(settings.getString("sipuser", s5));
          if (s5.length() < 1) s5 = settings.getString("user", s5);
          if (s5.length() < 1) s5 = settings.getString("usr", s5);
          if (s5.length() < 1) s5 = settings.normalizeUser(settings.getString("callerid", s5));
        }
        settings.lastIndex = -1;
        // The password comes from the first non-empty value among "password" (default
        // passwordDefault), "sippassword", "pwd", "f83bgg63sp" and "md5".
        String s6 = settings.normalizeUser(settings.getString("password", settings.passwordDefault));
        if (s6.length() < 1)
        {
          s6 = settings.normalizeUser(settings.getString("sippassword", s6).trim());
          if (s6.length() < 1) s6 = settings.getString("pwd", s6).trim();
        }
        if (s6.length() < 1) s6 = settings.normalizeUser(settings.getString("f83bgg63sp", s6).trim());
        if (s6.length() < 1) s6 = settings.getString("md5", s6);
        // With noAutoRegister set, values of 2 or more are kept and smaller values drop to 0,
        // whatever credentials were found.
        if (AppSettings.noAutoRegister)
        {
          if (phone.auto_register < 2) phone.auto_register = 0;
          if (settings.autoRegister < 2) settings.autoRegister = 0;
        }
        else if (s5 != null && settings.authMode != null && s5.length() > 0 && settings.authMode.length() > 0 &&
          !s5.equals("USERNAME") && !settings.authMode.equalsIgnoreCase("MD5AUTH"))
        {
          if (phone.auto_register < 1) phone.auto_register = 1;
          if (settings.autoRegister < 1) settings.autoRegister = 1;
        }
        else if (s5 != null && s6 != null && s5.length() > 0 && s6.length() > 0 &&
          (!s5.equals("USERNAME") || !s6.equals("PASSWORD")))
        {
          if (phone.auto_register < 1) phone.auto_register = 1;
          if (settings.autoRegister < 1) settings.autoRegister = 1;
        }
        else
        {
          if (phone.auto_register < 2) phone.auto_register = 0;
          if (settings.autoRegister < 2) settings.autoRegister = 0;
        }
      }
      // From here the phone's value decides. The separate updates to settings.autoRegister above
      // only survive if something throws before this line.
      settings.autoRegister = phone.auto_register;
      // As with compact, only the text "true" enables these two features.
      phone.auto_capabilityrequest = Boolean.valueOf(settings.getString("capabilityrequest", "false"));
      phone.auto_natkeepalive = Boolean.valueOf(settings.getString("natkeepalive", "false"));
    }
    catch(Throwable th) {}

    try
    {
      settings.wpapiCache = settings.getInt("wpapicahche", settings.wpapiCache);
      settings.wpapiConnectAddress = settings.getString("wpapiconnecttoaddress", settings.wpapiConnectAddress).trim();
      settings.wpapiListenIp = settings.getString("wpapilistenip", settings.wpapiListenIp);
      settings.wpapiListenPort = settings.getInt("wpapilistenport", settings.wpapiListenPort);
      settings.wpapiListenPortTls = settings.getInt("wpapilistenporttls", settings.wpapiListenPortTls);
      AppSettings.forceTls = settings.getInt("wpapiforcetls", AppSettings.forceTls);
      settings.wpapiUdpListenPort = settings.getInt("wpapiudplistenport", settings.wpapiUdpListenPort);
      settings.maxLogSize = settings.getLong("maxlogsize", settings.maxLogSize);
      AppSettings.waveHeaderLen = settings.getInt("waveheaderlen", AppSettings.waveHeaderLen);
      settings.wpapiConnectPort = settings.getInt("wpapiconnectport", settings.wpapiConnectPort);
      settings.canUseUdpNotifications = settings.getInt("canuseudpnotifications", settings.canUseUdpNotifications);
      settings.techPrefix = settings.getString("techprefix", settings.techPrefix).trim();
      // Rewrite rules start from the loaded rules. "filters", "numpxrewrite" and "numrewriterules"
      // each replace the result when present, so the last of them present wins.
      settings.rewriteRules = settings.loadRewriteRules();
      settings.rewriteRules = settings.getString("filters", settings.rewriteRules).trim();
      settings.rewriteRules = settings.getString("numpxrewrite", settings.rewriteRules).trim();
      settings.rewriteRules = settings.getString("numrewriterules", settings.rewriteRules).trim();
      settings.numberRewriteRulesAdv = settings.getString("numrewriterulesadv", settings.numberRewriteRulesAdv).trim();
      // The rule text is only built for the log when level 5 is active and some rule exists.
      if (settings.logLevel >= 5 && (settings.rewriteRules.length() > 0 || settings.numberRewriteRulesAdv.length() > 0))
      {
        phone.PutToDebugLog(5, "EVENT, number rewrite rules: "
          + settings.rewriteRules + " / " + settings.numberRewriteRulesAdv);
      }
      settings.blacklist = settings.getString("blacklist", settings.blacklist).trim();
      settings.whitelist = settings.getString("whitelist", settings.whitelist).trim();
      settings.blockMode = settings.getInt("blockmode", settings.blockMode);
      settings.mediaEncExt = settings.getString("mediaenchext", settings.mediaEncExt).trim();
      AppSettings.brandId = settings.getInt("brandid", AppSettings.brandId);
      // This runs after the brand and block keys above are read and before the presence and later
      // keys. Values read after it are assigned on top of whatever it sets.
      settings.applyDefaults();
      // An enablePresence of 3 or more is not replaced by configuration. A loaded -1 is turned
      // into 1.
      if (AppSettings.enablePresence < 3) AppSettings.enablePresence
        = settings.getInt("enablepresence", AppSettings.enablePresence);
      if (AppSettings.enablePresence == -1) AppSettings.enablePresence = 1;
      settings.enablePresenceSip = settings.getInt("enablepresencesip", settings.enablePresenceSip);
      // With presence at 1, a suffixed "enablepresencesip_" key can override the plain one read
      // just above.
      if (AppSettings.enablePresence == 1 || AppSettings.enablePresence == -1)
      {
        settings.enablePresenceSip = settings.getInt("enablepresencesip_" +
          settings.formatInt(settings.stringFromCode(75149)), settings.enablePresenceSip);
      }
      // As with presence, an enableBlf of 3 or more is kept regardless of configuration.
      if (AppSettings.enableBlf < 3) AppSettings.enableBlf = settings.getInt("enableblf", AppSettings.enableBlf);
      String s8 = settings.getString("systemusername", "").trim();
      // The system username is only persisted when it is non-empty, differs from the current one
      // and is not the "USERNAME" placeholder.
      if (s8.length() > 0 && !AppSettings.systemUsername.equals(s8) && !s8.equals("USERNAME"))
      {
        AppSettings.systemUsername = s8;
        settings.putString("systemusername", AppSettings.systemUsername);
      }
      settings.jTime = settings.getString("jtime", settings.jTime);
      // jHour and jMin default to -1 on every load rather than keeping earlier values. A job is
      // scheduled only when a minute of 0 or more is given.
      settings.jHour = settings.getInt("jhour", -1);
      settings.jMin = settings.getInt("jmin", -1);
      if (settings.jMin >= 0) settings.scheduleJob();
      AppSettings.packageName = settings.getString("packagename", AppSettings.packageName).trim();
      AppSettings.fcmClientId = settings.getString("fcmclientid", AppSettings.fcmClientId).trim();
      AppSettings.fcmGateway = settings.getString("fcmgateway", AppSettings.fcmGateway).trim();
      // lastHasFcm is only loaded while it still holds -5. Any other value already set is kept.
      if (AppSettings.lastHasFcm == -5)
      {
        AppSettings.lastHasFcm = settings.getInt("lasthasfcm", AppSettings.lastHasFcm);
      }
      // Push mode is applied unless push is blocked and not explicitly allowed.
      if (settings.pushAllowed || !settings.pushBlocked)
      {
        settings.setPushMode(settings.getInt("pushnotifications",
          AppSettings.pushNotificationsDefault), 7);
      }
      // "brandname" is read after "brandnamestr" and wins when both are present.
      AppSettings.brandName = settings.getString("brandnamestr", AppSettings.brandName).trim();
      AppSettings.brandName = settings.getString("brandname", AppSettings.brandName).trim();
      AppSettings.licenseId = settings.getString("licenseid", AppSettings.licenseId).trim();
      AppSettings.tunnelServerAddress = settings.getString("tunnelserveraddress", AppSettings.tunnelServerAddress).trim();
      AppSettings.preconfigServerAddress = settings.getString("preconfig_serveraddress", AppSettings.preconfigServerAddress).trim();
      settings.opusExt = settings.getString("opusext", settings.opusExt).trim();
      settings.dropDuplicatePackets = settings.getInt("dropduplicatepackets", settings.dropDuplicatePackets);
      // An empty stored presence keeps the current presence and invisibleSince unchanged.
      String s9 = settings.getString("lastpresence", settings.lastPresence);
      if (s9.length() > 0)
      {
        settings.lastPresence = s9;
        // Only "invisible" in any case records a time. Every other presence clears invisibleSince
        // to 0.
        if (settings.lastPresence.equalsIgnoreCase("invisible"))
          settings.invisibleSince = AppSettings.getInvisibleTime();
        else settings.invisibleSince = 0;
      }
      settings.proxyUsername = settings.getString("proxyusername", settings.proxyUsername).trim();
      settings.proxyPassword = settings.getString("proxypassword", settings.proxyPassword).trim();
      settings.remoteProxyUsername = settings.getString("remoteproxyusername", settings.remoteProxyUsername).trim();
      settings.remoteProxyPassword = settings.getString("remoteproxypassword", settings.remoteProxyPassword).trim();
      settings.acceptText = settings.getString("accepttext", settings.acceptText).trim();
      settings.rejectText = settings.getString("rejecttext", settings.rejectText).trim();
      settings.getSockLocalIp = settings.getInt("getsocklocalip", settings.getSockLocalIp);
      // Each payload key is first checked as text, so setPayloadType runs only when the key is
      // actually present. It is never called with a default value.
      if (settings.getString("g7221payload", "").length() > 0)
      {
        settings.g7221Payload = settings.getInt("g7221payload", settings.g7221Payload);
        settings.setPayloadType(settings.g7221Payload, -1014);
      }
      if (settings.getString("g7221uwbpayload", "").length() > 0)
      {
        settings.g7221UwbPayload = settings.getInt("g7221uwbpayload", settings.g7221UwbPayload);
        settings.setPayloadType(settings.g7221UwbPayload, -1015);
      }
      if (settings.getString("ilbcpayload", "").length() > 0)
      {
        settings.ilbcPayload = settings.getInt("ilbcpayload", settings.ilbcPayload);
        settings.setPayloadType(settings.ilbcPayload, -108);
      }
      if (settings.getString("speexpayload", "").length() > 0)
      {
        settings.speexPayload = settings.getInt("speexpayload", settings.speexPayload);
        settings.setPayloadType(settings.speexPayload, -103);
      }
      if (settings.getString("speexwbpayload", "").length() > 0)
      {
        settings.speexWbPayload = settings.getInt("speexwbpayload", settings.speexWbPayload);
        settings.setPayloadType(settings.speexWbPayload, -104);
      }
      if (settings.getString("speexuwbpayload", "").length() > 0)
      {
        settings.speexUwbPayload = settings.getInt("speexuwbpayload", settings.speexUwbPayload);
        settings.setPayloadType(settings.speexUwbPayload, -105);
      }
      if (settings.getString("opuspayload", "").length() > 0)
      {
        settings.opusPayload = settings.getInt("opuspayload", settings.opusPayload);
        settings.setPayloadType(settings.opusPayload, -109);
      }
      if (settings.getString("opuswbpayload", "").length() > 0)
      {
        settings.opusWbPayload = settings.getInt("opuswbpayload", settings.opusWbPayload);
        settings.setPayloadType(settings.opusWbPayload, -1011);
      }
      if (settings.getString("opusuwbpayload", "").length() > 0)
      {
        settings.opusUwbPayload = settings.getInt("opusuwbpayload", settings.opusUwbPayload);
        settings.setPayloadType(settings.opusUwbPayload, -1013);
      }
      if (settings.getString("opusswbpayload", "").length() > 0)
      {
        settings.opusSwbPayload = settings.getInt("opusswbpayload", settings.opusSwbPayload);
        settings.setPayloadType(settings.opusSwbPayload, -1012);
      }
      // A positive "opusallpayload" overwrites all four opus payload numbers read above. 0 or less
      // leaves them alone.
      int k4 = settings.getInt("opusallpayload", 0);
      if (k4 > 0)
      {
        settings.opusPayload = k4;
        settings.opusWbPayload = k4;
        settings.opusUwbPayload = k4;
        settings.opusSwbPayload = k4;
      }
      settings.opusChannels = settings.getInt("opuschannels", settings.opusChannels);
      settings.g7221Bitrate = settings.getInt("g7221bitrate", settings.g7221Bitrate);
      settings.g7221UwbBitrate = settings.getInt("g7221uwbbitrate", settings.g7221UwbBitrate);
      AppSettings.userAgent = settings.getString("useragent", AppSettings.userAgent).trim();
      AppSettings.sdpSessionName = settings.getString("sdpsessionname", AppSettings.sdpSessionName).trim();
      settings.rDeviceId = settings.getString("rdeviceid", settings.rDeviceId).trim();
      settings.supportList = settings.getString("supportlist", settings.supportList).trim();
      settings.deviceAddress = settings.getString("deviceaddress", settings.deviceAddress).trim();
      settings.email = settings.getString("email", settings.email).trim();
      AppSettings.sipProto = settings.getString("sipproto", AppSettings.sipProto).trim();
      // A trailing colon is appended when missing. For example, "sips" becomes "sips:", while
      // "sips:" and an empty value are left unchanged.
      if (AppSettings.sipProto.length() > 0 && AppSettings.sipProto.charAt(AppSettings.sipProto.length() - 1) != ':')
        AppSettings.sipProto = AppSettings.sipProto + ":";
      // applyIms3gpp runs only when one of the two spellings is present. "ims3gpp" is read second
      // and wins.
      if (settings.getString("ims3gpp", "").length() > 0 ||
        settings.getString("ims3gp", "").length() > 0)
      {
        AppSettings.ims3gpp = settings.getInt("ims3gp", AppSettings.ims3gpp);
        AppSettings.ims3gpp = settings.getInt("ims3gpp", AppSettings.ims3gpp);
        settings.applyIms3gpp();
      }
      AppSettings.ims3gppMinPhoneLen = settings.getInt("ims3gpp_minphonelen", AppSettings.ims3gppMinPhoneLen);
      AppSettings.ims3gppPhoneNum = settings.getInt("ims3gpp_phonenum", AppSettings.ims3gppPhoneNum);
      AppSettings.ims3gppAuthUname  = settings.getInt("ims3gpp_authuname", AppSettings.ims3gppAuthUname);
      AppSettings.ims3gppSms = settings.getInt("ims3gpp_sms", AppSettings.ims3gppSms);
      AppSettings.ims3gppSmsMultipart = settings.getInt("ims3gpp_sms_multipart", AppSettings.ims3gppSmsMultipart);
      AppSettings.ims3gppSmsc = settings.getString("ims3gpp_smsc", AppSettings.ims3gppSmsc);
      AppSettings.ims3gppUssd = settings.getInt("ims3gpp_ussd", AppSettings.ims3gppUssd);
      // With IMS SMS on, negative defaults are raised to 0 before the explicit keys are read.
      // "sendchatiscomposing" just below and "offlinechat" much later can still change them.
      if (AppSettings.ims3gppSms > 0 && AppSettings.sendChatIsComposing < 0) AppSettings.sendChatIsComposing = 0;
      if (AppSettings.ims3gppSms > 0 && AppSettings.offlineChat < 0) AppSettings.offlineChat = 0;
      AppSettings.sendChatIsComposing = settings.getInt("sendchatiscomposing", AppSettings.sendChatIsComposing);
      // "enable_3pcc" is read after "3pcc" and overrides it.
      AppSettings.threePcc = settings.getInt("3pcc", AppSettings.threePcc);
      AppSettings.threePcc = settings.getInt("enable_3pcc", AppSettings.threePcc);
      // 3PCC levels above 1 are capped at 1 below appVersion 40. The warning appears only when the
      // "3pcc" spelling was used.
      if (AppSettings.threePcc > 1 && AppSettings.appVersion < 40)
      {
        AppSettings.threePcc = 1;
        if (settings.getString("3pcc", "").length() > 0)
          settings.logWarning("WARNING, 3PCC " + settings.statusTag);
      }
      settings.tlsVersion = settings.getString("tlsversion", settings.tlsVersion).trim();
      // "transport" is read after "itransport" and overrides it. The raw result, possibly
      // negative, is kept in transportSetting.
      int k5 = settings.getInt("itransport", settings.transportSetting);
      k5 = settings.getInt("transport", k5);
      settings.transportSetting = k5;
      // The effective mode falls back to transportFallback, then to the current transportMode,
      // then to 0. For example, transport -1, fallback -1 and mode 1 give transportMode 1 while
      // transportSetting stays -1.
      if (k5 < 0) k5 = settings.transportFallback;
      if (k5 < 0) k5 = settings.transportMode;
      if (k5 < 0) k5 = 0;
      settings.transportMode = k5;
      // A numeric TLS value (2) drops to 1 below appVersion 40, but transportSetting keeps 2.
      if (settings.transportMode == 2 && AppSettings.appVersion < 40)
      {
        settings.transportMode = 1;
        settings.logWarning("WARNING, TLS " + settings.statusTag);
      }
      // Named values override the numeric result and set both fields. "http" maps to 2 with no
      // version check, unlike "tls".
      String s10 = settings.getString("transport", "");
      if (s10.equalsIgnoreCase("udp")) settings.transportSetting = settings.transportMode = 0;
      else if (s10.equalsIgnoreCase("tcp")) settings.transportSetting = settings.transportMode = 1;
      else if (s10.equalsIgnoreCase("tls"))
      {
        if (AppSettings.appVersion >= 40) settings.transportSetting = settings.transportMode = 2;
        else
        {
          settings.transportSetting = settings.transportMode = 1;
          settings.logWarning("WARNING, TLS " + settings.statusTag);
        }
      }
      else if (s10.equalsIgnoreCase("http")) settings.transportSetting = settings.transportMode = 2;
      // "mediaencryption" overrides "mediaenc". The copy keeps the configured value.
      settings.mediaEnc = settings.getInt("mediaenc", settings.mediaEnc);
      settings.mediaEnc = settings.getInt("mediaencryption", settings.mediaEnc);
      settings.mediaEncCopy = settings.mediaEnc;
      settings.strictSrtp = settings.getInt("strictsrtp", settings.strictSrtp);
      settings.permissiveSrtpDecode = settings.getInt("permissivesrtpdecode", settings.permissiveSrtpDecode);
      settings.srtpSuite = settings.getString("srtp_suite", settings.srtpSuite);
      settings.multipleSigStreams = settings.getInt("multiplesigstreams", settings.multipleSigStreams);
      settings.autoRegisterExtra = settings.getInt("autoregisterextra", settings.autoRegisterExtra);
      settings.autoUnregisterExtra = settings.getInt("autounregisterextra", settings.autoUnregisterExtra);
      settings.autoTransportUdpPacketLoss1 = settings.getInt("autotransport_udppacketloss1", settings.autoTransportUdpPacketLoss1);
      settings.autoTransportUdpPacketLoss2 = settings.getInt("autotransport_udppacketloss2", settings.autoTransportUdpPacketLoss2);
      settings.translateMode = settings.getInt("translatemode", settings.translateMode);
      settings.udpReadTimeout = settings.getInt("udpreadtimeout", settings.udpReadTimeout);
      AppSettings.showServerInput = settings.getInt("showserverinput", AppSettings.showServerInput);
      AppSettings.autoProvisioning = settings.getInt("autoprovisioning", AppSettings.autoProvisioning);
      // A showServerInput of 1 is always resolved here. It becomes 0 when server input text exists
      // and 2 otherwise, so 1 never remains.
      if (AppSettings.showServerInput == 1)
      {
        if (AppSettings.serverInputText.length() > 0)
        {
          AppSettings.showServerInput = 0;
        }
        else
        {
          AppSettings.showServerInput = 2;
        }
      }
      AppSettings.autoTransportDetect = settings.getBoolean("autotransportdetect", AppSettings.autoTransportDetect);
      settings.canTransportSwitch = settings.getBoolean("canstransportswitch", settings.canTransportSwitch);
      settings.canTryUdpDirectEp = settings.getBoolean("cantryudpdirectep", settings.canTryUdpDirectEp);
      AppSettings.allowSimpleUdpEncrypt = settings.getBoolean("allowsimpleudpencrypt", AppSettings.allowSimpleUdpEncrypt);
      // The SSID code is compared without regard to case, and only when a reference value exists.
      // A match sets the flag, and a mismatch never clears it.
      if (AppSettings.ssidCodeValue.length() > 0)
      {
        String k6 = settings.getString("ssidcode", "").trim();
        if (k6.equalsIgnoreCase(AppSettings.ssidCodeValue))
        {
          AppSettings.ssidMatched = 1;
        }
      }
      settings.autoTransportUdp = settings.getBoolean("autotransport_udp", settings.autoTransportUdp);
      settings.autoTransportTcpDirect = settings.getBoolean("autotransport_tcpdirect", settings.autoTransportTcpDirect);
      settings.autoTransportTcpDirect2 = settings.getBoolean("autotransport_tcpdirect2", settings.autoTransportTcpDirect2);
      settings.autoTransportTcpProxy = settings.getBoolean("autotransport_tcpproxy", settings.autoTransportTcpProxy);
      settings.autoTransportTcpProxySocks = settings.getBoolean("autotransport_tcpproxysocks", settings.autoTransportTcpProxySocks);
      settings.autoTransportTcpRemoteProxySocks = settings.getBoolean("autotransport_tcpremoteproxysocks", settings.autoTransportTcpRemoteProxySocks);
      settings.autoTransportRemoteProxyConnect = settings.getBoolean("autotransport_remoteproxyconnect", settings.autoTransportRemoteProxyConnect);
      settings.autoTransportTls = settings.getBoolean("autotransport_tls", settings.autoTransportTls);
      settings.autoTransportRemoteTunnel = settings.getBoolean("autotransport_remotetunnel", settings.autoTransportRemoteTunnel);
      settings.autoTransportProxyConnect = settings.getBoolean("autotransport_proxyconnect", settings.autoTransportProxyConnect);
      AppSettings.autoTransportHttp = settings.getBoolean("autotransport_http", AppSettings.autoTransportHttp);
      AppSettings.extraHeaders = settings.getInt("extraheaders", AppSettings.extraHeaders);
      AppSettings.directServerAddress = settings.getString("directserveraddress", AppSettings.directServerAddress).trim();
      AppSettings.directServerDomain = settings.getString("directserverdomain", AppSettings.directServerDomain).trim();
      AppSettings.backupServer = settings.getString("backupserver", AppSettings.backupServer).trim();
      AppSettings.backupServerDomain = settings.getString("backupserverdomain", AppSettings.backupServerDomain).trim();
      // "serveraddressfirst" is only used when no direct server address was configured.
      if (AppSettings.directServerAddress.length() < 1)
        AppSettings.directServerAddress = settings.getString("serveraddressfirst", "").trim();
      settings.audioDeviceIn = settings.getString("audiodevicein", settings.audioDeviceIn).trim();
      settings.audioDeviceOut = settings.getString("audiodeviceout", settings.audioDeviceOut).trim();
      settings.audioDeviceRing = settings.getString("audiodevicering", settings.audioDeviceRing).trim();
      settings.profileStatusText = settings.getString("profilestatustext", settings.profileStatusText).trim();
      settings.changeCodecForConf = settings.getInt("changecodecforconf", settings.changeCodecForConf);
      settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange",settings.allowRuntimeCodecChange);

      // NAT types 3 to 5 with no direct server switch natMode to 2. They also clear useStun unless
      // it is 5 or more. The STUN keys below are read afterwards and can still turn it back on.
      if ((settings.getNatType() == 3 || settings.getNatType() == 4 || settings.getNatType() == 5)
        && AppSettings.directServerAddress.length() < 1)
      {
        settings.natMode = 2;
        if (AppSettings.useStun < 5) AppSettings.useStun = 0;
      }
      // "use_rport" is read after "userport" and wins when both are present.
      settings.userPort = settings.getInt("userport", settings.userPort);
      settings.userPort = settings.getInt("use_rport", settings.userPort);
      // Of the four STUN aliases, the last one present wins, so "fast_stun" beats "usestun".
      AppSettings.useStun = settings.getInt("usestun", AppSettings.useStun);
      AppSettings.useStun = settings.getInt("use_stun", AppSettings.useStun);
      AppSettings.useStun = settings.getInt("use_fast_stun", AppSettings.useStun);
      AppSettings.useStun = settings.getInt("fast_stun", AppSettings.useStun);
      // Anything above 5 falls back to 2. Values up to 5, including 5, are kept.
      if (AppSettings.useStun > 5) AppSettings.useStun = 2;
      // k4 is reused here as a scratch value. The phone's own parameters, defaulting to 1, can
      // switch RTP STUN off. The rtpstun keys read right after still override that.
      k4 = 1;
      k4 = phone.getParameter("usestun", k4);
      k4 = phone.getParameter("use_stun", k4);
      k4 = phone.getParameter("use_fast_stun", k4);
      k4 = phone.getParameter("fast_stun", k4);
      if (k4 < 1)
      {
        AppSettings.rtpStun = 0;
      }
      AppSettings.rtpStun = settings.getInt("rtpstun", AppSettings.rtpStun);
      AppSettings.rtpStun = settings.getInt("use_rtpstun", AppSettings.rtpStun);
      if (AppSettings.rtpStun == 0 && AppSettings.p2pRtp < 2)
      {
      }
      // RTP STUN set to 1 becomes -1 when the address is on the LAN or shares the resolved host's
      // subnet. The value -1 keeps it distinct from a configured 0.
      if (AppSettings.rtpStun == 1)
      {
        if (settings.isLanAddress(settings.stringFromCode(45562)))
        {
          AppSettings.rtpStun = -1;
          if (settings.logLevel >= 5) settings.logEvent(5, "EVENT, turn off rtp stun on lan a " + settings.stringFromCode(45562));
        }
        else
        {
          if (settings.isSameSubnet(settings.getSubnet(settings.resolveHost(settings.stringFromCode(45563))),
            settings.stringFromCode(45563)))
          {
            AppSettings.rtpStun = -1;
            if (settings.logLevel >= 5) settings.logEvent(5, "EVENT, turn off rtp stun on same subnet a "
                + settings.getSubnet(settings.resolveHost(settings.stringFromCode(45563)))
              + " " + settings.stringFromCode(45563));
          }
        }
      }
      settings.dnsRecordTimeout = settings.getInt("dnsrecordtimeout", settings.dnsRecordTimeout);
      // Of the p2p RTP aliases, "use_fast_ice" is read last and wins.
      AppSettings.p2pSignaling = settings.getInt("p2psignaling", AppSettings.p2pSignaling);
      AppSettings.p2pRtp = settings.getInt("p2prtp", AppSettings.p2pRtp);
      AppSettings.p2pRtp = settings.getInt("fast_ice", AppSettings.p2pRtp);
      AppSettings.p2pRtp = settings.getInt("use_fast_ice", AppSettings.p2pRtp);
      AppSettings.p2pRtpEncrypt = settings.getInt("p2prtpencryt", AppSettings.p2pRtpEncrypt);
      if (AppSettings.p2pRtp < 1)
      {
        settings.logEvent(5, "EVENT, not using p2prtp");
      }
      settings.aqTest = settings.getInt("aqtest", settings.aqTest);
      // aqtest is applied after the p2p and STUN keys, so it disables both whatever they said.
      if (settings.aqTest > 0)
      {
        AppSettings.p2pRtp = 0;
        AppSettings.useStun = 0;
      }
      settings.waitForStun = settings.getInt("waitforstun", settings.waitForStun);
      settings.waitForMediaEnc = settings.getInt("waitformediaench", settings.waitForMediaEnc);
      AppSettings.enableMediaEnc = settings.getInt("enablemediaench", AppSettings.enableMediaEnc);
      // Disabling media encryption clears useNativeAudio. "usenativeaudio" is read much later and
      // can set it again.
      if (AppSettings.enableMediaEnc == 0)
      {
        settings.useNativeAudio = 0;
      }
      settings.doubleSendRtp = settings.getInt("doublesendrtp", settings.doubleSendRtp);
      settings.disableNagle = settings.getInt("disablenagle", settings.disableNagle);
      settings.allowShortPackets = settings.getInt("allowshortpackets", settings.allowShortPackets);
      settings.allowEcho = settings.getInt("allowecho", settings.allowEcho);
      settings.checkSystemHttpProxy = settings.getInt("checksystemhttpproxy", settings.checkSystemHttpProxy);
      settings.pastMaxCallCount = settings.getInt("pastmaxcallcount", settings.pastMaxCallCount);
      settings.multipleRtp = settings.getInt("multiplertp", settings.multipleRtp);
      settings.userDirType = settings.getInt("userdirtype", settings.userDirType);
      // For every codec below, several aliases feed one field and the last alias present wins.
      // Both the "opus" and "opuswb" spellings set opusEnabled.
      settings.gsmEnabled = settings.getInt("gsm", settings.gsmEnabled);
      settings.gsmEnabled = settings.getInt("usegsm", settings.gsmEnabled);
      settings.gsmEnabled = settings.getInt("use_gsm", settings.gsmEnabled);
      settings.ilbcEnabled = settings.getInt("ilbc", settings.ilbcEnabled);
      settings.ilbcEnabled = settings.getInt("useilbc", settings.ilbcEnabled);
      settings.ilbcEnabled = settings.getInt("use_ilbc", settings.ilbcEnabled);
      settings.speexEnabled = settings.getInt("speex", settings.speexEnabled);
      settings.speexEnabled = settings.getInt("speexnb", settings.speexEnabled);
      settings.speexEnabled = settings.getInt("usespeex", settings.speexEnabled);
      settings.speexEnabled = settings.getInt("use_speex", settings.speexEnabled);
      settings.speexEnabled = settings.getInt("usespeexnb", settings.speexEnabled);
      settings.speexEnabled = settings.getInt("use_speexnb", settings.speexEnabled);
      settings.speexWbEnabled = settings.getInt("speexwb", settings.speexWbEnabled);
      settings.speexWbEnabled = settings.getInt("usespeexwb", settings.speexWbEnabled);
      settings.speexWbEnabled = settings.getInt("use_speexwb", settings.speexWbEnabled);
      settings.speexUwbEnabled = settings.getInt("speexuwb", settings.speexUwbEnabled);
      settings.speexUwbEnabled = settings.getInt("usespeexuwb", settings.speexUwbEnabled);
      settings.speexUwbEnabled = settings.getInt("use_speexuwb", settings.speexUwbEnabled);
      settings.opusNbEnabled = settings.getInt("opusnb", settings.opusNbEnabled);
      settings.opusNbEnabled = settings.getInt("useopusnb", settings.opusNbEnabled);
      settings.opusNbEnabled = settings.getInt("use_opusnb", settings.opusNbEnabled);
      settings.opusEnabled = settings.getInt("opus", settings.opusEnabled);
      settings.opusEnabled = settings.getInt("useopus", settings.opusEnabled);
      settings.opusEnabled = settings.getInt("use_opus", settings.opusEnabled);
      settings.opusEnabled = settings.getInt("opuswb", settings.opusEnabled);
      settings.opusEnabled = settings.getInt("useopuswb", settings.opusEnabled);
      settings.opusEnabled = settings.getInt("use_opuswb", settings.opusEnabled);
      settings.opusUwbEnabled = settings.getInt("opusuwb", settings.opusUwbEnabled);
      settings.opusUwbEnabled = settings.getInt("useopusuwb", settings.opusUwbEnabled);
      settings.opusUwbEnabled = settings.getInt("use_opusuwb", settings.opusUwbEnabled);
      settings.opusSwbEnabled = settings.getInt("opusswb", settings.opusSwbEnabled);
      settings.opusSwbEnabled = settings.getInt("useopusswb", settings.opusSwbEnabled);
      settings.opusSwbEnabled = settings.getInt("use_opusswb", settings.opusSwbEnabled);
      settings.g7221Enabled = settings.getInt("g7221", settings.g7221Enabled);
      settings.g7221Enabled = settings.getInt("g.722.1", settings.g7221Enabled);
      settings.g7221Enabled = settings.getInt("useg7221", settings.g7221Enabled);
      settings.g7221Enabled = settings.getInt("use_g7221", settings.g7221Enabled);
      settings.g7221UwbEnabled = settings.getInt("g7221uwb", settings.g7221UwbEnabled);
      settings.g7221UwbEnabled = settings.getInt("useg7221uwb", settings.g7221UwbEnabled);
      settings.g7221UwbEnabled = settings.getInt("use_g7221uwb", settings.g7221UwbEnabled);
      settings.opusCfgFec = settings.getInt("opus_cfg_fec", settings.opusCfgFec);
      settings.opusCfgAnyRate = settings.getInt("opus_cfg_anyrate", settings.opusCfgAnyRate);
      settings.opusAutoBiw = settings.getInt("opus_autobiw", settings.opusAutoBiw);
      settings.opusCfgDtx = settings.getInt("opus_cfg_dtx", settings.opusCfgDtx);
      settings.opusCfgVbr = settings.getInt("opus_cfg_vbr", settings.opusCfgVbr);
      settings.opusCfgLoss = settings.getInt("opus_cfg_loss", settings.opusCfgLoss);
      settings.opusCfgComplexity = settings.getInt("opus_cfg_complexity", settings.opusCfgComplexity);
      settings.opusCfgSampleRate = settings.getInt("opus_cfg_samplerate", settings.opusCfgSampleRate);
      settings.opusCfgBitrate = settings.getInt("opus_cfg_bitrate", settings.opusCfgBitrate);
      settings.opusCfgBw = settings.getInt("opus_cfg_bw", settings.opusCfgBw);
      settings.opusReopenCount = settings.getInt("opus_reopencount", settings.opusReopenCount);
      settings.opusReopenRate = settings.getInt("opus_reopenrate", settings.opusReopenRate);
      settings.wrongPubRegDetected = settings.getInt("wrongpubregdetected", settings.wrongPubRegDetected);
      settings.strictIp = settings.getBoolean("strictip", settings.strictIp);
      settings.needUnregister = settings.getBoolean("needunregister", settings.needUnregister);
      settings.showToasts = settings.getBoolean("showtoasts", settings.showToasts);
      settings.disableWbForPstn = settings.getInt("disablewbforpstn", settings.disableWbForPstn);
      settings.optimizeCodecConConf = settings.getInt("optimizecodeconconf", settings.optimizeCodecConConf);
      settings.detectLanPeers = settings.getInt("detectlanpeers", settings.disableWbForPstn);
      settings.disableWbOnMac = settings.getInt("disablewbonmac", settings.disableWbOnMac);
      settings.releaseAfterWidebandCheck = settings.getBoolean("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
      settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
      settings.callRetryOnReject = settings.getInt("callretryonreject", settings.callRetryOnReject);
      settings.canLoadG729 = settings.getInt("canloadg729", settings.canLoadG729);
      settings.canLoadGsm = settings.getInt("canloadgsm", settings.canLoadGsm);
      AppSettings.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec", AppSettings.alwaysAllowLowCodec);
      // Any of these codec keys given with a non-empty value, even a false one, switches off the
      // always-allow-low-codec mode.
      if (AppSettings.alwaysAllowLowCodec == 1)
      {
        if (settings.getString("useg729", "").length() > 0 ||
          settings.getString("use_g729", "").length() > 0 ||
          settings.getString("use_pcmu", "").length() > 0 ||
          settings.getString("usepcmu", "").length() > 0 ||
          settings.getString("use_pcma", "").length() > 0 || settings.getString("use_opus", "").length() > 0
          || settings.getString("use_opuswb", "").length() > 0 ||
          settings.getString("use_opusuwb", "").length() > 0 ||
          settings.getString("use_speexwb", "").length() > 0 ||
          settings.getString("usespeex", "").length() > 0 ||
          settings.getString("use_speexuwb", "").length() > 0 ||
          settings.getString("use_gsm", "").length() > 0 ||
          settings.getString("use_ilbc", "").length() > 0)
        {
          AppSettings.alwaysAllowLowCodec = 0;
        }
      }
      settings.g729Enabled = settings.getInt("g729", settings.g729Enabled);
      settings.g729Enabled = settings.getInt("g.729", settings.g729Enabled);
      settings.g729Enabled = settings.getInt("useg729", settings.g729Enabled);
      settings.g729Enabled = settings.getInt("use_g729", settings.g729Enabled);
      settings.playRing = settings.getInt("playring", settings.playRing);
      settings.toneplayerMode = settings.getInt("toneplayermode", settings.toneplayerMode);

      settings.playDisc = settings.getInt("playdisc", settings.playDisc);
      settings.idleSeconds = settings.getLong("idleseconds", settings.idleSeconds);
      settings.pcmuEnabled = settings.getInt("pcmu", settings.pcmuEnabled);
      settings.pcmuEnabled = settings.getInt("usepcmu", settings.pcmuEnabled);
      settings.pcmuEnabled = settings.getInt("use_pcmu", settings.pcmuEnabled);
      settings.pcmaEnabled = settings.getInt("pcma", settings.pcmaEnabled);
      settings.pcmaEnabled = settings.getInt("usepcma", settings.pcmaEnabled);
      settings.pcmaEnabled = settings.getInt("use_pcma", settings.pcmaEnabled);
      settings.h264Enabled = settings.getInt("h264", settings.h264Enabled);
      settings.h264Enabled = settings.getInt("use_h264", settings.h264Enabled);
      settings.h265Enabled = settings.getInt("h265", settings.h265Enabled);
      settings.h265Enabled = settings.getInt("use_h265", settings.h265Enabled);
      settings.h261Enabled = settings.getInt("use_h261", settings.h261Enabled);
      settings.h263Enabled = settings.getInt("h263", settings.h263Enabled);
      settings.h263Enabled = settings.getInt("use_h263", settings.h263Enabled);
      settings.mpeg4Enabled = settings.getInt("use_mpeg4", settings.mpeg4Enabled);
      settings.mpeg2Enabled = settings.getInt("use_mpeg2", settings.mpeg2Enabled);
      settings.mpeg1Enabled = settings.getInt("use_mpeg1", settings.mpeg1Enabled);
      settings.vp8Enabled = settings.getInt("v8", settings.vp8Enabled);
      settings.vp8Enabled = settings.getInt("use_v8", settings.vp8Enabled);
      settings.vp8Enabled = settings.getInt("use_vp8", settings.vp8Enabled);
      settings.vp9Enabled = settings.getInt("v9", settings.vp9Enabled);
      settings.vp9Enabled = settings.getInt("use_v9", settings.vp9Enabled);
      settings.vp9Enabled = settings.getInt("use_vp9", settings.vp9Enabled);
      settings.theoraEnabled = settings.getInt("use_theora", settings.theoraEnabled);
      settings.maxJitterPackets = settings.getInt("maxjitterpackets", settings.maxJitterPackets);
      settings.codecRetry = settings.getBoolean("codecretry", settings.codecRetry);
      // The default of 2 leaves allowRecall alone. 0 caps it at 1, and 1 raises it to at least 3.
      // "allowrecall" is read next and overrides both.
      k5 = settings.getInt("redialonfail", 2);
      if (k5 == 0)
      {
         if (settings.allowRecall > 1) settings.allowRecall = 1;
      }
      else if (k5 == 1)
      {
        if (settings.allowRecall < 3) settings.allowRecall = 3;
      }
      settings.allowRecall = settings.getInt("allowrecall", settings.allowRecall);
      settings.jitterSize = settings.getInt("jittersize", settings.jitterSize);
      // Jitter sizes outside 0 to 6 fall back to 3.
      if (settings.jitterSize < 0 || settings.jitterSize > 6) settings.jitterSize = 3;
      settings.allowSpeedUp = settings.getInt("allowspeedup", settings.allowSpeedUp);
      settings.allowFirstDrop = settings.getInt("allowfirstdrop", settings.allowFirstDrop);
      settings.rtpPort = settings.getInt("rtpport", settings.rtpPort);
      settings.inRtpPort = settings.getInt("incrtpport", settings.inRtpPort);
      settings.signalingPort = settings.getInt("signalingport", settings.signalingPort);
      settings.disableWriteToDesktop = settings.getInt("disablewritetodesktop", settings.disableWriteToDesktop);
      settings.natOpenPackets = settings.getInt("natopenpackets", settings.natOpenPackets);
      settings.natOpenPacketsAlways = settings.getInt("natopenpacketsalways", settings.natOpenPacketsAlways);
      settings.streamSoundIsRtp = settings.getInt("streamsoundisrtp", settings.streamSoundIsRtp);
      // Media streaming keys are honoured only at streaming level 1 or more. Otherwise their
      // presence only logs a warning.
      if (AppSettings.streamingLevel >= 1)
      {
        settings.sendMediaMode = settings.getInt("sendmedia_mode", settings.sendMediaMode);
        settings.sendMediaMType = settings.getInt("sendmedia_mtype", settings.sendMediaMType);
        settings.sendMediaDir = settings.getInt("sendmedia_dir", settings.sendMediaDir);
        settings.sendMediaType = settings.getInt("sendmedia_type", settings.sendMediaType);
        settings.sendMediaType = settings.getInt("sendmedia_atype", settings.sendMediaType);
        settings.sendMediaOutLine = settings.getInt("sendmediaout_line", settings.sendMediaOutLine);
        settings.sendMediaOutLine = settings.getInt("sendmedia_line", settings.sendMediaOutLine);
        settings.sendMediaMarks = settings.getInt("sendmedia_marks", settings.sendMediaMarks);
        settings.sendMediaInConf = settings.getInt("sendmediain_conf", settings.sendMediaInConf);
        settings.sendMediaInTo = settings.getInt("sendmediain_to", settings.sendMediaInTo);
        settings.sendMediaOutTo = settings.getInt("sendmediaout_to", settings.sendMediaOutTo);
        settings.sendMediaFrom = settings.getInt("sendmedia_from", settings.sendMediaFrom);
        settings.sendMediaToIp = settings.getString("sendmedia_to_ip", settings.sendMediaToIp);
        settings.sendMediaSeq = settings.getInt("sendmedia_seq", settings.sendMediaSeq);
      }
      else
      {
        if (settings.getString("sendmediain_to", "").length() > 0 ||
          settings.getString("sendmediaout_to", "").length() > 0 ||
          settings.getString("sendmedia_mode", "").length() > 0)
        {
          settings.logWarning("WARNING,streaming " + settings.statusTag);
        }
      }
      settings.natOpenPacketType = settings.getInt("natopenpackettype", settings.natOpenPacketType);
      settings.rejectCallsFromUnknown = settings.getInt("rejectcallsfromunknown", settings.rejectCallsFromUnknown);
      settings.rejectCallTo = settings.getInt("rejectcallto", settings.rejectCallTo);
      settings.allowReinit = settings.getInt("allowreinit", settings.allowReinit);
      settings.setRInstance = settings.getInt("setrinstance", settings.setRInstance);
      settings.setInstanceId = settings.getInt("setinstanceid", settings.setInstanceId);
      settings.setRoutePath = settings.getInt("setroutepath", settings.setRoutePath);
      settings.ciscoTest = settings.getInt("ciscotest", settings.ciscoTest);
      // Extra account lists are read only for appVersion above 30.
      if (AppSettings.appVersion > 30)
      {
        settings.extraRegisterAccounts = settings.getString("extraregisteraccounts", settings.extraRegisterAccounts);
        settings.oldFcmAccounts = settings.getString("oldfcmaccounts", settings.oldFcmAccounts);
      }
      settings.acceptSrvExpire = settings.getInt("acceptsrvexpire", settings.acceptSrvExpire);
      settings.registerInterval = settings.getLong("registerinterval", settings.registerInterval);
      settings.actualRegisterExpiresVal = settings.getLong("actualregisterexpires_val", settings.actualRegisterExpiresVal);
      // The expiry divisor is parsed only when the key is present. 2.0 is the fallback the parser
      // receives.
      if (settings.getString("actualregisterexpires_div", "").length() > 0)
      {
        settings.actualRegisterExpiresDiv = AppSettings.parseRatio(settings.getString("actualregisterexpires_div", ""), 2.0f);
      }
      settings.allowList = settings.getString("allowlist", settings.allowList);
      settings.blfUserList = settings.getString("blfuserlist", settings.blfUserList);
      settings.presenceUserList = settings.getString("presenceuserlist", settings.presenceUserList);
      settings.exContactList = settings.getString("excontactlist", settings.exContactList);
      settings.authType = settings.getInt("authtype", settings.authType);
      settings.newDialogForRefer = settings.getInt("newdialogforrefer", settings.newDialogForRefer);
      settings.useServerDomainForRefer = settings.getInt("useserverdomainforrefer", settings.useServerDomainForRefer);
      settings.allowRecordRouteComma = settings.getInt("allowrecordroutecomma", settings.allowRecordRouteComma);
      settings.rrOrder = settings.getInt("rrorder", settings.rrOrder);
      settings.maxLines = settings.getInt("maxlines", settings.maxLines);
      settings.maxLinesEx = settings.getInt("maxlinesex", settings.maxLinesEx);
      // "maxlineex" is read after "maxlinesex" and wins when both are present.
      settings.maxLinesEx = settings.getInt("maxlineex", settings.maxLinesEx);

      settings.maxSigStreams = settings.getInt("maxsigstreams", settings.maxSigStreams);
      settings.discMode = settings.getInt("discmode", settings.discMode);
      settings.checkLastSdpConnect = settings.getInt("checklastsdpconnect", settings.checkLastSdpConnect);
      settings.transferType = settings.getInt("transfertype", settings.transferType);
      settings.allowReplace = settings.getInt("allowreplace", settings.allowReplace);
      settings.replaceType = settings.getInt("replacetype", settings.replaceType);
      settings.enableDirectCalls = settings.getInt("enabledirectcalls", settings.enableDirectCalls);
      settings.setServerFromTarget = settings.getInt("setserverfromtarget", settings.setServerFromTarget);
      settings.targetCanBeRawAddress = settings.getInt("targetcanberawaddress", settings.targetCanBeRawAddress);
      settings.enableTransferToOtherDomains = settings.getInt("enabletranfertootherdomains",
        settings.enableTransferToOtherDomains);
      settings.sendRegisterNotifications = settings.getInt("sendregisternotifications",
          settings.sendRegisterNotifications);
      settings.sendBlockNotifications = settings.getInt("sendblocknotifications",
          settings.sendBlockNotifications);
      settings.fineTuneHistory = settings.getString("finetunehistory", settings.fineTuneHistory);
      AppSettings.askForWhitelist = settings.getInt("askforwhitelist", AppSettings.askForWhitelist);
      AppSettings.scheduledWakeupStarted = settings.getInt("scheduledwakeupstarted",
        AppSettings.scheduledWakeupStarted);
      AppSettings.serviceClassName = settings.getString("serviceclassname", AppSettings.serviceClassName);
      AppSettings.operationMode = settings.getInt("operation_mode", AppSettings.operationMode);
      AppSettings.runService = settings.getInt("runservice", AppSettings.runService);
      AppSettings.scheduledWakeup = settings.getInt("scheduledwakeup", AppSettings.scheduledWakeup);
      if (settings.getString("dtmfpayload", "").length() > 0)
      {
        settings.dtmfPayload = settings.getInt("dtmfpayload", settings.dtmfPayload);
        settings.setPayloadType(settings.dtmfPayload, -1030);
      }
      settings.checkViaAddress = settings.getInt("checkviaaddress", settings.checkViaAddress);
      settings.audioBufferLength = settings.getInt("audiobufferlength", settings.audioBufferLength);
      settings.enableAudioStreams = settings.getInt("enableaudiostreams", settings.enableAudioStreams);

      settings.debugStreaming = settings.getInt("debugstreaming", settings.debugStreaming);
      settings.hideUsernamePwdInput = settings.getBoolean("hideusernamepwdinput", settings.hideUsernamePwdInput);
      settings.transferDelay = settings.getInt("transferdelay", settings.transferDelay);
      settings.transferWithReplace = settings.getInt("transferwithreplace", settings.transferWithReplace);
      settings.transferWithReplace = settings.getInt("transfwithreplace", settings.transferWithReplace);
      settings.inverseTransfer = settings.getInt("inversetransfer", settings.inverseTransfer);
      settings.discOnIncomingRefer = settings.getInt("disconincomingrefer", settings.discOnIncomingRefer);

      settings.subscribeForTransfer = settings.getInt("subscribefortransfer", settings.subscribeForTransfer);
      AppSettings.webrtcServerAddress = settings.getString("webrtcserveraddress", AppSettings.webrtcServerAddress);
      settings.videoPortFfmpegSendTo = settings.getInt("video_port_ffmpegsendto", settings.videoPortFfmpegSendTo);
      settings.videoPortFfPlayListen = settings.getInt("video_port_ffplaylisten", settings.videoPortFfPlayListen);
      settings.holdOnTransfer = settings.getInt("holdontransfer", settings.holdOnTransfer);
      settings.unholdOnTransfer = settings.getInt("unholdontransfer", settings.unholdOnTransfer);
      settings.waitForTransferNotify = settings.getInt("waitfortransfernotify", settings.waitForTransferNotify);
      settings.musicOnHold = settings.getInt("musiconhold", settings.musicOnHold);
      settings.musicOnHoldFile = settings.getString("musiconholdfile", settings.musicOnHoldFile);

      settings.holdType = settings.getInt("holdtypeonhold", settings.holdType);
      // "holdtype" is read after "holdtypeonhold" and wins when both are present.
      settings.holdType = settings.getInt("holdtype", settings.holdType);
      settings.muteOnHold = settings.getInt("muteonhold", settings.muteOnHold);
      settings.holdExplicit = settings.getInt("holdexplicite", settings.holdExplicit);
      settings.defMute = settings.getInt("defmute", settings.defMute);
      settings.defSetMuted = settings.getInt("defsetmuted", settings.defSetMuted);
      settings.defSetHeld = settings.getInt("defsetholded", settings.defSetHeld);
      settings.defSetHeldVideo = settings.getInt("defsetholdedvideo", settings.defSetHeldVideo);
      settings.keepVideoSdpOnHold = settings.getInt("keepvideosdponhold", settings.keepVideoSdpOnHold);

      AppSettings.allowCallRedirect = settings.getInt("allowcallredirect", AppSettings.allowCallRedirect);

      settings.diversion = settings.getInt("diversion", settings.diversion);
      settings.callForwardCode = settings.getInt("callforwardcode", settings.callForwardCode);
      settings.autoForwardReason = settings.getString("autoforwardreason", settings.autoForwardReason);

      AppSettings.upnpNat = settings.getInt("upnpnat", AppSettings.upnpNat);
      AppSettings.checkVolumeLevel = settings.getInt("checkvolumelevel", AppSettings.checkVolumeLevel);
      // usecommdevice also sets audio focus: 0 gives focus 1 and 1 gives focus 2. "focusaudio" is
      // read later and can override it.
      k4 = settings.getInt("usecommdevice", AppSettings.useCommDevice);
      AppSettings.useCommDevice = k4;
      if (k4 == 0) settings.focusAudio = 1;
      else if (k4 == 1) settings.focusAudio = 2;

      // A negative value is derived from the call mode flags in this priority: direct or proxy
      // gives 1, then multi-line, no auto register or single-line gives 0, then the same-call
      // flags give 1. The key read next always has the final say.
      if (AppSettings.disableSameCall < 0)
      {
        if (AppSettings.isDirectCall || AppSettings.isProxyCall) AppSettings.disableSameCall = 1;
        else if (AppSettings.isMultiLine || AppSettings.noAutoRegister || AppSettings.isSingleLine)
          AppSettings.disableSameCall = 0;
        else if (AppSettings.isSameCallOnA || AppSettings.isSameCallOnB) AppSettings.disableSameCall = 1;
      }
      AppSettings.disableSameCall = settings.getInt("disablesamecall", AppSettings.disableSameCall);
      settings.forceReregister = settings.getInt("forcereregister", settings.forceReregister);

      settings.searchForLocalAddress = settings.getInt("searchforlocaladdress", settings.searchForLocalAddress);
      settings.acceptHoldChange = settings.getInt("acceptholdchange", settings.acceptHoldChange);
      settings.addContactToRoute = settings.getInt("addcontacttoroute", settings.addContactToRoute);

      settings.httpContentLength = settings.getInt("httpcontentlength", settings.httpContentLength);
      settings.playbackStreamFormat = settings.getInt("playbacksteamformat", settings.playbackStreamFormat);
      settings.realTimePlayback = settings.getInt("realtimeplayback", settings.realTimePlayback);
      settings.voiceRecording = settings.getInt("voicerecording", settings.voiceRecording);
      // Recording is forced off below appVersion 30 or when voiceRecOption is below 1, with a
      // warning.
      if (settings.voiceRecording > 0 && (AppSettings.appVersion < 30 || AppSettings.voiceRecOption < 1))
      {
        settings.voiceRecording = 0;
        settings.logWarning("WARNING,voice record " + settings.statusTag);
      }
      // When "voicerecording" is given, its effective value is persisted if it changed.
      if (settings.getString("voicerecording", "").length() > 0)
      {
        if (settings.lastEpVoiceRecording != settings.voiceRecording)
        {
          settings.lastEpVoiceRecording = settings.voiceRecording;
          settings.putInt("lastepvoicerecording", settings.lastEpVoiceRecording);
        }
      }
      else
      {
        // When the key is absent, the stored value is reloaded. It is replaced by the current
        // value only if the stored value is below 1. For example, stored 0 with current 1 stores
        // 1, but stored 2 with current 0 keeps 2.
        settings.lastEpVoiceRecording = settings.getInt("lastepvoicerecording", settings.lastEpVoiceRecording);
        if (settings.lastEpVoiceRecording < 1 && settings.lastEpVoiceRecording != settings.voiceRecording)
        {
          settings.lastEpVoiceRecording = settings.voiceRecording;
          settings.putInt("lastepvoicerecording", settings.lastEpVoiceRecording);
        }
      }
      settings.keepRecFiles = settings.getInt("keeprecfiles", settings.keepRecFiles);
      // This runs after the version check above, so on Android an explicit key alone decides
      // voiceRecording.
      if (AppSettings.isAndroid && settings.getString("androidvoicerecording", "").length() > 0)
      {
        if (settings.getBoolean("androidvoicerecording", false)) settings.voiceRecording = 1;
        else settings.voiceRecording = 0;
      }
      String s11 = settings.getString("voicerecupload", "").trim();
      // A non-empty value starts the upload while the configuration is still loading.
      if (s11.length() > 0) settings.uploadVoiceRec(s11);
      settings.voiceRecFormat = settings.getInt("voicerecformat", settings.voiceRecFormat);
      settings.syncVoiceRec = settings.getInt("syncvoicerec", settings.syncVoiceRec);
      settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff", settings.maxVoiceRecDiff);
      // Synced recording needs enableAudioStreams of 3 or more, and this applies even after the
      // explicit key.
      if (settings.enableAudioStreams < 3) settings.syncVoiceRec = 0;
      settings.voiceRecordingBuff = settings.getInt("voicerecordingbuff", settings.voiceRecordingBuff);
      settings.voiceRecFileName = settings.getInt("voicerecfilename", settings.voiceRecFileName);
      settings.voiceRecordingUploadSec = settings.getInt("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
      settings.ftpRetry = settings.getInt("ftpretry", settings.ftpRetry);
      settings.ftpRetry = settings.getInt("uploadretry", settings.ftpRetry);
      settings.httpUploadMode = settings.getInt("httpuploadmode", settings.httpUploadMode);
      settings.voiceRecFileNamePrefix = settings.getString("voicerecfilenameprefix", settings.voiceRecFileNamePrefix);
      settings.voiceRecFtpAddr = settings.getString("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
      settings.voiceRecHttpAddr = settings.getString("voicerechttp_addr", settings.voiceRecHttpAddr).trim();
      settings.httpRecStreaming = settings.getInt("httprecstreaming", settings.httpRecStreaming);
      settings.waitForUnregister = settings.getLong("waitforunregister", settings.waitForUnregister);
      settings.unregExtraAccounts = settings.getInt("unregextraccounts", settings.unregExtraAccounts);
      settings.clearCredentialsOnUnreg = settings.getInt("clearcredentialsonunreg", settings.clearCredentialsOnUnreg);
      settings.discOnUnregister = settings.getInt("disconunregister", settings.discOnUnregister);
      settings.callerIdDisplay = settings.getInt("calleriddisplay", settings.callerIdDisplay);
      AppSettings.autoUnregister = settings.getLong("autounregister", AppSettings.autoUnregister);
      settings.rejectAction = settings.getInt("rejectaction", settings.rejectAction);
      settings.useHttpProxy = settings.getInt("usehttpproxy", settings.useHttpProxy);
      settings.useHttpProxy = settings.getInt("use_httpproxy", settings.useHttpProxy);
      settings.httpMode = settings.getInt("httpmode", settings.httpMode);
      settings.favorizeContactAddr = settings.getInt("favorizecontactaddr", settings.favorizeContactAddr);
      settings.fixTheContactPort = settings.getInt("fixthecontactport", settings.fixTheContactPort);
      settings.checkTargetBranch = settings.getInt("checktargetbranch", settings.checkTargetBranch);
      settings.contactAddress = settings.getInt("contactaddress", settings.contactAddress);
      settings.contactAddressTransport = settings.getInt("contactaddresstransport", settings.contactAddressTransport);
      settings.contactAddressFailback = settings.getInt("contactaddressfailback", settings.contactAddressFailback);
      settings.unbindBeforeReregister = settings.getInt("unbindbeforereregister", settings.unbindBeforeReregister);
      settings.audioQueueMaxSize = settings.getInt("audioqueuemaxsize", settings.audioQueueMaxSize);
      settings.audioRecThread = settings.getInt("audiorecthread", settings.audioRecThread);
      settings.audioPlayThread = settings.getInt("audioplaythread", settings.audioPlayThread);
      settings.audioPlayThread2 = settings.getInt("audioplaythread2", settings.audioPlayThread2);
      settings.asyncAudioOpen = settings.getInt("asyncaudioopen", settings.asyncAudioOpen);
      settings.discOnTransfer = settings.getInt("discontransfer", settings.discOnTransfer);
      settings.allowVendorServices = settings.getInt("allowmizuservices", settings.allowVendorServices);
      settings.networkChecks = settings.getInt("networkchecks", settings.networkChecks);
      settings.networkChecksDomain = settings.getString("networkchecksdomain", settings.networkChecksDomain);
      AppSettings.ppPhone = settings.getInt("ppphone", AppSettings.ppPhone);
      // ppPhone fixes the mode and level and defaults port knocking and key handling to 1 only
      // while they are negative. Their own keys below still override.
      if (AppSettings.ppPhone > 0)
      {
        AppSettings.ppPhoneMode = 3;
        AppSettings.ppPhoneLevel = 2;
        if (AppSettings.portKnock < 0) AppSettings.portKnock = 1;
        if (AppSettings.handleFeKey < 0) AppSettings.handleFeKey = 1;
      }
      AppSettings.portKnock = settings.getInt("portknock", AppSettings.portKnock);
      AppSettings.handleFeKey = settings.getInt("handlefekey", AppSettings.handleFeKey);
      phone.PutToDebugLog(5, "EVENT, ppphone is " + AppSettings.describeFlag(AppSettings.ppPhone) + "/"
          + AppSettings.describeFlag(AppSettings.portKnock) + "/" + AppSettings.describeFlag(AppSettings.handleFeKey));

      settings.checkSubscriptionState = settings.getInt("checksubscriptionstate", settings.checkSubscriptionState);
      settings.ackForAuthRequest = settings.getInt("ackforauthrequest", settings.ackForAuthRequest);
      settings.timer = settings.getLong("timer", settings.timer);
      settings.timer2 = settings.getLong("timer2", settings.timer2);
      settings.timer3 = settings.getLong("timer3", settings.timer3);
      // Non-positive timer values fall back to 10. timer2 is also limited to 1 to 1000.
      if (settings.timer < 1) settings.timer = 10;
      if (settings.timer3 < 1) settings.timer3 = 10;
      if (settings.timer2 < 1 || settings.timer2 > 1000) settings.timer2 = 10;
      // A non-default timer2 scales idleTimeout by 12000. For example, timer2 5 gives 60000.
      // "idletimeut" is read later and overrides the result.
      if (settings.timer2 != 10)
      {
        settings.idleTimeout = 12000L * settings.timer2;
      }
      settings.mainLogicWaitMultiplier = settings.getInt("mainlogicwaitmultiplier",
        settings.mainLogicWaitMultiplier);
      settings.audioRecorder = settings.getInt("audiorecorder", settings.audioRecorder);
      settings.useRoutingApi = settings.getInt("useroutingapi", settings.useRoutingApi);
      settings.audioPlayer = settings.getInt("audioplayer", settings.audioPlayer);
      settings.speakerPhonePlayer = settings.getInt("speakerphoneplayer", settings.speakerPhonePlayer);
      settings.speakerPhoneOutput = settings.getInt("speakerphoneoutput", settings.speakerPhoneOutput);
      AppSettings.audioManagerMode = settings.getInt("audiomanagermode", AppSettings.audioManagerMode);
      AppSettings.audioPlayerUsage = settings.getInt("audioplayerusage", AppSettings.audioPlayerUsage);
      settings.incomingCallAlert = settings.getInt("incomingcallalert", settings.incomingCallAlert);
      settings.forceWifi = settings.getInt("forcewifi", settings.forceWifi);
      settings.honorDataSaver = settings.getInt("honordatasaver", settings.honorDataSaver);
      settings.honorDnd = settings.getInt("honordnd", settings.honorDnd);
      settings.dndExceptions = settings.getString("dndexceptions", settings.dndExceptions);
      settings.honorAirplane = settings.getInt("honorairplan", settings.honorAirplane);
      settings.asSpeakerMode = settings.getInt("aspeakermode", settings.asSpeakerMode);
      settings.autoUseBluetooth = settings.getInt("autousebluetooth", settings.autoUseBluetooth);
      settings.acceptHeader = settings.getString("acceptheader", settings.acceptHeader);
      settings.allowEventsHeader = settings.getString("alloweventsheader", settings.allowEventsHeader);
      // "charset_sip" is read after "charset" and wins when both are present.
      AppSettings.charset = settings.getString("charset", AppSettings.charset);
      AppSettings.charset = settings.getString("charset_sip", AppSettings.charset);
      AppSettings.charsetBytes = settings.getString("charset_bytes", AppSettings.charsetBytes);
      AppSettings.charsetMedia = settings.getString("charset_media", AppSettings.charsetMedia);
      if (AppSettings.charset.length() > 0)
      {
        try
        {
          // An unsupported charset falls back to UTF-8, or to ISO-8859-1 when UTF-8 itself was
          // given. If that also fails, it becomes empty. Charset.isSupported throws on an illegal
          // name, which is logged and leaves the value as given.
          if (!Charset.isSupported(AppSettings.charset))
          {
            if (!AppSettings.charset.equalsIgnoreCase("UTF-8")) AppSettings.charset = "UTF-8";
            else AppSettings.charset = "ISO-8859-1";
            if (!Charset.isSupported(AppSettings.charset)) AppSettings.charset = "";
          }
        }
        catch(Throwable th)
        {
          settings.logException(5, "phone.charset_sip not supported", th);
        }
      }
      if (AppSettings.charsetBytes.length() > 0)
      {
        try
        {
          // Same fallback rule as for the SIP charset, applied to the byte charset.
          if (!Charset.isSupported(AppSettings.charsetBytes))
          {
            if (!AppSettings.charsetBytes.equalsIgnoreCase("UTF-8")) AppSettings.charsetBytes = "UTF-8";
            else AppSettings.charsetBytes = "ISO-8859-1";
            if (!Charset.isSupported(AppSettings.charsetBytes)) AppSettings.charsetBytes = "";
          }
        }
        catch(Throwable th)
        {
          settings.logException(5, "phone.charset_bytes not supported", th);
        }
      }
      settings.focusAudio = settings.getInt("focusaudio", settings.focusAudio);
      settings.speakerMode = settings.getInt("speakermode", settings.speakerMode);
      settings.enableRtcp = settings.getBoolean("enablertcp", settings.enableRtcp);
      settings.enableRtcp = settings.getBoolean("rtcp", settings.enableRtcp);
      settings.enablePrack = settings.getBoolean("enableprack", settings.enablePrack);
      settings.enablePrack = settings.getBoolean("prack", settings.enablePrack);
      settings.sessionId = settings.getInt("sessionid", settings.sessionId);
      settings.sessionId = settings.getInt("sendsessionid", settings.sessionId);
      settings.sendRegistrationEvent = settings.getBoolean("sendregistrationevent", settings.sendRegistrationEvent);
      AppSettings.alternateLocalPorts = settings.getString("alternatelocalports", AppSettings.alternateLocalPorts);
      settings.hasConnect = settings.getBoolean("hasconnect", settings.hasConnect);
      AppSettings.hasGui = settings.getBoolean("hasgui", AppSettings.hasGui);
      settings.localAddrFromSock = settings.getInt("localaddrfromsock", settings.localAddrFromSock);
      settings.udpConnect = settings.getInt("udpconnect", settings.udpConnect);
      settings.optionsAnswer = settings.getInt("optionsanswer", settings.optionsAnswer);
      settings.voiceMail = settings.getInt("voicemail", settings.voiceMail);
      settings.voiceMailFailed = settings.getInt("voicemailfailed", settings.voiceMailFailed);
      k4 = settings.getInt("adbtlc", 0);
      if (k4 == 741)
      {
        phone.API_SetBChange();
      }
      else if (k4 == 914)
      {
        phone.API_SetAChange();
      }
      // Voicemail is forced off below appVersion 30, after the key was read.
      if (AppSettings.appVersion < 30) settings.voiceMail = 0;
      AppSettings.voiceMailNum = settings.getString("voicemailnum", AppSettings.voiceMailNum);
      // An explicit "mustconnect" overrides the value derived from "register" above.
      settings.mustConnect = settings.getBoolean("mustconnect", settings.mustConnect);
      settings.preferUserSettings = settings.getBoolean("preferusersettings", settings.preferUserSettings);
      settings.hasHold = settings.getBoolean("hashold", settings.hasHold);
      settings.hasMute = settings.getBoolean("hasmute", settings.hasMute);
      settings.checkSrvRecords = settings.getInt("checksrvrecords", settings.checkSrvRecords);
      settings.checkMultiARecords = settings.getInt("checkmultiarecords", settings.checkMultiARecords);
      // "srvcanfailower" is read after "dnscanfailower" and wins when both are present.
      settings.srvCanFailOver = settings.getInt("dnscanfailower", settings.srvCanFailOver);
      settings.srvCanFailOver = settings.getInt("srvcanfailower", settings.srvCanFailOver);
      settings.srvAllWeight = settings.getInt("srvallweight", settings.srvAllWeight);
      settings.hasRedial = settings.getBoolean("hasredial", settings.hasRedial);
      settings.refreshMixers = settings.getInt("refreshmixers", settings.refreshMixers);
      settings.mediaOpenRst = settings.getInt("mediaopenrst", settings.mediaOpenRst);
      settings.mediaOpenTimeout = settings.getLong("mediaopentimeout", settings.mediaOpenTimeout);
      settings.useAudioDevicePlayback = settings.getBoolean("useaudiodeviceplayback", settings.useAudioDevicePlayback);

      // checkMicrophone 2 turns device recording on and -1 turns it off. Other values leave the
      // flag as is.
      settings.checkMicrophone = settings.getInt("checkmicrophone", settings.checkMicrophone);
      if (settings.checkMicrophone == 2) settings.useAudioDeviceRecord = true;
      else if (settings.checkMicrophone == -1) settings.useAudioDeviceRecord = false;

      if (settings.getString("useaudiodevicerecord", "").length() > 0)
      {
        settings.useAudioDeviceRecord = settings.getBoolean("useaudiodevicerecord", settings.useAudioDeviceRecord);
        String s12 = settings.getString("useaudiodevicerecord", "");
        // A boolean "useaudiodevicerecord" keeps checkMicrophone consistent with the flag.
        // Enabling moves -1 to 0, and disabling moves 2 to 1.
        if (s12.equalsIgnoreCase("false") || s12.equalsIgnoreCase("true"))
        {
          if (settings.useAudioDeviceRecord && settings.checkMicrophone == -1) settings.checkMicrophone = 0;
          else if (!settings.useAudioDeviceRecord && settings.checkMicrophone == 2) settings.checkMicrophone = 1;
        }
        else if (s12.equals("-1") || s12.equals("0") || s12.equals("1") || s12.equals("2"))
        {
          final int dev = AppSettings.parseSwitch(s12, -2);
          switch (dev)
          {
            case -1:
              settings.useAudioDeviceRecord = false;
              settings.checkMicrophone = 0;
            break;
            case 0:
              settings.useAudioDeviceRecord = true;
              settings.checkMicrophone = 0;
            break;
            case 1:
              settings.useAudioDeviceRecord = true;
              settings.checkMicrophone = 1;
            break;
            case 2:
              settings.useAudioDeviceRecord = true;
              settings.checkMicrophone = 2;
            break;
          }
        }
      }
      settings.hasConference = settings.getBoolean("hasconference", settings.hasConference);
      settings.conferenceAddAllLines = settings.getInt("conference_addalllines", settings.conferenceAddAllLines);
      settings.conferenceTrackLines = settings.getInt("conference_tracklines", settings.conferenceTrackLines);
      settings.hasAudio = settings.getBoolean("hasaudio", settings.hasAudio);

      AppSettings.logToConsole = settings.getInt("logtoconsole", AppSettings.logToConsole);
      AppSettings.logCat = settings.getBoolean("logcat", AppSettings.logCat);
      AppSettings.systemOut = settings.getBoolean("systemout", AppSettings.systemOut);
      AppSettings.logQueSize = settings.getInt("logquesize", AppSettings.logQueSize);
      settings.changeAudioDevImmediate = settings.getBoolean("changeaudiodevimmediate", settings.changeAudioDevImmediate);
      settings.autoAcceptPresenceRequests = settings.getInt("autoacceptpresencrequests",
        settings.autoAcceptPresenceRequests);
      settings.forceGc = settings.getInt("forcegc", settings.forceGc);
      settings.invRecordRoute = settings.getBoolean("invrecordroute", settings.invRecordRoute);
      settings.changeSpToRing = settings.getInt("changesptoring", settings.changeSpToRing);
      settings.nextCallId = settings.getString("nextcallid", settings.nextCallId);
      // The next call id is used once. It is cleared in storage as soon as it has been read.
      if (settings.nextCallId.length() > 0) settings.putString("nextcallid", "");
      settings.ringCode = settings.getInt("ringcode", settings.ringCode);
      AppSettings.sendSessionProgress = settings.getInt("sendsessionprogress", AppSettings.sendSessionProgress);
      settings.discCode = settings.getInt("disccode", settings.discCode);
      settings.disableLocalhostQuery = settings.getInt("disablelocalhostquery", settings.disableLocalhostQuery);
      settings.userRejectDiscCode = settings.getInt("userrejectdisccode", settings.userRejectDiscCode);
      settings.autoRejectDiscCode = settings.getInt("autorejectdisccode", settings.autoRejectDiscCode);
      settings.blockRejectCode = settings.getInt("blockrejectcode", settings.blockRejectCode);
      settings.keepAliveIval = settings.getLong("keepaliveival", settings.keepAliveIval);
      // Turning off "sipkeepalive" zeroes the interval even when "keepaliveival" was set.
      if (!settings.getBoolean("sipkeepalive", true))
        settings.keepAliveIval = 0;
      settings.rtpKeepAliveIval = settings.getLong("rtpkeepaliveival", settings.rtpKeepAliveIval);
      settings.rtpKeepAliveMultiplier = settings.getLong("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);
      settings.keepAliveType = settings.getInt("keepalivetype", settings.keepAliveType);
      settings.reconnectOnNoKeepAlive = settings.getInt("reconnectonnokeepalive", settings.reconnectOnNoKeepAlive);
      settings.presenceExpire = settings.getLong("presenceexpiresec", settings.presenceExpire);
      settings.presenceExpire = settings.getLong("presenceexpire", settings.presenceExpire);
      settings.ringTimeout = settings.getLong("ringtimeot", settings.ringTimeout);
      settings.ringTimeout = settings.getLong("ringtimeout", settings.ringTimeout);
      settings.callTimeout = settings.getLong("calltimeout", settings.callTimeout);
      // A non-positive call timeout means 18 hours, which is 18 × 60 × 60000 = 64,800,000 ms.
      if (settings.callTimeout < 1) settings.callTimeoutMillis = 18 * 60 * 60000;
      else settings.callTimeoutMillis = settings.callTimeout;
      settings.idleTimeout = settings.getLong("idletimeut", settings.idleTimeout);
      settings.hasIncomingCall = settings.getInt("hasincomigcall", settings.hasIncomingCall);
      settings.hasIncomingCall = settings.getInt("hasincomingcall", settings.hasIncomingCall);
      settings.hasIncomingCall = settings.getInt("hasincomingcallpopup", settings.hasIncomingCall);
      settings.hasIncomingCall = settings.getInt("incomingcallpopup", settings.hasIncomingCall);
      settings.hasLogo = settings.getBoolean("haslogo", settings.hasLogo);
      settings.stereoMode = settings.getBoolean("stereomode", settings.stereoMode);
      settings.startRecordingFirst = settings.getBoolean("startrecordingfirst", settings.startRecordingFirst);
      settings.enableAeconMac = settings.getBoolean("enableaeconmac", settings.enableAeconMac);
      settings.opusOnMac32Bit = settings.getBoolean("opusonmac32bit", settings.opusOnMac32Bit);
      settings.sendRtpOnMuted = settings.getBoolean("sendrtponmuted", settings.sendRtpOnMuted);
      settings.checkHeadset = settings.getBoolean("checkheadset", settings.checkHeadset);
      AppSettings.fcmSent = settings.getInt("fcmsent", AppSettings.fcmSent);
      settings.sendRtpOnFailed = settings.getInt("sendrtponfailed", settings.sendRtpOnFailed);
      settings.sendRtpOnDisabled = settings.getInt("sendrtpondisabled", settings.sendRtpOnDisabled);

      String s13 = settings.getString("messagedlg", "");
      if (s13.length() > 0)
      {
        // JOptionPane dialogs are modal, so loading pauses until the user closes this message.
        JOptionPane.showConfirmDialog(null, s13, "Quarivia -Message", JOptionPane.PLAIN_MESSAGE);
      }

      settings.sendMac = settings.getBoolean("sendmac", settings.sendMac);
      settings.sendSipLine = settings.getString("sendsipline", settings.sendSipLine);
      settings.ringtone = settings.getString("ringtone", settings.ringtone);
      settings.ringtoneOut = settings.getString("ringtoneout", settings.ringtoneOut);
      settings.playDtmfSound = settings.getInt("playdtmfsound", settings.playDtmfSound);
      settings.beepOnConnect = settings.getInt("beeponconnect", settings.beepOnConnect);
      settings.beepOnIncoming = settings.getInt("beeponincoming", settings.beepOnIncoming);
      settings.ringInCall = settings.getInt("ringincall", settings.ringInCall);
      settings.geolocation = settings.getInt("geolocation", settings.geolocation);
      settings.altExternPublicIp = settings.getInt("altexternpublicip", settings.altExternPublicIp);
      settings.extCheckLocalIp = settings.getInt("extchecklocalip", settings.extCheckLocalIp);
      settings.beepType = settings.getInt("beeptype", settings.beepType);
      settings.systemBeepType = settings.getInt("systembeeptype", settings.systemBeepType);
      settings.beepFrequency = settings.getInt("beepfrequency", settings.beepFrequency);
      settings.vadStatIval = settings.getLong("vadstat_ival", settings.vadStatIval);
      settings.enableNoMicVoiceWarning = settings.getInt("enablenomicvoicewarning", settings.enableNoMicVoiceWarning);
      settings.vadStat = settings.getInt("vadstat", settings.vadStat);
      // A vadStat of 1 becomes 2 when latency exceeds 1500. Any vadStat above 1 then raises vad to
      // 4, unless vad is 1 or already 4 or more. The "alwaysvad" and "vad" keys read next still
      // override.
      if (settings.vadStat == 1 && settings.getLatency() > 1500)
      {
        settings.vadStat = 2;
      }
      if (settings.vadStat > 1)
      {
        if (settings.vad < 4 && settings.vad != 1) settings.vad = 4;
      }
      settings.vad = settings.getInt("alwaysvad", settings.vad);
      settings.vad = settings.getInt("vad", settings.vad);
      settings.forceVad = settings.getInt("forcevad", settings.forceVad);
      settings.vadByLine = settings.getInt("vadbyline", settings.vadByLine);

      settings.proximitySensor = settings.getInt("proximitysensor", settings.proximitySensor);
      settings.plc = settings.getBoolean("plc", settings.plc);
      settings.aec = settings.getInt("aec", settings.aec);
      // aec2 defaults to 1, and 1 leaves aecVolume alone. Below 1 clears aecFast. 2 sets aecFast
      // to 2. 3 or more also sets aecVolume to 2. At exactly 1, aecFast becomes 2 only when aec is
      // above 2.
      int aec2 = settings.getInt("aec2", 1);
      if (aec2 < 1)
      {
        settings.aecFast = 0;
      }
      else if (aec2 > 1)
      {
        settings.aecFast = 2;
        if (aec2 > 2)
        {
          settings.aecVolume = 2;
        }
      }
      else
      {
        if (settings.aec > 2) settings.aecFast = 2;
      }

      // aecFast 1 is swapped for 2 when AEC is on but hasAecFilter() reports no filter. This
      // happens before "aec_fast" is read, so an explicit value still wins.
      if (settings.aecFast == 1 && settings.aec > 0 && !settings.hasAecFilter())
      {
        settings.aecFast = 2;
      }
      settings.aecFast = settings.getInt("aec_fast", settings.aecFast);
      settings.aecVolume = settings.getInt("aec_volume", settings.aecVolume);
      settings.aecVolumeChange = settings.getInt("aecvolumechange", settings.aecVolumeChange);
      // aecFast 1 is cleared when AEC itself is off. This runs after "aec_fast", so even an
      // explicit 1 drops to 0.
      if (settings.aec < 1 && settings.aecFast == 1)
      {
        settings.aecFast = 0;
      }
      settings.denoise = settings.getInt("denoise", settings.denoise);
      settings.silenceSuppress = settings.getInt("silencesupress", settings.silenceSuppress);
      // -1 means "decide automatically". It becomes 1 only on high latency (over 1000) with no
      // packet loss, and only if silenceSuppressForce, still at its pre-config value here, is not
      // 0.
      if (settings.silenceSuppress == -1)
      {
        settings.silenceSuppress = 0;
        if (settings.getLatency() > 1000 && settings.getPacketLoss() < 1
            && settings.silenceSuppressForce != 0)
        {
          phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
          settings.silenceSuppress = 1;
        }
      }
      // The force key is read after the automatic choice, and 0 or 1 overrides it. Other values
      // leave it as is.
      settings.silenceSuppressForce = settings.getInt("silencesupressforce", settings.silenceSuppressForce);
      if (settings.silenceSuppressForce == 0) settings.silenceSuppress = 0;
      else if (settings.silenceSuppressForce == 1) settings.silenceSuppress = 1;
      // Very high latency, above 2000, raises the automatic AEC level to at least 3.
      if (AppSettings.autoAecLevel < 3 && settings.getLatency() > 2000)
        AppSettings.autoAecLevel = 3;
      settings.agc = settings.getInt("agc", settings.agc);
      settings.denoise = settings.getInt("denoise", settings.denoise);
      // The default is the already resolved silenceSuppress, not the current silenceSuppressFast.
      settings.silenceSuppressFast = settings.getInt("silencesupress_fast", settings.silenceSuppress);
      settings.agc = settings.getInt("agc", settings.agc);
      settings.agcFast = settings.getInt("agc_fast", settings.agcFast);
      // Without an AEC filter, an aec level below 3 turns off aec, denoise, silence suppression
      // and agc, overriding the keys read above. silenceSuppressFast was copied earlier and is not
      // cleared.
      if (settings.aec < 3 && !settings.hasAecFilter())
      {
        phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
        settings.aec = 0;
        settings.denoise = 0;
        settings.silenceSuppress = 0;
        settings.agc = 0;
      }

      settings.codecFrameCount = settings.getInt("codecframecount", settings.codecFrameCount);
      settings.useLastRecvFrameCount = settings.getInt("uselastrecvframecount", settings.useLastRecvFrameCount);
      settings.ptime = settings.getInt("ptime", settings.ptime);

      settings.incCodecFrameCount = settings.getInt("inccodecframecount", settings.incCodecFrameCount);
      settings.incCodecFrameCountHttp = settings.getInt("inccodecframecounthttp", settings.incCodecFrameCountHttp);
      settings.autoServerSelect = settings.getBoolean("autoserverselect", settings.autoServerSelect);

      settings.hasVolume = settings.getInt("hasvolume", settings.hasVolume);
      // "displayvolumecontrols" false hides the volume controls. True only raises a non-positive
      // value to 1, keeping higher levels.
      String sVolCtrls = settings.getString("displayvolumecontrols", "");
      if (sVolCtrls.equalsIgnoreCase("false"))
      {
        settings.hasVolume = 0;
      }
      else if (sVolCtrls.equalsIgnoreCase("true"))
      {
        if (settings.hasVolume < 1) settings.hasVolume = 1;
      }

      // -2 marks a key as absent. "textmessaging" wins whenever it is -1 or more. Otherwise
      // haschat 0 to 4 maps to textMessaging 0, 3, 5, 6 and -1. Other haschat values change
      // nothing.
      int haschat = settings.getInt("haschat", -2);
      int textmessaging = settings.getInt("textmessaging", -2);
      if (textmessaging >= -1) AppSettings.textMessaging = textmessaging;
      else if (haschat >= 0)
      {
        switch (haschat)
        {
          case 0:
            AppSettings.textMessaging = 0;
          break;
          case 1:
            AppSettings.textMessaging = 3;
          break;
          case 2:
            AppSettings.textMessaging = 5;
          break;
          case 3:
            AppSettings.textMessaging = 6;
          break;
          case 4:
            AppSettings.textMessaging = -1;
          break;
        }
      }
      AppSettings.displayChat = settings.getInt("displaychat", AppSettings.displayChat);
      // A negative displayChat is resolved here. displayChatDefault gives 1. No GUI, a hidden chat
      // or Android gives 0. Otherwise the value stays negative.
      if (AppSettings.displayChat < 0)
      {
        if (AppSettings.displayChatDefault) AppSettings.displayChat = 1;
        else if (!AppSettings.hasGui || AppSettings.chatHidden ||
           AppSettings.isAndroid) AppSettings.displayChat = 0;
      }

      settings.hasCall = settings.getInt("hascall", settings.hasCall);
      settings.volumeIcons = settings.getInt("volumeicons", settings.volumeIcons);
      settings.pwdEncrypted = settings.getInt("pwdencrypted", settings.pwdEncrypted);
      AppSettings.encryptionMethod = settings.getInt("encryptionmethod", AppSettings.encryptionMethod);
      AppSettings.encryptionSeries  = settings.getInt("encryptionseries", AppSettings.encryptionSeries);
      // Encryption is applied only for series above 1, after both encryption keys are loaded.
      if (AppSettings.encryptionSeries > 1) settings.applyEncryption();

      settings.aecRecBuffCount = settings.getInt("aecrecbuffcount", settings.aecRecBuffCount);
      settings.secondaryStatus = settings.getInt("secondarystatus", settings.secondaryStatus);
      settings.stats = settings.getInt("stats", settings.stats);
      settings.stats = settings.getInt("jsscripstats", settings.stats);
      settings.stats2 = settings.getInt("stats2", settings.stats2);
      settings.rtpStat = settings.getInt("rtpstat", settings.rtpStat);
      settings.sipMsgNotifications = settings.getInt("sipmsgnotifications", settings.sipMsgNotifications);
      settings.quariviaToJsMode = settings.getInt("webphonetojsmode", settings.quariviaToJsMode);

      settings.keepDeviceAwakeInCall = settings.getInt("keepdeviceawakeincall", settings.keepDeviceAwakeInCall);
      settings.httpSessionTimeout = settings.getLong("httpsessiontimeout", settings.httpSessionTimeout);
      settings.aecFilterLength = settings.getInt("aecfilterlength", settings.aecFilterLength);
      settings.playSideAec = settings.getInt("playsideaec", settings.playSideAec);
      settings.checkIfSdpReceived = settings.getInt("checkifsdpreceived", settings.checkIfSdpReceived);
      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
      settings.asyncFileSave = settings.getInt("asyncfilesave", settings.asyncFileSave);
      // With automatic saving off, jCheckBox1 is hidden.
      if (settings.autoCfgSave == 0) phone.jCheckBox1.setVisible(false);
      settings.unlockPhone = settings.getBoolean("unlockphone", settings.unlockPhone);
      settings.multiLineGui = settings.getBoolean("multilinegui", settings.multiLineGui);
      settings.handleAppletStop = settings.getBoolean("handleappletstop", settings.handleAppletStop);
      settings.cpuAlwaysPartialLock = settings.getBoolean("cpualwayspartiallock", settings.cpuAlwaysPartialLock);
      settings.cpuPartialLock = settings.getBoolean("cpupartiallock", settings.cpuPartialLock);

      settings.autoMute = settings.getInt("automute", settings.autoMute);

      settings.disableTransferRequests = settings.getInt("disabletransferrequests",
        settings.disableTransferRequests);
      settings.strictSsrc = settings.getInt("strictssrc", settings.strictSsrc);
      settings.acceptSettingsFromSip = settings.getInt("acceptsettingsfromsip", settings.acceptSettingsFromSip);
      settings.enableAutoAccept = settings.getInt("enableautoaccept", settings.enableAutoAccept);
      // The legacy "autoaccept" flag is used only when "enableautoaccept" is absent. True maps to
      // 3 and false maps to 1.
      if (settings.getString("autoaccept", "").length() > 0 &&
        settings.getString("enableautoaccept", "").length() < 1)
      {
        if (settings.getBoolean("autoaccept", false)) settings.enableAutoAccept = 3;
        else settings.enableAutoAccept = 1;
      }

      settings.autoAcceptDelay = settings.getInt("autoacceptdelay", settings.autoAcceptDelay);
      // The header name is lowercased with the configured locale. "autoacceptheader" is read
      // second and wins.
      settings.autoAcceptSipHeader = settings.getString("autoacceptsipheader",
        settings.autoAcceptSipHeader).toLowerCase(AppSettings.locale);
      settings.autoAcceptSipHeader = settings.getString("autoacceptheader",
        settings.autoAcceptSipHeader).toLowerCase(AppSettings.locale);
      settings.autoIgnore = settings.getInt("autoignore", settings.autoIgnore);

      settings.checkNativeCall = settings.getInt("checknativecall", settings.checkNativeCall);
      AppSettings.nativeCallIntegration = settings.getInt("nativecallintegration", AppSettings.nativeCallIntegration);
      settings.hideAutoCalls = settings.getInt("hideautocalls", settings.hideAutoCalls);
      settings.hideAutoCalls = settings.getInt("hideautocall", settings.hideAutoCalls);

      settings.useNativeAudio = settings.getInt("usenativeaudio", settings.useNativeAudio);
      settings.preInitWinAudio = settings.getInt("preinitwinaudio", settings.preInitWinAudio);
      AppSettings.checkVolumeSettings = settings.getInt("checkvolumesettings", AppSettings.checkVolumeSettings);
      AppSettings.separateChatDiag = settings.getInt("separatechatdiag", AppSettings.separateChatDiag);
      AppSettings.notifyChatId = settings.getInt("nitifychatid", AppSettings.notifyChatId);
      AppSettings.notifyChatId = settings.getInt("notifychatid", AppSettings.notifyChatId);

      settings.rejectOnPhoneBusy = settings.getInt("rejectonphonebusy", settings.rejectOnPhoneBusy);
      // Value 3 decides from latency: below 770 means 0. Only 0 enables reject-on-busy.
      // "rejectonbusy" is read later and overrides the result.
      if (settings.getString("rejectonvoipbusy", "").length() > 0)
      {
        int reot = settings.getInt("rejectonvoipbusy", 3);
        if (reot == 3)
        {
          if (settings.getLatency() < 770) reot = 0;
          else reot = 1;
        }
        if (reot == 0) settings.rejectOnBusy = true;
        else settings.rejectOnBusy = false;
      }

      settings.callForwardOnBusy = settings.getString("callforwardonbusy", settings.callForwardOnBusy).trim();
      settings.callForwardAlways = settings.getString("callforwardalways", settings.callForwardAlways).trim();
      settings.callForwardOnNoAnswer = settings.getString("callforwardonnoanswer", settings.callForwardOnNoAnswer ).trim();
      settings.callForwardOnNoAnswerTimeout = settings.getInt("callforwardonnoanswertimeout",  settings.callForwardOnNoAnswerTimeout);
      settings.allowTransferNotConnectedCalls = settings.getBoolean("allowtransfernotconnectedcalls",
        settings.allowTransferNotConnectedCalls);
      settings.rejectOnBusy = settings.getBoolean("rejectonbusy", settings.rejectOnBusy);
      settings.maxSimCalls = settings.getInt("maxsimcalls", settings.maxSimCalls);
      settings.autoHold = settings.getInt("autohold", settings.autoHold);
      settings.detectDtmf = settings.getInt("detectdtmf", settings.detectDtmf);

      // -1 (absent) changes nothing. 0 and 1 clear forwarding and ignoring; 0 sets auto accept to
      // 1, while 1 sets it to 3 and turns on forwardOnAutoAnswer.
      int autoAnswerForward = settings.getInt("autoanswer_forward", -1);

      if (autoAnswerForward >= 0)
      {
        if (autoAnswerForward == 0)
        {
          settings.callForwardAlways = "";
          settings.callForwardFallback = "";
          settings.callForwardOnNoAnswer= "";
          settings.autoIgnore = 0;
          settings.forwardOnAutoAnswer = false;
          settings.enableAutoAccept = 1;
        }
        else if (autoAnswerForward == 1)
        {
          settings.callForwardAlways = "";
          settings.callForwardFallback = "";
          settings.callForwardOnNoAnswer= "";
          settings.autoIgnore = 0;
          settings.forwardOnAutoAnswer = true;
          settings.enableAutoAccept = 3;
        }
        else if (autoAnswerForward == 2)
        {
          //callForward always
          if (settings.callForwardAlways.length() < 1) settings.callForwardAlways = settings.callForwardOnBusy;
          if (settings.callForwardAlways.length() < 1) settings.callForwardAlways = settings.callForwardFallback;
          if (settings.callForwardAlways.length() < 1) settings.callForwardAlways = settings.callForwardOnNoAnswer;
          settings.callForwardFallback = "";
          settings.autoIgnore = 0;
          settings.forwardOnAutoAnswer = false;
          settings.enableAutoAccept = 0;
        }
        else if (autoAnswerForward == 3)
        {
          if (settings.callForwardFallback.length() < 1) settings.callForwardFallback = settings.callForwardAlways;
          if (settings.callForwardFallback.length() < 1) settings.callForwardFallback = settings.callForwardOnBusy;
          settings.callForwardAlways = "";
          settings.autoIgnore = 0;
          settings.forwardOnAutoAnswer = false;
          settings.enableAutoAccept = 0;
        }
        else if (autoAnswerForward == 4)
        {
          settings.callForwardAlways = "";
          settings.callForwardFallback = "";
          settings.autoIgnore = 1;
          settings.forwardOnAutoAnswer = false;
          settings.enableAutoAccept = 0;
        }
        else if (autoAnswerForward == 5)
        {
          settings.callForwardAlways = "";
          settings.callForwardFallback = "";
          settings.autoIgnore = 2;
          settings.forwardOnAutoAnswer = false;
          settings.enableAutoAccept = 0;
        }
      }
      AppSettings.xdidChange = settings.getInt("xdidchange", AppSettings.xdidChange);
      // A positive xdidChange counts down by one per load and is stored again. For example, 3 is
      // stored as 2, and it stops changing at 0.
      if (AppSettings.xdidChange > 0)
      {
        AppSettings.xdidChange--;
        settings.putInt("xdidchange", AppSettings.xdidChange);
      }
      settings.recAudioBuffers = settings.getInt("recaudiobuffers", settings.recAudioBuffers);
      settings.recAudioMode = settings.getInt("recaudiomode", settings.recAudioMode);
      settings.polling = settings.getInt("polling", settings.polling);
      settings.polling = settings.getInt("jsscriptpoll", settings.polling);
      // Of the three polling aliases, "notificationevents" is read last and wins. The result is
      // then copied into notificationPolling.
      settings.polling = settings.getInt("notificationevents", settings.polling);

      settings.notificationPolling = settings.polling;

      settings.events = settings.getInt("events", settings.events);
      settings.events = settings.getInt("jsscriptevents", settings.events);
      settings.events = settings.getInt("jsscriptevent", settings.events);
      settings.events = settings.getInt("javascriptevents", settings.events);

      settings.notificationsSingleton = settings.getInt("notificationssingleton", settings.notificationsSingleton);
      settings.notificationEventThread = settings.getInt("notificationeventthread", settings.notificationEventThread);
      settings.mainTimer = settings.getInt("maintimer", settings.mainTimer);
      settings.setFinalCodec = settings.getInt("setfinalcodec", settings.setFinalCodec);
      settings.autoDisableCodec = settings.getInt("autodisablecodec", settings.autoDisableCodec);
      settings.sendHighLoadNotifications = settings.getInt("sendhighloadnotifications", settings.sendHighLoadNotifications);
      settings.checkPermissions = settings.getInt("checkpermissions", settings.checkPermissions);
      settings.answerWithAllCodec = settings.getInt("answerwithallcodec", settings.answerWithAllCodec);
      settings.ignorePrevHoldState = settings.getInt("ignoreprevholdstate", settings.ignorePrevHoldState);
      settings.dtmfMode = settings.getInt("dtmfmode", settings.dtmfMode);
      settings.dtmfWait = settings.getInt("dtmfwait", settings.dtmfWait);
      settings.dtmfDuration = settings.getInt("dtmfduration", settings.dtmfDuration);
      settings.callReceiver = settings.getInt("callreceiver", settings.callReceiver);
      // backgroundcalls -1 gives callReceiver -1 and 1 gives 2. 0 turns any non-zero receiver into
      // 1. The default -2 changes nothing.
      switch (settings.getInt("backgroundcalls", -2))
      {
        case -1:
          settings.callReceiver = -1;
        break;
        case 0:
          if (settings.callReceiver != 0)
          {
            settings.callReceiver = 1;
          }
        break;
        case 1:
          settings.callReceiver = 2;
        break;
      }

      settings.pushType = settings.getInt("pushtype", settings.pushType);
      settings.infoContentType = settings.getString("infocontenttype",
        settings.infoContentType);
      settings.infoContentType = settings.getString("contenttype",
        settings.infoContentType);
      settings.infoContentType = settings.getString("customcontenttype",
        settings.infoContentType);
      settings.sendEarlyDtmf = settings.getInt("sendearlydtmf", settings.sendEarlyDtmf);
      settings.pcmaEncMode = settings.getInt("pcmaencmode", settings.pcmaEncMode);
      settings.mediaTimeout = settings.getLong("mediatimeout", settings.mediaTimeout);
      // Without a media timeout, the notify value is read with 0 as its default and does not keep
      // the previous value.
      if (settings.mediaTimeout < 1)
      {
        settings.mediaTimeoutNotify = settings.getInt("mediatimeoutnotify",0);
      }
      else
      {
        settings.mediaTimeoutNotify = settings.getLong("mediatimeoutnotify",
          settings.mediaTimeoutNotify);
      }
      settings.maxSipMessageSize = settings.getInt("maxsipmessagesize", settings.maxSipMessageSize);
      settings.maxMaxSipMessageSize = settings.getInt("maxmaxsipmessagesize", settings.maxMaxSipMessageSize);
      AppSettings.normalizeNumber = settings.getInt("normalizenumber", AppSettings.normalizeNumber);
      settings.canCloseAudioLine = settings.getInt("cancloseaudioline", settings.canCloseAudioLine);
      settings.noStopRing = settings.getInt("nostopring", settings.noStopRing);

      settings.stopRingBeforePlay = settings.getInt("stopringbeforeplay", settings.stopRingBeforePlay);
      settings.singleAudioStream = settings.getInt("singleaudiostream", settings.singleAudioStream);
      settings.forceSingleAudioStream = settings.getInt("forcesingleautiostream", settings.forceSingleAudioStream);
      settings.strictAudioCheck = settings.getInt("strictaudiocheck", settings.strictAudioCheck);

      settings.jsAsyncSend = settings.getInt("jsasyncsend", settings.jsAsyncSend);
      settings.separateAudioPlayerForEp = settings.getInt("separateaudioplayerforep", settings.separateAudioPlayerForEp);
      settings.dnsLookup = settings.getInt("dnslookup", settings.dnsLookup);

      settings.saveDnsResults = settings.getInt("savednsresults", settings.saveDnsResults);
      settings.waitForClose = settings.getInt("waitforclose", settings.waitForClose);
      AppSettings.destroyMode = settings.getInt("destroymode", AppSettings.destroyMode);
      AppSettings.shutdownHook = settings.getInt("shudownhook", AppSettings.shutdownHook);

      settings.tlsPolicy = settings.getInt("tlspolicy", settings.tlsPolicy);
      settings.tlsClientCertType = settings.getString("tlsclientcerttype", settings.tlsClientCertType);
      settings.tlsClientCertFile = settings.getString("tlsclientcertfile", settings.tlsClientCertFile);
      settings.tlsClientCertPass = settings.getString("tlsclientcertpass", settings.tlsClientCertPass);
      settings.tlsContext = settings.getString("tlscontext", settings.tlsContext);

      settings.sipDomain = settings.getString("sipdomain", settings.sipDomain);
      AppSettings.ssidVal = settings.getString("ssidval", AppSettings.ssidVal);
      settings.increasePriority = settings.getBoolean("increasepriority", settings.increasePriority);
      AppSettings.offlineChat = settings.getInt("offlinechat", AppSettings.offlineChat);
      // The same "offlinechat" key is read both as a number and as text.
      AppSettings.offlineChatText = settings.getString("offlinechat", AppSettings.offlineChatText).trim();
      AppSettings.chatAcceptAsOk = settings.getInt("chatacceptasok", AppSettings.chatAcceptAsOk);
      AppSettings.base64Chat = settings.getInt("base64chat", AppSettings.base64Chat);
      settings.useNativeAudioTurnedOffAt = settings.getInt("usenativeaudioturnedoffat",
        settings.useNativeAudioTurnedOffAt);
      settings.sendEarlyAck = settings.getInt("sendearlyack",
        settings.sendEarlyAck);
      // "true" maps to 5 and "false" to 2. A numeric n above 0 is stored as n + 3 (1 becomes 4),
      // and 0 stays 0, so numeric and boolean forms do not overlap.
      String sSendEarlyMedia = settings.getString("sendearlymedia", "");
      if (sSendEarlyMedia.equals("true"))
      {
        settings.sendEarlyMedia = 5;
      }
      else if (sSendEarlyMedia.equals("false"))
      {
        settings.sendEarlyMedia = 2;
      }
      else
      {
        int sendEarlyMediaInt = settings.getInt("sendearlymedia", -1);
        if (sendEarlyMediaInt >= 0)
        {
          if (sendEarlyMediaInt > 0) sendEarlyMediaInt += 3;
          settings.sendEarlyMedia = sendEarlyMediaInt;
        }

        // "earlymedia" overrides "sendearlymedia" only on the numeric path. When "true" or "false"
        // was given, this key is not read.
        settings.sendEarlyMedia = settings.getInt("earlymedia",
          settings.sendEarlyMedia);
      }
    }
    catch(Throwable sdi)
    {
      // Any failure in the main block stops all remaining parameters and marks initState as 3.
      settings.initState = 3;
      settings.logError(3, "init 0", sdi);
    }
  }
}
