package quarivia;
import javax.swing.JOptionPane;

/**
 * Loads configuration into settings and the static AppSettings fields. Most reads pass the current
 * value as the default, so a missing key leaves the field unchanged. Where two keys feed one
 * field, the later read wins.
 */
public class ConfigLoader {

    /**
     * Both fields must be assigned before loadConfig runs. Otherwise each block fails on its first
     * use, the exception is swallowed, and the block's remaining steps are skipped.
     */
    QuariVia phone = null;
    AppSettings settings = null;

    /**
     * Reads and reconciles tunneling, encryption, transport, API, SIPREC, file transfer, extern
     * API and video settings, then shows or hides the video buttons. Each stage is wrapped so that
     * one failure does not stop the later stages.
     */
    private void loadConfig()
    {
    // Any exception in this block is swallowed. The settings assigned before the failing line keep
    // their new values, and the later blocks still run.
    try {        

        phone.PutToDebugLog(5,"EVENT, " + settings.eventName + " trigger txr");
        // Refresh runs before the license check so that the dialog reflects the current
        // licenseStatus.
        settings.refresh();
        // Status 1 shows an error, with its wording chosen by demoOnAbort, and status 2 shows a
        // confirmation. Any other status shows nothing. The dialogs are modal, so loading pauses
        // until they are dismissed.
        if (settings.licenseStatus == 1) {
            if (settings.demoOnAbort == 1)
                JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
            else
                JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
        }
        else
        if (settings.licenseStatus == 2)
            JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);

            int useTun             = AppSettings.tunnelUse;
            
            // Uses tunnelCallLevel as it stood before the config read at line 50. A non-trial
            // install past level 102 drops tunneling to 0; otherwise values of 2 or more are
            // capped at 2.
            if (useTun != 0 &&
                settings.tunnelCallLevel > 102 && !AppSettings.isTrial())
                useTun = 0;
            else
            if (AppSettings.tunnelUse >= 2)
                useTun = 2;

            // Mode 1 reads four alias keys, and the first non-empty one wins. Mode 0 forces
            // encryption off, mode 2 forces it on, and any other mode leaves encryptionOn
            // unchanged.
            if (settings.encryptionMode == 1) {
                String encrypt = settings.getString("encrypt", "");
                if (encrypt.length() < 1) encrypt = settings.getString("encrypted", "");
                if (encrypt.length() < 1) encrypt = settings.getString("useencryption", "");
                if (encrypt.length() < 1) encrypt = settings.getString("use_encryption", "");
                // An unrecognised or empty value keeps the current encryptionOn, because it is
                // passed as the default.
                AppSettings.encryptionOn = settings.toBool(encrypt.toLowerCase(AppSettings.locale).trim(), AppSettings.encryptionOn);
            } else if (settings.encryptionMode == 0)
                AppSettings.encryptionOn = false;
            else if (settings.encryptionMode == 2)
                AppSettings.encryptionOn = true;
            // Retries are reset only while below 5. A count of 5 or more is left as is.
            if (AppSettings.encryptionOn && 
                AppSettings.relayAddress.length() < 1 &&
                AppSettings.retryCount < 5)
                AppSettings.retryCount = 0;
      
		    settings.tunnelCallLevel= settings.getInt("currtunneledcall", settings.tunnelCallLevel);
            // Key order matters. cfgusetunneling takes the adjusted useTun as its default, then
            // usetunneling overrides both, so the later key wins.
            AppSettings.tunnelUse = settings.getInt("cfgusetunneling", useTun);
            AppSettings.allowSwitchToTunnel = settings.getInt("allowswitchtotunnel", AppSettings.allowSwitchToTunnel);
            AppSettings.tunnelUse = settings.getInt("usetunneling", AppSettings.tunnelUse);
            // Tunneling mode 1 is switched off only when no relay address is set and either the
            // server is empty or both user names are empty. The empty branch keeps tunneling
            // whenever a relay address is present.
            if (AppSettings.tunnelUse == 1 && 
                       (AppSettings.licenseType != 21 ||
                        !AppSettings.encryptionOn ||
                        settings.tunnelUrl.length() < 1))
                if (AppSettings.relayAddress.length() > 0)
                { }
                else
                if (phone.GetFieldServer().length() < 1 || (phone.GetFieldAuthusername().length() < 1 && phone.GetFieldUsername().length() < 1))
                {
                    phone.PutToDebugLog(5,"EVENT,disable tunneling 1");
                    AppSettings.tunnelUse = 0;
                }


          
            } catch(Throwable lfne) { }
        
                      
            try {
            // server address containing the marker
            if (phone.GetFieldServer().indexOf(settings.serverMarker) >= 0)
            {
                // Only modes below 3 are moved to 7, so modes 3 to 6 survive a marker match.
                if (AppSettings.wsptrtMode < 3)
                    AppSettings.wsptrtMode = 7;
                AppSettings.wsPtrtFlag = 2;
                // This raises minTimeout to at least 40. That in turn changes the SIPREC check at
                // line 228, which runs later.
                if (AppSettings.minTimeout < 40)
                    AppSettings.minTimeout = 40;

                if (settings.debugLevel >= 5)
                settings.log(5,"EVENT,set iswsptrt3 to " + AppSettings.modeName(AppSettings.wsptrtMode));
            } else {
                // Reverts mode 7 only when a fallback of 0 or more is recorded. A negative
                // fallback keeps 7.
                if (AppSettings.wsptrtMode == 7 &&
                    AppSettings.wsptrtFallback >= 0)
                {
                    AppSettings.wsptrtMode = AppSettings.wsptrtFallback;
                    if (settings.debugLevel >= 5)
                        settings.log(5,"EVENT,set iswsptrt4 to " + AppSettings.modeName(AppSettings.wsptrtMode));
                }
            }

            // Transport types 3, 4 and 5 take precedence over the encryption check below, and both
            // branches clear tunnelMode and retryCount.
            if (settings.transportType() == 3 ||
                settings.transportType() == 4 ||
                settings.transportType() == 5) {
                // Setting encryptionMode to 2 here does not change encryptionOn in this call,
                // because that flag was already derived at line 35.
                settings.encryptionMode = 2;
                AppSettings.retryCount = 0;
                settings.tunnelMode = 0;
            }
            else
            if (AppSettings.encryptionOn &&
                AppSettings.relayAddress.length() < 1)
            {
                settings.tunnelMode = 0;
                AppSettings.retryCount = 0;
            }

                // cfgnetworkspeed and cfgcpuspeed are read second and override the plain keys.
                settings.networkSpeed = settings.getInt("networkspeed", settings.networkSpeed);
                settings.networkSpeed = settings.getInt("cfgnetworkspeed", settings.networkSpeed);
                settings.cpuSpeed = settings.getInt("cpuspeed", settings.cpuSpeed);
                settings.cpuSpeed = settings.getInt("cfgcpuspeed", settings.cpuSpeed);
                settings.qos = settings.getInt("setqos", settings.qos);
            }
            catch(Throwable xnope)     { }

