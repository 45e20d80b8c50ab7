package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

/**
 * Reads the loaded settings into AppSettings and the settings object, then pushes codec, audio
 * processing and look-and-feel choices to the phone window.
 */
public class ConfigLoader 
{
  /**
   * Both phone and settings must be set before applySettings runs; every step reads through them.
   */
  PhoneWindow phone = null;
  AppSettings settings = null;
  boolean loaded = false;


  /**
   * Order matters: AEC is decided first, denoise then reads aecMode, AGC reads aecMode and
   * denoiseMode, and the codec and licence limits come before the fallback that guarantees one
   * preferred codec. Each block swallows its own failures, so a failure skips only the rest of
   * that block.
   */
  private void applySettings()
  {

     try {
       // Each getStr gets the current value as its default, so an absent key leaves the value
       // unchanged, and an empty result never reaches the phone.
       AppSettings.sCodec = settings.getStr("codec", AppSettings.sCodec);
      if (AppSettings.sCodec.length()>0) {
        phone.SetCodec(AppSettings.sCodec);
      }

     AppSettings.sPrefCodec = settings.getStr("prefcodec",  AppSettings.sPrefCodec);
      
     if (AppSettings.sPrefCodec.length()>0) {
       phone.SetPrefCodec(AppSettings.sPrefCodec);
     }
     
     AppSettings.sVCodec = settings.getStr("vcodec",  AppSettings.sVCodec);
     // video_codec is read after vcodec, so it wins when both keys are set.
     AppSettings.sVCodec = settings.getStr("video_codec",  AppSettings.sVCodec);
     if (AppSettings.sVCodec.length()>0) {
       phone.SetVCodec(AppSettings.sVCodec);
     } 
     
     AppSettings.sPrefVCodec = settings.getStr("prefvcodec",  AppSettings.sPrefVCodec);
     // video_prefcodec wins over prefvcodec for the same reason.
     AppSettings.sPrefVCodec = settings.getStr("video_prefcodec",  AppSettings.sPrefVCodec);
     if (AppSettings.sPrefVCodec.length()>0) { 
      phone.SetPrefVCodec(AppSettings.sPrefVCodec);
     }

     // A quality of 0 is treated as unset and becomes 2.
     if (settings.quality == 0) settings.quality = 2;
    } catch (Throwable e) {}
    try {
      // The default of -1 marks the key as absent, which leaves plcEnabled as it was; 0 turns PLC
      // off and any value of 1 or more turns it on.
      settings.plcOrig = settings.getInt( "plc_orig", -1); 
      if (settings.plcOrig >= 0) {
        if (settings.plcOrig < 1) {
          settings.plcEnabled = false;
        } else { 
          settings.plcEnabled = true;
        }
       }
      // loadPLC follows the final plcEnabled, whether or not plc_orig was given.
      settings.loadPLC = settings.plcEnabled;  
      settings.denoiseOrig = settings.getInt( "denoise_orig", settings.denoiseOrig);
      settings.agcOrig = settings.getInt( "agc_orig", settings.agcOrig);
      settings.loadAECcalculated = settings.getInt("doaeccalculated", settings.loadAECcalculated);


//************************************************
// get HW or SW echo cancellator
//************************************************
       settings.aecType = settings.readStr( "aec_orig");
       // aectype overrides aec_orig when both are present.
       settings.aecType = settings.getStr("aectype", settings.aecType);
       settings.loadHardwaremedia = settings.getInt("hardwaremedia", settings.loadHardwaremedia);

      // With no AEC type at all, none of the AEC fields below are touched and the earlier values
      // stay.
      if (settings.aecType.length()>0) {
       // Wrapping the list in commas makes each token match whole: "1,3" becomes ",1,3," and
       // matches ",1," and ",3,", while "13" matches neither.
       String AI1 = ","+settings.aecType+",";
       phone.PutToDebugLog(5,  "EVENT, selected aec is (" +AppSettings.intToString(settings.aecMode)+") "+AI1);
       boolean doBASE=false;
       boolean autoBase=false;
       boolean doSwAEC=false;
       boolean doHwAEC=false;
       boolean Fast=false;
       boolean vol=false;
       if (AI1.length()<3)  {
         autoBase=true;
       }
       if (AI1.indexOf(",-1,")>=0||AI1.indexOf(",auto,")>=0) {
         autoBase=true;
       }

       if (AI1.indexOf(",0,")>=0||AI1.indexOf(",none,")>=0) {
         doBASE=true;
       }
       if (AI1.indexOf(",1,")>=0||AI1.indexOf(",software,")>=0) {
         doSwAEC=true;
       }
       if (AI1.indexOf(",2,")>=0||AI1.indexOf(",hardware,")>=0) {
         doHwAEC=true;
       }
       if (AI1.indexOf(",3,")>=0||AI1.indexOf(",fast,")>=0) {
         Fast=true;
       }
       if (AI1.indexOf(",4,")>=0||AI1.indexOf(",volume,")>=0) {
         vol=true;
       }
       // A list with no recognised token falls back to automatic.
       if (   doBASE == false
           && doSwAEC == false
           && doHwAEC == false
           && Fast == false
           && vol == false
           && autoBase == false) {
             autoBase=true;
       }
       // Automatic overrides every other token in the same list, e.g. "auto,software" behaves as
       // "auto".
       if(autoBase) {
        doBASE=false;
        doSwAEC=false;
        doHwAEC=false;
        Fast=false;
        vol=false;
       }
       // "none" only counts when no other mode was requested
       if (doBASE==true&&(autoBase==true||doSwAEC==true||doHwAEC==true||vol==true||Fast==true)) {

         doBASE=false;
       }

      phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 1");
      // AEC starts disabled here, so hardware, fast or volume given alone leave aecOrigMode at 0
      // and the chain below turns AEC off.
      settings.aecMode = 0;  // Disable AEC
      settings.aecOrigMode = 0;
      if (doBASE) {
        settings.aecOrigMode = 0;
        settings.aecMode = 0;  // Disable AEC
        phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 2");
      } else if (doSwAEC) {
        settings.aecOrigMode = 2;
        settings.aecMode = 2;
      } else if (autoBase) {
        settings.aecOrigMode = 1;
        settings.aecMode = 1; //auto
      }
      // Fast takes precedence over hardware when both are listed; volume is applied independently
      // of either.
      if (doBASE) {
        settings.aecFast = 0;
        settings.aecNative = 0;
        settings.aecVolume = 0;
      } else if (Fast) {
        settings.aecFast =2;
      } else if (doHwAEC) {
        settings.aecNative = 2;
      }
      if (vol) {
        settings.aecVolume = 2;
      }
      // decide whether AEC is used, from the requested mode, the echo score and the device score
      if (settings.aecOrigMode < 1) {
        settings.aecMode = 0;  // Disable AEC
        phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 3");
      } else if (settings.aecOrigMode > 1) {
        settings.aecMode = 1;
      } else if (settings.echoScore >= 0 && settings.loadAECcalculated == 1) {     
        settings.aecMode = 0; // Disable AEC
        phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 4");
      } else if (settings.echoScore <= 0 && settings.loadAECcalculated == 2) {          
        settings.aecMode = 1; // Enable AEC
      } else if (settings.echoScore <= -18) {
        settings.aecMode = 1; // Enable AEC
      } else if (settings.echoScore >= 18) {
        settings.aecMode = 0; // Disable AEC
        phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 5");
      } else if (settings.loadAECcalculated == 1) {     
        settings.aecMode = 0; // Disable AEC
        phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 6");
      } else if (settings.loadAECcalculated == 2) {          
        settings.aecMode = 1; // Enable AEC
      } else if (settings.echoScore <= -9) {
        settings.aecMode = 1; // Enable AEC
      } else if (settings.echoScore >= 9) {
        settings.aecMode = 0; // Disable AEC
        phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 7");
      } else if (settings.agcOrig <= 1 && settings.denoiseOrig <= 1) {
        if (settings.getDeviceScore() > 1150) {
            settings.aecMode = 1; // Enable AEC
        } else { 
            settings.aecMode = 0; // Disable AEC
            phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 9");
        }     
      } else if (settings.getDeviceScore() > 850) {
        settings.aecMode = 1; // Enable AEC
      } else { 
        settings.aecMode = 0; // Disable AEC
        phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 8");
      }
   
      // Only in automatic mode are values of 1 resolved to 0 or 2 from the device score; values
      // set from the token list are left as they are.
      if (autoBase) {
          if (settings.aecFast == 1) {
           // With AEC on, fast needs a score of at least 1000. With AEC off, a score above 750
           // gives 2. A score of 900 therefore gives 0 with AEC on and 2 with AEC off, and exactly
           // 750 gives 0.
           if (settings.aecMode == 1 && settings.getDeviceScore() < 1000) {
            settings.aecFast = 0;
          } else if (settings.aecMode > 1 && settings.getDeviceScore() < 750) {
            settings.aecFast = 0;
           } else if (settings.getDeviceScore() > 750) {
            settings.aecFast = 2;
          } else {
            settings.aecFast = 0;
          }
        }
        if (settings.aecNative == 1) {
          // Native AEC needs a device score above 550.
          if(settings.getDeviceScore()>550) {
            settings.aecNative = 2;
          } else {
            settings.aecNative = 0;
          }
        } 
      }
      } 
    // Denoise is recalculated only when denoise_orig is present. 0 turns it off, 3 or more gives
    // mode 2, 2 gives mode 1, and 1 is automatic. Native denoise follows the mode only when
    // loadHardwaremedia is not 1.
    if ( settings.getStr("denoise_orig", "").length()> 0) {
      if ( settings.denoiseOrig < 1) {
       settings.denoiseMode = 0; 
       settings.denoiseNative = 0; 
      } else if ( settings.denoiseOrig > 2) {
       settings.denoiseMode = 2; 
       if (settings.loadHardwaremedia !=1) {
        settings.denoiseNative = 2;
       }
      } else if ( settings.denoiseOrig > 1) {
       settings.denoiseMode = 1; 
       if (settings.loadHardwaremedia !=1)    {
         settings.denoiseNative = 1;
       }
      } else if ( settings.aecMode <= 0 && settings.agcOrig <= 1 && settings.agcOrig <= 1) {
         //neither echo cancellation nor agc is enabled
        if ( settings.getDeviceScore() > 1600) {
         settings.denoiseMode = 2;
        } else if ( settings.getDeviceScore() > 1350) {
        settings.denoiseMode = 1;
         }else {
         settings.denoiseMode = 0;
        }
      } else {
       if ( settings.getDeviceScore() > 1450) {
         settings.denoiseMode = 2;
       } else if ( settings.getDeviceScore() > 1250) {
        settings.denoiseMode = 1;
       }else {
         settings.denoiseMode = 0;
       }
      }
    }
    // AGC uses the same 0/1/2/3+ mapping as denoise and is recalculated only when agc_orig is
    // present. It must stay after denoise and AEC because it reads both.
    if ( settings.getStr("agc_orig", "").length()> 0) {
      if ( settings.agcOrig < 1) {
       settings.agcNative = 0; 
       settings.agcMode = 0;
      } else if ( settings.agcOrig > 2) {
       if (settings.loadHardwaremedia !=1) {
        settings.agcNative = 2;
       }
       settings.agcMode = 2; 
      } else if ( settings.agcOrig > 1) {
       if (settings.loadHardwaremedia !=1) {
         settings.agcNative = 1;
       }
       settings.agcMode = 1; 
      } else if ( settings.aecMode > 0) {
        //AEC is active
        //1. denoise
        if (settings.denoiseMode >1) {
            if ( settings.getDeviceScore() > 1400) {
                settings.agcMode = 2; 
            }
        }
        // 2. then device score
        if ( settings.getDeviceScore() > 1550) {
            settings.agcMode = 2; 
        } else if ( settings.getDeviceScore() > 1100) {
            settings.agcMode = 1; 
        }else {
         settings.agcMode = 0;  
        }
      } else {
         //no aec, so work according to the device score
         if ( settings.getDeviceScore() > 1550) {
            settings.agcMode = 2; 
        } else if ( settings.getDeviceScore() > 1300) {
            settings.agcMode = 1; 
        }else {
         settings.agcMode = 0;  
        }
      }
     }
       // One line records every automatic result, so the chosen values can be checked from the
       // log.
       phone.PutToDebugLog(5,  "EVENT, autovalues aec: "+AppSettings.intToString(settings.aecMode)
             +", aecfast: "+AppSettings.intToString(settings.aecFast)
             +", aecvol: "+AppSettings.intToString(settings.aecVolume)
             +", aecnative: "+AppSettings.intToString(settings.aecNative)
             +", aecorig: "+AppSettings.intToString(settings.aecOrigMode)
             +", agc: "+AppSettings.intToString(settings.agcMode)
             +", denoise: "+AppSettings.intToString(settings.denoiseMode)
             +", plc: "+AppSettings.boolToStr(settings.plcEnabled));
    } catch (Throwable e) {
    }   

      try {
          // when saving bandwidth and a narrow codec is preferred, wide codecs are lowered to 1
          if (
               ( settings.bandwidthSaving > 0 ||
                 ( settings.bandwidthSaving < 0 && AppSettings.autoBandwidthSaving)
               ) && 
               (  
                   settings.restrictedCodec > 1
                || settings.secondaryCodec > 1
                || settings.primaryCodec > 1
                || settings.g729Codec > 1
                || settings.narrowCodec1 > 1
                || settings.narrowCodec2 > 1
                || settings.narrowCodec3 > 1
              ) && 
              settings.canSaveBandwidth() &&
              settings.bandwidthSavingLevel > 0 
            ) {
            if (settings.wideCodec1 > 1) settings.wideCodec1 = 1;
            if (settings.wideCodec2 > 1) settings.wideCodec2 = 1;
            if (settings.wideCodec1Active > 1) settings.wideCodec1Active = 1;
            if (settings.wideCodec2Active > 1) settings.wideCodec2Active = 1;
            if (settings.wideCodec3 > 1) settings.wideCodec3 = 1;
            if (settings.wideCodec4 > 1) settings.wideCodec4 = 1;
            if (settings.wideCodec5 > 1) settings.wideCodec5 = 1;
            if (settings.wideCodec3Active > 1) settings.wideCodec3Active = 1;
            if (settings.wideCodec4Active > 1) settings.wideCodec4Active = 1;
            if (settings.wideCodec5Active > 1) settings.wideCodec5Active = 1;
            if (settings.wideCodec6 > 1) settings.wideCodec6 = 1;
            if (settings.wideCodec7 > 1) settings.wideCodec7 = 1;
          }
          
        // This comes after the automatic decisions so that it overrides all of them.
        if (!(settings.audioProcessingAllowed())) {
            phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 10");
            settings.aecMode = 0;  // Disable AEC
            settings.denoiseMode = 0;
            settings.extraProcessing = 0;
            settings.agcMode = 0;
        }

        
        // The licence limits apply only when the server address does not contain supdomain.
        // featureLevel 2 or more keeps wideCodec3 to 5 and narrowCodec2 even at low licence
        // levels.
        if ( phone.serverdomainandport.indexOf(settings.supdomain)<0) {
            if (AppSettings.licenseLevel < 30 ) settings.g729Codec=0;
            if (AppSettings.licenseLevel < 40  )
            settings.wideCodec1=0;
            if (AppSettings.licenseLevel < 40  )
            settings.wideCodec2=0;
            if (AppSettings.licenseLevel <= 20 ) settings.narrowCodec1=0;
            if (AppSettings.licenseLevel < 40 && AppSettings.featureLevel < 2)
            settings.wideCodec3=0;
            if (AppSettings.licenseLevel < 40 && AppSettings.featureLevel < 2) settings.wideCodec4=0;            
            if (AppSettings.licenseLevel < 40 && AppSettings.featureLevel < 2) settings.wideCodec5=0;                
            if (AppSettings.licenseLevel  <= 20 && AppSettings.featureLevel < 2) settings.narrowCodec2=0;            
            // adjustCodecs runs between the two groups of limits, so it sees the first group
            // applied and the second not yet applied.
            settings.adjustCodecs(); 
            if (AppSettings.licenseLevel <= 20 ) settings.narrowCodec3=0;
            if (AppSettings.licenseLevel < 40 ) settings.advancedFeature=false;
            if (AppSettings.licenseLevel < 40 ) settings.restrictedCodec=0;
            // restrictedCodec is already 0 below licence level 40, so this check only matters for
            // levels 40 to 49.
            if (AppSettings.licenseLevel < 50 && settings.restrictedCodec >0 && AppSettings.platformType!=3 && AppSettings.runMode!=4 && !AppSettings.appName.equalsIgnoreCase("mizudroid") && !AppSettings.appName.equalsIgnoreCase("mizuphone") && !settings.restrictedCodecAllowed()) {
              settings.restrictedCodec = 0;
            }
            if (AppSettings.licenseLevel  <= 20 ) settings.extraCodec=0;             
            if (AppSettings.optionalSupport <1 ) settings.optionalFeature=false;
        } 
        
        // The Active copies are taken after the licence limits, so they carry those limits too.
        settings.narrowCodec1Active = settings.narrowCodec1;
        settings.wideCodec1Active = settings.wideCodec1;
        settings.wideCodec2Active = settings.wideCodec2;
        settings.narrowCodec2Active = settings.narrowCodec2;
        settings.wideCodec3Active = settings.wideCodec3;
        settings.wideCodec4Active = settings.wideCodec4;
        settings.wideCodec5Active = settings.wideCodec5;
        
        // Codecs whose library failed to load are disabled even if licensed or preferred.
        if (settings.g729State == AppSettings.loadFailed ) {
          phone.PutToDebugLog(3,  "WARNING,disabling codec g729 because cannot load");
          settings.g729Codec=0;
        }
        if (settings.narrowCodec3State  == AppSettings.loadFailed )
        {
            settings.narrowCodec3=0;
        }
        if (settings.wideCodec67State  == AppSettings.loadFailed ) {
            settings.wideCodec6=0;
            settings.wideCodec7=0;
        }
        // no codec is preferred: fall back to the primary codecs
        if (settings.restrictedCodec < 2 && 
            settings.secondaryCodec < 2 && 
            settings.primaryCodec < 2 && 
            settings.g729Codec < 2 &&
            settings.narrowCodec1 < 2  && 
            settings.narrowCodec3 < 2 && 
            settings.wideCodec1 < 2 &&
            settings.wideCodec2 < 2 &&
            settings.narrowCodec2  < 2 &&
            settings.wideCodec3 < 2  &&
            settings.wideCodec4 < 2  && 
            settings.wideCodec5 < 2  && 
            settings.wideCodec6 < 2  &&
            settings.wideCodec7 < 2) {
            // This comes last so that the cuts above can never leave no preferred codec; the
            // secondary codec is at least enabled.
            settings.primaryCodec=2;
            if (settings.secondaryCodec<1) settings.secondaryCodec=1;                
          }
     
     } catch (Throwable t) {
       settings.logError( 3, "init 0002", t); 
     }

     // Settings are loaded only after codec and processing values are final.
     if (settings.loadSettingsNeeded) phone.LoadSettings();
     
     
     // All appearance changes are skipped without a GUI. Each one sits in its own try, so one bad
     // value does not stop the rest.
     if (AppSettings.guiEnabled) {
      try {
        // Unrecognised names leave the current look and feel. Nimbus is set only if it is
        // installed; "platform" and "system" both select the system look and feel.
        String looknfeel = settings.getStr("lookandfeel", "").trim();
        if (looknfeel.length() > 0) {
          if (looknfeel.equalsIgnoreCase("motif")) {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
          } else if (looknfeel.equalsIgnoreCase("nimbus")) {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
              if ("Nimbus".equals(info.getName())) {
                UIManager.setLookAndFeel(info.getClassName());
              break;
              }
            }
            
          } else if (looknfeel.equalsIgnoreCase("metal")) {
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
          } else if (looknfeel.equalsIgnoreCase("windows")) {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
          } else if (looknfeel.equalsIgnoreCase("mac")) {
            UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
          } else if (looknfeel.equalsIgnoreCase("platform")) {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
          } else if (looknfeel.equalsIgnoreCase("system")) {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
          }


        }
      } catch (Throwable t){}
      try {

        String color_background = settings.getStr("color_background", "");
        // The raw string is stored on the phone even when empty.
        phone.color_background = color_background;
        // A black background switches the default text color to white for label5.
        if ((color_background != null) && color_background.toLowerCase(AppSettings.locale).equalsIgnoreCase("black")) {
            phone.deftextcolor = Color.white;
            phone.label5.setForeground(phone.deftextcolor);
        }
        if (color_background.length() > 0) {
          phone.setBackground(settings.parseColor(color_background, phone.getBackground()));
        }
      } catch (Throwable t){}
      try {

        String color_foreground = settings.getStr("color_foreground", "");
        if (color_foreground.length() > 0) {
          phone.setForeground(settings.parseColor(color_foreground, phone.getForeground()));
        }
      } catch (Throwable t){}
      try {
        String color_label_background = settings.getStr("color_label_background", "");
        phone.color_label_background = color_label_background;
        if (color_label_background.length() > 0) {
          phone.label1.setBackground(settings.parseColor(color_label_background, phone.label1.getBackground()));
          phone.label2.setBackground(settings.parseColor(color_label_background, phone.label2.getBackground()));
          phone.label3.setBackground(settings.parseColor(color_label_background, phone.label3.getBackground()));
          phone.label4.setBackground(settings.parseColor(color_label_background, phone.label4.getBackground()));
          phone.label5.setBackground(settings.parseColor(color_label_background, phone.label5.getBackground()));
          phone.label7.setBackground(settings.parseColor(color_label_background, phone.label7.getBackground()));
          phone.jLabel2.setBackground(settings.parseColor(color_label_background, phone.jLabel2.getBackground()));
          phone.jLabel3.setBackground(settings.parseColor(color_label_background, phone.jLabel3.getBackground()));
          phone.label7.setBackground(settings.parseColor(color_label_background, phone.label7.getBackground()));
        }
      } catch (Throwable t){}
      try {
        String color_label_foreground = settings.getStr("color_label_foreground", "");
        phone.color_label_foreground = color_label_foreground;
        if (color_label_foreground.length() > 0)
        {
          phone.label1.setForeground(settings.parseColor(color_label_foreground, phone.label1.getForeground()));
          phone.label2.setForeground(settings.parseColor(color_label_foreground, phone.label2.getForeground()));
          phone.label3.setForeground(settings.parseColor(color_label_foreground, phone.label3.getForeground()));
          phone.label4.setForeground(settings.parseColor(color_label_foreground, phone.label4.getForeground()));
          phone.label5.setForeground(settings.parseColor(color_label_foreground, phone.label5.getForeground()));
          phone.label7.setForeground(settings.parseColor(color_label_foreground, phone.label7.getForeground()));
          phone.jLabel2.setForeground(settings.parseColor(color_label_foreground, phone.jLabel2.getForeground()));
          phone.jLabel3.setForeground(settings.parseColor(color_label_foreground, phone.jLabel3.getForeground()));
          phone.label7.setForeground(settings.parseColor(color_label_foreground, phone.label7.getForeground()));
        }
      } catch (Throwable t){}
      try {
        String color_edit_background =  settings.getStr("color_edit_background", "");
        phone.color_edit_background = color_edit_background;
        if (color_edit_background.length() > 0) 
        {
           phone.field_username.setBackground(settings.parseColor(color_edit_background, phone.field_username.getBackground()));
           phone.field_server.setBackground(settings.parseColor(color_edit_background, phone.field_server.getBackground()));
           phone.field_password.setBackground(settings.parseColor(color_edit_background, phone.field_password.getBackground()));
           phone.field_callto.setBackground(settings.parseColor(color_edit_background, phone.field_callto.getBackground()));
        }
      } catch (Throwable t){}
      try {
        String color_edit_foreground =  settings.getStr("color_edit_foreground", "");
        phone.color_edit_foreground = color_edit_foreground;
        if (color_edit_foreground.length() > 0) 
        {
           phone.field_username.setForeground(settings.parseColor(color_edit_foreground, phone.field_username.getBackground()));
           phone.field_server.setForeground(settings.parseColor(color_edit_foreground, phone.field_server.getBackground()));
           phone.field_password.setForeground(settings.parseColor(color_edit_foreground, phone.field_password.getBackground()));
           phone.field_callto.setForeground(settings.parseColor(color_edit_foreground, phone.field_callto.getBackground()));
        }
      } catch (Throwable t){}
      try { 
        String color_buton_background =  settings.getStr("color_buton_background", "");
        phone.color_buton_background = color_buton_background;
        if (color_buton_background.length() > 0)
        {
           phone.jButton14.setBackground(settings.parseColor(color_buton_background, phone.jButton14.getBackground()));
           phone.jButton15.setBackground(settings.parseColor(color_buton_background, phone.jButton15.getBackground()));
           phone.jButton16.setBackground(settings.parseColor(color_buton_background, phone.jButton16.getBackground()));
           phone.jButton23.setBackground(settings.parseColor(color_buton_background, phone.jButton23.getBackground()));
           phone.button1.setBackground(settings.parseColor(color_buton_background, phone.button1.getBackground()));
           phone.jButton20.setBackground(settings.parseColor(color_buton_background, phone.jButton20.getBackground()));
           phone.jButton21.setBackground(settings.parseColor(color_buton_background, phone.jButton21.getBackground()));
           phone.jButton22.setBackground(settings.parseColor(color_buton_background, phone.jButton22.getBackground()));
           phone.jButton24.setBackground(settings.parseColor(color_buton_background, phone.jButton24.getBackground()));
           phone.jButton13.setBackground(settings.parseColor(color_buton_background, phone.jButton13.getBackground()));
           phone.button2.setBackground(settings.parseColor(color_buton_background, phone.button2.getBackground()));
           phone.jButton18.setBackground(settings.parseColor(color_buton_background, phone.jButton18.getBackground()));
           phone.jButton25.setBackground(settings.parseColor(color_buton_background, phone.jButton25.getBackground()));
           phone.jButton17.setBackground(settings.parseColor(color_buton_background, phone.jButton17.getBackground()));
           phone.jButton19.setBackground(settings.parseColor(color_buton_background, phone.jButton19.getBackground()));
        }
      } catch (Throwable t){}
       try { 
        String color_buton_foreground =  settings.getStr("color_buton_foreground", "");
        phone.color_buton_foreground = color_buton_foreground;
        if (color_buton_foreground.length() > 0)
        {
           phone.jButton14.setForeground(settings.parseColor(color_buton_foreground, phone.jButton14.getForeground()));
           phone.jButton15.setForeground(settings.parseColor(color_buton_foreground, phone.jButton15.getForeground()));
           phone.jButton16.setForeground(settings.parseColor(color_buton_foreground, phone.jButton16.getForeground()));
           phone.jButton23.setForeground(settings.parseColor(color_buton_foreground, phone.jButton23.getForeground()));
           phone.button1.setForeground(settings.parseColor(color_buton_foreground, phone.button1.getForeground()));
           phone.jButton20.setForeground(settings.parseColor(color_buton_foreground, phone.jButton20.getForeground()));
           phone.jButton21.setForeground(settings.parseColor(color_buton_foreground, phone.jButton21.getForeground()));
           phone.jButton22.setForeground(settings.parseColor(color_buton_foreground, phone.jButton22.getForeground()));
           phone.jButton24.setForeground(settings.parseColor(color_buton_foreground, phone.jButton24.getForeground()));
           phone.jButton13.setForeground(settings.parseColor(color_buton_foreground, phone.jButton13.getForeground()));
           phone.button2.setForeground(settings.parseColor(color_buton_foreground, phone.button2.getForeground()));
           phone.jButton18.setForeground(settings.parseColor(color_buton_foreground, phone.jButton18.getForeground()));
           phone.jButton25.setForeground(settings.parseColor(color_buton_foreground, phone.jButton25.getForeground()));
           phone.jButton17.setForeground(settings.parseColor(color_buton_foreground, phone.jButton17.getForeground()));
           phone.jButton19.setForeground(settings.parseColor(color_buton_foreground, phone.jButton19.getForeground()));
        }
       } catch (Throwable t){}
       try { 
        String color_buton_dial_background =  settings.getStr("color_buton_dial_background", "");
        // The dial button colors are not stored on the phone, unlike most other color keys.
        if (color_buton_dial_background.length() > 0)
        {
           phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton1.getBackground()));
           phone.jButton2.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton2.getBackground()));
           phone.jButton3.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton3.getBackground()));
           phone.jButton4.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton4.getBackground()));
           phone.jButton5.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton5.getBackground()));
           phone.jButton6.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton6.getBackground()));
           phone.jButton7.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton7.getBackground()));
           phone.jButton8.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton8.getBackground()));
           phone.jButton9.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton9.getBackground()));
           phone.jButton10.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton10.getBackground()));
           phone.jButton11.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton11.getBackground()));
           phone.jButton12.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton12.getBackground()));
           phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton1.getBackground()));
           phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton1.getBackground()));
           phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton1.getBackground()));
        }
      } catch (Throwable t){}
       try { 
        String color_buton_dial_foreground =  settings.getStr("color_buton_dial_foreground", "");
        if (color_buton_dial_foreground.length() > 0)
        {
           phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton1.getForeground()));
           phone.jButton2.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton2.getForeground()));
           phone.jButton3.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton3.getForeground()));
           phone.jButton4.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton4.getForeground()));
           phone.jButton5.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton5.getForeground()));
           phone.jButton6.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton6.getForeground()));
           phone.jButton7.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton7.getForeground()));
           phone.jButton8.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton8.getForeground()));
           phone.jButton9.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton9.getForeground()));
           phone.jButton10.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton10.getForeground()));
           phone.jButton11.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton11.getForeground()));
           phone.jButton12.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton12.getForeground()));
           phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton1.getForeground()));
           phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton1.getForeground()));
           phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton1.getForeground()));
        }
      } catch (Throwable t){}
       try { 
        String color_other_background =  settings.getStr("color_other_background", "");
        if (color_other_background.length() > 0)
        {
           phone.jCheckBox1.setBackground(settings.parseColor(color_other_background, phone.jCheckBox1.getBackground()));
           phone.jSlider1.setBackground(settings.parseColor(color_other_background, phone.jSlider1.getBackground()));
           phone.jSlider2.setBackground(settings.parseColor(color_other_background, phone.jSlider2.getBackground()));
           phone.jSlider3.setBackground(settings.parseColor(color_other_background, phone.jSlider3.getBackground()));
           phone.jSlider4.setBackground(settings.parseColor(color_other_background, phone.jSlider4.getBackground()));
        }
      } catch (Throwable t){}
      try {
         String color_other_foreground =  settings.getStr("color_other_foreground", "");
         phone.color_other_foreground =  color_other_foreground;
         if (color_other_foreground.length() > 0)
         {
           phone.jCheckBox1.setForeground(settings.parseColor(color_other_foreground, phone.jCheckBox1.getForeground()));
           phone.jSlider1.setForeground(settings.parseColor(color_other_foreground, phone.jSlider1.getForeground()));
           phone.jSlider2.setForeground(settings.parseColor(color_other_foreground, phone.jSlider2.getForeground()));
           phone.jSlider3.setForeground(settings.parseColor(color_other_foreground, phone.jSlider3.getForeground()));
           phone.jSlider4.setForeground(settings.parseColor(color_other_foreground, phone.jSlider4.getForeground()));
         }
      } catch (Throwable t){
      }
      try {
         // The settings button is relabelled only when AppSettings.showSettingsButton allows it.
         if(AppSettings.showSettingsButton()) {
          phone.jButton23.setText("Settings");
          phone.jButton23.setToolTipText("Select audio and video device");
         }
         String color_status =  settings.getStr("color_status", "");
         // Color.yellow is passed in as the default, and the check below compares against that
         // same object.
         Color defstatuscolor = settings.parseColor(color_status, Color.yellow);
         
         // a configured status color turns off the automatic status colors
         if (defstatuscolor!=Color.yellow) {
         
          phone.usestatuscolors = false;
          phone.label5.setForeground(defstatuscolor);
          phone.jLabel1xx.setForeground(defstatuscolor);
         }
      } catch (Throwable t){
      }
      }
     }
  }
