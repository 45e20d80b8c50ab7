package quarivia;

/**
 * Reads startup parameters into settings and static AppSettings. Both phone and settings must be
 * set before initialize runs, because it dereferences them without null checks.
 */
public class ConfigLoader {
    quarivia_2 phone = null;
    AppSettings settings = null;

      // Component initialization
      private void initialize() {
        AppSettings.handleExceptions = settings.getIntParam("handleexceptions",AppSettings.handleExceptions);
        AppSettings.changeSystemSettings = settings.getIntParam("changesystemsettings",AppSettings.changeSystemSettings);
        if (AppSettings.changeSystemSettings == 0) AppSettings.disableSystemSettingsChanges();
        // This runs after disableSystemSettingsChanges, so a negative handleexceptions value
        // becomes 1 for everything that follows.
        if (AppSettings.handleExceptions<0) AppSettings.handleExceptions=1;
        settings.singleInstance = settings.getBoolParam("singleinstance",settings.singleInstance);
        settings.autoCfgSave = settings.getIntParam("autocfgsave", settings.autoCfgSave);
        boolean resetsettings = settings.parseBool(settings.getStrParam("resetsettings",""),false);
        AppSettings.configVersion = settings.getIntParam("configversion",AppSettings.configVersion);
        AppSettings.prevConfigVersion = settings.getIntParam("prevconfigversion",AppSettings.prevConfigVersion);
        // Saving the new version means the reset below runs only once per configversion change. A
        // configversion of 0 or less records the value without forcing a reset.
        if (AppSettings.prevConfigVersion != AppSettings.configVersion) {
          if (AppSettings.configVersion>0) resetsettings = true;
          settings.saveIntParam("prevconfigversion",AppSettings.configVersion);
        }
        // The reset happens only when autocfgsave is positive, so a forced reset is ignored when
        // auto-save is off.
        if (resetsettings && settings.autoCfgSave>0) settings.resetSettings(true,true,20);
        String fname = settings.expandPath(settings.getStrParam("configfilename",""));
        // configfilenameex defaults to the extended form of configfilename and is only read when
        // configfilename is non-empty.
        if (fname.length()>0) {
          settings.configFileName = fname;
          settings.configFileNameEx = settings.expandPath(settings.
                                       getStrParam("configfilenameex",
                                         settings.extendedFileName(fname)));
        }
        AppSettings.passPhrase = settings.getStrParam("passPhrase",AppSettings.passPhrase);
        String todir = settings.expandPath(settings.
                                   normalizeDir(settings.getStrParam("userdirectory",
                                                 settings.userDirectory)));
        // An empty userdirectory keeps the current directories. The short, storage and log
        // directories below are assigned even when empty.
        if (todir.length()>0) {
          settings.userDirectory = todir;
          settings.userDataDirectory = todir;
        }
        todir = settings.expandPath(settings.
                            normalizeDir(settings.getStrParam("shortuserdirectory",settings.shortUserDirectory)));
        settings.shortUserDirectory = todir;
        todir = settings.expandPath(settings.
                            normalizeDir(settings.getStrParam("storagedir",settings.storageDir)));
        settings.storageDir = todir;
        if (settings.storageDir.length()>0) settings.ensureDir(settings.storageDir);
        todir = settings.expandPath(settings.
                            normalizeDir(settings.getStrParam("logpath",settings.logPath)));
        settings.logPath = todir;
        if (settings.logPath.length()>0) settings.ensureDir(settings.logPath);
        try {
          AppSettings.logViewMode = settings.getIntParam("canopenlogview",AppSettings.logViewMode);
          // logview is read after canopenlogview with it as default, so logview wins when both are
          // given.
          AppSettings.logViewMode = settings.getIntParam("logview",AppSettings.logViewMode);
          AppSettings.maxLogLevel = settings.getIntParam("maxloglevel",AppSettings.maxLogLevel);
          AppSettings.minLogLevel = settings.getIntParam("minloglevel",AppSettings.minLogLevel);
          settings.logLevel = settings.getIntParam("loglevel",settings.logLevel);
          AppSettings.useLoggerThread = settings.getIntParam("useloggerthread",AppSettings.useLoggerThread);
          settings.logPolling = settings.getIntParam("logpolling",settings.logPolling);
          // Applying this early makes the levels just read govern the logging below. It is applied
          // again before LoadSettings.
          settings.applyLogSettings();
          AppSettings.extClockDiff = settings.getLongParam("extclockdiff",AppSettings.extClockDiff);
          AppSettings.fromExe = settings.getBoolParam("fromexe",AppSettings.fromExe);
          // Only a non-empty platform resets the platform flags. Other names set
          // AppSettings.platform but leave isWeb/isDesktop as resetPlatform left them.
          String pform = settings.getStrParam("platform","").toLowerCase(AppSettings.caseLocale).trim();
          if (pform.length()>0) {
            settings.resetPlatform();
            AppSettings.platform = pform;
            if (pform.equals("web")) {
              AppSettings.isWeb=true; AppSettings.isDesktop=false;
            } else
            if (pform.equals("desktop") ||
                pform.equals("windesktop") ||
                pform.equals("winservice") ||
                pform.equals("winsdk") ||
                pform.equals("linmacservice") ||
                pform.equals("macservice") ||
                pform.equals("linservice") ||
                pform.equals("linwinservice") ) {
              AppSettings.isWeb=false; AppSettings.isDesktop=true;
            }
            if (pform.equals("winservice")) { AppSettings.isService = true; }
            if (pform.equals("linmacservice") ||
                pform.equals("macservice") ||
                pform.equals("linservice") ||
                pform.equals("linwinservice") ) { AppSettings.isService = true; AppSettings.isUnixService = true; }
            // "winsdk" ends up with isDesktop, isService and isSdk all true.
            if (pform.equals("winsdk")) { AppSettings.isService = true; AppSettings.isSdk = true; }
          }
          // The port branches are checked in order, and the first match wins. Unix services come
          // first. SDK must precede the generic service branch because "winsdk" also sets
          // isService. In every branch the connect port is one below the local API port, e.g.
          // 18522/18521.
          if (AppSettings.isUnixService) {
             // linux/mac
             AppSettings.isService = true;
             settings.applyServicePorts();
             phone.PutToDebugLog(
                 5, "EVENT, wpapiconnectport set to i1 " +
                 AppSettings.formatInt(settings.apiConnectPort));
          } else if (AppSettings.webPortMode) {
             settings.localApiPort = 0;
             settings.webApiPort = 19422;
             settings.apiConnectPort = 19421;
             // These names reach this branch only if isUnixService was not already set above.
             // applyServicePorts then replaces the web ports just assigned.
             if (pform.equals("linmacservice") ||
                 pform.equals("macservice") ||
                 pform.equals("linservice") ||
                 pform.equals("winlinservice") ||
                 pform.equals("linwinservice") ) {
               AppSettings.isService = true; AppSettings.isUnixService = true;
               settings.applyServicePorts();
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to m2 " +
                   AppSettings.formatInt(settings.apiConnectPort));
             } else {
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to m1 " +
                   AppSettings.formatInt(settings.apiConnectPort));
             }
          } else if (AppSettings.isSdk) {
            settings.localApiPort = 18622;
            settings.webApiPort = 18622;
            settings.apiConnectPort = 18621;
            phone.PutToDebugLog(
                5, "EVENT, wpapiconnectport set to na " +
                AppSettings.formatInt(settings.apiConnectPort));
            settings.apiMode = 0;
          } else if (AppSettings.isService) {
             settings.localApiPort = 18522;
             settings.webApiPort = 18522;
             settings.apiConnectPort = 18521;
             if (pform.equals("linmacservice") ||
                 pform.equals("macservice") ||
                 pform.equals("linservice") ||
                 pform.equals("winlinservice") ||
                 pform.equals("linwinservice") ) {
               AppSettings.isUnixService = true;
               settings.applyServicePorts();
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to nba " +
                   AppSettings.formatInt(settings.apiConnectPort));
             } else {
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to nbb " +
                   AppSettings.formatInt(settings.apiConnectPort));
             }
          } else if (AppSettings.isDesktop &&
                     (settings.localApiPort == 19422 || settings.webApiPort == 0 ||
                      settings.webApiPort == 19422)) {
              settings.localApiPort = 18422;
              settings.webApiPort = 18422;
              settings.apiConnectPort = 18421;
              phone.PutToDebugLog(
                  5, "EVENT, wpapiconnectport set to o " +
                  AppSettings.formatInt(settings.apiConnectPort));
           } else if (AppSettings.isWeb) {
             // This is the reverse of the desktop remap. Only the desktop default 18422 is
             // switched back to the web ports.
             if (settings.localApiPort == 18422) {
               settings.localApiPort = 19422;
               settings.webApiPort = 0;
               settings.apiConnectPort = 19421;
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to p " +
                   AppSettings.formatInt(settings.apiConnectPort));
             }
           }
           settings.encV2ProxyMode = settings.getIntParam("encv2_proxymode",settings.encV2ProxyMode);
           settings.encV2TMode = settings.getIntParam("encv2_tmode",settings.encV2TMode);
           // A log level above 9 turns on JSSE and HttpURLConnection debug output for the whole
           // JVM.
           if (settings.logLevel>9) {
            String sdbg = "all";
            AppSettings.setSystemProperty("javax.net.debug",sdbg);
            sdbg = "ALL";
            AppSettings.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level",sdbg);
          }
          if (settings.logLevel>7) AppSettings.verboseLogging = true;
          // These adjustments only set a default. canlogtofile, read below, overrides the result.
          if (settings.logLevel<2) {
            // ONLY IF LEVEL IS < 2 DISABLE LOG TO FILE
            if (settings.logToFile >0) settings.logToFile = 0;
          } else if (settings.logLevel>4 && settings.logToFile <1) {
            // ON LOGLEVEL > 4 LOG TO FILE
            settings.logToFile = 1;
          }
          phone.generatedhkeys = AppSettings.toInt(settings.getStrParam("generatedhkeys",""),0);
          settings.logToFile = settings.getIntParam("canlogtofile",settings.logToFile);
          // A logViewMode above 2 always builds the log frame. With 2, the frame is built only
          // when log and trace levels exceed 2 on a plain desktop app. For example, logViewMode 2
          // with logLevel 1 shows the button but creates no frame. A negative mode always hides
          // the button.
          if (AppSettings.logViewMode>1 &&
                 (AppSettings.logViewMode>2 || (settings.logLevel>2&&settings.traceLevel>2&&!AppSettings.isPlugin&&!AppSettings.isWeb&&!AppSettings.isSdk&&!AppSettings.isHeadless&&!AppSettings.isService))
              ) {
                phone.jButton16.setVisible(true);
                phone.logframe = new LogFrame(settings);
                phone.logframe.setTitle(settings.translate("Logs"));
                phone.logframe.setSize(640, 480);
                settings.registerWindow(phone.logframe);
          } else if (AppSettings.logViewMode>=0 &&
                        (AppSettings.logViewMode>1 || (settings.logLevel>2&&settings.traceLevel>2&&!AppSettings.isPlugin&&!AppSettings.isWeb&&!AppSettings.isSdk&&!AppSettings.isHeadless&&!AppSettings.isService))
                   ) {
                   phone.jButton16.setVisible(true);
                } else {
                   phone.jButton16.setVisible(false);
          }
          phone.LogEnvironment();
        } catch (Throwable ft) {
          settings.logException(1,"phone.wp.logframe",ft);
        }
        try {
          settings.setLocale(settings.getStrParam("locale",""));
          settings.setLanguage(settings.getStrParam("language",""));
          // -1 marks that neither a language index nor a name was set.
          if (AppSettings.languageIndex<1 && AppSettings.languageName.length()<1) AppSettings.languageIndex=-1;
        } catch (Throwable ft) {
          settings.logException(2,"phone.lang",ft);
        }
        try {
          if (phone.mainthread != null) {
              phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
          }
        } catch (Throwable tt) { }
        // This is read a second time. The earlier read is what gated the settings reset.
        settings.autoCfgSave = settings.getIntParam("autocfgsave", settings.autoCfgSave);
        phone.PutToDebugLog(3,"EVENT,"+AppSettings.appName+
                            " init (from  "+AppSettings.formatInt(phone.sipstackstartfrom)+
                            " loglevel is "+AppSettings.formatInt(settings.logLevel)+
                                                        ")");
        // The first non-empty source wins: serveraddress_orig (or the default address), then
        // serveraddress_user, then serveraddress. If all are empty, the server field is left
        // unchanged.
        String uaip = settings.getStrParam("serveraddress_orig",AppSettings.defaultServerAddress);
        if (uaip.length()<1)
          uaip = settings.getStrParam("serveraddress_user","");
        if (uaip.length()<1)
          uaip = settings.getStrParam("serveraddress","");
        if (uaip.length()>0) {
          phone.SetFieldServer(uaip,true,1);
          settings.serverChanged();
        }
        settings.upperServer = settings.getStrParam("upperserveraddress",settings.upperServer).toLowerCase(AppSettings.caseLocale).trim();
        // upperserver is read after upperserveraddress, so it overrides it.
        settings.upperServer = settings.getStrParam("upperserver",settings.upperServer).toLowerCase(AppSettings.caseLocale).trim();
        AppSettings.upperServerDomain = settings.getStrParam("upperserverdomain",AppSettings.upperServerDomain).toLowerCase(AppSettings.caseLocale).trim();
        AppSettings.upperServerIp = settings.getStrParam("upperserverip",AppSettings.upperServerIp).toLowerCase(AppSettings.caseLocale).trim();
        AppSettings.upperProxy = settings.getStrParam("upperproxy",AppSettings.upperProxy).toLowerCase(AppSettings.caseLocale).trim();
        AppSettings.upperServerTransport = settings.getIntParam("upperservertransport",AppSettings.upperServerTransport);
        // Fallbacks are applied in order. An empty upper server takes the domain, then the IP, and
        // an empty domain then takes the server.
        if (settings.upperServer.length()<1 && AppSettings.upperServerDomain.length()>0)
          settings.upperServer=AppSettings.upperServerDomain;
        if (settings.upperServer.length()<1 && AppSettings.upperServerIp.length()>0)
          settings.upperServer=AppSettings.upperServerIp;
        if (AppSettings.upperServerDomain.length()<1 && settings.upperServer.length()>0)
          AppSettings.upperServerDomain=settings.upperServer;
        if (settings.traceLevel>=5)
          settings.log(5,"EVENT, upper server set0 to "+
                           settings.upperServer+" / "+AppSettings.upperServerDomain+" / "+
                           AppSettings.upperProxy);
        settings.favLocalIp = settings.getStrParam("fawlocalip",settings.favLocalIp).trim();
        // favlocalip is read after fawlocalip, so it wins when both are set.
        settings.favLocalIp = settings.getStrParam("favlocalip",settings.favLocalIp).trim();
        settings.localSdpIp = settings.getStrParam("localsdpip",settings.localSdpIp);
        settings.localSdpPort = settings.getIntParam("localsdpport",settings.localSdpPort);
        settings.localIp = settings.getStrParam("localip",settings.localIp).trim();
        settings.setLocalIp(settings.localIp);
        settings.bindToLocalIp = settings.getIntParam("bindtolocalip",settings.bindToLocalIp);
        settings.bindIp = settings.getStrParam("bindip",settings.bindIp);
        settings.handleSipAlg = settings.getIntParam("handlesipalg",settings.handleSipAlg);
        // JVM properties only seed the defaults, and the parameters below override them. If both
        // properties are true, IPv6 ends enabled with preferIpv 2.
        String iffset = AppSettings.getSystemProperty("java.net.preferIPv4Stack");
        if (iffset.equalsIgnoreCase("true")) {
          // JVM property prefers IPv4
          settings.ipv6Enabled = false;
          settings.ipv4Enabled = true;
        }
        iffset = AppSettings.getSystemProperty("java.net.preferIPv6Addresses");
        if (iffset.equalsIgnoreCase("true")) {
          // JVM property prefers IPv6, make sure ipv6 first
          settings.ipv6Enabled = true;
          settings.preferIpv = 2;
        }
        settings.inet = settings.getIntParam("inet",settings.inet);
        settings.ipv6Enabled = settings.getBoolParam("enableipv6",settings.ipv6Enabled);
        // hasipv6 is read after enableipv6, so it wins.
        settings.ipv6Enabled = settings.getBoolParam("hasipv6",settings.ipv6Enabled);
        settings.ipv4Enabled = settings.getBoolParam("hasipv4",settings.ipv4Enabled);
        settings.preferIpv = settings.getIntParam("preferipv",settings.preferIpv);
        settings.listenOnIpv6 = settings.getBoolParam("listenonipv6",settings.listenOnIpv6);
        settings.ipvDualStack = settings.getBoolParam("ipvdualstack", settings.ipvDualStack);
        settings.cropIpv6ScopeId = settings.getBoolParam("cropipv6scopeid",settings.cropIpv6ScopeId);
        // The check state is cleared so that configureIp evaluates the IP families afresh.
        settings.ipv4Checked = false;
        settings.ipv6Checked = false;
        settings.ipCheckState = 2;
        // The default server address is the field value set above, so configureIp sees the chosen
        // server.
        settings.configureIp(settings.getStrParam("inet",AppSettings.inetToString(settings.inet)),
                      settings.getStrParam("hasipv4",""),
                      settings.getStrParam("hasipv6",""),
                      settings.getStrParam("preferipv",""),
                      settings.getStrParam("listenonipv6",""),
                      settings.getStrParam("bindip",""),
                      settings.getStrParam("serveraddress",phone.GetFieldServer()),
                      settings.getStrParam("proxyaddress",AppSettings.proxyAddress));
        if (settings.traceLevel>=5)
          settings.log(5,"EVENT,ipv inet: "+
                          AppSettings.inetToString(settings.inet)+", ipv4: "+
                          AppSettings.boolToString(settings.ipv4Enabled)+", ipv6: "+
                          AppSettings.boolToString(AppSettings.ipv6Available&&settings.ipv6Enabled)+
                          ", preferipv: "+
                          AppSettings.intToString(settings.preferIpv)+", listenipv6: "+
                          AppSettings.boolToString(settings.listenOnIpv6)+
                          ", cropscope: "+
                          AppSettings.boolToString(settings.cropIpv6ScopeId)+
                          ", bindip: "+settings.bindIp);
        // The stack task is started only before settings are initialized, so repeated init does
        // not start another one.
        if (!settings.initialized) {
           new StackTask(settings,9);
        }
        settings.ftpAutoProvisioning = settings.getStrParam("ftp_autoprovisioning","").trim();
        settings.ftpAddr = settings.getStrParam("ftp_addr",settings.ftpAddr).trim();
        settings.httpAddr = settings.getStrParam("http_addr",settings.httpAddr).trim();
        settings.ftpContacts = settings.getStrParam("ftp_contacts",settings.ftpContacts).trim();
        settings.autoProvisioning =
          settings.getIntParam("fautoprovisioning",settings.autoProvisioning);
        settings.loadContacts =
            settings.getIntParam("loadcontacts",settings.loadContacts);
        // autoProvisioning is normalized to 0 or 3. For example, 2 with an empty ftp_addr gives 0,
        // and 1 with ftp_autoprovisioning set gives 3.
        if (!(settings.autoProvisioning > 3 ||
            (settings.autoProvisioning > 1 && settings.ftpAddr.length()>0) ||
            (settings.autoProvisioning > 0 && settings.ftpAutoProvisioning.length()>0))
           )
          { settings.autoProvisioning = 0; }
        else
          { settings.autoProvisioning = 3; }
        // loadContacts becomes 4 when its source condition holds, otherwise it is capped at 1. For
        // example, 3 with empty ftp_addr and empty ftp_contacts gives 1, while 0 or negative
        // values are kept.
        if (!(settings.loadContacts > 4 ||
              (settings.loadContacts > 2 && settings.ftpAddr.length()>0) ||
              (settings.loadContacts > 1 && settings.ftpContacts.length()>0))
            )
          { if (settings.loadContacts>1) settings.loadContacts = 1; }
        else
          { settings.loadContacts = 4; }
        settings.applyLogSettings();
        phone.LoadSettings();
        settings.ed137 = settings.getIntParam("ed137",settings.ed137);
        settings.applyEd137();
        settings.maxForwards = settings.getIntParam("maxforwards",settings.maxForwards);
        settings.defPtt = settings.getIntParam("defptt",settings.defPtt);
        settings.processMutedRtp = settings.getIntParam("processmutedrtp",settings.processMutedRtp);
        settings.pttId = settings.getIntParam("pttid",settings.pttId);
        settings.disconEd137RtpTimeout = settings.getIntParam("disconed137rtptimeout",settings.disconEd137RtpTimeout);
        settings.resetSettingsOnVersionChange = settings.getIntParam("resetsettingsonversionchange",settings.resetSettingsOnVersionChange);
        // Defaults are restored only for a loaded file version between 1 and 999999999 that
        // differs from cfgFileVersion.
        if (settings.resetSettingsOnVersionChange > 1 &&
            phone.loadedcfgfileversion!=settings.cfgFileVersion &&
            phone.loadedcfgfileversion >= 1 &&
            phone.loadedcfgfileversion <= 999999999) {
              // loaded config file has another version
              settings.restoreDefaults(false,21);
        }
        // The default config is loaded only when the loaded file version is below 1 and the app is
        // not headless.
        if (phone.loadedcfgfileversion < 1 && !AppSettings.isHeadless) {
           settings.loadDefaultConfig();
        }

        try {
          settings.initCount++;
          // Subscription counters reset on every 101st init (101, 202, …) or after more than 30
          // subscribe failures, and only while trackSubscriptions is on.
          if (AppSettings.trackSubscriptions && (settings.initCount%101 ==0 || settings.subscribeFailCount>30)) {
            if (settings.subscribeFailCount>30)
               phone.PutToDebugLog(3,"EVENT,reset counter because subs fails");
            else
               phone.PutToDebugLog(3,"EVENT,reset counter because subs runs");
            settings.subsState = 6;
            settings.subsLastIndex = -1;
            settings.subsSent = 0;
            settings.subsReceived = 0;
            settings.subsLastTarget = "";
            settings.subsLastEvent = "";
            settings.subsLastError = "";
            settings.subsOkCount = 0;
            settings.subsErrorCount = 0;
            settings.subsRetryCount = 0;
            settings.subsTimeoutCount = 0;
            settings.subsPendingCount = 0;
            settings.subsNotifyCount = 0;
            settings.subsRefreshCount = 0;
            settings.subsExpiredCount = 0;
            settings.subsRejectCount = 0;
            settings.subscribeFailCount = 0;
            if (settings.subscriberEnabled && settings.subscriber!=null) settings.subscriber.reset();
            phone.asynccfgsave = AppSettings.defaultAsyncCfgSave();
          }
          // jbInit runs last, so it sees every setting applied above. Its failures are logged and
          // not rethrown.
          phone.jbInit();
        } catch (Throwable ft) {
          settings.logException(1,"jbinit",ft);
        }
      }
}