               // The inner try covers only the custom header fields. A failure anywhere from line
               // 186 onward skips every later assignment, including the whole video section.
               try {
                try {
                settings.sipUui = settings.getString("sip_uui", settings.sipUui);

                settings.keepCustomValues = 
                   settings.getInt("keepoldcustomvalues", settings.keepCustomValues);

                settings.lineSeparator = 
                   settings.getString("lineseparator", settings.lineSeparator);

      
                String csh = settings.getString("customsipheader", "").trim();
                if (csh.length() > 0)
                {
                    // A value from settings takes precedence. The external source is consulted
                    // only when the setting is empty after trimming.
                    settings.customSipHeader = 
                        settings.appendField(settings.customSipHeader, csh, false);
                }
                else
                {
                   // Falls back to a system property when standalone, or to an applet parameter
                   // otherwise. The literal string "null", in any case, counts as absent.
                   String csq =
                                  (   (phone.isStandalone) ?
                                           System.getProperty("customsipheader", "null") :
                                           (phone.getParameter("customsipheader") != null) ?
                                                                      phone.getParameter("customsipheader"):
                                                                     "null");

                   if (csq != null && !csq.equalsIgnoreCase("null"))
                        settings.customSipHeader =
                                settings.appendField(settings.customSipHeader, csq, false);
                }
                // Same precedence as the SIP header, but appendField is called with true here.
                String cdf = settings.getString("customsdpfield", "").trim();
                if (cdf.length() > 0)
                {
                    settings.customSdpField =
                            settings.appendField(settings.customSdpField, cdf, true);
                }
                else
                {
                    String csq =
                                      (   (phone.isStandalone) ?
                                            System.getProperty("customsdpfield", "null") :
                                            (phone.getParameter("customsdpfield") != null) ?
                                                                   phone.getParameter("customsdpfield"):
                                                                  "null");
                    if (csq != null && !csq.equalsIgnoreCase("null"))
                        settings.customSdpField =
                                 settings.appendField(settings.customSdpField, csq, true);
                }

                String cdm = settings.getString("customsdpmediafield", "").trim();
                if (cdm.length() > 0)
                {
                    settings.customSdpMediaField =
                            settings.appendField(settings.customSdpMediaField, cdm, true);
                }
                else
                {
                    String csq =
                                      (   (phone.isStandalone) ?
                                               System.getProperty("customsdpmediafield", "null") :
                                               (phone.getParameter("customsdpmediafield") != null) ?
                                                                          phone.getParameter("customsdpmediafield"):
                                                                         "null");
                    if (csq != null && !csq.equalsIgnoreCase("null"))
                        settings.customSdpMediaField =
                                 settings.appendField(settings.customSdpMediaField, csq, true);
                }
                } catch (Throwable cfe) { }

                // The stored header is replaced only for a non-empty value. An empty key keeps the
                // existing rtpExtraHeader.
                String rth = settings.getRaw("rtpextraheader");
                if (rth.length() > 0)
                {
                     settings.rtpExtraHeader =
                             settings.parseHeader(rth);
                }

                settings.rtpExtraHeaderProfile =
                        settings.getInt("rtpextraheader_profile", settings.rtpExtraHeaderProfile);

                settings.rtpExtraHeaderNotify =
                        settings.getInt("rtpextraheadernotify", settings.rtpExtraHeaderNotify);

                settings.apiKey =
                        settings.getString ("apikey", settings.apiKey).trim();
                settings.serverApiKey =
                        settings.getString ("serverapikey", settings.serverApiKey).trim();

                settings.serverApiUrl =
                        settings.getString ("serverapiurl", settings.serverApiUrl).trim();
                
                settings.archive =
                        settings.getString ("archive", settings.archive).trim();
                
                // Three alias keys are read in order, and the last one present wins: apiv2md5salt,
                // then serverapisalt, then serversalt.
                AppSettings.serverSalt =
                        settings.getString ("serversalt", AppSettings.serverSalt);
                AppSettings.serverSalt =
                        settings.getString ("serverapisalt", AppSettings.serverSalt);
                AppSettings.serverSalt =
                        settings.getString ("apiv2md5salt", AppSettings.serverSalt);

                // The default is empty, not the current value, so a missing key clears the address
                // on every load. The same applies at lines 241, 242 and 244.
                AppSettings.httpServerAddress =
                        settings.getString ("httpserveraddress", "").trim();
                
                settings.bargeInHeader =
                        settings.getString ("bargeinheader", settings.bargeInHeader).trim();
                
                settings.siprecSrc = settings.getInt("siprec_src", settings.siprecSrc);
                settings.siprecSrsUri = settings.getString("siprec_srs_uri", settings.siprecSrsUri);
                settings.siprecSrcStart = settings.getInt("siprec_src_start", settings.siprecSrcStart);
                settings.siprecSrs = settings.getInt("siprec_srs", settings.siprecSrs);
                settings.siprecSrsHide = settings.getInt("siprec_srs_hide", settings.siprecSrsHide);
                // Both SIPREC values are clamped to 1 when minTimeout is below 40, or below 50
                // with siprecWarnLevel below 1. For example, minTimeout 45, warn level 0 and
                // siprecSrc 2 give siprecSrc 1 plus a warning.
                if (   (settings.siprecSrc > 1 || settings.siprecSrs > 1) &&
                        (
                         AppSettings.minTimeout < 40 ||
                         (AppSettings.minTimeout < 50 &&
                          AppSettings.siprecWarnLevel < 1)))
                {
                   if (settings.siprecSrc > 1) settings.siprecSrc = 1;
                   if (settings.siprecSrs > 1) settings.siprecSrs = 1;
                   settings.warn("WARNING, SIPREC " + settings.siprecDetail);
                }
                
                settings.wpNotificationPrefix = 
                    settings.getString("wpnotificationprefix", settings.wpNotificationPrefix).trim();
                settings.continuousCallTo = settings.getString("continouscallto", "").trim();
                AppSettings.stunServer = settings.getString("stunserver", "").trim();

                AppSettings.stunServer2 = settings.getString("stunserver2", "").trim();

                AppSettings.remoteHttpPort = settings.getInt("remotehttpport", AppSettings.remoteHttpPort);
                AppSettings.remoteTunnelTlsPort = settings.getInt("remotetunneltlsport", AppSettings.remoteTunnelTlsPort);

                // mediatos is read after udptos and overrides it.
                settings.tos = settings.getInt("udptos", settings.tos);
                settings.tos = settings.getInt("mediatos", settings.tos);
                settings.sigTos = settings.getInt("sigtos", settings.sigTos);

                settings.aecFastManual =
                    settings.getInt   ("doaec_fast_manual", settings.aecFastManual);
                // aec_fast_manual overrides doaec_fast_manual.
                settings.aecFastManual =
                    settings.getInt   ("aec_fast_manual", settings.aecFastManual);

                settings.sendReinviteOnNoAudio =
                    settings.getInt ("sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);                

                settings.stunIsNotOkCount = 
                    settings.getInt ("stunisnotokcount", settings.stunIsNotOkCount);
                settings.stunIsNotOkCount2 =
                    settings.getInt ("stunisnotokcount2", settings.stunIsNotOkCount2);
                settings.stunIsNotOkCount3 =
                    settings.getInt ("stunisnotokcount3", settings.stunIsNotOkCount3);

                settings.vibrate = settings.getInt("vibrate", settings.vibrate);
                settings.vibrateOnCall = settings.getInt("vibrateoncall", settings.vibrateOnCall);

                settings.allCallCount = settings.getInt("allcallcount", settings.allCallCount);
                settings.allSuccCallCount = settings.getInt("allsucccallcount", settings.allSuccCallCount);
                settings.lastCodecUsed = settings.getInt("lastcodecused", settings.lastCodecUsed);
                
                settings.audioDeviceHash = 
                    settings.getInt ("audiodevicehash", settings.audioDeviceHash);
                settings.audioDeviceHash2 = 
                    settings.getInt ("audiodevicehash2", settings.audioDeviceHash2);
                settings.statJitterStart = 
                    settings.getInt ("stat_jitter_start", settings.statJitterStart);
                settings.statJitterAll = 
                    settings.getInt ("stat_jitter_all", settings.statJitterAll);
                
                settings.exitMethod = settings.getInt("exitmethod", settings.exitMethod);
                AppSettings.fastExit = settings.getInt("fastexit", AppSettings.fastExit);
                AppSettings.systemExit =
                    settings.getInt ("systemexit", AppSettings.systemExit);
                settings.exitUrl = settings.getString("exiturl",settings.exitUrl).trim();
                
                AppSettings.knownDomain = settings.getString("knowndomain", AppSettings.knownDomain).trim();
                AppSettings.knownIp = settings.getString("knownip", AppSettings.knownIp).trim();
                
                settings.skipAudioDevFail = settings.getBool("skipaudiodevfail", settings.skipAudioDevFail);
               settings.remoteTcpTunnelingRPort = settings.getInt("remotetcptunnelingrport", settings.remoteTcpTunnelingRPort);
                
                AppSettings.fileTransferUrl = settings.getString("filetransferurl", AppSettings.fileTransferUrl);
                AppSettings.fileTransferWeb = settings.getString("filetransfer_web", AppSettings.fileTransferWeb);
                // Whichever of the two file transfer keys is set fills the other. The copy happens
                // before the slash is appended, so fileTransferUrl keeps its original ending.
                if (AppSettings.fileTransferUrl.length() > 0 &&
                    AppSettings.fileTransferWeb.length() < 1)
                    AppSettings.fileTransferWeb = AppSettings.fileTransferUrl;
                else
                if (AppSettings.fileTransferWeb.length() > 0 &&
                    AppSettings.fileTransferUrl.length() < 1)
                    AppSettings.fileTransferUrl = AppSettings.fileTransferWeb;

                // Appends "/" unless the value already ends in "/" or "\". For example, "files"
                // becomes "files/" and "files\" is left unchanged.
                if (AppSettings.fileTransferWeb.length() > 0 &&
                    AppSettings.fileTransferWeb.charAt(
                      AppSettings.fileTransferWeb.length() -1) != '/' &&
                    AppSettings.fileTransferWeb.charAt(
                      AppSettings.fileTransferWeb.length() -1) != '\\')
                    AppSettings.fileTransferWeb += "/";



                AppSettings.fileTransferFtp = settings.getString("filetransfer_ftp", AppSettings.fileTransferFtp);
                AppSettings.profilePicFtp = settings.getString("profilepic_ftp", AppSettings.profilePicFtp);
                AppSettings.profilePicDownloadUrl  = settings.getString("profilepic_download_url",
                                                     AppSettings.profilePicDownloadUrl);
                AppSettings.contactExportFtp = 
                   settings.getString("contactexport_ftp", AppSettings.contactExportFtp);
                AppSettings.quariViaForVideoUrl = 
                   settings.getString("webphoneforvideo_url", AppSettings.quariViaForVideoUrl);                
            
            // extern api entries; scanning stops after five empty slots in a row
            int errCount = 0;
            int defReq = 0;
            String lastUrl = "";
            // Scans slot -1 (unsuffixed keys) and then up to 100 suffixed slots. The loop stops
            // once five slots in a row are empty: with slots -1 and 0 set and 1 to 5 empty,
            // errCount reaches 5 after slot 5 and the scan ends.
            for (int nr = -1; nr < 100 && errCount <= 4; nr++)
            {
                // Slot -1 reads keys with no suffix, such as externapi_url.
                String suffix  = (nr >= 0) ? AppSettings.suffixFor(nr):"";
                String url     = settings.getString("externapi" + suffix + "_url", "");
                String data    = settings.getString("externapi" + suffix + "_data", "");
                String event   = settings.getString("externapi" + suffix + "_event", "");
                String filter  = settings.getString("externapi" + suffix + "_filter", "");
                // -9 marks line and dir as unset.
                int    line    = settings.getInt   ("externapi" + suffix + "_line", -9);
                int    dir     = settings.getInt   ("externapi" + suffix + "_dir", -9);


                // The literal string "null", in any case, is treated as empty, as for the custom
                // headers.
                if (url.equalsIgnoreCase("null"))    url="";
                if (data.equalsIgnoreCase("null"))    data="";
                if (event.equalsIgnoreCase("null"))  event="";
                if (filter.equalsIgnoreCase("null")) filter="";

                // The key is built from the configured values, before any default is substituted.
                // lastUrl therefore never holds the default entry's values.
                String urlNew = url + "_" + data + "_" + event + "_" + filter + "_" +
                                AppSettings.suffixFor(line) + "_" + AppSettings.suffixFor(dir);
                // Compares only against the last accepted entry, ignoring case. A slot that
                // repeats it is blanked, counts toward the five-empty limit, and may then receive
                // the default entry.
                if (urlNew.equalsIgnoreCase(lastUrl)) 
                { 
                    url = ""; 
                }

                // The default entry is used at most once, in the first empty or duplicate slot.
                // Because that resets errCount, the default extends the scan by one gap.
                if (url.length() < 1 && defReq == 0 &&
                    AppSettings.defaultUrl.length() > 0)
                 {
                    defReq = 1;
                    url   = AppSettings.defaultUrl;
                    data  = AppSettings.defaultData;
                    event = AppSettings.defaultEvent;
                    filter = AppSettings.defaultFilter;
                    line  = AppSettings.defaultLine;
                    dir   = AppSettings.defaultDir;
                 }

                if (url.length() < 1) errCount++;
                else
                {
                    errCount = 0;
                    lastUrl = urlNew;

                    // The entry is created for slot nr, which is the slot of the gap when the
                    // default is used.
                    AppSettings.ExternApiEntry api = settings.newExternApi(nr);

                    api.url = url;
                    api.data = data;
                    api.event = event;
                    api.filter = filter;
                    api.dir = dir;
                }
            }

            videoCfg:
            {
            if (AppSettings.videoSupported())
            {
                String hasVideo = settings.getString("has_video", "");

                // Only "true" or "false", in any case, change video support. Other values leave it
                // unchanged.
                if (hasVideo.equalsIgnoreCase("true"))
                { 
                    AppSettings.setVideoSupported(true);
                } else
                if (hasVideo.equalsIgnoreCase("false"))
                    AppSettings.setVideoSupported(false);

                // When video is not active and the result is 2 or less, all video keys below are
                // skipped and their current values kept.
                int cv = phone.ProcessCfgvideo(-1);

                 if (!AppSettings.videoActive() && cv <= 2)
                     break videoCfg;

                settings.videoPlatform =
                        settings.getInt("video_platform", settings.videoPlatform);
                
                // video_module overrides video_platform.
                settings.videoPlatform =
                        settings.getInt("video_module", settings.videoPlatform);
                
                settings.videoStartPlay =
                        settings.getInt("video_startplay", settings.videoStartPlay);
                
                settings.videoStopOnStop =
                        settings.getInt("video_stoponstop", settings.videoStopOnStop);
                
                settings.videoHoldOnStop =
                        settings.getInt("video_holdonstop", settings.videoHoldOnStop);

                settings.videoRecorderPath =
                        settings.getString("video_recorder_path", settings.videoRecorderPath);
                
                settings.videoPlayerPath =
                        settings.getString("video_player_path", settings.videoPlayerPath);
                
                settings.cmdVideoDevices = 
                        settings.getString("cmd_video_devices", settings.cmdVideoDevices);
                
                settings.cmdVideoPlay = 
                        settings.getString("cmd_video_play", settings.cmdVideoPlay);

                settings.cmdVideoPlaySelf = 
                        settings.getString("cmd_video_play_self", settings.cmdVideoPlaySelf);

                settings.cmdVideoPlaySelfStream = 
                        settings.getString("cmd_video_play_self_stream", settings.cmdVideoPlaySelfStream);

                settings.cmdVideoRecCamera = 
                        settings.getString("cmd_video_rec_camera", settings.cmdVideoRecCamera);

                settings.cmdVideoRecScreen = 
                        settings.getString("cmd_video_rec_screen", settings.cmdVideoRecScreen);

                settings.videoTestMode = 
                        settings.getInt("video_testmode", settings.videoTestMode);                
                settings.videoTestPlay = 
                        settings.getInt("video_testplay", settings.videoTestPlay);

                settings.videoDownload = 
                        settings.getInt("video_download", settings.videoDownload);

                settings.ffmpegExeName = 
                        settings.getString("ffmpegexename", settings.ffmpegExeName);
                settings.ffplayExeName = 
                        settings.getString("ffplayexename", settings.ffplayExeName);

                settings.videoDownloadWin =
                        settings.getString("video_download_win", settings.videoDownloadWin);
                settings.videoDownloadLin =
                        settings.getString("video_download_lin", settings.videoDownloadLin);
                settings.videoDownloadOsx =
                        settings.getString("video_download_osx", settings.videoDownloadOsx);

                settings.videoKeyframes = 
                        settings.getInt("video_keyframes", settings.videoKeyframes);
                settings.videoBorder = 
                        settings.getInt("video_border", settings.videoBorder);
                settings.videoAlwaysOnTop = 
                        settings.getInt("video_alwaysontop", settings.videoAlwaysOnTop);
                settings.videoPreviewAlwaysOnTop = 
                        settings.getInt("video_preview_alwaysontop", settings.videoPreviewAlwaysOnTop);
                settings.videoPreviewFWidth = 
                        settings.getInt("video_preview_fwidth", settings.videoPreviewFWidth);
                settings.videoPreviewFHeight = 
                        settings.getInt("video_preview_fheight", settings.videoPreviewFHeight);

                settings.videoLeft = 
                        settings.getInt("video_left", settings.videoLeft);
                settings.videoTop = 
                        settings.getInt("video_top", settings.videoTop);

                settings.videoPreviewLeft = 
                        settings.getInt("video_preview_left", settings.videoPreviewLeft);
                settings.videoPreviewTop = 
                        settings.getInt("video_preview_top", settings.videoPreviewTop);
                
                settings.videoTitleRemote = 
                        settings.getString("video_title_remote", settings.videoTitleRemote);
                settings.videoTitleLocalDirect = 
                        settings.getString("video_title_local_direct", settings.videoTitleLocalDirect);
                settings.videoTitleLocalStream = 
                        settings.getString("video_title_local_stream", settings.videoTitleLocalStream);
                settings.videoFakeInput =
                        settings.getString("video_fakeinput", settings.videoFakeInput);

                settings.videoSendSdp = 
                        settings.getInt("video_sendsdp", settings.videoSendSdp);

                settings.videoAutoAccept= 
                        settings.getInt("video_autoaccept", settings.videoAutoAccept);
                settings.videoAutoSendOnRec= 
                        settings.getInt("video_autosendonrec", settings.videoAutoSendOnRec);
                settings.videoAutoSend = 
                        settings.getInt("video_autosend", settings.videoAutoSend);

                settings.videoRecorderLaunchMode = 
                        settings.getInt("video_recorderlaunchmode", settings.videoRecorderLaunchMode);

                settings.videoPlayerLaunchMode = 
                        settings.getInt("video_playerlaunchmode", settings.videoPlayerLaunchMode);
 
                settings.videoDownloadMode = 
                        settings.getInt("video_downloadmode", settings.videoDownloadMode);

                // Each codec has two keys, checked as non-empty strings. When both are present the
                // second key wins and applyPayload runs twice.
                if (settings.getString("video_h264payload", "").length() > 0)
                {
                    settings.videoH264Payload = settings.getInt("video_h264payload", settings.videoH264Payload);
                    settings.applyPayload(settings.videoH264Payload, -1020);
                }
                if (settings.getString("h264_payload", "").length() > 0)
                {
                    settings.videoH264Payload = settings.getInt("h264_payload", settings.videoH264Payload);
                    settings.applyPayload(settings.videoH264Payload, -1020);
                }
            
                if (settings.getString("h265_payload", "").length() > 0)
                {
                    settings.videoH265Payload = settings.getInt("h265_payload", settings.videoH265Payload);
                    settings.applyPayload(settings.videoH265Payload, -1029);
                }
                if (settings.getString("video_h265_payload", "").length() > 0)
                {
                    settings.videoH265Payload = settings.getInt("video_h265_payload", settings.videoH265Payload);
                    settings.applyPayload(settings.videoH265Payload, -1029);
                }

                if (settings.getString("video_h263payload", "").length() > 0)
                {
                    settings.videoH263Payload = settings.getInt("video_h263payload", settings.videoH263Payload);
                    settings.applyPayload(settings.videoH263Payload, -1022);
                }
                if (settings.getString("h263_payload", "").length() > 0)
                {
                    settings.videoH263Payload = settings.getInt("h263_payload", settings.videoH263Payload);
                    settings.applyPayload(settings.videoH263Payload, -1022);
                }

                if (settings.getString("vp8_payload", "").length() > 0)
                {
                    settings.videoVp8Payload = settings.getInt("vp8_payload", settings.videoVp8Payload);
                    settings.applyPayload(settings.videoVp8Payload, -1028);
                }
                if (settings.getString("video_vp8_payload", "").length() > 0)
                {
                    settings.videoVp8Payload = settings.getInt("video_vp8_payload", settings.videoVp8Payload);
                    settings.applyPayload(settings.videoVp8Payload, -1028);
                }
                if (settings.getString("vp9_payload", "").length() > 0)
                {
                    settings.videoVp9Payload = settings.getInt("vp9_payload", settings.videoVp9Payload);
                    settings.applyPayload(settings.videoVp9Payload, -1028);
                }
                if (settings.getString("video_vp9_payload", "").length() > 0)
                {
                    settings.videoVp9Payload = settings.getInt("video_vp9_payload", settings.videoVp9Payload);
                    settings.applyPayload(settings.videoVp9Payload, -1028);
                }
        
               if (settings.getString("video_mpeg4payload", "").length() > 0)
                {
                    settings.videoMpeg4Payload = settings.getInt("video_mpeg4payload", settings.videoMpeg4Payload);
                    settings.applyPayload(settings.videoMpeg4Payload, -1021);
                }
                if (settings.getString("mpeg4_payload", "").length() > 0)
                {
                    settings.videoMpeg4Payload = settings.getInt("mpeg4_payload", settings.videoMpeg4Payload);
                    settings.applyPayload(settings.videoMpeg4Payload, -1021);
                }

                settings.videoRelay = 
                        settings.getInt("video_relay", settings.videoRelay);

                settings.videoRelayOpennat = 
                        settings.getInt("video_relay_opennat", settings.videoRelayOpennat);                
                settings.videoSuppressLocalRtp = 
                        settings.getInt("video_suppresslocalrtp", settings.videoSuppressLocalRtp)                        ;
                settings.videoQuality =
                        settings.getInt("video_quality", settings.videoQuality);

                settings.videoExitMethod =
                             settings.getInt("video_exitmethod", settings.videoExitMethod);

                settings.videoExitUrl =
                             settings.getString("video_exiturl", settings.videoExitUrl).trim();


                settings.videoMuxer =
                        settings.getString("video_muxer", settings.videoMuxer);
                settings.videoMlibDirPlay =
                        settings.getString("video_mlibdirplay", settings.videoMlibDirPlay);
                settings.videoMlibDirRec =
                        settings.getString("video_mlibdirrec", settings.videoMlibDirRec);

                settings.videoSdpFilePath = 
                        settings.getString("video_sdpfilepath", settings.videoSdpFilePath);
                settings.videoSdpFileName =
                        settings.getString("video_sdpfilename", settings.videoSdpFileName);
               
                settings.videoVenc =  
                        settings.getString("video_venc", settings.videoVenc);
                settings.videoCaching =
                        settings.getInt("video_caching", settings.videoCaching);
                settings.videoFps = 
                        settings.getInt("video_fps", settings.videoFps);

                settings.videoLevel = 
                        settings.getString("video_level", settings.videoLevel);

               settings.videoProfile = 
                        settings.getString("video_profile", settings.videoProfile);

                settings.videoPixelFmt =
                        settings.getString("video_pixelfmt", settings.videoPixelFmt);

                settings.videoVWidth = 
                        settings.getInt("video_vwidth", settings.videoVWidth);
                settings.videoVHeight = 
                        settings.getInt("video_vheight", settings.videoVHeight);
                
                settings.videoWidth = 
                        settings.getInt("video_width", settings.videoWidth);
                // video_fwidth and video_fheight override video_width and video_height.
                settings.videoWidth =                 
                        settings.getInt("video_fwidth", settings.videoWidth);
                settings.videoHeight = 
                        settings.getInt("video_height", settings.videoHeight);
                settings.videoHeight = 
                        settings.getInt("video_fheight", settings.videoHeight);

                settings.videoBitrate = 
                        settings.getInt("video_bitrate", settings.videoBitrate);

                settings.videoJitter =
                        settings.getInt("video_jitter", settings.videoJitter);
                
                settings.videoRtpRewrite =
                        settings.getInt("video_rtprewrite", settings.videoRtpRewrite);
                settings.videoPayloadRewrite =
                        settings.getInt("video_payloadrewrite", settings.videoPayloadRewrite);
                settings.videoPayloadRewriteRtp =
                        settings.getInt("video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);
                settings.videoSeparateJvm =
                        settings.getInt("video_separatejvm", settings.videoSeparateJvm);
                settings.videoLiveCache = 
                        settings.getInt("video_livecache", settings.videoLiveCache);
                settings.videoNetworkCache = 
                        settings.getInt("video_networkcache", settings.videoNetworkCache);

                settings.videoPreview = settings.getInt ("video_preview", settings.videoPreview);                
                settings.mvidelaunchType = settings.getInt ("mvidelaunch_type", settings.mvidelaunchType);                

                settings.videoPort   = settings.getInt ("video_port", settings.videoPort);

                settings.videoPlayerPort = settings.getInt ("video_player_port", settings.videoPlayerPort);

                settings.videoRecPort = settings.getInt ("video_rec_port", settings.videoRecPort);

                settings.videoScreenPort = settings.getInt ("video_screen_port", settings.videoScreenPort);

                settings.videoCodecUse = settings.getInt ("video_codec_use", settings.videoCodecUse);

                settings.profilelevelid = settings.getString("profilelevelid", settings.profilelevelid);
                // video_profilelevelid overrides profilelevelid.
                settings.profilelevelid = settings.getString("video_profilelevelid", settings.profilelevelid);

                settings.videoPacketizationMode = settings.getString ("video_packetizationmode", settings.videoPacketizationMode);

                settings.videoFfconfig = settings.getString("video_ffconfig", settings.videoFfconfig);

                settings.videoExtraParams = settings.getString ("video_extraparams", settings.videoExtraParams);
                
                settings.sprop = settings.getString ("sprop", settings.sprop);
                // video_sprop overrides sprop, though both may still be replaced at line 676.
                settings.sprop = settings.getString ("video_sprop", settings.sprop);

                settings.videoFfconfig = settings.getString("video_ffconfig", settings.videoFfconfig);
                // For platform 1, an fps of 3 or more, or any video level, overrides sprop and
                // videoFfconfig with "d". This runs after their reads, so configured values are
                // discarded.
                if ((settings.videoFps >= 3) &&
                    settings.videoPlatform == 1)
                {
                    settings.sprop       = "d";
                    settings.videoFfconfig = "d";
                 }
                 if (settings.videoLevel.length() > 0 &&
                     settings.videoPlatform == 1)
                 {
                     settings.sprop       = "d";
                     settings.videoFfconfig = "d";
                }

                settings.videoRecordParams = settings.getString ("video_recordparams", settings.videoRecordParams);
                settings.videoCodecParams = settings.getString("video_codecparams", settings.videoCodecParams); 
                settings.videoIp = settings.getString("video_ip", settings.videoIp);
                
                settings.videoPlayerIp = settings.getString("video_player_ip", settings.videoPlayerIp);
                
                settings.videoRecIp = settings.getString("video_rec_ip", settings.videoRecIp);

                settings.videoScreenIp = settings.getString("video_screen_ip", settings.videoScreenIp);

                settings.videoHtmlPageName = settings.getString("video_htmlpagename", settings.videoHtmlPageName);
                
                settings.videoHtmlPageNameRec = settings.getString("video_htmlpagenamerec", settings.videoHtmlPageNameRec);

                settings.videoHtmlPageMode = settings.getString("video_htmlpagemode", settings.videoHtmlPageMode);

                settings.videoWebcamName = settings.getString ("video_webcamname", settings.videoWebcamName);
                // video_device takes precedence over video_webcamname. Only a non-empty name is
                // normalised.
                settings.videoWebcamName = settings.getString ("video_device", settings.videoWebcamName);

                if (settings.videoWebcamName.length() > 0)
                    settings.videoWebcamName = settings.normalizeDevice(settings.videoWebcamName);

                settings.videoMrl             = settings.getString ("video_mrl", settings.videoMrl);
                settings.videoParam1          = settings.getString ("video_param1", settings.videoParam1);
                settings.videoParam2          = settings.getString ("video_param2", settings.videoParam2);
                settings.videoParam3          = settings.getString ("video_param3", settings.videoParam3);
                settings.videoParam4          = settings.getString ("video_param4", settings.videoParam4);
                settings.videoParam5          = settings.getString ("video_param5", settings.videoParam5);
                settings.videoParam6          = settings.getString ("video_param6", settings.videoParam6);
                settings.videoParam7          = settings.getString ("video_param7", settings.videoParam7);
                settings.videoParam8          = settings.getString ("video_param8", settings.videoParam8);
                settings.videoParam9          = settings.getString ("video_param9", settings.videoParam9);
                settings.videoAddParam1       = settings.getString ("video_addparam1", settings.videoAddParam1);
                settings.videoAddParam2       = settings.getString ("video_addparam2", settings.videoAddParam2);
                settings.videoAddParam3       = settings.getString ("video_addparam3", settings.videoAddParam3);
                settings.videoPlayerMrl       = settings.getString ("video_player_mrl", settings.videoPlayerMrl);
                settings.videoPlayerParam1    = settings.getString ("video_player_param1", settings.videoPlayerParam1);
                settings.videoPlayerParam2    = settings.getString ("video_player_param2", settings.videoPlayerParam2);
                settings.videoPlayerParam3    = settings.getString ("video_player_param3", settings.videoPlayerParam3);
                settings.videoPlayerParam4    = settings.getString ("video_player_param4", settings.videoPlayerParam4);
                settings.videoPlayerParam5    = settings.getString ("video_player_param5", settings.videoPlayerParam5);
                settings.videoPlayerParam6    = settings.getString ("video_player_param6", settings.videoPlayerParam6);
                settings.videoPlayerParam7    = settings.getString ("video_player_param7", settings.videoPlayerParam7);
                settings.videoPlayerParam8    = settings.getString ("video_player_param8", settings.videoPlayerParam8);
                settings.videoPlayerParam9    = settings.getString ("video_player_param9", settings.videoPlayerParam9);
                settings.videoPlayerAddParam1 = settings.getString ("video_player_addparam1", settings.videoPlayerAddParam1);
                settings.videoPlayerAddParam2 = settings.getString ("video_player_addparam2", settings.videoPlayerAddParam2);
                settings.videoPlayerAddParam3 = settings.getString ("video_player_addparam3", settings.videoPlayerAddParam3);
                settings.videoRecMrl          = settings.getString ("video_rec_mrl", settings.videoRecMrl);
                settings.videoRecParam1       = settings.getString ("video_rec_param1", settings.videoRecParam1);
                settings.videoRecParam2       = settings.getString ("video_rec_param2", settings.videoRecParam2);
                settings.videoRecParam3       = settings.getString ("video_rec_param3", settings.videoRecParam3);
                settings.videoRecParam4       = settings.getString ("video_rec_param4", settings.videoRecParam4);
                settings.videoRecParam5       = settings.getString ("video_rec_param5", settings.videoRecParam5);
                settings.videoRecParam6       = settings.getString ("video_rec_param6", settings.videoRecParam6);
                settings.videoRecParam7       = settings.getString ("video_rec_param7", settings.videoRecParam7);
                settings.videoRecParam8       = settings.getString ("video_rec_param8", settings.videoRecParam8);
                settings.videoRecParam9       = settings.getString ("video_rec_param9", settings.videoRecParam9);
                settings.videoRecAddParam1    = settings.getString ("video_rec_addparam1", settings.videoRecAddParam1);
                settings.videoRecAddParam2    = settings.getString ("video_rec_addparam2", settings.videoRecAddParam2);
                settings.videoRecAddParam3    = settings.getString ("video_rec_addparam3", settings.videoRecAddParam3);

                settings.videoScreenMrl          = settings.getString ("video_screen_mrl", settings.videoScreenMrl);
                settings.videoScreenParam1       = settings.getString ("video_screen_param1", settings.videoScreenParam1);
                settings.videoScreenParam2       = settings.getString ("video_screen_param2", settings.videoScreenParam2);
                settings.videoScreenParam3       = settings.getString ("video_screen_param3", settings.videoScreenParam3);
                settings.videoScreenParam4       = settings.getString ("video_screen_param4", settings.videoScreenParam4);
                settings.videoScreenParam5       = settings.getString ("video_screen_param5", settings.videoScreenParam5);
                settings.videoScreenParam6       = settings.getString ("video_screen_param6", settings.videoScreenParam6);
                settings.videoScreenParam7       = settings.getString ("video_screen_param7", settings.videoScreenParam7);
                settings.videoScreenParam8       = settings.getString ("video_screen_param8", settings.videoScreenParam8);
                settings.videoScreenParam9       = settings.getString ("video_screen_param9", settings.videoScreenParam9);
                settings.videoScreenAddParam1    = settings.getString ("video_screen_addparam1", settings.videoScreenAddParam1);
                settings.videoScreenAddParam2    = settings.getString ("video_screen_addparam2", settings.videoScreenAddParam2);
                settings.videoScreenAddParam3    = settings.getString ("video_screen_addparam3", settings.videoScreenAddParam3);
            } // end if video supported
            }

        } catch (Throwable fne2) { 
        }

        // Runs in its own try so the video buttons are updated even when loading threw earlier.
        try {
            if (!AppSettings.videoSupported())
                AppSettings.setVideoSupported(false);

            if (AppSettings.videoActive())
            {
                phone.jButton30.setEnabled(true);
                phone.jButton30.setVisible(true);
                phone.jButton31.setEnabled(true);
                phone.jButton31.setVisible(true);

                // Active video always sends SDP, with a minimum of 1.
                if (settings.videoSendSdp < 1) settings.videoSendSdp = 1;

                // When neither auto-accept nor auto-send is positive, both receive defaults of 5
                // and 1. A configured 0 for both is therefore replaced.
                if (settings.videoAutoAccept <= 0 && settings.videoAutoSend <= 0) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend   = 1;
                }
            } else {
                phone.jButton30.setEnabled(false);
                phone.jButton30.setVisible(false);
                phone.jButton31.setEnabled(false);
                phone.jButton31.setVisible(false);
            }

        } catch (Throwable fne2) { 
        }
   }
}
