/*
 * Loads the phone's startup configuration into one settings object, static AppSettings values and
 * the phone window, through onInit, which runs at most once per loader. onInit calls seven private
 * steps in a fixed order. Each step has its own try, so a failure is logged under a numbered tag
 * and the next step still runs. readStartupParams gathers input from the CRLF-separated command
 * line, a primary and a secondary config file found by a directory search, and the page URL's
 * query. The middle steps read a long list of keys, normalise and clamp them and derive modes from
 * them, and the last two resolve codecs, echo, noise and gain, set the widgets and start the Swing
 * timer.
 */
package quarivia;

import java.awt.Color;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

// Runs the startup sequence that loads configuration and command-line parameters
// when the phone is initialised: reads startup parameters into settings and static AppSettings,
// loads startup configuration parameters, reads the loaded settings into AppSettings and the
// settings object, then pushes codec, audio processing and look-and-feel choices to the phone window.
// Most reads pass the current value as the default, so a missing key leaves the field unchanged.
// Where two keys feed one field, the later read wins.
// Both phone and settings must be set before the steps run, because they dereference them without
// null checks: otherwise each block fails on its first use, the exception is swallowed, and the
// block's remaining steps are skipped.
public class ConfigLoader {

    /**
     * The phone window that each step reads from and writes to: its text fields, buttons, labels
     * and sliders, flags such as auto_call, iscompact and modulestatus, and its LoadSettings,
     * SetField and GetField methods.
     */
    QuariVia phone = null;
    /**
     * The settings object that every key read goes through and where most values end up. It may
     * start out null: readStartupParams then creates one, stores it in phone.common and attaches
     * the phone, and onInit later publishes it as AppSettings.current.
     */
    AppSettings settings = null;
    // set once this instance has been counted among the concurrent instances
    boolean counted = false;
    // guards against running the init sequence more than once
    boolean loaded = false;

    /**
     * Only keeps both references as given; nothing is read or changed until onInit runs, so
     * building a loader has no effect on the phone or the settings.
     */
    public ConfigLoader (QuariVia appPhone, AppSettings appSettings) {
        phone = appPhone;
        settings = appSettings;
    }

    /**
     * loaded is set before any step runs, so a call made after a run that failed midway also
     * returns at once. There is no path here that loads a second time with the same loader; a
     * fresh load needs a new ConfigLoader.
     */
    public void onInit() {
        try {
            if (loaded) {
                return;
            }
            loaded = true;
            // ready is false for the whole load and is set back to true only in the closing block,
            // after all seven steps have been attempted.
            if (settings != null) {
                settings.ready = false;
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn000", t);
        }
        // A main thread that already exists at this point is only reported as a warning at level
        // 3; loading goes on regardless.
        if (phone != null && phone.mainthread != null) {
            phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
        }
        // The order matters. readStartupParams parses the command line and config files and stores
        // their values before initialize and loadSettings read keys. initAccountSettings uses the
        // server and upper-server fields those two set. applySettings works on the codec and AEC
        // fields loaded before it. applyStartupSettings sets the final widget state and starts the
        // timer last.
        try {
            readStartupParams();
        } catch (Throwable t) {
            // The numbered tags, 1 to 7 in step order, show in the log which step threw; the
            // following step runs anyway, and so does the closing block.
            settings.logError(5, "phone.OnInitInnn1", t);
        }
        try {
            initialize();
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn2", t);
        }
        try {
            loadSettings();
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn3", t);
        }
        try {
            initAccountSettings();
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn4", t);
        }
        try {
            loadConfig();
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn5", t);
        }
        try {
            applySettings();
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn6", t);
        }
        try {
            applyStartupSettings();
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn7", t);
        }
        try {
            // readStartupParams has already consumed the command line line by line. Emptying it
            // here also drops any lines left beyond that method's 2000-line cap, so no leftover
            // text remains in the static field.
            QuariVia.commandline = "";
            settings.ready = true;
            // Publishing happens only after all steps, so the static reference is set to a
            // settings object that has been through the whole sequence.
            AppSettings.current = settings;
            // counted makes this loader add one to the static instanceCount at most once. With two
            // loaders in one class loader the count reaches 2 and the message goes out at level 2;
            // a single instance logs it only at level 5.
            if (!counted) {
                counted = true;
                AppSettings.instanceCount ++;
                if (AppSettings.instanceCount > 1) {
                    if (settings.logLevel >= 2) {
                        settings.log(2, "EVENNT, conncurrent instances in the same classloader: " + AppSettings.instanceTag(AppSettings.instanceCount));
                    }
                } else {
                    if (settings.logLevel >= 5) {
                        settings.log(5, "EVENT, conncurrent instances in the same classloader: " + AppSettings.instanceTag(AppSettings.instanceCount));
                    }
                }
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn888", t);
        }
    }

    /**
     * Collects startup input in this order: settings creation if needed, locale, a pre-scan of the
     * command line, the primary config file, the secondary config file, the full command-line
     * parse, then the page URL's query. It returns at once when modulestatus says the profile is
     * loaded and sets loadDone at the end otherwise.
     */
    private void readStartupParams() {
        // check if profile is already loaded
        if (phone.modulestatus >= 5 && phone.modulestatus < 10) {
            phone.PutToDebugLog(5, "EVENT,on init already done " + AppSettings.describeStatus(phone.modulestatus));
            return;
        }
        // Values 1 to 4 are kept; anything below 1, or 10 and above, is reset to 1. For example 0
        // becomes 1, 3 stays 3 and 12 becomes 1. Values 5 to 9 never get here because of the
        // return above.
        if (phone.modulestatus < 1 || phone.modulestatus >= 5) {
            phone.modulestatus = 1;
        }

        // common settings
        try {
            // create the settings holder if it does not exist
            if (settings == null) {
                settings = new AppSettings();
                phone.common = settings;
                settings.attach(phone);
                phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable t) {
            AppSettings.logErrorStatic("ERROR: err424", t);
        }

        // From here on settings is used without a null check. If creation above failed, this
        // throws and the whole method ends in onInit's catch, with loadDone left unset.
        settings.setTag("wmain");

        phone.PutToDebugLog(5, "EVENT,on init");

        try {
            // The JVM default locale is saved only the first time, before it may be switched, so
            // deflocale keeps the locale the process started with.
            if (phone.deflocale == null) {
                phone.deflocale = Locale.getDefault();
            }
            // Switches the JVM-wide default to English unless any of the three flags asks to keep
            // the locale. Locale.setDefault affects all locale-sensitive formatting in the process
            // from then on.
            if (!AppSettings.keepLocale && !AppSettings.quiet && !AppSettings.preserveLocale) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.setlocaledef", t);
        }
        try {
            // Each run replaces the array with a fresh six-slot one, so values from an earlier run
            // do not survive. The loop clears slots 1 to 4.
            phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; i ++) {
                phone.blinkiglines[i] = 0;
            }
        } catch (Throwable t) {
        }
        // check for command line parameters
        try {
            // The command line is one string of CRLF-separated name=value lines. All of this block
            // runs only when it is non-empty.
            if (QuariVia.commandline.length() > 0) {
                // A changed command line triggers a reset. When a normalized copy was stored
                // before and the new normalized text differs from it, ignoring case, settings are
                // reset with code 19 before the new copy is stored. The first run with any command
                // line only stores it.
                String oldcommandline = settings.getString("oldcommandline", "");
                if (oldcommandline.length() > 0 && !oldcommandline.equalsIgnoreCase(settings.normalizeCommandLine(QuariVia.commandline))) {
                    settings.reset(true, true, 19);
                }
                settings.setString("oldcommandline", settings.normalizeCommandLine(QuariVia.commandline));
                // Pre-scan: loglevel is picked out of the raw text before the full parse, so the
                // level applies to the logging done during that parse, and applyLogLevel runs at
                // once. The search needs the key right after a CRLF, so a key on the very first
                // line is found only when the text starts with CRLF.
                if (QuariVia.commandline.indexOf("\r\nloglevel=") >= 0) {
                    settings.logLevel = AppSettings.parseInt(settings.substringBetween(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(), settings.logLevel);
                    settings.applyLogLevel();
                }
                // handleexceptions is pre-scanned the same way, with the current static value as
                // the fallback passed to parseInt.
                if (QuariVia.commandline.indexOf("\r\nhandleexceptions=") >= 0) {
                    AppSettings.handleExceptions = AppSettings.parseInt(settings.substringBetween(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), AppSettings.handleExceptions);
                }
                // The reset request must match exactly: CRLF on both sides and lower-case true.
                // After a reset with code 18, the four caches are emptied. Every configSettings
                // entry with a non-empty key and value is then copied into overrides, so those
                // values come back on top of the cleared state. Entries with an empty value are
                // left out.
                if (QuariVia.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0) {
                    settings.reset(true, true, 18);
                    if (settings.settingsCache != null) {
                        settings.settingsCache.clear();
                    }
                    if (settings.valuesCache != null) {
                        settings.valuesCache.clear();
                    }
                    if (settings.overrides != null) {
                        settings.overrides.clear();
                    }
                    if (settings.resetCache != null) {
                        settings.resetCache.clear();
                    }
                    if (settings.configSettings != null && settings.configSettings.size() > 0) {
                        phone.PutToDebugLog(5, "EVENT,merge cfg settings c");
                        // If overrides was never created, it is created here so the copy has a
                        // target.
                        if (settings.overrides == null) {
                            settings.overrides = new Hashtable<>();
                        }
                        Set<Map.Entry<String, String>> entries = settings.configSettings.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (key != null && key.length() >= 1 && value.length() >= 1) {
                                settings.overrides.put(key, value);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            settings.logError(5, "phone preparse command line", t);
        }
        try {
            // attempt to load a config file (wpcfg.ini)
            String path = "";
            // Looks for the primary config file and takes the first hit: the bare name, then
            // appDir, userDir, baseDir when it differs from userDir, and altDir when it differs
            // from baseDir. Only when none exists and the configured name is not wpcfg.ini itself
            // is the same search repeated for wpcfg.ini.
            if (settings.fileExists(settings.CONFIG_PARAM_FILE)) {
                path = settings.CONFIG_PARAM_FILE;
            } else if (settings.fileExists(settings.appDir + settings.CONFIG_PARAM_FILE)) {
                path = settings.appDir + settings.CONFIG_PARAM_FILE;
            } else if (settings.userDir.length() > 0 && settings.fileExists(settings.userDir + settings.CONFIG_PARAM_FILE)) {
                path = settings.userDir + settings.CONFIG_PARAM_FILE;
            } else if (settings.baseDir.length() > 0 && !settings.userDir.equals(settings.baseDir)
                    && settings.fileExists(settings.baseDir + settings.CONFIG_PARAM_FILE)) {
                path = settings.baseDir + settings.CONFIG_PARAM_FILE;
            } else if (settings.altDir.length() > 0 && !settings.altDir.equals(settings.baseDir)
                    && settings.fileExists(settings.altDir + settings.CONFIG_PARAM_FILE)) {
                path = settings.altDir + settings.CONFIG_PARAM_FILE;
            } else if (!settings.CONFIG_PARAM_FILE.equalsIgnoreCase("wpcfg.ini")) {
                // check for wpcfg.ini
                if (settings.fileExists("wpcfg.ini")) {
                    path = "wpcfg.ini";
                } else if (settings.fileExists(settings.appDir + "wpcfg.ini")) {
                    path = settings.appDir + "wpcfg.ini";
                } else if (settings.userDir.length() > 0 && settings.fileExists(settings.userDir + "wpcfg.ini")) {
                    path = settings.userDir + "wpcfg.ini";
                } else if (settings.baseDir.length() > 0 && !settings.userDir.equals(settings.baseDir)
                        && settings.fileExists(settings.baseDir + "wpcfg.ini")) {
                    path = settings.baseDir + "wpcfg.ini";
                } else if (settings.altDir.length() > 0 && !settings.altDir.equals(settings.baseDir)
                        && settings.fileExists(settings.altDir + "wpcfg.ini")) {
                    path = settings.altDir + "wpcfg.ini";
                }
            }
            if (path.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + path);
                // The whole file is read. parseServerDetails in mode 1 returns its server details
                // as a string, which is compared with the copy stored under oldserverdetails.
                String cfgdata = settings.readFile(path);
                String oldserverdetails = settings.getString("oldserverdetails", "");
                String loadserverdetails = settings.parseServerDetails(cfgdata, 1);
                // When the new and stored details are both non-empty and differ ignoring case,
                // settings are reset with code 19 and the file is parsed again in mode 1011. That
                // happens only when no command line was given. The command line is still complete
                // here, because its full parse comes later.
                if (loadserverdetails.length() > 0 && oldserverdetails.length() > 0 && !loadserverdetails.equalsIgnoreCase(oldserverdetails)) {
                    if (QuariVia.commandline.length() < 1) {
                        settings.reset(true, true, 19);
                        settings.parseServerDetails(cfgdata, (1000 + 10 + 1));
                    }
                }
                // Non-empty details are always stored, so the next start compares against this
                // file. Empty details leave the stored copy untouched.
                if (loadserverdetails.length() > 0) {
                    settings.setString("oldserverdetails", loadserverdetails);
                }
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.fileparams", t);
        }
        try {
            // attempt to load the secondary config file
            String path = "";
            // Same idea for the secondary config file, with a shorter search: bare name, appDir,
            // baseDir, then altDir when it differs from baseDir. userDir is not searched for this
            // file.
            if (settings.fileExists(settings.SF_CONFIG_FILE)) {
                path = settings.SF_CONFIG_FILE;
            } else if (settings.fileExists(settings.appDir + settings.SF_CONFIG_FILE)) {
                path = settings.appDir + settings.SF_CONFIG_FILE;
            } else if (settings.baseDir.length() > 0 && settings.fileExists(settings.baseDir + settings.SF_CONFIG_FILE)) {
                path = settings.baseDir + settings.SF_CONFIG_FILE;
            } else if (settings.altDir.length() > 0 && !settings.altDir.equals(settings.baseDir)
                    && settings.fileExists(settings.altDir + settings.SF_CONFIG_FILE)) {
                path = settings.altDir + settings.SF_CONFIG_FILE;
            } else if (settings.fileExists(settings.SF_CONFIG_FILE)) {
                path = settings.SF_CONFIG_FILE;
            }
            if (path.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + path);
                String cfgdata = settings.readFile(path);
                String oldserverdetails = settings.getString("oldserverdetails", "");
                // This file uses mode 111 for the first parse and 1012 for the re-parse after a
                // reset. It shares oldserverdetails with the primary file, so the last file that
                // yields details decides the stored copy.
                String loadserverdetails = settings.parseServerDetails(cfgdata, 111);
                if (loadserverdetails.length() > 0 && oldserverdetails.length() > 0 && !loadserverdetails.equalsIgnoreCase(oldserverdetails)) {
                    if (QuariVia.commandline.length() < 1) {
                        settings.reset(true, true, 19);
                        settings.parseServerDetails(cfgdata, (1000 + 10 + 2));
                    }
                }
                if (loadserverdetails.length() > 0) {
                    settings.setString("oldserverdetails", loadserverdetails);
                }
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.fileparams", t);
        }
        // parse command line
        try {
            if (QuariVia.commandline.length() > 0) {
                String parameterName = "";
                String parameterValue = "";
                if (settings.logLevel >= 5) {
                    settings.log(5, "EVENT,read commandline parameters");
                }
                // read command-line parameters line by line
                for (int ai = 0; ai < 2000; ai++) {
                    if (QuariVia.commandline.length() < 1) {
                        break;
                    }
                    String currLine = settings.substringBefore(QuariVia.commandline, "\r\n", false);
                    QuariVia.commandline = settings.substringAfter(QuariVia.commandline, "\r\n", false);
                    // A line under three characters cannot hold a name, a separator and a value,
                    // so it is skipped.
                    if (currLine.length() >= 3) {
                        String eqname = "";
                        String eqvalue = "";
                        // An equals sign wins over a colon when both occur: a:b=c gives the name
                        // a:b and the value c. The separator must not be the first character, so a
                        // line such as =x has neither name nor value and is dropped by the check
                        // below.
                        if (currLine.indexOf('=') > 0) {
                            eqname = settings.substringBefore(currLine, "=", false);
                            eqvalue = settings.substringAfter(currLine, "=", false);
                        } else if (currLine.indexOf(':') > 0) {
                            eqname = settings.substringBefore(currLine, ":", false);
                            eqvalue = settings.substringAfter(currLine, ":", false);
                        }
                        parameterName = eqname.trim();
                        parameterValue = eqvalue.trim();
                        // Both parts are trimmed first, so a line such as name = is dropped for
                        // its empty value.
                        if (parameterName.length() < 1 || parameterValue.length() < 1) {
                            continue;
                        }
                        // Names starting with #, / or - are treated as commented out and ignored.
                        if (parameterName.charAt(0) == '#' || parameterName.charAt(0) == '/' || parameterName.charAt(0) == '-') {
                            continue;
                        }
                        // A value already held as an override wins over the command line. The
                        // conflict is only logged, and only at log level 6 or above.
                        String option = settings.getOverride(parameterName);
                        if (option.length() > 0) {
                            // already set by API
                            if (settings.logLevel > 5) {
                                phone.PutToDebugLog(6, "EVENT,keep parameter for " + parameterName + " set by API (" + option + ") instead of cmdline (" + parameterValue + ")");
                            }
                        } else {
                            // remove surrounding quotes from values and names
                            if (parameterValue.length() > 1 && (parameterValue.charAt(0) == '"') && (parameterValue.charAt(parameterValue.length() - 1) == '"')) {
                                parameterValue = parameterValue.substring(1, parameterValue.length() - 1).trim();
                            }
                            if (parameterName.length() > 1 && (parameterName.charAt(0) == '"') && (parameterName.charAt(parameterName.length() - 1) == '"')) {
                                parameterName = parameterName.substring(1, parameterName.length() - 1).trim();
                            }
                            // substitute default values
                            String dval = settings.resolveValue(parameterValue);
                            boolean nullset = false;
                            if (dval.length() == 3 && dval.equals("DEF")) {
                                dval = settings.lookupDefault(settings.defaults, parameterName);
                                if (dval == null) {
                                    continue;
                                }
                                nullset = true;
                            } else if (dval.length() == 4 && dval.equals("NULL")) {
                                dval = "";
                                nullset = true;
                            } else if (dval.length() == 9 && dval.equals("undefined")) {
                                continue;
                            }
                            // The value is stored as an override before setValue runs, so it is
                            // recorded even when setValue reports no change. changed is set only
                            // when setValue returns true; 777 is the fixed code passed with every
                            // command-line value.
                            settings.putOverride(parameterName, dval);
                            // check settable parameters and store their values
                            if (settings.setValue(parameterName, dval, false, 777, nullset)) {
                                // flag if some param has changed
                                settings.changed = true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.commandlineparams", t);
        }
        // parse startup URL params
        if (!AppSettings.skipDocParams) {
            try {
                URL href = settings.getPageUrl();
                if (href == null) {
                    try {
                        href = phone.getDocumentBase();
                    } catch (Throwable t) {}
                }
                if (href != null) {
                    String pageUrl = href.toString();
                    // Everything after the first question mark goes to parseDOCParams:
                    // page?a=1&b=2 passes a=1&b=2. A URL without one adds nothing.
                    if (pageUrl != null && pageUrl.indexOf("?") > -1) {
                        settings.log(5, "EVENT,read doc parameters");
                        String uparams = pageUrl.substring(pageUrl.indexOf("?") + 1);
                        phone.parseDOCParams(uparams);
                    }
                }
            } catch (Throwable t) {
                // Errors here are logged only when neither suppressErrors nor quiet is set.
                if (!AppSettings.suppressErrors && !AppSettings.quiet) {
                    settings.logError(5, "phone.loadurlparams", t);
                }
            }
        }
        // indicate that profile loading is already finished
        settings.loadDone = true;
    }


      // Component initialization
      private void initialize() {
        // Sets up process switches, directories, logging, platform and API ports, network
        // addresses, provisioning modes and the log window, in that order. This first part has no
        // try of its own, so a throw here ends initialize in onInit's catch. A negative
        // handleExceptions is turned into 1, and changesystemsettings 0 disables system settings
        // changes.
        AppSettings.handleExceptions = settings.getInt("handleexceptions",AppSettings.handleExceptions);
        AppSettings.changeSystemSettings = settings.getInt("changesystemsettings",AppSettings.changeSystemSettings);
        if (AppSettings.changeSystemSettings == 0) AppSettings.disableSystemSettingsChanges();
        if (AppSettings.handleExceptions<0) AppSettings.handleExceptions=1;
        settings.singleInstance = settings.getBoolean("singleinstance",settings.singleInstance);
        settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
        // A reset can be asked for directly with resetsettings or follow from a version change.
        // When configversion differs from the stored prevconfigversion, the new version is saved
        // and, if it is above 0, a reset is requested. For example, stored 3 and configured 4
        // request a reset and save 4. The reset, with code 20, happens only when autoCfgSave is
        // above 0.
        boolean resetsettings = settings.parseBoolean(settings.getString("resetsettings",""),false);
        AppSettings.configVersion = settings.getInt("configversion",AppSettings.configVersion);
        AppSettings.prevConfigVersion = settings.getInt("prevconfigversion",AppSettings.prevConfigVersion);
        if (AppSettings.prevConfigVersion != AppSettings.configVersion) {
          if (AppSettings.configVersion>0) resetsettings = true;
          settings.putInt("prevconfigversion",AppSettings.configVersion);
        }
        if (resetsettings && settings.autoCfgSave>0) settings.reset(true,true,20);
        // A configured config file name is expanded and stored. Its extended name defaults to
        // extendedFileName of it unless configfilenameex is set. With no name, both fields stay as
        // they were.
        String fname = settings.expandPath(settings.getString("configfilename",""));
        if (fname.length()>0) {
          settings.configFileName = fname;
          settings.configFileNameEx = settings.expandPath(settings.
                                       getString("configfilenameex",
                                         settings.extendedFileName(fname)));
        }
        AppSettings.passPhrase = settings.getString("passPhrase",AppSettings.passPhrase);
        // Directory keys are normalised and expanded. A non-empty user directory replaces both
        // userDirectory and userDataDirectory. The short user directory is always assigned, even
        // when empty. Storage and log directories are created with ensureDir when non-empty.
        String todir = settings.expandPath(settings.
                                   normalizeDir(settings.getString("userdirectory",
                                                 settings.userDirectory)));
        if (todir.length()>0) {
          settings.userDirectory = todir;
          settings.userDataDirectory = todir;
        }
        todir = settings.expandPath(settings.
                            normalizeDir(settings.getString("shortuserdirectory",settings.shortUserDirectory)));
        settings.shortUserDirectory = todir;
        todir = settings.expandPath(settings.
                            normalizeDir(settings.getString("storagedir",settings.storageDir)));
        settings.storageDir = todir;
        if (settings.storageDir.length()>0) settings.ensureDir(settings.storageDir);
        todir = settings.expandPath(settings.
                            normalizeDir(settings.getString("logpath",settings.logPath)));
        settings.logPath = todir;
        if (settings.logPath.length()>0) settings.ensureDir(settings.logPath);
        try {
          // logview is read after canopenlogview and wins when both are set. applyLogLevel runs
          // after all the log keys, so it sees their final values.
          AppSettings.logViewMode = settings.getInt("canopenlogview",AppSettings.logViewMode);
          AppSettings.logViewMode = settings.getInt("logview",AppSettings.logViewMode);
          AppSettings.maxLogLevel = settings.getInt("maxloglevel",AppSettings.maxLogLevel);
          AppSettings.minLogLevel = settings.getInt("minloglevel",AppSettings.minLogLevel);
          settings.logLevel = settings.getInt("loglevel",settings.logLevel);
          AppSettings.useLoggerThread = settings.getInt("useloggerthread",AppSettings.useLoggerThread);
          settings.logPolling = settings.getInt("logpolling",settings.logPolling);
          settings.applyLogLevel();
          AppSettings.extClockDiff = settings.getLong("extclockdiff",AppSettings.extClockDiff);
          AppSettings.fromExe = settings.getBoolean("fromexe",AppSettings.fromExe);
          // The platform name is lower-cased with caseLocale and trimmed; an empty value leaves
          // every platform flag as it was. A non-empty one first calls resetPlatform. web sets
          // isWeb; the desktop and service names set isDesktop; service names also set isService,
          // the Linux and macOS ones adding isUnixService and winsdk adding isSdk. An unknown name
          // resets but sets neither isWeb nor isDesktop.
          String pform = settings.getString("platform","").toLowerCase(AppSettings.caseLocale).trim();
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
            if (pform.equals("winsdk")) { AppSettings.isService = true; AppSettings.isSdk = true; }
          }
          // Chooses API ports by priority, and the first match wins: Unix service, web port mode,
          // SDK, other service, desktop still on web-style ports, web still on the desktop port.
          // Each case sets the local API port, the web API port and the connect port, for example
          // 18522, 18522 and 18521 for a service. The Unix cases take theirs from
          // applyServicePorts.
          if (AppSettings.isUnixService) {
             // linux/mac
             AppSettings.isService = true;
             settings.applyServicePorts();
             phone.PutToDebugLog(
                 5, "EVENT, wpapiconnectport set to i1 " +
                 AppSettings.intToString(settings.apiConnectPort));
          } else if (AppSettings.webPortMode) {
             // Web port mode sets local port 0 with the 19422 and 19421 pair. For the Unix service
             // names it switches to service mode and the service ports instead.
             settings.localApiPort = 0;
             settings.webApiPort = 19422;
             settings.apiConnectPort = 19421;
             if (pform.equals("linmacservice") ||
                 pform.equals("macservice") ||
                 pform.equals("linservice") ||
                 pform.equals("winlinservice") ||
                 pform.equals("linwinservice") ) {
               AppSettings.isService = true; AppSettings.isUnixService = true;
               settings.applyServicePorts();
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to m2 " +
                   AppSettings.intToString(settings.apiConnectPort));
             } else {
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to m1 " +
                   AppSettings.intToString(settings.apiConnectPort));
             }
          } else if (AppSettings.isSdk) {
            // The SDK trio and apiMode 0 apply even though winsdk also set isService, because this
            // branch is tested before the general service one.
            settings.localApiPort = 18622;
            settings.webApiPort = 18622;
            settings.apiConnectPort = 18621;
            phone.PutToDebugLog(
                5, "EVENT, wpapiconnectport set to na " +
                AppSettings.intToString(settings.apiConnectPort));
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
                   AppSettings.intToString(settings.apiConnectPort));
             } else {
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to nbb " +
                   AppSettings.intToString(settings.apiConnectPort));
             }
          } else if (AppSettings.isDesktop &&
                     (settings.localApiPort == 19422 || settings.webApiPort == 0 ||
                      settings.webApiPort == 19422)) {
              // A desktop still on web-mode ports (local 19422, or web port 0 or 19422) moves to
              // the desktop trio 18422, 18422 and 18421. Other desktop ports are kept.
              settings.localApiPort = 18422;
              settings.webApiPort = 18422;
              settings.apiConnectPort = 18421;
              phone.PutToDebugLog(
                  5, "EVENT, wpapiconnectport set to o " +
                  AppSettings.intToString(settings.apiConnectPort));
           } else if (AppSettings.isWeb) {
             // Only a web build still on the desktop local port 18422 is switched; other ports
             // configured for web stay as they are.
             if (settings.localApiPort == 18422) {
               settings.localApiPort = 19422;
               settings.webApiPort = 0;
               settings.apiConnectPort = 19421;
               phone.PutToDebugLog(
                   5, "EVENT, wpapiconnectport set to p " +
                   AppSettings.intToString(settings.apiConnectPort));
             }
           }
           settings.encV2ProxyMode = settings.getInt("encv2_proxymode",settings.encV2ProxyMode);
           settings.encV2TMode = settings.getInt("encv2_tmode",settings.encV2TMode);
           // Log level 10 and up turns on JSSE and HTTP connection debugging through system
           // properties; above 7 it turns on verbose logging.
           if (settings.logLevel>9) {
            AppSettings.setSystemProperty("javax.net.debug","all");
            AppSettings.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level","ALL");
          }
          if (settings.logLevel>7) AppSettings.verboseLogging = true;
          // File logging follows the level: below 2 it is switched off, above 4 it is switched on
          // if it was off, and levels 2 to 4 keep it. For example level 5 with logToFile 0 gives
          // 1. The canlogtofile key read just after overrides either result.
          if (settings.logLevel<2) {
            // ONLY IF LEVEL IS < 2 DISABLE LOG TO FILE
            if (settings.logToFile >0) settings.logToFile = 0;
          } else if (settings.logLevel>4 && settings.logToFile <1) {
            // ON LOGLEVEL > 4 LOG TO FILE
            settings.logToFile = 1;
          }
          phone.generatedhkeys = AppSettings.parseInt(settings.getString("generatedhkeys",""),0);
          settings.logToFile = settings.getInt("canlogtofile",settings.logToFile);
          // Log window. With logViewMode above 1 and either above 2 or a verbose plain desktop
          // (log and trace level above 2, not plugin, web, SDK, headless or service), the button
          // shows and a 640 by 480 log frame is built and registered. Otherwise a mode of 0 or
          // more with the same test, relaxed to mode above 1, shows only the button; anything else
          // hides it. Mode 2 in a service shows only the button; mode -1 hides it.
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
          // LogEnvironment shares this try, so a failure while building the frame skips it and is
          // logged at level 1.
          phone.LogEnvironment();
        } catch (Throwable ft) {
          settings.logError(1,"phone.wp.logframe",ft);
        }
        try {
          // Locale and language may both be empty. When neither a language index above 0 nor a
          // language name results, the index is set to -1.
          settings.setLocale(settings.getString("locale",""));
          settings.setLanguage(settings.getString("language",""));
          if (AppSettings.languageIndex<1 && AppSettings.languageName.length()<1) AppSettings.languageIndex=-1;
        } catch (Throwable ft) {
          settings.logError(2,"phone.lang",ft);
        }
        try {
          if (phone.mainthread != null) {
              phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
          }
        } catch (Throwable tt) { }
        // autocfgsave is read again here, after the possible reset above, so later steps use the
        // value present now.
        settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
        phone.PutToDebugLog(3,"EVENT,"+AppSettings.appName+
                            " init (from  "+AppSettings.intToString(phone.sipstackstartfrom)+
                            " loglevel is "+AppSettings.intToString(settings.logLevel)+
                                                        ")");
        // The server field is filled from the first non-empty of serveraddress_orig (which
        // defaults to the built-in default address), serveraddress_user and serveraddress, with 1
        // as the source code. If all are empty, the field keeps its value and serverChanged is not
        // called.
        String serverAddress = settings.getString("serveraddress_orig",AppSettings.defaultServerAddress);
        if (serverAddress.length()<1)
          serverAddress = settings.getString("serveraddress_user","");
        if (serverAddress.length()<1)
          serverAddress = settings.getString("serveraddress","");
        if (serverAddress.length()>0) {
          phone.SetFieldServer(serverAddress,true,1);
          settings.serverChanged();
        }
        // upperserver is read after upperserveraddress and wins; all upper-server strings are
        // lower-cased and trimmed. Gaps are then filled: an empty upper server takes the domain,
        // else the IP, and an empty domain copies the upper server. With only upperserverip set,
        // its value becomes both the upper server and the domain.
        settings.upperServer = settings.getString("upperserveraddress",settings.upperServer).toLowerCase(AppSettings.caseLocale).trim();
        settings.upperServer = settings.getString("upperserver",settings.upperServer).toLowerCase(AppSettings.caseLocale).trim();
        AppSettings.upperServerDomain = settings.getString("upperserverdomain",AppSettings.upperServerDomain).toLowerCase(AppSettings.caseLocale).trim();
        AppSettings.upperServerIp = settings.getString("upperserverip",AppSettings.upperServerIp).toLowerCase(AppSettings.caseLocale).trim();
        AppSettings.upperProxy = settings.getString("upperproxy",AppSettings.upperProxy).toLowerCase(AppSettings.caseLocale).trim();
        AppSettings.upperServerTransport = settings.getInt("upperservertransport",AppSettings.upperServerTransport);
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
        // favlocalip is read after fawlocalip, so the later key wins when both exist.
        settings.favLocalIp = settings.getString("fawlocalip",settings.favLocalIp).trim();
        settings.favLocalIp = settings.getString("favlocalip",settings.favLocalIp).trim();
        settings.localSdpIp = settings.getString("localsdpip",settings.localSdpIp);
        settings.localSdpPort = settings.getInt("localsdpport",settings.localSdpPort);
        // The local IP is trimmed, stored and also passed to setLocalIp.
        settings.localIp = settings.getString("localip",settings.localIp).trim();
        settings.setLocalIp(settings.localIp);
        settings.bindToLocalIp = settings.getInt("bindtolocalip",settings.bindToLocalIp);
        settings.bindIp = settings.getString("bindip",settings.bindIp);
        settings.handleSipAlg = settings.getInt("handlesipalg",settings.handleSipAlg);
        // JVM properties set the IP defaults before the config keys. preferIPv4Stack=true turns
        // IPv6 off and IPv4 on; preferIPv6Addresses=true turns IPv6 on with preferIpv 2. The keys
        // read next can still override both.
        String preferProperty = AppSettings.getSystemProperty("java.net.preferIPv4Stack");
        if (preferProperty.equalsIgnoreCase("true")) {
          // JVM property prefers IPv4
          settings.ipv6Enabled = false;
          settings.ipv4Enabled = true;
        }
        preferProperty = AppSettings.getSystemProperty("java.net.preferIPv6Addresses");
        if (preferProperty.equalsIgnoreCase("true")) {
          // JVM property prefers IPv6, make sure ipv6 first
          settings.ipv6Enabled = true;
          settings.preferIpv = 2;
        }
        settings.inet = settings.getInt("inet",settings.inet);
        // hasipv6 is read after enableipv6 and wins.
        settings.ipv6Enabled = settings.getBoolean("enableipv6",settings.ipv6Enabled);
        settings.ipv6Enabled = settings.getBoolean("hasipv6",settings.ipv6Enabled);
        settings.ipv4Enabled = settings.getBoolean("hasipv4",settings.ipv4Enabled);
        settings.preferIpv = settings.getInt("preferipv",settings.preferIpv);
        settings.listenOnIpv6 = settings.getBoolean("listenonipv6",settings.listenOnIpv6);
        settings.ipvDualStack = settings.getBoolean("ipvdualstack", settings.ipvDualStack);
        settings.cropIpv6ScopeId = settings.getBoolean("cropipv6scopeid",settings.cropIpv6ScopeId);
        // The IP check state is cleared and set to 2 before configureIp. configureIp receives the
        // raw strings of the IP keys, and an absent key passes an empty string. The exceptions are
        // inet, server and proxy, which fall back to the current inet number, the server field and
        // the default proxy.
        settings.ipv4Checked = false;
        settings.ipv6Checked = false;
        settings.ipCheckState = 2;
        settings.configureIp(settings.getString("inet",AppSettings.intToString(settings.inet)),
                      settings.getString("hasipv4",""),
                      settings.getString("hasipv6",""),
                      settings.getString("preferipv",""),
                      settings.getString("listenonipv6",""),
                      settings.getString("bindip",""),
                      settings.getString("serveraddress",phone.GetFieldServer()),
                      settings.getString("proxyaddress",AppSettings.proxyAddress));
        if (settings.traceLevel>=5)
          settings.log(5,"EVENT,ipv inet: "+
                          AppSettings.intToString(settings.inet)+", ipv4: "+
                          AppSettings.boolToString(settings.ipv4Enabled)+", ipv6: "+
                          AppSettings.boolToString(AppSettings.ipv6Available&&settings.ipv6Enabled)+
                          ", preferipv: "+
                          AppSettings.intToString(settings.preferIpv)+", listenipv6: "+
                          AppSettings.boolToString(settings.listenOnIpv6)+
                          ", cropscope: "+
                          AppSettings.boolToString(settings.cropIpv6ScopeId)+
                          ", bindip: "+settings.bindIp);
        // A StackTask with code 9 is created only while the settings are not yet initialized.
        if (!settings.initialized) {
           new StackTask(settings,9);
        }
        // The provisioning sources are trimmed before they decide the two modes below.
        settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning","").trim();
        settings.ftpAddr = settings.getString("ftp_addr",settings.ftpAddr).trim();
        settings.httpAddr = settings.getString("http_addr",settings.httpAddr).trim();
        settings.ftpContacts = settings.getString("ftp_contacts",settings.ftpContacts).trim();
        settings.autoProvisioning =
          settings.getInt("fautoprovisioning",settings.autoProvisioning);
        settings.loadContacts =
            settings.getInt("loadcontacts",settings.loadContacts);
        // autoProvisioning is folded to 0 or 3. It becomes 3 when it is above 3, above 1 with an
        // FTP address, or above 0 with an FTP auto-provisioning source. For example 2 with only
        // ftp_autoprovisioning set gives 3; 2 with neither gives 0.
        if (!(settings.autoProvisioning > 3 ||
            (settings.autoProvisioning > 1 && settings.ftpAddr.length()>0) ||
            (settings.autoProvisioning > 0 && settings.ftpAutoProvisioning.length()>0))
           )
          { settings.autoProvisioning = 0; }
        else
          { settings.autoProvisioning = 3; }
        // loadContacts becomes 4 when it is above 4, above 2 with an FTP address, or above 1 with
        // an FTP contacts source. Otherwise values above 1 drop to 1 while 0, 1 and negatives are
        // kept; for example 3 with no sources gives 1.
        if (!(settings.loadContacts > 4 ||
              (settings.loadContacts > 2 && settings.ftpAddr.length()>0) ||
              (settings.loadContacts > 1 && settings.ftpContacts.length()>0))
            )
          { if (settings.loadContacts>1) settings.loadContacts = 1; }
        else
          { settings.loadContacts = 4; }
        settings.applyLogLevel();
        // The phone's LoadSettings runs only after the logging, network and provisioning fields
        // are set.
        phone.LoadSettings();
        settings.ed137 = settings.getInt("ed137",settings.ed137);
        settings.applyEd137();
        settings.maxForwards = settings.getInt("maxforwards",settings.maxForwards);
        settings.defPtt = settings.getInt("defptt",settings.defPtt);
        settings.processMutedRtp = settings.getInt("processmutedrtp",settings.processMutedRtp);
        settings.pttId = settings.getInt("pttid",settings.pttId);
        settings.disconEd137RtpTimeout = settings.getInt("disconed137rtptimeout",settings.disconEd137RtpTimeout);
        settings.resetSettingsOnVersionChange = settings.getInt("resetsettingsonversionchange",settings.resetSettingsOnVersionChange);
        // A config file of another version restores defaults, with code 21, only when
        // resetsettingsonversionchange is above 1 and the loaded version lies between 1 and
        // 999999999.
        if (settings.resetSettingsOnVersionChange > 1 &&
            phone.loadedcfgfileversion!=settings.cfgFileVersion &&
            phone.loadedcfgfileversion >= 1 &&
            phone.loadedcfgfileversion <= 999999999) {
              // loaded config file has another version
              settings.restoreDefaults(false,21);
        }
        // With no loaded config file version (below 1), the default config is loaded, except in
        // headless runs.
        if (phone.loadedcfgfileversion < 1 && !AppSettings.isHeadless) {
           settings.loadDefaultConfig();
        }

        try {
          // initCount rises by one on every initialize. With trackSubscriptions on, every 101st
          // run, or more than 30 subscription failures, resets all subscription counters and
          // texts. The state becomes 6, the last index -1, the subscriber is reset when enabled,
          // and asynccfgsave gets its default. For example, runs 101 and 202 reset.
          settings.initCount++;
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
          // jbInit shares this try, so a throw in the subscription reset skips it; both failures
          // are logged as jbinit.
          phone.jbInit();
        } catch (Throwable ft) {
          settings.logError(1,"jbinit",ft);
        }
      }


  /**
   * Applies the configuration parameters to the settings and the GUI.
   */
  private void loadSettings()
  {
    // Reads the bulk of the settings keys. The early blocks each have their own try. From the API
    // and rewrite-rule keys on, one try covers the rest, so a throw there skips every later key. A
    // log level above 4 raises accountState to at least 1, shows jButton29 and hides label7.
    if (settings.logLevel > 4)
    {
      if (settings.accountState < 1) settings.accountState = 1;
      phone.jButton29.setEnabled(true);
      phone.jButton29.setVisible(true);
      phone.label7.setVisible(false);
    }
    try
    {
      // Below display level 3, label7 shows the formatted display text, or is hidden when there is
      // none.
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
      // Boolean.valueOf is true only for the text true, in any case, so any other value such as 1
      // or yes means not compact. The default depends on compactDefaultTrue. auto_call follows
      // compact unless noAutoRegister is set.
      if (settings != null && settings.compactDefaultTrue) phone.iscompact = Boolean.valueOf(settings.getString("compact", "true"));
      else phone.iscompact = Boolean.valueOf(settings.getString("compact", "false"));
      phone.auto_call = phone.iscompact;
      if (AppSettings.noAutoRegister) phone.auto_call = false;
    }
    catch(Throwable th) {}

    try
    {
      // The default here is preconfigServerAddress as it stands now. The preconfig_serveraddress
      // key is read only later in this method, so it cannot affect this value on the same run.
      AppSettings.serverAddress = settings.getString("serveraddress", AppSettings.preconfigServerAddress).trim();
      settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
      settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);
      settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
      // The cipher is derived from the key just read, so the two always change together.
      AppSettings.fastEncryptKey = settings.getString("fastencryptkey", AppSettings.fastEncryptKey);
      settings.fastEncryptCipher = AppSettings.toCipherKey(AppSettings.fastEncryptKey);
      // Hides the SIP username label and field when displaysipusername is off, and the display
      // name pair when displaydisplayname is off; nothing here shows them again.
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
    catch(Throwable th)
    {
      settings.logError(3, "cannot load displayauthname", th);
    }

    try
    {
      AppSettings.debugMode = settings.getBoolean("debug", AppSettings.debugMode);
      settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction", settings.allowHttpUserInteraction);

    }
    catch(Throwable th) {}

    try
    {
      // Registration. isRegisterEnabled gives a first answer, then literal values decide: false or
      // 0 turns it off and clears mustConnect; true or 2 turns it on, and 2 also sets mustConnect.
      // Any other text, including empty, falls through to deciding from the credentials.
      settings.startSipStack = settings.getInt("startsipstack", settings.startSipStack);
      String register = settings.getString("register", "");
      if (settings.isRegisterEnabled(register, false))
      {
        if (phone.auto_register < 1) phone.auto_register = 1;
        if (settings.autoRegister < 1) settings.autoRegister = 1;
      }
      else
      {
        phone.auto_register = 0;
        settings.autoRegister = 0;
      }
      if (register.equals("false") || register.equals("0"))
      {
        phone.auto_register = 0;
        settings.autoRegister = 0;
        settings.mustConnect = false;
      }
      else if (register.equals("true") || register.equals("2"))
      {
        if (phone.auto_register < 1) phone.auto_register = 1;
        if (settings.autoRegister < 1) settings.autoRegister = 1;
        if (register.equals("2")) settings.mustConnect = true;
      }
      else
      {
        // With no explicit register value, registerMode is reset and a username is searched for:
        // first in the phone's two name fields, then in keys in fixed order. The first non-empty
        // one found is used.
        settings.registerMode = 0;
        String username = phone.GetFieldUsername();
        if (username.length() < 1) username = phone.GetFieldAuthusername();
        if (username.length() < 1) username = settings.normalizeUser(settings.getString("username", username));
        if (username.length() < 1) username = settings.normalizeUser(settings.getString("t47r41", username).trim());
        if (username.length() < 1)
        {
          username = settings.normalizeUser(settings.getString("sipusername", username));
          if (username.length() < 1) username = settings.normalizeUser(settings.getString("authusername", username));
          if (username.length() < 1) username = settings.normalizeUser(settings.getString("sipuser", username));
          if (username.length() < 1) username = settings.getString("user", username);
          if (username.length() < 1) username = settings.getString("usr", username);
          if (username.length() < 1) username = settings.normalizeUser(settings.getString("callerid", username));
        }
        settings.lastIndex = -1;
        // The password is found the same way: password (default passwordDefault), then sippassword
        // and pwd, then f83bgg63sp and md5.
        String password = settings.normalizeUser(settings.getString("password", settings.passwordDefault));
        if (password.length() < 1)
        {
          password = settings.normalizeUser(settings.getString("sippassword", password).trim());
          if (password.length() < 1) password = settings.getString("pwd", password).trim();
        }
        if (password.length() < 1) password = settings.normalizeUser(settings.getString("f83bgg63sp", password).trim());
        if (password.length() < 1) password = settings.getString("md5", password);
        // Auto-register then follows. noAutoRegister turns values below 2 off. A username with a
        // non-empty authMode other than MD5AUTH turns it on, and so does a username and password
        // unless they are exactly the literals USERNAME and PASSWORD; otherwise values below 2 go
        // off. USERNAME with another password registers; USERNAME with PASSWORD does not. Values
        // of 2 or more survive the off cases.
        if (AppSettings.noAutoRegister)
        {
          if (phone.auto_register < 2) phone.auto_register = 0;
          if (settings.autoRegister < 2) settings.autoRegister = 0;
        }
        else if (username != null && settings.authMode != null && username.length() > 0 && settings.authMode.length() > 0 &&
          !username.equals("USERNAME") && !settings.authMode.equalsIgnoreCase("MD5AUTH"))
        {
          if (phone.auto_register < 1) phone.auto_register = 1;
          if (settings.autoRegister < 1) settings.autoRegister = 1;
        }
        else if (username != null && password != null && username.length() > 0 && password.length() > 0 &&
          (!username.equals("USERNAME") || !password.equals("PASSWORD")))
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
      // The phone's value is copied over settings.autoRegister, so where the two differed the
      // phone's value wins.
      settings.autoRegister = phone.auto_register;
      // As with compact, these switch on only for the text true.
      phone.auto_capabilityrequest = Boolean.valueOf(settings.getString("capabilityrequest", "false"));
      phone.auto_natkeepalive = Boolean.valueOf(settings.getString("natkeepalive", "false"));
    }
    catch(Throwable th) {}

    try
    {
      // From here one try covers all remaining keys of this method; a throw sets initState 3.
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
      // Rewrite rules start from loadRewriteRules and are then overridden by filters, numpxrewrite
      // and numrewriterules in turn; the last one present wins.
      settings.rewriteRules = settings.loadRewriteRules();
      settings.rewriteRules = settings.getString("filters", settings.rewriteRules).trim();
      settings.rewriteRules = settings.getString("numpxrewrite", settings.rewriteRules).trim();
      settings.rewriteRules = settings.getString("numrewriterules", settings.rewriteRules).trim();
      settings.numberRewriteRulesAdv = settings.getString("numrewriterulesadv", settings.numberRewriteRulesAdv).trim();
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
      settings.applyDefaults();
      // enablePresence is read only while below 3, so a value of 3 or more set elsewhere is kept,
      // and -1 becomes 1. With presence 1, a further key, enablepresencesip with a suffix built by
      // formatInt from stringFromCode, may override enablePresenceSip.
      if (AppSettings.enablePresence < 3) AppSettings.enablePresence
        = settings.getInt("enablepresence", AppSettings.enablePresence);
      if (AppSettings.enablePresence == -1) AppSettings.enablePresence = 1;
      settings.enablePresenceSip = settings.getInt("enablepresencesip", settings.enablePresenceSip);
      if (AppSettings.enablePresence == 1 || AppSettings.enablePresence == -1)
      {
        settings.enablePresenceSip = settings.getInt("enablepresencesip_" +
          settings.formatInt(settings.stringFromCode(75149)), settings.enablePresenceSip);
      }
      // Same rule for enableBlf: the key is read only while the value is below 3.
      if (AppSettings.enableBlf < 3) AppSettings.enableBlf = settings.getInt("enableblf", AppSettings.enableBlf);
      String systemUsername = settings.getString("systemusername", "").trim();
      // A system user name is taken only when non-empty, different from the current one and not
      // the literal USERNAME. It is also written back under its key.
      if (systemUsername.length() > 0 && !AppSettings.systemUsername.equals(systemUsername) && !systemUsername.equals("USERNAME"))
      {
        AppSettings.systemUsername = systemUsername;
        settings.setString("systemusername", AppSettings.systemUsername);
      }
      settings.jTime = settings.getString("jtime", settings.jTime);
      // jhour and jmin default to -1 on every load rather than to the current values, so an absent
      // key clears them. A job is scheduled only when jMin is 0 or more.
      settings.jHour = settings.getInt("jhour", -1);
      settings.jMin = settings.getInt("jmin", -1);
      if (settings.jMin >= 0) settings.scheduleJob();
      AppSettings.packageName = settings.getString("packagename", AppSettings.packageName).trim();
      AppSettings.fcmClientId = settings.getString("fcmclientid", AppSettings.fcmClientId).trim();
      AppSettings.fcmGateway = settings.getString("fcmgateway", AppSettings.fcmGateway).trim();
      // pushSupportLevel is only loaded while it still holds -5. Any other value already set is kept.
      if (AppSettings.pushSupportLevel == -5)
      {
        AppSettings.pushSupportLevel = settings.getInt("lasthasfcm", AppSettings.pushSupportLevel);
      }
      // The push setting is applied, with code 7, when push is allowed or not blocked.
      if (settings.pushAllowed || !settings.pushBlocked)
      {
        settings.setPushSetting(settings.getInt("pushnotifications",
          AppSettings.pushNotificationsDefault), 7);
      }
      // brandname is read after brandnamestr and wins.
      AppSettings.brandName = settings.getString("brandnamestr", AppSettings.brandName).trim();
      AppSettings.brandName = settings.getString("brandname", AppSettings.brandName).trim();
      AppSettings.licenseId = settings.getString("licenseid", AppSettings.licenseId).trim();
      AppSettings.tunnelServerAddress = settings.getString("tunnelserveraddress", AppSettings.tunnelServerAddress).trim();
      AppSettings.preconfigServerAddress = settings.getString("preconfig_serveraddress", AppSettings.preconfigServerAddress).trim();
      settings.opusExt = settings.getString("opusext", settings.opusExt).trim();
      // Where the native libraries come from: the download switches, the cache and the servers.
      settings.downloadServer = settings.getString("downloadserver", settings.downloadServer).trim();
      settings.useDownloadServer = settings.getInt("usedownloadserver", settings.useDownloadServer);
      settings.cacheDir = settings.getString("cachedir", settings.cacheDir).trim();
      settings.libUrl = settings.getString("liburl", settings.libUrl).trim();
      settings.loadNativeFromWeb = settings.getString("loadnativefromweb", settings.loadNativeFromWeb).trim();
      settings.webcamPath = settings.getString("webcampath", settings.webcamPath).trim();
      settings.dropDuplicatePackets = settings.getInt("dropduplicatepackets", settings.dropDuplicatePackets);
      // lastpresence applies only when non-empty. invisible, in any case, records the
      // invisible-since time; any other presence resets it to 0.
      String presence = settings.getString("lastpresence", settings.lastPresence);
      if (presence.length() > 0)
      {
        settings.lastPresence = presence;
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
      // Each payload key applies only when present. Its number is stored and passed to
      // setPayloadType together with a fixed negative code for that field. An absent key leaves
      // both the field and the payload table as they are.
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
      // opusallpayload above 0 sets all four opus payload fields to one number, over any values
      // read just above. setPayloadType is not called for them here.
      int number = settings.getInt("opusallpayload", 0);
      if (number > 0)
      {
        settings.opusPayload = number;
        settings.opusWbPayload = number;
        settings.opusUwbPayload = number;
        settings.opusSwbPayload = number;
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
      // sipProto always ends with a colon when set: sips becomes sips:, while sips: stays as it
      // is.
      if (AppSettings.sipProto.length() > 0 && AppSettings.sipProto.charAt(AppSettings.sipProto.length() - 1) != ':')
        AppSettings.sipProto = AppSettings.sipProto + ":";
      // The ims3gpp value is read, and applyIms3gpp called, only when either spelling is present;
      // ims3gpp is read after ims3gp and wins.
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
      // With IMS SMS on, negative chat-composing and offline-chat values become 0 before their own
      // keys are read, so explicit keys still win.
      if (AppSettings.ims3gppSms > 0 && AppSettings.sendChatIsComposing < 0) AppSettings.sendChatIsComposing = 0;
      if (AppSettings.ims3gppSms > 0 && AppSettings.offlineChat < 0) AppSettings.offlineChat = 0;
      AppSettings.sendChatIsComposing = settings.getInt("sendchatiscomposing", AppSettings.sendChatIsComposing);
      // enable_3pcc wins over 3pcc. Values above 1 drop to 1 below app version 40, and the warning
      // is logged only when the 3pcc key itself is set.
      AppSettings.threePcc = settings.getInt("3pcc", AppSettings.threePcc);
      AppSettings.threePcc = settings.getInt("enable_3pcc", AppSettings.threePcc);
      if (AppSettings.threePcc > 1 && AppSettings.appVersion < 40)
      {
        AppSettings.threePcc = 1;
        if (settings.getString("3pcc", "").length() > 0)
          settings.logWarning("WARNING, 3PCC " + settings.statusTag);
      }
      settings.tlsVersion = settings.getString("tlsversion", settings.tlsVersion).trim();
      // Transport: itransport, then transport, give the raw setting, which is stored even when
      // negative. The working mode falls back to transportFallback, then the current
      // transportMode, then 0, so it never ends negative. Mode 2 below app version 40 drops to 1
      // with a warning.
      int mode = settings.getInt("itransport", settings.transportSetting);
      mode = settings.getInt("transport", mode);
      settings.transportSetting = mode;
      if (mode < 0) mode = settings.transportFallback;
      if (mode < 0) mode = settings.transportMode;
      if (mode < 0) mode = 0;
      settings.transportMode = mode;
      if (settings.transportMode == 2 && AppSettings.appVersion < 40)
      {
        settings.transportMode = 1;
        settings.logWarning("WARNING, TLS " + settings.statusTag);
      }
      // A transport name, matched ignoring case, overrides both fields: udp 0, tcp 1, tls 2 (or 1
      // with a warning below app version 40) and http 2. Other text leaves the numeric result.
      String transportName = settings.getString("transport", "");
      if (transportName.equalsIgnoreCase("udp")) settings.transportSetting = settings.transportMode = 0;
      else if (transportName.equalsIgnoreCase("tcp")) settings.transportSetting = settings.transportMode = 1;
      else if (transportName.equalsIgnoreCase("tls"))
      {
        if (AppSettings.appVersion >= 40) settings.transportSetting = settings.transportMode = 2;
        else
        {
          settings.transportSetting = settings.transportMode = 1;
          settings.logWarning("WARNING, TLS " + settings.statusTag);
        }
      }
      else if (transportName.equalsIgnoreCase("http")) settings.transportSetting = settings.transportMode = 2;
      // mediaencryption wins over mediaenc; mediaEncCopy keeps the value read here.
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
      AppSettings.autoProvisioningMode = settings.getInt("autoprovisioning", AppSettings.autoProvisioningMode);
      // showServerInput 1 is resolved here: 0 when a server input text exists, else 2.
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
      // ssidMatched is set to 1 only when ssidcode matches a non-empty expected code, ignoring
      // case; a mismatch leaves it unchanged.
      if (AppSettings.ssidCodeValue.length() > 0)
      {
        String ssidCode = settings.getString("ssidcode", "").trim();
        if (ssidCode.equalsIgnoreCase(AppSettings.ssidCodeValue))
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
      // With no direct server address, serveraddressfirst is used, trimmed.
      if (AppSettings.directServerAddress.length() < 1)
        AppSettings.directServerAddress = settings.getString("serveraddressfirst", "").trim();
      settings.audioDeviceIn = settings.getString("audiodevicein", settings.audioDeviceIn).trim();
      settings.audioDeviceOut = settings.getString("audiodeviceout", settings.audioDeviceOut).trim();
      settings.audioDeviceRing = settings.getString("audiodevicering", settings.audioDeviceRing).trim();
      settings.profileStatusText = settings.getString("profilestatustext", settings.profileStatusText).trim();
      settings.changeCodecForConf = settings.getInt("changecodecforconf", settings.changeCodecForConf);
      settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange",settings.allowRuntimeCodecChange);

      // NAT types 3, 4 and 5 without a direct server switch to NAT mode 2 and turn STUN off unless
      // useStun is 5 or more. The STUN keys read next can turn it back on.
      if ((settings.getNatType() == 3 || settings.getNatType() == 4 || settings.getNatType() == 5)
        && AppSettings.directServerAddress.length() < 1)
      {
        settings.natMode = 2;
        if (AppSettings.useStun < 5) AppSettings.useStun = 0;
      }
      // use_rport wins over userport.
      settings.userPort = settings.getInt("userport", settings.userPort);
      settings.userPort = settings.getInt("use_rport", settings.userPort);
      // Four STUN aliases, and the last one present wins. Values above 5 become 2, so usestun 7
      // gives 2.
      AppSettings.useStun = settings.getInt("usestun", AppSettings.useStun);
      AppSettings.useStun = settings.getInt("use_stun", AppSettings.useStun);
      AppSettings.useStun = settings.getInt("use_fast_stun", AppSettings.useStun);
      AppSettings.useStun = settings.getInt("fast_stun", AppSettings.useStun);
      if (AppSettings.useStun > 5) AppSettings.useStun = 2;
      // number is reused here as a scratch value. The phone's own parameters, defaulting to 1, can
      // switch RTP STUN off. The rtpstun keys read right after still override that.
      number = 1;
      number = phone.getParameter("usestun", number);
      number = phone.getParameter("use_stun", number);
      number = phone.getParameter("use_fast_stun", number);
      number = phone.getParameter("fast_stun", number);
      if (number < 1)
      {
        AppSettings.rtpStun = 0;
      }
      AppSettings.rtpStun = settings.getInt("rtpstun", AppSettings.rtpStun);
      AppSettings.rtpStun = settings.getInt("use_rtpstun", AppSettings.rtpStun);
      if (AppSettings.rtpStun == 0 && AppSettings.p2pRtp < 2)
      {
      }
      // RTP STUN 1 is turned to -1 when the address from stringFromCode is a LAN address.
      // Otherwise, it is turned to -1 when a second such address lies in the same subnet as its
      // resolved host. Any other rtpStun value is left alone.
      if (AppSettings.rtpStun == 1)
      {
        if (settings.isLanAddress(settings.stringFromCode(45562)))
        {
          AppSettings.rtpStun = -1;
          if (settings.logLevel >= 5) settings.log(5, "EVENT, turn off rtp stun on lan a " + settings.stringFromCode(45562));
        }
        else
        {
          if (settings.isSameSubnet(settings.getSubnet(settings.resolveHost(settings.stringFromCode(45563))),
            settings.stringFromCode(45563)))
          {
            AppSettings.rtpStun = -1;
            if (settings.logLevel >= 5) settings.log(5, "EVENT, turn off rtp stun on same subnet a "
                + settings.getSubnet(settings.resolveHost(settings.stringFromCode(45563)))
              + " " + settings.stringFromCode(45563));
          }
        }
      }
      settings.dnsRecordTimeout = settings.getInt("dnsrecordtimeout", settings.dnsRecordTimeout);
      // use_fast_ice, read last, wins over fast_ice and p2prtp.
      AppSettings.p2pSignaling = settings.getInt("p2psignaling", AppSettings.p2pSignaling);
      AppSettings.p2pRtp = settings.getInt("p2prtp", AppSettings.p2pRtp);
      AppSettings.p2pRtp = settings.getInt("fast_ice", AppSettings.p2pRtp);
      AppSettings.p2pRtp = settings.getInt("use_fast_ice", AppSettings.p2pRtp);
      AppSettings.p2pRtpEncrypt = settings.getInt("p2prtpencryt", AppSettings.p2pRtpEncrypt);
      if (AppSettings.p2pRtp < 1)
      {
        settings.log(5, "EVENT, not using p2prtp");
      }
      settings.aqTest = settings.getInt("aqtest", settings.aqTest);
      // aqtest above 0 turns both p2p RTP and STUN off, whatever their keys said.
      if (settings.aqTest > 0)
      {
        AppSettings.p2pRtp = 0;
        AppSettings.useStun = 0;
      }
      settings.waitForStun = settings.getInt("waitforstun", settings.waitForStun);
      settings.waitForMediaEnc = settings.getInt("waitformediaench", settings.waitForMediaEnc);
      AppSettings.enableMediaEnc = settings.getInt("enablemediaench", AppSettings.enableMediaEnc);
      // Media encryption disabled turns native audio off. The usenativeaudio key read later in
      // this method can still turn it on again.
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
      // Both the "opus" and "opuswb" spellings set wideCodec3 (opus at 16 kHz); wideCodec4 and 5 are
      // opus at 24 and 48 kHz, wideCodec6 and 7 G.722.1 at 16 and 32 kHz.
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
      settings.wideCodec3 = settings.getInt("opus", settings.wideCodec3);
      settings.wideCodec3 = settings.getInt("useopus", settings.wideCodec3);
      settings.wideCodec3 = settings.getInt("use_opus", settings.wideCodec3);
      settings.wideCodec3 = settings.getInt("opuswb", settings.wideCodec3);
      settings.wideCodec3 = settings.getInt("useopuswb", settings.wideCodec3);
      settings.wideCodec3 = settings.getInt("use_opuswb", settings.wideCodec3);
      settings.wideCodec5 = settings.getInt("opusuwb", settings.wideCodec5);
      settings.wideCodec5 = settings.getInt("useopusuwb", settings.wideCodec5);
      settings.wideCodec5 = settings.getInt("use_opusuwb", settings.wideCodec5);
      settings.wideCodec4 = settings.getInt("opusswb", settings.wideCodec4);
      settings.wideCodec4 = settings.getInt("useopusswb", settings.wideCodec4);
      settings.wideCodec4 = settings.getInt("use_opusswb", settings.wideCodec4);
      settings.wideCodec6 = settings.getInt("g7221", settings.wideCodec6);
      settings.wideCodec6 = settings.getInt("g.722.1", settings.wideCodec6);
      settings.wideCodec6 = settings.getInt("useg7221", settings.wideCodec6);
      settings.wideCodec6 = settings.getInt("use_g7221", settings.wideCodec6);
      settings.wideCodec7 = settings.getInt("g7221uwb", settings.wideCodec7);
      settings.wideCodec7 = settings.getInt("useg7221uwb", settings.wideCodec7);
      settings.wideCodec7 = settings.getInt("use_g7221uwb", settings.wideCodec7);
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
      settings.detectLanPeers = settings.getInt("detectlanpeers", settings.detectLanPeers);
      settings.disableWbOnMac = settings.getInt("disablewbonmac", settings.disableWbOnMac);
      settings.releaseAfterWidebandCheck = settings.getBoolean("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
      settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
      settings.callRetryOnReject = settings.getInt("callretryonreject", settings.callRetryOnReject);
      settings.canLoadG729 = settings.getInt("canloadg729", settings.canLoadG729);
      settings.canLoadGsm = settings.getInt("canloadgsm", settings.canLoadGsm);
      AppSettings.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec", AppSettings.alwaysAllowLowCodec);
      // alwaysAllowLowCodec 1 is cleared when any of the listed codec keys is set at all, whatever
      // its value.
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
      // redialonfail defaults to 2, which changes nothing. 0 caps allowRecall at 1 and 1 raises it
      // to at least 3. An allowrecall key, read next, wins over both.
      mode = settings.getInt("redialonfail", 2);
      if (mode == 0)
      {
         if (settings.allowRecall > 1) settings.allowRecall = 1;
      }
      else if (mode == 1)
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
      // Streaming keys are read only at streaming level 1 or above. Below it, setting any of three
      // of them only logs a warning. sendmedia_atype wins over sendmedia_type, and sendmedia_line
      // over sendmediaout_line.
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
      // These two account lists are read only above app version 30.
      if (AppSettings.appVersion > 30)
      {
        settings.extraRegisterAccounts = settings.getString("extraregisteraccounts", settings.extraRegisterAccounts);
        settings.oldFcmAccounts = settings.getString("oldfcmaccounts", settings.oldFcmAccounts);
      }
      settings.acceptSrvExpire = settings.getInt("acceptsrvexpire", settings.acceptSrvExpire);
      settings.registerInterval = settings.getLong("registerinterval", settings.registerInterval);
      settings.actualRegisterExpiresVal = settings.getLong("actualregisterexpires_val", settings.actualRegisterExpiresVal);
      // The expiry divisor is parsed only when its key is present, with 2.0 passed as the
      // fallback.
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
      // maxlineex, read last, wins over maxlinesex.
      settings.maxLinesEx = settings.getInt("maxlinesex", settings.maxLinesEx);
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
      // usecommdevice also chooses focusAudio: 0 gives 1, 1 gives 2, and other values leave it.
      // The focusaudio key read later wins.
      number = settings.getInt("usecommdevice", AppSettings.useCommDevice);
      AppSettings.useCommDevice = number;
      if (number == 0) settings.focusAudio = 1;
      else if (number == 1) settings.focusAudio = 2;

      // A negative disableSameCall is derived from the call-type flags, and the first match wins.
      // Direct or proxy calls give 1; multi-line, no auto-register or single-line give 0;
      // same-call A or B give 1. With no match it stays negative. The key read next wins over all
      // of these.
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
      // Voice recording is switched off, with a warning, below app version 30 or without the
      // recording option.
      if (settings.voiceRecording > 0 && (AppSettings.appVersion < 30 || AppSettings.voiceRecOption < 1))
      {
        settings.voiceRecording = 0;
        settings.logWarning("WARNING,voice record " + settings.statusTag);
      }
      // Tracks the last explicitly set recording value under lastepvoicerecording. When the key is
      // present, the current value is stored if it differs. Without it, the stored value is loaded
      // and, when it is below 1 and different, replaced by the current one. For example: no key,
      // stored 0, current 1 stores 1.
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
        settings.lastEpVoiceRecording = settings.getInt("lastepvoicerecording", settings.lastEpVoiceRecording);
        if (settings.lastEpVoiceRecording < 1 && settings.lastEpVoiceRecording != settings.voiceRecording)
        {
          settings.lastEpVoiceRecording = settings.voiceRecording;
          settings.putInt("lastepvoicerecording", settings.lastEpVoiceRecording);
        }
      }
      settings.keepRecFiles = settings.getInt("keeprecfiles", settings.keepRecFiles);
      // On Android a present androidvoicerecording sets recording to 1 or 0, over the checks
      // above.
      if (AppSettings.isAndroid && settings.getString("androidvoicerecording", "").length() > 0)
      {
        if (settings.getBoolean("androidvoicerecording", false)) settings.voiceRecording = 1;
        else settings.voiceRecording = 0;
      }
      String voiceRecUpload = settings.getString("voicerecupload", "").trim();
      // A non-empty voicerecupload is passed to uploadVoiceRec while loading.
      if (voiceRecUpload.length() > 0) settings.uploadVoiceRec(voiceRecUpload);
      settings.voiceRecFormat = settings.getInt("voicerecformat", settings.voiceRecFormat);
      settings.syncVoiceRec = settings.getInt("syncvoicerec", settings.syncVoiceRec);
      settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff", settings.maxVoiceRecDiff);
      // Synchronised recording needs enableAudioStreams 3 or more; below that it is turned off.
      if (settings.enableAudioStreams < 3) settings.syncVoiceRec = 0;
      settings.voiceRecordingBuff = settings.getInt("voicerecordingbuff", settings.voiceRecordingBuff);
      settings.voiceRecFileName = settings.getInt("voicerecfilename", settings.voiceRecFileName);
      settings.voiceRecordingUploadSec = settings.getInt("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
      // uploadretry wins over ftpretry.
      settings.uploadRetryMode = settings.getInt("ftpretry", settings.uploadRetryMode);
      settings.uploadRetryMode = settings.getInt("uploadretry", settings.uploadRetryMode);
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
      // ppPhone above 0 fixes mode 3 and level 2, and turns negative portKnock and handleFeKey
      // into 1. Their keys are read afterwards and win.
      if (AppSettings.ppPhone > 0)
      {
        AppSettings.ppPhoneMode = 3;
        AppSettings.ppPhoneLevel = 2;
        if (AppSettings.portKnock < 0) AppSettings.portKnock = 1;
        if (AppSettings.handleFeKey < 0) AppSettings.handleFeKey = 1;
      }
      AppSettings.portKnock = settings.getInt("portknock", AppSettings.portKnock);
      AppSettings.handleFeKey = settings.getInt("handlefekey", AppSettings.handleFeKey);
      phone.PutToDebugLog(5, "EVENT, ppphone is " + AppSettings.intToString(AppSettings.ppPhone) + "/"
          + AppSettings.intToString(AppSettings.portKnock) + "/" + AppSettings.intToString(AppSettings.handleFeKey));

      settings.checkSubscriptionState = settings.getInt("checksubscriptionstate", settings.checkSubscriptionState);
      settings.ackForAuthRequest = settings.getInt("ackforauthrequest", settings.ackForAuthRequest);
      settings.timer = settings.getLong("timer", settings.timer);
      settings.timer2 = settings.getLong("timer2", settings.timer2);
      settings.timer3 = settings.getLong("timer3", settings.timer3);
      // Timer guards: timer and timer3 below 1 become 10, and timer2 outside 1 to 1000 becomes 10.
      // Any timer2 other than 10 sets the idle timeout to 12000 ms per unit, so 5 gives 60000. The
      // idletimeut key read later can still replace it.
      if (settings.timer < 1) settings.timer = 10;
      if (settings.timer3 < 1) settings.timer3 = 10;
      if (settings.timer2 < 1 || settings.timer2 > 1000) settings.timer2 = 10;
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
      // charset_sip wins over charset.
      AppSettings.charset = settings.getString("charset", AppSettings.charset);
      AppSettings.charset = settings.getString("charset_sip", AppSettings.charset);
      AppSettings.charsetBytes = settings.getString("charset_bytes", AppSettings.charsetBytes);
      AppSettings.charsetMedia = settings.getString("charset_media", AppSettings.charsetMedia);
      // An unsupported charset falls back to UTF-8, or to ISO-8859-1 when UTF-8 itself was named,
      // and to empty if that fails too; an unknown name thus becomes UTF-8. Charset.isSupported
      // throws for names that are not legal charset names. That is caught and logged, and the
      // value stays unchanged.
      if (AppSettings.charset.length() > 0)
      {
        try
        {
          if (!Charset.isSupported(AppSettings.charset))
          {
            if (!AppSettings.charset.equalsIgnoreCase("UTF-8")) AppSettings.charset = "UTF-8";
            else AppSettings.charset = "ISO-8859-1";
            if (!Charset.isSupported(AppSettings.charset)) AppSettings.charset = "";
          }
        }
        catch(Throwable th)
        {
          settings.logError(5, "phone.charset_sip not supported", th);
        }
      }
      // Same fallback chain for the byte charset.
      if (AppSettings.charsetBytes.length() > 0)
      {
        try
        {
          if (!Charset.isSupported(AppSettings.charsetBytes))
          {
            if (!AppSettings.charsetBytes.equalsIgnoreCase("UTF-8")) AppSettings.charsetBytes = "UTF-8";
            else AppSettings.charsetBytes = "ISO-8859-1";
            if (!Charset.isSupported(AppSettings.charsetBytes)) AppSettings.charsetBytes = "";
          }
        }
        catch(Throwable th)
        {
          settings.logError(5, "phone.charset_bytes not supported", th);
        }
      }
      // focusaudio, read here, wins over the value usecommdevice chose above.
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
      // Only the values 741 and 914 trigger a phone API call, one each; any other value, including
      // the default 0, does nothing.
      number = settings.getInt("adbtlc", 0);
      if (number == 741)
      {
        phone.API_SetBChange();
      }
      else if (number == 914)
      {
        phone.API_SetAChange();
      }
      // Voicemail is forced off below app version 30, after its key has been read.
      if (AppSettings.appVersion < 30) settings.voiceMail = 0;
      AppSettings.voiceMailNum = settings.getString("voicemailnum", AppSettings.voiceMailNum);
      settings.mustConnect = settings.getBoolean("mustconnect", settings.mustConnect);
      settings.preferUserSettings = settings.getBoolean("preferusersettings", settings.preferUserSettings);
      settings.hasHold = settings.getBoolean("hashold", settings.hasHold);
      settings.hasMute = settings.getBoolean("hasmute", settings.hasMute);
      settings.checkSrvRecords = settings.getInt("checksrvrecords", settings.checkSrvRecords);
      settings.checkMultiARecords = settings.getInt("checkmultiarecords", settings.checkMultiARecords);
      settings.srvCanFailOver = settings.getInt("dnscanfailower", settings.srvCanFailOver);
      settings.srvCanFailOver = settings.getInt("srvcanfailower", settings.srvCanFailOver);
      settings.srvAllWeight = settings.getInt("srvallweight", settings.srvAllWeight);
      settings.hasRedial = settings.getBoolean("hasredial", settings.hasRedial);
      settings.refreshMixers = settings.getInt("refreshmixers", settings.refreshMixers);
      settings.mediaOpenRst = settings.getInt("mediaopenrst", settings.mediaOpenRst);
      settings.mediaOpenTimeout = settings.getLong("mediaopentimeout", settings.mediaOpenTimeout);
      settings.useAudioDevicePlayback = settings.getBoolean("useaudiodeviceplayback", settings.useAudioDevicePlayback);

      // checkmicrophone 2 forces device recording on and -1 forces it off. An explicit
      // useaudiodevicerecord then wins. true or false adjusts checkMicrophone to match. The texts
      // -1 to 2 set both fields from the table below. Other text only sets the boolean.
      settings.checkMicrophone = settings.getInt("checkmicrophone", settings.checkMicrophone);
      if (settings.checkMicrophone == 2) settings.useAudioDeviceRecord = true;
      else if (settings.checkMicrophone == -1) settings.useAudioDeviceRecord = false;

      if (settings.getString("useaudiodevicerecord", "").length() > 0)
      {
        settings.useAudioDeviceRecord = settings.getBoolean("useaudiodevicerecord", settings.useAudioDeviceRecord);
        String deviceRecord = settings.getString("useaudiodevicerecord", "");
        if (deviceRecord.equalsIgnoreCase("false") || deviceRecord.equalsIgnoreCase("true"))
        {
          if (settings.useAudioDeviceRecord && settings.checkMicrophone == -1) settings.checkMicrophone = 0;
          else if (!settings.useAudioDeviceRecord && settings.checkMicrophone == 2) settings.checkMicrophone = 1;
        }
        else if (deviceRecord.equals("-1") || deviceRecord.equals("0") || deviceRecord.equals("1") || deviceRecord.equals("2"))
        {
          // parseSwitch gets -2 as fallback, which matches no case, so the fields keep the values
          // set just above.
          final int dev = AppSettings.parseSwitch(deviceRecord, -2);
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
      if (settings.nextCallId.length() > 0) settings.setString("nextcallid", "");
      settings.ringCode = settings.getInt("ringcode", settings.ringCode);
      AppSettings.sendSessionProgress = settings.getInt("sendsessionprogress", AppSettings.sendSessionProgress);
      settings.discCode = settings.getInt("disccode", settings.discCode);
      settings.disableLocalhostQuery = settings.getInt("disablelocalhostquery", settings.disableLocalhostQuery);
      settings.userRejectDiscCode = settings.getInt("userrejectdisccode", settings.userRejectDiscCode);
      settings.autoRejectDiscCode = settings.getInt("autorejectdisccode", settings.autoRejectDiscCode);
      settings.blockRejectCode = settings.getInt("blockrejectcode", settings.blockRejectCode);
      settings.keepAliveIval = settings.getLong("keepaliveival", settings.keepAliveIval);
      // sipkeepalive false turns SIP keep-alive off, whatever keepaliveival said.
      if (!settings.getBoolean("sipkeepalive", true))
        settings.keepAliveIval = 0;
      settings.rtpKeepAliveIval = settings.getLong("rtpkeepaliveival", settings.rtpKeepAliveIval);
      settings.rtpKeepAliveMultiplier = settings.getLong("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);
      settings.keepAliveType = settings.getInt("keepalivetype", settings.keepAliveType);
      settings.reconnectOnNoKeepAlive = settings.getInt("reconnectonnokeepalive", settings.reconnectOnNoKeepAlive);
      settings.presenceExpire = settings.getLong("presenceexpiresec", settings.presenceExpire);
      settings.presenceExpire = settings.getLong("presenceexpire", settings.presenceExpire);
      // ringtimeout, read last, wins over the ringtimeot spelling.
      settings.ringTimeout = settings.getLong("ringtimeot", settings.ringTimeout);
      settings.ringTimeout = settings.getLong("ringtimeout", settings.ringTimeout);
      settings.callTimeout = settings.getLong("calltimeout", settings.callTimeout);
      // A call timeout below 1 means 18 hours: 18 * 60 * 60000 = 64800000 ms, which fits in an
      // int.
      if (settings.callTimeout < 1) settings.callTimeoutMillis = 18 * 60 * 60000;
      else settings.callTimeoutMillis = settings.callTimeout;
      settings.idleTimeout = settings.getLong("idletimeut", settings.idleTimeout);
      // Four aliases for the incoming-call popup; incomingcallpopup, read last, wins.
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

      // A non-empty messagedlg shows a modal dialog, which blocks loading until the user closes
      // it.
      String message = settings.getString("messagedlg", "");
      if (message.length() > 0)
      {
        JOptionPane.showMessageDialog(null, message, "Quarivia -Message", JOptionPane.PLAIN_MESSAGE);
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
      // vadStat 1 is raised to 2 when latency is above 1500. vadStat above 1 then raises vad to 4
      // unless it is 1 or already 4 or more. alwaysvad and vad are read afterwards and win.
      if (settings.vadStat == 1 && settings.getLatency() > 1500)
      {
        settings.vadStat = 2;
      }
      if (settings.vadStat > 1)
      {
        if (settings.vad < 4 && settings.vad != 1) settings.vad = 4;
      }
      // vad wins over alwaysvad, and both win over the raise to 4 above.
      settings.vad = settings.getInt("alwaysvad", settings.vad);
      settings.vad = settings.getInt("vad", settings.vad);
      settings.forceVad = settings.getInt("forcevad", settings.forceVad);
      settings.vadByLine = settings.getInt("vadbyline", settings.vadByLine);

      settings.proximitySensor = settings.getInt("proximitysensor", settings.proximitySensor);
      settings.plc = settings.getBoolean("plc", settings.plc);
      settings.aec = settings.getInt("aec", settings.aec);
      // aec2 defaults to 1. Below 1 it turns fast AEC off. Above 1 it sets fast AEC to 2, and
      // above 2 it also sets aecVolume 2. At exactly 1, fast AEC becomes 2 only when aec is above
      // 2.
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

      // Fast mode 1 with AEC on but no AEC filter is moved to 2. With AEC off, a fast mode of 1 is
      // cleared a few reads further on.
      if (settings.aecFast == 1 && settings.aec > 0 && !settings.hasAecFilter())
      {
        settings.aecFast = 2;
      }
      // aec_fast and aec_volume win over the values derived from aec2, but a fast mode of 1 with
      // aec below 1 is still cleared next.
      settings.aecFast = settings.getInt("aec_fast", settings.aecFast);
      settings.aecVolume = settings.getInt("aec_volume", settings.aecVolume);
      settings.aecVolumeChange = settings.getInt("aecvolumechange", settings.aecVolumeChange);
      if (settings.aec < 1 && settings.aecFast == 1)
      {
        settings.aecFast = 0;
      }
      settings.denoise = settings.getInt("denoise", settings.denoise);
      settings.silenceSuppress = settings.getInt("silencesupress", settings.silenceSuppress);
      // silencesupress -1 means automatic: off, unless latency is above 1000 with no packet loss
      // and the force value is not 0. The force value used is the one from before its key is read
      // below.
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
      // silencesupressforce 0 or 1 pins silence suppression off or on; other values leave it.
      settings.silenceSuppressForce = settings.getInt("silencesupressforce", settings.silenceSuppressForce);
      if (settings.silenceSuppressForce == 0) settings.silenceSuppress = 0;
      else if (settings.silenceSuppressForce == 1) settings.silenceSuppress = 1;
      // Latency above 2000 raises the automatic AEC level to at least 3.
      if (AppSettings.autoAecLevel < 3 && settings.getLatency() > 2000)
        AppSettings.autoAecLevel = 3;
      settings.agc = settings.getInt("agc", settings.agc);
      settings.denoise = settings.getInt("denoise", settings.denoise);
      settings.silenceSuppressFast = settings.getInt("silencesupress_fast", settings.silenceSuppress);
      settings.agc = settings.getInt("agc", settings.agc);
      settings.agcFast = settings.getInt("agc_fast", settings.agcFast);
      // Without an AEC filter, aec below 3 turns AEC, denoise, silence suppression and AGC all
      // off, over their keys.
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
      // displayvolumecontrols false hides the volume controls, and true ensures at least level 1;
      // other text leaves hasvolume.
      String sVolCtrls = settings.getString("displayvolumecontrols", "");
      if (sVolCtrls.equalsIgnoreCase("false"))
      {
        settings.hasVolume = 0;
      }
      else if (sVolCtrls.equalsIgnoreCase("true"))
      {
        if (settings.hasVolume < 1) settings.hasVolume = 1;
      }

      // Both keys default to -2, meaning absent. textmessaging of -1 or more is used as is.
      // Otherwise haschat maps 0, 1, 2, 3 and 4 to 0, 3, 5, 6 and -1, so haschat 2 alone gives 5.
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
      // A negative displayChat is resolved: 1 when the default says so, else 0 without a GUI, with
      // chat hidden or on Android. In all other cases it stays negative.
      AppSettings.displayChat = settings.getInt("displaychat", AppSettings.displayChat);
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
      // applyEncryption runs only for an encryption series above 1.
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
      // With automatic config saving off, jCheckBox1 is hidden.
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
      // The older autoaccept key counts only when enableautoaccept is absent: true gives 3,
      // anything else gives 1.
      if (settings.getString("autoaccept", "").length() > 0 &&
        settings.getString("enableautoaccept", "").length() < 1)
      {
        if (settings.getBoolean("autoaccept", false)) settings.enableAutoAccept = 3;
        else settings.enableAutoAccept = 1;
      }

      settings.autoAcceptDelay = settings.getInt("autoacceptdelay", settings.autoAcceptDelay);
      // autoacceptheader, read after autoacceptsipheader, wins; both are lower-cased with
      // AppSettings.locale.
      settings.autoAcceptSipHeader = settings.getString("autoacceptsipheader",
        settings.autoAcceptSipHeader).toLowerCase(AppSettings.locale);
      settings.autoAcceptSipHeader = settings.getString("autoacceptheader",
        settings.autoAcceptSipHeader).toLowerCase(AppSettings.locale);
      settings.autoIgnore = settings.getInt("autoignore", settings.autoIgnore);

      settings.checkNativeCall = settings.getInt("checknativecall", settings.checkNativeCall);
      AppSettings.nativeCallIntegration = settings.getInt("nativecallintegration", AppSettings.nativeCallIntegration);
      settings.hideAutoCalls = settings.getInt("hideautocalls", settings.hideAutoCalls);
      settings.hideAutoCalls = settings.getInt("hideautocall", settings.hideAutoCalls);

      // usenativeaudio can turn native audio back on after enablemediaench turned it off above.
      settings.useNativeAudio = settings.getInt("usenativeaudio", settings.useNativeAudio);
      settings.preInitWinAudio = settings.getInt("preinitwinaudio", settings.preInitWinAudio);
      AppSettings.checkVolumeSettings = settings.getInt("checkvolumesettings", AppSettings.checkVolumeSettings);
      AppSettings.separateChatDiag = settings.getInt("separatechatdiag", AppSettings.separateChatDiag);
      AppSettings.notifyChatId = settings.getInt("nitifychatid", AppSettings.notifyChatId);
      AppSettings.notifyChatId = settings.getInt("notifychatid", AppSettings.notifyChatId);

      settings.rejectOnPhoneBusy = settings.getInt("rejectonphonebusy", settings.rejectOnPhoneBusy);
      // A present rejectonvoipbusy decides rejectOnBusy: 0 means true and other values false,
      // while 3 chooses by latency, 0 below 770. So latency 500 with 3 gives true. rejectonbusy,
      // read below, wins.
      if (settings.getString("rejectonvoipbusy", "").length() > 0)
      {
        int rejectOnVoipBusy = settings.getInt("rejectonvoipbusy", 3);
        if (rejectOnVoipBusy == 3)
        {
          if (settings.getLatency() < 770) rejectOnVoipBusy = 0;
          else rejectOnVoipBusy = 1;
        }
        if (rejectOnVoipBusy == 0) settings.rejectOnBusy = true;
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

      // autoanswer_forward picks a forwarding mode; absent, -1 and values above 5 change nothing.
      // 0 means no forwarding with accept 1. 1 means forward on auto-answer with accept 3. 2
      // forwards always, to the first set of the busy, fallback or no-answer targets. 3 uses
      // fallback forwarding, taking the always or busy target. 4 and 5 set auto-ignore 1 or 2.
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
      // xdidchange counts down by one per load and is written back. A stored 3 becomes 2 now and
      // reaches 0 after two more loads; at 0 it stays.
      if (AppSettings.xdidChange > 0)
      {
        AppSettings.xdidChange--;
        settings.putInt("xdidchange", AppSettings.xdidChange);
      }
      settings.recAudioBuffers = settings.getInt("recaudiobuffers", settings.recAudioBuffers);
      settings.recAudioMode = settings.getInt("recaudiomode", settings.recAudioMode);
      // notificationevents wins over jsscriptpoll and polling; notificationPolling copies the
      // final result.
      settings.polling = settings.getInt("polling", settings.polling);
      settings.polling = settings.getInt("jsscriptpoll", settings.polling);
      settings.polling = settings.getInt("notificationevents", settings.polling);

      settings.notificationPolling = settings.polling;

      // javascriptevents, read last, wins over the other three event keys.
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
      // backgroundcalls, with absent read as -2, overrides callreceiver. -1 gives -1, 0 gives 1
      // unless the receiver is already 0, and 1 gives 2.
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
      // customcontenttype wins over contenttype and infocontenttype.
      settings.infoContentType = settings.getString("infocontenttype",
        settings.infoContentType);
      settings.infoContentType = settings.getString("contenttype",
        settings.infoContentType);
      settings.infoContentType = settings.getString("customcontenttype",
        settings.infoContentType);
      settings.sendEarlyDtmf = settings.getInt("sendearlydtmf", settings.sendEarlyDtmf);
      settings.pcmaEncMode = settings.getInt("pcmaencmode", settings.pcmaEncMode);
      settings.mediaTimeout = settings.getLong("mediatimeout", settings.mediaTimeout);
      // With no media timeout, the notify value is read with default 0, so an absent key clears
      // it. Otherwise an absent key keeps the current value.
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
      // offlinechat is read twice: as a number and as trimmed text.
      AppSettings.offlineChat = settings.getInt("offlinechat", AppSettings.offlineChat);
      AppSettings.offlineChatText = settings.getString("offlinechat", AppSettings.offlineChatText).trim();
      AppSettings.chatAcceptAsOk = settings.getInt("chatacceptasok", AppSettings.chatAcceptAsOk);
      AppSettings.base64Chat = settings.getInt("base64chat", AppSettings.base64Chat);
      settings.useNativeAudioTurnedOffAt = settings.getInt("usenativeaudioturnedoffat",
        settings.useNativeAudioTurnedOffAt);
      settings.sendEarlyAck = settings.getInt("sendearlyack",
        settings.sendEarlyAck);
      // sendearlymedia true gives 5 and false gives 2. Otherwise a number n of 0 or more gives 0
      // for 0 and n plus 3 above that, so 1 gives 4. In this branch only, earlymedia is read last
      // and wins.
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

        settings.sendEarlyMedia = settings.getInt("earlymedia",
          settings.sendEarlyMedia);
      }
    }
    catch(Throwable th)
    {
      // Any throw in the main block marks initState 3. Keys after the failing one keep their
      // earlier values.
      settings.initState = 3;
      settings.logError(3, "init 0", th);
    }
  }



  /**
   * Works out the account: auto-call, the server address, the operator code and auto-provisioning,
   * the proxy, and the user, auth and display names written to the phone's fields.
   */
  private void initAccountSettings()
  {
    // stepno tracks progress in the first block, so the logged error shows how far it got.
    int stepno = 0;
    try
    {
      stepno = 1;
      // A null phone ends the whole method here after logging, so nothing below runs.
      if ( phone==null )
      {
        stepno = 2;
        settings.log(1, "ERROR, wp is null on init" );
        return;
      }

      stepno = 3;
      phone.InitJSObj();

      stepno = 4;
      // Volume settings are loaded twice, once for each value of the flag.
      phone.LoadVolumeSettings(true);
      phone.LoadVolumeSettings(false);
    }
    catch (Throwable t)
    {
    settings.logError(3, "init 43434 (" + AppSettings.intToString(stepno) + ")", t);
    }

    // get defaults for setting the autocall
    try
    {
      // autoCallMode decides the default for auto-call: above 1 true, 1 false, 0 or below the
      // current value. When present, the call key wins over autocall.
      if (settings.autoCallMode>0)
      {
        if ( settings.autoCallMode > 1 )
        {
          if ( settings.getString("call","").length()>0 )
            phone.auto_call = settings.getBoolean("call",true);
          else
            phone.auto_call = settings.getBoolean("autocall",true);
        }
        else
        {
          if ( settings.getString("call","").length()>0 )
            phone.auto_call = settings.getBoolean("call",false);
          else
            phone.auto_call = settings.getBoolean("autocall",false);
        }
      }
      else
      {
        if ( settings.getString("call","").length()>0 )
          phone.auto_call = settings.getBoolean("call",phone.auto_call);
        else
          phone.auto_call = settings.getBoolean("autocall",phone.auto_call);
      }
    }
    catch (Throwable t){}

    try
    {
      // The upper server and the default upper server are each appended to serverList, lower-cased
      // and wrapped in commas. This happens only when the list already contains uppersrv and not
      // that server yet. The containment check uses the name before lower-casing.
      if ( settings.upperServer.length() > 0 && AppSettings.serverList.length()>0 )
      {
        if ( AppSettings.serverList.indexOf( settings.upperServer ) < 0 && AppSettings.serverList.indexOf( "uppersrv" ) >= 0 )
          AppSettings.serverList += "," + settings.upperServer.toLowerCase(AppSettings.locale) + ",";
      }
      if ( AppSettings.defaultUpperServer.length() > 0 && AppSettings.serverList.length()>0 )
      {
        if ( AppSettings.serverList.indexOf( AppSettings.defaultUpperServer ) < 0  && AppSettings.serverList.indexOf( "uppersrv" ) >= 0 )
          AppSettings.serverList += "," + AppSettings.defaultUpperServer.toLowerCase(AppSettings.locale) + ",";
      }

      // Server address order: serveraddress_orig (with the built-in default), then serveraddress,
      // then serveraddress_user. s63g45 overrides the result when set.
      String userServerAddress = settings.getString("serveraddress_user","").trim();
      String serverAddress   = settings.getString("serveraddress_orig",AppSettings.defaultServerAddress).trim();
      if ( serverAddress.trim().length()<1 )
      {
        serverAddress   = settings.getString("serveraddress",AppSettings.defaultServerAddress).trim();
        if ( serverAddress.trim().length()<1 )
          serverAddress = userServerAddress;
      }

      serverAddress   = settings.getString("s63g45",serverAddress).trim();

      // The literal examplevendor is replaced by voip. followed by serverMarker.
      if ( serverAddress.length() > 0 && serverAddress.equalsIgnoreCase("examplevendor"))
        serverAddress = "voip." + settings.serverMarker;

      phone.wrongserveraddress = false;

      // Unconfigured names such as YOURSIPDOMAIN, or text starting with ENTER or SERVERADDRESS,
      // mark the address wrong and clear it, with a status message.
      if ( serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM" ) ||
           serverAddress.equalsIgnoreCase("serveraddress" ) ||
           serverAddress.equalsIgnoreCase("YOURSIPDOMAIN" ) ||
           serverAddress.equalsIgnoreCase("mydomain.com" ) ||
           serverAddress.indexOf("ENTER ")==0 ||
           serverAddress.indexOf("SERVERADDRESS")==0 ||
           serverAddress.equalsIgnoreCase("yoursipdomain.com" ) ||
           serverAddress.equalsIgnoreCase("SERVER_ADDRESS" ) ||
           serverAddress.equalsIgnoreCase("VOIPSERVER" ) ||
           serverAddress.equalsIgnoreCase("SIPSERVER" ) )
      {
        phone.wrongserveraddress = true;
        serverAddress = "";
        settings.log(1, "ERROR, the serveraddress is not configured" );
        phone.SetStatusText( "Serveraddress is not configured" );
      }

      // useUserServerOrUlla records which source gave a bare operator name with no dot or colon: 1
      // to 7 in the order checked, the upper-server sources only when upperServerMode is above 0.
      // Without a bare name it stays 0 and the code comes from the first non-empty address. For
      // example serveraddress_user abc gives 1 and the code from abc.
      int useUserServerOrUlla = 0;
      if ( userServerAddress.length()>0 && userServerAddress.indexOf(".")<0 && userServerAddress.indexOf(":")<0 )
      {
        useUserServerOrUlla = 1;
        settings.operatorCode = settings.toOperatorCode(userServerAddress);
      }
      else if ( serverAddress.length() > 0 && serverAddress.indexOf(".")<0 && serverAddress.indexOf(":")<0 )
      {
        useUserServerOrUlla = 2;
        settings.operatorCode = settings.toOperatorCode(serverAddress);
      }
      else if ( settings.upperServer.length() > 0 && settings.upperServer.indexOf(".")<0 && settings.upperServer.indexOf(":")<0 && AppSettings.upperServerMode > 0)
      {
        useUserServerOrUlla = 3;
        settings.operatorCode = settings.toOperatorCode(settings.upperServer);
      }
      else if ( AppSettings.defaultUpperServer.length() > 0 && AppSettings.defaultUpperServer.indexOf(".")<0 && AppSettings.defaultUpperServer.indexOf(":")<0 && AppSettings.upperServerMode > 0)
      {
        useUserServerOrUlla = 4;
        settings.operatorCode = settings.toOperatorCode(AppSettings.defaultUpperServer);
      }
      else if ( settings.getString("serveraddress", "").length()>0 && settings.getString("serveraddress", "").indexOf(".")<0 && settings.getString("serveraddress", "").indexOf(":")<0 )
      {
        useUserServerOrUlla = 5;
        settings.operatorCode = settings.toOperatorCode(settings.getString("serveraddress", ""));
      }
      else if ( settings.getString("upperserver", "").length()>0 && settings.getString("upperserver", "").indexOf(".")<0 && settings.getString("upperserver", "").indexOf(":")<0 && AppSettings.upperServerMode > 0)
      {
        useUserServerOrUlla = 6;
        settings.operatorCode = settings.toOperatorCode(settings.getString("upperserver", ""));
      }
      else if ( settings.getString("upperserverdomain", "").length()>0 && settings.getString("upperserverdomain", "").indexOf(".")<0 && settings.getString("upperserverdomain", "").indexOf(":")<0 && AppSettings.upperServerMode > 0)
      {
        useUserServerOrUlla = 7;
        settings.operatorCode = settings.toOperatorCode(settings.getString("upperserverdomain", ""));
      }
      else if ( userServerAddress.length()>0 )
        settings.operatorCode = settings.toOperatorCode(userServerAddress);
      else if ( serverAddress.length()>0 )
        settings.operatorCode = settings.toOperatorCode(serverAddress);
      else if ( settings.upperServer.length() > 0 )
        settings.operatorCode = settings.toOperatorCode(settings.upperServer);
      else if ( AppSettings.defaultUpperServer.length() > 0 )
        settings.operatorCode = settings.toOperatorCode(AppSettings.defaultUpperServer);

      // An invalid address is replaced in turn: by a valid user address, then by the forced server
      // unless a configured one is preferred and present, then by a valid default.
      if ( !settings.isValidAddress(serverAddress) )
      {
        if ( settings.isValidAddress(userServerAddress))
          serverAddress = userServerAddress;
      }
      if ( AppSettings.forcedServerAddress.length()>0 && (!settings.preferConfiguredServer || serverAddress.length()<1) )
      {
        serverAddress = AppSettings.forcedServerAddress ;
      }
      if ( !settings.isValidAddress(serverAddress) )
      {
        if ( settings.isValidAddress(AppSettings.defaultServerAddress))
          serverAddress = AppSettings.defaultServerAddress;
      }
      // With an upper-server config and mode above 0, an invalid upper server falls back to the
      // default. With mode above 1 it can fall back to the secondary one instead.
      if ( settings.upperServerConfig.length()>0 && AppSettings.upperServerMode>0 )
      {
        // fall back to a default upper server when the current one is not valid
        if ( !settings.isValidAddress(settings.upperServer) )
        {
          if ( settings.isValidAddress(AppSettings.defaultUpperServer))
          {
            settings.upperServer = AppSettings.defaultUpperServer;
            settings.log( 5, "EVENT, upper server set1 to " + settings.upperServer );
          }
          else if ( !settings.isValidAddress(settings.upperServer) && settings.isValidAddress(AppSettings.secondaryUpperServer) && AppSettings.upperServerMode > 1 )
          {
            settings.upperServer = AppSettings.secondaryUpperServer;
            settings.log( 5, "EVENT, upper server set2 to " + settings.upperServer );
          }
        }
      }

      String proxyAddress = settings.getString("proxyaddress",AppSettings.proxyAddress).trim();

      // A bare server name next to a proxy that carries a domain or port sets the flag to -1, so
      // provisioning then needs mode 2 or more.
      if ( useUserServerOrUlla > 0 && serverAddress.length() > 0 &&
           serverAddress.indexOf(".")<0 && serverAddress.indexOf(":")<0 &&
           proxyAddress.length()>0 && ( proxyAddress.indexOf(".")>0 || proxyAddress.indexOf(":")>0) )
      {
        // server without domain part, but the proxy has one
        useUserServerOrUlla = -1;
      }


      // decide whether autoprovisioning is needed
      settings.autoProvisioningState = 0;
      // Provisioning state: 0 none, 1 baseline. Skip flags or provisioning mode 1 give 0. With a
      // valid server or proxy it rises to 3 when the mode is 3 or more, when an invalid upper
      // server meets mode above 1, or when the operator code differs from lastopcode; with neither
      // valid it is 4. 3 drops to 2 with an upper-server config. Mode 3, a valid server and no
      // upper config give 3.
      if ( AppSettings.autoProvisioningMode>0 &&
           (useUserServerOrUlla>0||AppSettings.autoProvisioningMode>=2) )
      {
        settings.autoProvisioningState = 1;

        if ( AppSettings.skipAutoProvisioning || settings.provisioningMode==1 )
          settings.autoProvisioningState=0;
        else if ( settings.isValidAddress(serverAddress) || settings.isValidAddress(proxyAddress) )
        {
          if ( AppSettings.autoProvisioningMode>=3 )
            settings.autoProvisioningState = 3;
          else if ( settings.upperServerConfig.length()>0 && AppSettings.upperServerMode > 1 && ! settings.isValidAddress( settings.upperServer ) )
            settings.autoProvisioningState = 3;
          else if ( settings.operatorCode.length()>0 )
          {
            settings.lastOperatorCode = settings.getString("lastopcode", "");
            if ( settings.lastOperatorCode.length()>0 && ! settings.operatorCode.equals(settings.lastOperatorCode) )
              settings.autoProvisioningState = 3;
          }
        }
        else
          settings.autoProvisioningState = 4;

        if ( settings.autoProvisioningState == 3 && settings.upperServerConfig.length()>0 )
          settings.autoProvisioningState = 2;

        settings.log( 5, "EVENT, autoprovisioning check " + AppSettings.intToString(AppSettings.autoProvisioningMode) + " " +
                    AppSettings.intToString(settings.autoProvisioningState) + " " +
                    AppSettings.intToString(useUserServerOrUlla) + " " +
                    serverAddress + " " + settings.upperServer);

        // State 3 or more provisions with one pair of flags, and states 1 and 2 with the other. A
        // provisioned server replaces the address and brings the state back to 1. At state 3 or
        // more a failure is also shown in the status.
        if ( settings.autoProvisioningState >= 3 )
        {
          settings.autoProvision( settings.operatorCode,true,false,1);

          if ( settings.provisionedServer.length()>0 )
          {
            if ( settings.autoProvisioningState>1 )
              settings.autoProvisioningState=1;
            serverAddress = settings.provisionedServer;

            settings.log( 5, "EVENT, upperserver after autoprovisioning a is: " +
                       serverAddress );
          }
          else
          {
            settings.log( 1, "ERROR, autoprovisioning failed" );
            phone.SetStatusText( "Autoprovisioning failed" );
            settings.log( 5, "EVENT, upperserver after autoprovisioning b is: " +
                       serverAddress );
          }
        }
        else if ( settings.autoProvisioningState >= 1 )
        {
          settings.autoProvision(settings.operatorCode,false,true,2);
          if ( settings.provisionedServer.length()>0 )
          {
            if ( settings.autoProvisioningState>1 )
              settings.autoProvisioningState=1;
            serverAddress = settings.provisionedServer;
            settings.log( 5, "EVENT, upperserver after autoprovisioning c is: " +
                       serverAddress );
          }
          else
          {
            settings.log( 5, "EVENT, upperserver after autoprovisioning d is: " +
                       serverAddress );
          }
        }
      }

      // An empty address only marks it wrong. The unconfigured-name check is repeated on the
      // possibly provisioned result, with a shorter list of names.
      if ( serverAddress.length()<1 )
      {
        phone.wrongserveraddress = true;
      }
      else if ( serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM" ) ||
                serverAddress.equalsIgnoreCase("serveraddress" ) ||
                serverAddress.equalsIgnoreCase("YOURSIPDOMAIN" ) ||
                serverAddress.equalsIgnoreCase("mydomain.com" ) ||
                serverAddress.indexOf("ENTER ")==0 ||
                serverAddress.indexOf("SERVERADDRESS")==0 )
      {
        phone.wrongserveraddress = true;
        serverAddress = "";
        settings.log( 1, "ERROR, the serveraddress is not configured correctly" );
        phone.SetStatusText( "Serveraddress is not configured correctly" );
      }


      // adjust transport settings for servers under the own domain
      if ( serverAddress.indexOf(settings.serverMarker)>=0 )
      {
        // For addresses under serverMarker, a transport mode below 3 is raised to 7, wsPtrtFlag
        // is set to 2, and minTimeout is kept at 40 or more. Otherwise a mode of 7 is
        // restored to the saved mode when one is saved.
        if ( AppSettings.wsptrtMode<3 )
          AppSettings.wsptrtMode = 7;

        AppSettings.wsPtrtFlag = 2;

        if ( AppSettings.minTimeout<40 )
          AppSettings.minTimeout = 40;

        if ( settings.logLevel>=5 )
          settings.log( 5, "EVENT,set iswsptrt1 to " + AppSettings.intToString(AppSettings.wsptrtMode) );
      }
      else if ( AppSettings.wsptrtMode==7 && AppSettings.wsptrtFallback>=0 )
      {
        AppSettings.wsptrtMode = AppSettings.wsptrtFallback;
        if ( settings.logLevel>=5 )
          settings.log( 5, "EVENT,set iswsptrt2 to " + AppSettings.intToString(AppSettings.wsptrtMode) );
      }

      // The trough_ keys win over gateway and gatewayaddr.
      AppSettings.gatewayDomainAndPort = settings.getString("gateway",AppSettings.gatewayDomainAndPort).trim();
      AppSettings.gatewayDomainAndPort =   settings.getString("trough_serverdomainandport",AppSettings.gatewayDomainAndPort).trim();

      AppSettings.gatewayAddress = settings.getString("gatewayaddr",AppSettings.gatewayAddress).trim();
      AppSettings.gatewayAddress = settings.getString("trough_serveraddr",AppSettings.gatewayAddress).trim();


      // Proxy address order: proxyaddress, then sipproxy, then the static proxy address just read.
      AppSettings.proxyAddress = settings.getString("proxyaddress",AppSettings.proxyAddress).trim();
      phone.cfgproxyaddress = settings.getString("proxyaddress","").trim();

      if ( phone.cfgproxyaddress.length()<1 )
        phone.cfgproxyaddress = settings.getString("sipproxy","").trim();

      if ( phone.cfgproxyaddress.length()<1 )
        phone.cfgproxyaddress = AppSettings.proxyAddress;

      // A configured callTo only fills an empty call-to field.
      if ( AppSettings.callTo.length()>0 )
      {
        if ( phone.GetFieldCallto().length()<1 )
          phone.SetFieldCallto( AppSettings.callTo,true );
      }

      // The configured proxy becomes the user proxy, unless a forced server exists and the proxy
      // differs from the static one, ignoring case.
      if ( phone.cfgproxyaddress.length() > 0 &&
           ( AppSettings.forcedServerAddress.length()<1 ||
             phone.cfgproxyaddress.equalsIgnoreCase(AppSettings.proxyAddress) )
         )
      {
        phone.usr_proxydomainandport = phone.cfgproxyaddress;
        phone.origproxyaddress       = phone.usr_proxydomainandport;
      }

      // With transport 2, port 5061, the standard SIP-over-TLS port, is added to addresses that
      // have no port. The server gets it only when no proxy is configured.
      if ( settings.transport==2 )
      {
        if ( phone.cfgproxyaddress.length()>0 && ! settings.hasPort(phone.cfgproxyaddress) )
          phone.cfgproxyaddress = settings.addPort( phone.cfgproxyaddress, 5061);
        if ( phone.usr_proxydomainandport.length()>0 && ! settings.hasPort(phone.usr_proxydomainandport) )
          phone.usr_proxydomainandport = settings.addPort( phone.usr_proxydomainandport, 5061);
        if ( serverAddress.length()>0 && ! settings.hasPort(serverAddress) && phone.cfgproxyaddress.length()<1 )
          serverAddress = settings.addPort( serverAddress, 5061);
      }

      // The server field is written with code 2; an empty address leaves the field as it was.
      if ( serverAddress.length()>0 )
        phone.SetFieldServer( serverAddress, true,2 );

      if ( settings.presetUsername.length()>0 )
        phone.SetFieldUsername( settings.presetUsername );


      String username = settings.normalizeUser( settings.getString("username","") );
      String sipUsername = settings.normalizeUser( settings.getString("sipusername","") );

      String oldUsername = settings.getString("oldusername","");
      String oldSipUsername = settings.getString("oldsipusername","");

      // Stale-cache cleanup. When username and sipusername differ but their stored old copies were
      // equal, the one still matching the old copy is cleared under both keys. For example, old
      // pair a/a with username b and sipusername a clears sipusername.
      if ( username.length()>0 && sipUsername.length()>0 && !username.equals(sipUsername)  )
      {
        if ( oldUsername.length()>0 && oldSipUsername.length()>0 && oldUsername.equals(oldSipUsername)  )
        {
          if ( oldUsername.equals(sipUsername) )
          {
            phone.PutToDebugLog( 5,"EVENT,clear old cached sipusername " + sipUsername );
            sipUsername = "";
            settings.setString( "sipusername", sipUsername );
            settings.setString( "oldsipusername", sipUsername );
          }
          else if ( oldUsername.equals(username) )
          {
            phone.PutToDebugLog( 5,"EVENT,clear old cached username " + username );
            username = "";
            settings.setString( "username", username );
            settings.setString( "oldusername", username );
          }
        }
      }

      // The caller-id name comes from the username field, then callerid, then username; t47r41
      // overrides the result.
      String name = phone.GetFieldUsername();

      name = settings.normalizeUser( settings.getString("callerid",name) );
      username = settings.normalizeUser( settings.getString("username",name) );
      username = settings.getString("t47r41",username).trim();

      // The literal pair USERNAME and PASSWORD, with no saved password, counts as no user name.
      if ( username.equals("USERNAME") && settings.getString("password", "").equals("PASSWORD") )
        if ( settings.savedPassword.length()<1 )
          username = "";

      phone.SetFieldUsername(username);

      phone.GetFieldAuthusername();

      // The auth name comes from sipusername (defaulting to the auth field), then authusername.
      // For the literal USERNAME and PASSWORD pair without a saved password, it takes the user
      // name.
      sipUsername = settings.normalizeUser( settings.getString("sipusername",phone.GetFieldAuthusername()) );
      String authUsername = settings.normalizeUser( settings.getString("authusername",sipUsername) );


      if ( authUsername.equals("USERNAME") && settings.getString("password", "").equals("PASSWORD") )
        if ( settings.savedPassword.length()<1 )
          authUsername = username;

      if ( authUsername.equals("USERNAME") && settings.getString("password", "").equals("PASSWORD") )
        if ( settings.savedPassword.length()<1 )
          authUsername = "";


      // When the auth name is empty or equals the user name and a different callerid is set, the
      // user name becomes the auth name and callerid becomes the user name. For example, username
      // 1001 and callerid 2002 give auth 1001 and user 2002.
      if ( ( authUsername.equals(username) || authUsername.length()<1 ) && settings.getString("callerid",username).length()>0 )
      {
        // a separate callerid turns the username into the auth username
        name = settings.normalizeUser( settings.getString("callerid",username) );

        if ( ! name.equals(username) )
        {
          authUsername = username;
          username  = name;
          phone.SetFieldUsername(username);
        }
      }
      phone.SetFieldAuthusername(authUsername);

      settings.accountState = -1;

      phone.PutToDebugLog( 5,"EVENT,sipusername (auth) is " + authUsername  );
      phone.PutToDebugLog( 5,"EVENT,username (callerid) is " + username  );
      phone.PutToDebugLog( 5,"EVENT,callto is " + AppSettings.callTo + " " + phone.GetFieldCallto()  );

      // The display name defaults to what the field already holds.
      name = settings.getString("displayname",phone.GetFieldDisplayname());

      phone.SetFieldDisplayname( name );
    }
    catch (Throwable t)
    {
      settings.logError(3, "phone.accountfields", t);
    }

  }




    /**
     * Reads licence, encryption, tunnelling, custom headers, API keys, file transfer, extern API
     * entries and video keys, then sets the video buttons. Each block swallows its own errors
     * without logging, so a failing key skips the rest of its block only.
     */
    private void loadConfig()
    {
    try {        

        phone.PutToDebugLog(5,"EVENT, " + settings.eventName + " trigger txr");
        // After refresh, licence status 1 shows an error dialog whose text depends on demoOnAbort,
        // and status 2 shows an information dialog. Both are modal and block until closed.
        settings.refresh();
        if (settings.licenseStatus == 1) {
            if (settings.demoOnAbort == 1)
                JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
            else
                JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
        }
        else
        if (settings.licenseStatus == 2)
            JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);

            // The tunnel default: a non-zero tunnel use becomes 0 when tunnelCallLevel is above
            // 102 outside a trial; otherwise 2 or more becomes 2. The result is only the default
            // for cfgusetunneling.
            int useTun             = AppSettings.tunnelUse;
            
            if (useTun != 0 &&
                settings.tunnelCallLevel > 102 && !AppSettings.isTrial())
                useTun = 0;
            else
            if (AppSettings.tunnelUse >= 2)
                useTun = 2;

            // encryptionMode 1 reads the first non-empty of encrypt, encrypted, useencryption and
            // use_encryption. 0 forces encryption off and 2 forces it on.
            if (settings.encryptionMode == 1) {
                String encrypt = settings.getString("encrypt", "");
                if (encrypt.length() < 1) encrypt = settings.getString("encrypted", "");
                if (encrypt.length() < 1) encrypt = settings.getString("useencryption", "");
                if (encrypt.length() < 1) encrypt = settings.getString("use_encryption", "");
                AppSettings.encryptionOn = settings.parseBoolean(encrypt.toLowerCase(AppSettings.locale).trim(), AppSettings.encryptionOn);
            } else if (settings.encryptionMode == 0)
                AppSettings.encryptionOn = false;
            else if (settings.encryptionMode == 2)
                AppSettings.encryptionOn = true;
            // Encryption with no relay resets a retry count below 5 to 0.
            if (AppSettings.encryptionOn && 
                AppSettings.relayAddress.length() < 1 &&
                AppSettings.retryCount < 5)
                AppSettings.retryCount = 0;
      
		    // currtunneledcall is read after the default above was computed from the previous
		    // level.
		    settings.tunnelCallLevel= settings.getInt("currtunneledcall", settings.tunnelCallLevel);
            AppSettings.tunnelUse = settings.getInt("cfgusetunneling", useTun);
            AppSettings.allowSwitchToTunnel = settings.getInt("allowswitchtotunnel", AppSettings.allowSwitchToTunnel);
            // usetunneling wins over cfgusetunneling.
            AppSettings.tunnelUse = settings.getInt("usetunneling", AppSettings.tunnelUse);
            // Tunnel use 1 is dropped to 0 when the licence type is not 21, encryption is off or
            // there is no tunnel URL. That only happens when no relay is set and the server, or
            // both user names, are missing.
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
                if (AppSettings.wsptrtMode < 3)
                    AppSettings.wsptrtMode = 7;
                AppSettings.wsPtrtFlag = 2;
                if (AppSettings.minTimeout < 40)
                    AppSettings.minTimeout = 40;

                if (settings.logLevel >= 5)
                settings.log(5,"EVENT,set iswsptrt3 to " + AppSettings.intToString(AppSettings.wsptrtMode));
            } else {
                if (AppSettings.wsptrtMode == 7 &&
                    AppSettings.wsptrtFallback >= 0)
                {
                    AppSettings.wsptrtMode = AppSettings.wsptrtFallback;
                    if (settings.logLevel >= 5)
                        settings.log(5,"EVENT,set iswsptrt4 to " + AppSettings.intToString(AppSettings.wsptrtMode));
                }
            }

            // Transport types 3 to 5 force encryption mode 2 and clear the retry count and tunnel
            // mode. Otherwise encryption without a relay clears tunnel mode and retries.
            if (settings.transportType() == 3 ||
                settings.transportType() == 4 ||
                settings.transportType() == 5) {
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

                // The cfg-prefixed keys win over the plain ones.
                settings.networkSpeed = settings.getInt("networkspeed", settings.networkSpeed);
                settings.networkSpeed = settings.getInt("cfgnetworkspeed", settings.networkSpeed);
                settings.cpuSpeed = settings.getInt("cpuspeed", settings.cpuSpeed);
                settings.cpuSpeed = settings.getInt("cfgcpuspeed", settings.cpuSpeed);
                settings.qos = settings.getInt("setqos", settings.qos);
            }
            catch(Throwable xnope)     { }

               try {
                try {
                settings.sipUui = settings.getString("sip_uui", settings.sipUui);

                settings.keepCustomValues = 
                   settings.getInt("keepoldcustomvalues", settings.keepCustomValues);

                settings.lineSeparator = 
                   settings.getString("lineseparator", settings.lineSeparator);

      
                // Custom SIP header and SDP fields come from the config key when set. Otherwise
                // they come from a system property when standalone, or from the page parameter,
                // skipping null and the text null. Values are appended to the existing field, not
                // replacing it; the last appendField argument is false for the SIP header and true
                // for the SDP fields.
                String sipHeader = settings.getString("customsipheader", "").trim();
                if (sipHeader.length() > 0)
                {
                    settings.customSipHeader = 
                        settings.appendField(settings.customSipHeader, sipHeader, false);
                }
                else
                {
                   String paramValue =
                                  (   (phone.isStandalone) ?
                                           System.getProperty("customsipheader", "null") :
                                           (phone.getParameter("customsipheader") != null) ?
                                                                      phone.getParameter("customsipheader"):
                                                                     "null");

                   if (paramValue != null && !paramValue.equalsIgnoreCase("null"))
                        settings.customSipHeader =
                                settings.appendField(settings.customSipHeader, paramValue, false);
                }
                String sdpField = settings.getString("customsdpfield", "").trim();
                if (sdpField.length() > 0)
                {
                    settings.customSdpField =
                            settings.appendField(settings.customSdpField, sdpField, true);
                }
                else
                {
                    String paramValue =
                                      (   (phone.isStandalone) ?
                                            System.getProperty("customsdpfield", "null") :
                                            (phone.getParameter("customsdpfield") != null) ?
                                                                   phone.getParameter("customsdpfield"):
                                                                  "null");
                    if (paramValue != null && !paramValue.equalsIgnoreCase("null"))
                        settings.customSdpField =
                                 settings.appendField(settings.customSdpField, paramValue, true);
                }

                String sdpMediaField = settings.getString("customsdpmediafield", "").trim();
                if (sdpMediaField.length() > 0)
                {
                    settings.customSdpMediaField =
                            settings.appendField(settings.customSdpMediaField, sdpMediaField, true);
                }
                else
                {
                    String paramValue =
                                      (   (phone.isStandalone) ?
                                               System.getProperty("customsdpmediafield", "null") :
                                               (phone.getParameter("customsdpmediafield") != null) ?
                                                                          phone.getParameter("customsdpmediafield"):
                                                                         "null");
                    if (paramValue != null && !paramValue.equalsIgnoreCase("null"))
                        settings.customSdpMediaField =
                                 settings.appendField(settings.customSdpMediaField, paramValue, true);
                }
                } catch (Throwable t) { }

                // The RTP extra header is parsed only when set; otherwise the current one stays.
                String rtpHeader = settings.getString("rtpextraheader", "");
                if (rtpHeader.length() > 0)
                {
                     settings.rtpExtraHeader =
                             settings.parseHeader(rtpHeader);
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
                
                // apiv2md5salt, read last, wins over serverapisalt and serversalt.
                AppSettings.serverSalt =
                        settings.getString ("serversalt", AppSettings.serverSalt);
                AppSettings.serverSalt =
                        settings.getString ("serverapisalt", AppSettings.serverSalt);
                AppSettings.serverSalt =
                        settings.getString ("apiv2md5salt", AppSettings.serverSalt);

                // Unlike most reads, the default here is empty, so an absent key clears the stored
                // address.
                AppSettings.httpServerAddress =
                        settings.getString ("httpserveraddress", "").trim();
                
                settings.bargeInHeader =
                        settings.getString ("bargeinheader", settings.bargeInHeader).trim();
                
                settings.siprecSrc = settings.getInt("siprec_src", settings.siprecSrc);
                settings.siprecSrsUri = settings.getString("siprec_srs_uri", settings.siprecSrsUri);
                settings.siprecSrcStart = settings.getInt("siprec_src_start", settings.siprecSrcStart);
                settings.siprecSrs = settings.getInt("siprec_srs", settings.siprecSrs);
                settings.siprecSrsHide = settings.getInt("siprec_srs_hide", settings.siprecSrsHide);
                // SIPREC source or sink values above 1 drop to 1, with a warning, when minTimeout
                // is below 40, or below 50 while the warn level is below 1. For example minTimeout
                // 45 with warn level 0 caps both.
                if (   (settings.siprecSrc > 1 || settings.siprecSrs > 1) &&
                        (
                         AppSettings.minTimeout < 40 ||
                         (AppSettings.minTimeout < 50 &&
                          AppSettings.siprecWarnLevel < 1)))
                {
                   if (settings.siprecSrc > 1) settings.siprecSrc = 1;
                   if (settings.siprecSrs > 1) settings.siprecSrs = 1;
                   settings.logWarning("WARNING, SIPREC " + settings.siprecDetail);
                }
                
                settings.wpNotificationPrefix = 
                    settings.getString("wpnotificationprefix", settings.wpNotificationPrefix).trim();
                // The continuous call target and both STUN servers also default to empty, so
                // absent keys clear them.
                settings.continuousCallTo = settings.getString("continouscallto", "").trim();
                AppSettings.stunServer = settings.getString("stunserver", "").trim();

                AppSettings.stunServer2 = settings.getString("stunserver2", "").trim();

                AppSettings.remoteHttpPort = settings.getInt("remotehttpport", AppSettings.remoteHttpPort);
                AppSettings.remoteTunnelTlsPort = settings.getInt("remotetunneltlsport", AppSettings.remoteTunnelTlsPort);

                // mediatos wins over udptos.
                settings.tos = settings.getInt("udptos", settings.tos);
                settings.tos = settings.getInt("mediatos", settings.tos);
                settings.sigTos = settings.getInt("sigtos", settings.sigTos);

                settings.aecFastManual =
                    settings.getInt   ("doaec_fast_manual", settings.aecFastManual);
                // aec_fast_manual wins over doaec_fast_manual.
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
                
                settings.skipAudioDevFail = settings.getBoolean("skipaudiodevfail", settings.skipAudioDevFail);
               settings.remoteTcpTunnelingRPort = settings.getInt("remotetcptunnelingrport", settings.remoteTcpTunnelingRPort);
                
                AppSettings.fileTransferUrl = settings.getString("filetransferurl", AppSettings.fileTransferUrl);
                AppSettings.fileTransferWeb = settings.getString("filetransfer_web", AppSettings.fileTransferWeb);
                // Each file-transfer URL fills the other when only one is set. The web one then
                // gets a trailing slash unless it already ends with a slash or backslash, so files
                // becomes files/.
                if (AppSettings.fileTransferUrl.length() > 0 &&
                    AppSettings.fileTransferWeb.length() < 1)
                    AppSettings.fileTransferWeb = AppSettings.fileTransferUrl;
                else
                if (AppSettings.fileTransferWeb.length() > 0 &&
                    AppSettings.fileTransferUrl.length() < 1)
                    AppSettings.fileTransferUrl = AppSettings.fileTransferWeb;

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
            // The scan starts at slot -1, which uses the unsuffixed keys, then goes on to 0 to 99.
            // A slot whose six values match the last stored entry counts as empty. The first empty
            // slot is filled once from the AppSettings defaults when a default URL exists. With
            // entries at slots 2 and 8 only, slots 3 to 7 end the scan before 8.
            int defReq = 0;
            String lastUrl = "";
            for (int nr = -1; nr < 100 && errCount <= 4; nr++)
            {
                String suffix  = (nr >= 0) ? AppSettings.intToString(nr):"";
                String url     = settings.getString("externapi" + suffix + "_url", "");
                String data    = settings.getString("externapi" + suffix + "_data", "");
                String event   = settings.getString("externapi" + suffix + "_event", "");
                String filter  = settings.getString("externapi" + suffix + "_filter", "");
                int    line    = settings.getInt   ("externapi" + suffix + "_line", -9);
                int    dir     = settings.getInt   ("externapi" + suffix + "_dir", -9);


                // The literal text null, in any case, counts as empty.
                if (url.equalsIgnoreCase("null"))    url="";
                if (data.equalsIgnoreCase("null"))    data="";
                if (event.equalsIgnoreCase("null"))  event="";
                if (filter.equalsIgnoreCase("null")) filter="";

                String urlNew = url + "_" + data + "_" + event + "_" + filter + "_" +
                                AppSettings.intToString(line) + "_" + AppSettings.intToString(dir);
                if (urlNew.equalsIgnoreCase(lastUrl)) 
                { 
                    url = ""; 
                }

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

                    // Each stored slot gets its own entry from newExternApi with the slot number,
                    // -1 for the unsuffixed keys.
                    AppSettings.ExternApiEntry api = settings.newExternApi(nr);

                    api.url = url;
                    api.data = data;
                    api.event = event;
                    api.filter = filter;
                    api.line = line;
                    api.dir = dir;
                }
            }

            // Labelled block: the break below skips the rest of the video keys but not the button
            // setup in the next try.
            videoCfg:
            {
            if (AppSettings.videoSupported())
            {
                // has_video true or false switches video support; other text leaves it.
                String hasVideo = settings.getString("has_video", "");

                if (hasVideo.equalsIgnoreCase("true"))
                { 
                    AppSettings.setVideoSupported(true);
                } else
                if (hasVideo.equalsIgnoreCase("false"))
                    AppSettings.setVideoSupported(false);

                // ProcessCfgvideo returns a level. With video inactive and that level 2 or less,
                // the remaining video keys are not read.
                int videoCfgLevel = phone.ProcessCfgvideo(-1);

                 if (!AppSettings.videoActive() && videoCfgLevel <= 2)
                     break videoCfg;

                settings.videoPlatform =
                        settings.getInt("video_platform", settings.videoPlatform);
                
                // video_module wins over video_platform.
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

                // Each video payload has two key spellings, applied in order, so the second wins
                // when both are set. Each applied key calls setPayloadType with a fixed code.
                if (settings.getString("video_h264payload", "").length() > 0)
                {
                    settings.videoH264Payload = settings.getInt("video_h264payload", settings.videoH264Payload);
                    settings.setPayloadType(settings.videoH264Payload, -1020);
                }
                if (settings.getString("h264_payload", "").length() > 0)
                {
                    settings.videoH264Payload = settings.getInt("h264_payload", settings.videoH264Payload);
                    settings.setPayloadType(settings.videoH264Payload, -1020);
                }
            
                if (settings.getString("h265_payload", "").length() > 0)
                {
                    settings.videoH265Payload = settings.getInt("h265_payload", settings.videoH265Payload);
                    settings.setPayloadType(settings.videoH265Payload, -1029);
                }
                if (settings.getString("video_h265_payload", "").length() > 0)
                {
                    settings.videoH265Payload = settings.getInt("video_h265_payload", settings.videoH265Payload);
                    settings.setPayloadType(settings.videoH265Payload, -1029);
                }

                if (settings.getString("video_h263payload", "").length() > 0)
                {
                    settings.videoH263Payload = settings.getInt("video_h263payload", settings.videoH263Payload);
                    settings.setPayloadType(settings.videoH263Payload, -1022);
                }
                if (settings.getString("h263_payload", "").length() > 0)
                {
                    settings.videoH263Payload = settings.getInt("h263_payload", settings.videoH263Payload);
                    settings.setPayloadType(settings.videoH263Payload, -1022);
                }

                if (settings.getString("vp8_payload", "").length() > 0)
                {
                    settings.videoVp8Payload = settings.getInt("vp8_payload", settings.videoVp8Payload);
                    settings.setPayloadType(settings.videoVp8Payload, -1028);
                }
                if (settings.getString("video_vp8_payload", "").length() > 0)
                {
                    settings.videoVp8Payload = settings.getInt("video_vp8_payload", settings.videoVp8Payload);
                    settings.setPayloadType(settings.videoVp8Payload, -1028);
                }
                if (settings.getString("vp9_payload", "").length() > 0)
                {
                    settings.videoVp9Payload = settings.getInt("vp9_payload", settings.videoVp9Payload);
                    settings.setPayloadType(settings.videoVp9Payload, -1028);
                }
                if (settings.getString("video_vp9_payload", "").length() > 0)
                {
                    settings.videoVp9Payload = settings.getInt("video_vp9_payload", settings.videoVp9Payload);
                    settings.setPayloadType(settings.videoVp9Payload, -1028);
                }
        
               if (settings.getString("video_mpeg4payload", "").length() > 0)
                {
                    settings.videoMpeg4Payload = settings.getInt("video_mpeg4payload", settings.videoMpeg4Payload);
                    settings.setPayloadType(settings.videoMpeg4Payload, -1021);
                }
                if (settings.getString("mpeg4_payload", "").length() > 0)
                {
                    settings.videoMpeg4Payload = settings.getInt("mpeg4_payload", settings.videoMpeg4Payload);
                    settings.setPayloadType(settings.videoMpeg4Payload, -1021);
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
                // video_fwidth and video_fheight win over video_width and video_height.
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
                settings.profilelevelid = settings.getString("video_profilelevelid", settings.profilelevelid);

                settings.videoPacketizationMode = settings.getString ("video_packetizationmode", settings.videoPacketizationMode);

                settings.videoFfconfig = settings.getString("video_ffconfig", settings.videoFfconfig);

                settings.videoExtraParams = settings.getString ("video_extraparams", settings.videoExtraParams);
                
                settings.sprop = settings.getString ("sprop", settings.sprop);
                settings.sprop = settings.getString ("video_sprop", settings.sprop);

                // On platform 1, a frame rate of 3 or more, or any video level, forces sprop and
                // videoFfconfig to d, over their keys.
                settings.videoFfconfig = settings.getString("video_ffconfig", settings.videoFfconfig);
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
                settings.videoWebcamName = settings.getString ("video_device", settings.videoWebcamName);

                // video_device wins over video_webcamname, and a non-empty result is normalised.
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

        } catch (Throwable t) { 
        }

        try {
            // A separate try, so this runs even when the video key block above threw.
            if (!AppSettings.videoSupported())
                AppSettings.setVideoSupported(false);

            // Active video shows and enables buttons 30 and 31 and sends SDP at level 1 or more.
            // When neither auto-accept nor auto-send is above 0, they default to 5 and 1.
            // Otherwise both buttons are hidden and disabled.
            if (AppSettings.videoActive())
            {
                phone.jButton30.setEnabled(true);
                phone.jButton30.setVisible(true);
                phone.jButton31.setEnabled(true);
                phone.jButton31.setVisible(true);

                if (settings.videoSendSdp < 1) settings.videoSendSdp = 1;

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

        } catch (Throwable t) { 
        }
   }



  /**
   * Pushes codec choices to the phone and works out AEC, denoise and AGC modes. It then applies
   * bandwidth, licence and load limits to the codec flags and, when the GUI is enabled, the look
   * and feel and colours.
   */
  private void applySettings()
  {

     try {
       // Codec strings are pushed to the phone only when non-empty. The video_ spellings win over
       // vcodec and prefvcodec.
       AppSettings.sCodec = settings.getString("codec", AppSettings.sCodec);
      if (AppSettings.sCodec.length()>0) {
        phone.SetCodec(AppSettings.sCodec);
      }

     AppSettings.sPrefCodec = settings.getString("prefcodec",  AppSettings.sPrefCodec);
      
     if (AppSettings.sPrefCodec.length()>0) {
       phone.SetPrefCodec(AppSettings.sPrefCodec);
     }
     
     AppSettings.sVCodec = settings.getString("vcodec",  AppSettings.sVCodec);
     AppSettings.sVCodec = settings.getString("video_codec",  AppSettings.sVCodec);
     if (AppSettings.sVCodec.length()>0) {
       phone.SetVCodec(AppSettings.sVCodec);
     } 
     
     AppSettings.sPrefVCodec = settings.getString("prefvcodec",  AppSettings.sPrefVCodec);
     AppSettings.sPrefVCodec = settings.getString("video_prefcodec",  AppSettings.sPrefVCodec);
     if (AppSettings.sPrefVCodec.length()>0) { 
      phone.SetPrefVCodec(AppSettings.sPrefVCodec);
     }

     // A quality of 0 becomes 2.
     if (settings.quality == 0) settings.quality = 2;
    } catch (Throwable e) {}
    try {
      // plc_orig defaults to -1, which leaves plcEnabled as is. 0 or below disables and 1 or more
      // enables. loadPLC copies the result either way.
      settings.plcOrig = settings.getInt( "plc_orig", -1); 
      if (settings.plcOrig >= 0) {
        if (settings.plcOrig < 1) {
          settings.plcEnabled = false;
        } else { 
          settings.plcEnabled = true;
        }
       }
      settings.loadPLC = settings.plcEnabled;  
      settings.denoiseOrig = settings.getInt( "denoise_orig", settings.denoiseOrig);
      settings.agcOrig = settings.getInt( "agc_orig", settings.agcOrig);
      settings.loadAECcalculated = settings.getInt("doaeccalculated", settings.loadAECcalculated);


//************************************************
// get HW or SW echo cancellator
//************************************************
       settings.aecType = settings.getString( "aec_orig", "");
       // aectype wins over aec_orig. The AEC block below runs only when one of them is non-empty;
       // otherwise aecMode keeps its value.
       settings.aecType = settings.getString("aectype", settings.aecType);
       settings.loadHardwaremedia = settings.getInt("hardwaremedia", settings.loadHardwaremedia);

      if (settings.aecType.length()>0) {
       // Wrapping in commas lets each token match whole: software,fast becomes ,software,fast, and
       // sets the software and fast flags. Tokens may be numbers 0 to 4, -1, or names.
       String aecTypes = ","+settings.aecType+",";
       phone.PutToDebugLog(5,  "EVENT, selected aec is (" +AppSettings.intToString(settings.aecMode)+") "+aecTypes);
       boolean doBASE=false;
       boolean autoBase=false;
       boolean doSwAEC=false;
       boolean doHwAEC=false;
       boolean Fast=false;
       boolean vol=false;
       if (aecTypes.length()<3)  {
         autoBase=true;
       }
       if (aecTypes.indexOf(",-1,")>=0||aecTypes.indexOf(",auto,")>=0) {
         autoBase=true;
       }

       if (aecTypes.indexOf(",0,")>=0||aecTypes.indexOf(",none,")>=0) {
         doBASE=true;
       }
       if (aecTypes.indexOf(",1,")>=0||aecTypes.indexOf(",software,")>=0) {
         doSwAEC=true;
       }
       if (aecTypes.indexOf(",2,")>=0||aecTypes.indexOf(",hardware,")>=0) {
         doHwAEC=true;
       }
       if (aecTypes.indexOf(",3,")>=0||aecTypes.indexOf(",fast,")>=0) {
         Fast=true;
       }
       if (aecTypes.indexOf(",4,")>=0||aecTypes.indexOf(",volume,")>=0) {
         vol=true;
       }
       // No recognised token means auto, and auto clears every other flag.
       if (   doBASE == false
           && doSwAEC == false
           && doHwAEC == false
           && Fast == false
           && vol == false
           && autoBase == false) {
             autoBase=true;
       }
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

      // The requested mode: none gives 0, software 2, auto 1. Hardware, fast or volume alone leave
      // it at 0.
      phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 1");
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
      // Companion flags: none clears fast, native and volume. Otherwise fast sets aecFast 2, or
      // else hardware sets aecNative 2. Volume sets aecVolume 2.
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
   
      // Auto mode also resolves fast and native AEC left at 1. Fast becomes 0 when AEC is on below
      // device score 1000, else 2 above 750 and 0 otherwise. Native becomes 2 above 550, else 0.
      // For example AEC off with score 800 gives fast 2.
      if (autoBase) {
          if (settings.aecFast == 1) {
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
          if(settings.getDeviceScore()>550) {
            settings.aecNative = 2;
          } else {
            settings.aecNative = 0;
          }
        } 
      }
      } 
    // Denoise runs only when denoise_orig is set. Below 1 it is off; above 2 mode 2, and 2 gives
    // mode 1, each also setting native unless hardware media is 1. At 1, the device score decides:
    // thresholds 1600 and 1350 when AEC is off and AGC was not requested above 1, else 1450 and
    // 1250. Score 1400 with AEC on gives 1.
    if ( settings.getString("denoise_orig", "").length()> 0) {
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
    // AGC follows the same pattern with agc_orig. At 1 the device score decides: with AEC on, 2
    // above 1550 and 1 above 1100; without AEC, 2 above 1550 and 1 above 1300. So 1200 gives 1
    // with AEC and 0 without.
    if ( settings.getString("agc_orig", "").length()> 0) {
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
       phone.PutToDebugLog(5,  "EVENT, autovalues aec: "+AppSettings.intToString(settings.aecMode)
             +", aecfast: "+AppSettings.intToString(settings.aecFast)
             +", aecvol: "+AppSettings.intToString(settings.aecVolume)
             +", aecnative: "+AppSettings.intToString(settings.aecNative)
             +", aecorig: "+AppSettings.intToString(settings.aecOrigMode)
             +", agc: "+AppSettings.intToString(settings.agcMode)
             +", denoise: "+AppSettings.intToString(settings.denoiseMode)
             +", plc: "+AppSettings.boolToString(settings.plcEnabled));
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
          
        // When audio processing is not allowed, AEC, denoise, extra processing and AGC are all
        // turned off, over everything decided above.
        if (!(settings.audioProcessingAllowed())) {
            phone.PutToDebugLog(5,  "EVENT, aeccfg aec dis 10");
            settings.aecMode = 0;  // Disable AEC
            settings.denoiseMode = 0;
            settings.extraProcessing = 0;
            settings.agcMode = 0;
        }

        
        // The licence limits apply only when the server address does not contain serverMarker.
        // featureLevel 2 or more keeps wideCodec3 to 5 and narrowCodec2 even at low licence
        // levels.
        if ( phone.serverdomainandport.indexOf(settings.serverMarker)<0) {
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
            // adjustCodecs runs after the first group of licence limits and before the
            // narrowCodec3, restricted and extra codec limits, so it sees only the earlier ones
            // applied.
            settings.adjustCodecs(); 
            if (AppSettings.licenseLevel <= 20 ) settings.narrowCodec3=0;
            if (AppSettings.licenseLevel < 40 ) settings.advancedFeature=false;
            if (AppSettings.licenseLevel < 40 ) settings.restrictedCodec=0;
            if (AppSettings.licenseLevel < 50 && settings.restrictedCodec >0 && AppSettings.platformType!=3 && AppSettings.runMode!=4 && !AppSettings.appName.equalsIgnoreCase("mizudroid") && !AppSettings.appName.equalsIgnoreCase("mizuphone") && !settings.restrictedCodecAllowed()) {
              settings.restrictedCodec = 0;
            }
            if (AppSettings.licenseLevel  <= 20 ) settings.extraCodec=0;             
            if (AppSettings.optionalSupport <1 ) settings.optionalFeature=false;
        } 
        
        // Active copies of seven codec flags are taken here, after the licence limits and
        // adjustCodecs.
        settings.narrowCodec1Active = settings.narrowCodec1;
        settings.wideCodec1Active = settings.wideCodec1;
        settings.wideCodec2Active = settings.wideCodec2;
        settings.narrowCodec2Active = settings.narrowCodec2;
        settings.wideCodec3Active = settings.wideCodec3;
        settings.wideCodec4Active = settings.wideCodec4;
        settings.wideCodec5Active = settings.wideCodec5;
        
        // A codec whose library failed to load is disabled: G.729, narrowCodec3, and wideCodec6
        // and 7 together.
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
            // For example, every codec flag at 1 or below gives primary 2 and secondary at least
            // 1.
            settings.primaryCodec=2;
            if (settings.secondaryCodec<1) settings.secondaryCodec=1;                
          }
     
     } catch (Throwable t) {
       settings.logError( 3, "init 0002", t); 
     }

     // The phone's LoadSettings runs again when flagged, after the codec and audio changes above.
     if (settings.loadSettingsNeeded) phone.LoadSettings();
     
     
     if (AppSettings.guiEnabled) {
      try {
        // Look-and-feel names match ignoring case. platform and system both use the system look
        // and feel, and nimbus is searched for among the installed ones. An unknown name, or a
        // class that fails to load, changes nothing.
        String looknfeel = settings.getString("lookandfeel", "").trim();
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

        // A black background switches the default text colour to white and applies it to label5.
        // The colour text is stored on the phone even when empty.
        String color_background = settings.getString("color_background", "");
        phone.color_background = color_background;
        if ((color_background != null) && color_background.toLowerCase(AppSettings.locale).equalsIgnoreCase("black")) {
            phone.deftextcolor = Color.white;
            phone.label5.setForeground(phone.deftextcolor);
        }
        if (color_background.length() > 0) {
          // parseColor gets the current background as its fallback argument.
          phone.setBackground(settings.parseColor(color_background, phone.getBackground()));
        }
      } catch (Throwable t){}
      try {

        // The window foreground follows the same pattern; unlike the background, its text is not
        // stored on the phone.
        String color_foreground = settings.getString("color_foreground", "");
        if (color_foreground.length() > 0) {
          phone.setForeground(settings.parseColor(color_foreground, phone.getForeground()));
        }
      } catch (Throwable t){}
      try {
        String color_label_background = settings.getString("color_label_background", "");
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
        String color_label_foreground = settings.getString("color_label_foreground", "");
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
        String color_edit_background =  settings.getString("color_edit_background", "");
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
        String color_edit_foreground =  settings.getString("color_edit_foreground", "");
        phone.color_edit_foreground = color_edit_foreground;
        if (color_edit_foreground.length() > 0) 
        {
           phone.field_username.setForeground(settings.parseColor(color_edit_foreground, phone.field_username.getForeground()));
           phone.field_server.setForeground(settings.parseColor(color_edit_foreground, phone.field_server.getForeground()));
           phone.field_password.setForeground(settings.parseColor(color_edit_foreground, phone.field_password.getForeground()));
           phone.field_callto.setForeground(settings.parseColor(color_edit_foreground, phone.field_callto.getForeground()));
        }
      } catch (Throwable t){}
      try { 
        // Button colours cover the control buttons; the dial-pad keys jButton1 to jButton12 have
        // their own pair of keys below.
        String color_buton_background =  settings.getString("color_buton_background", "");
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
        String color_buton_foreground =  settings.getString("color_buton_foreground", "");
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
        // Dial-pad colours are not stored on the phone; they only recolour the dial-pad buttons.
        String color_buton_dial_background =  settings.getString("color_buton_dial_background", "");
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
        String color_buton_dial_foreground =  settings.getString("color_buton_dial_foreground", "");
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
        // The other-controls background covers the checkbox and the four sliders and is not stored
        // on the phone.
        String color_other_background =  settings.getString("color_other_background", "");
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
         String color_other_foreground =  settings.getString("color_other_foreground", "");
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
         // showSettingsButton relabels jButton23 and sets its tooltip.
         if(AppSettings.showSettingsButton()) {
          phone.jButton23.setText("Settings");
          phone.jButton23.setToolTipText("Select audio and video device");
         }
         String color_status =  settings.getString("color_status", "");
         // The status colour defaults to Color.yellow. Any other parsed colour turns automatic
         // status colours off and colours the two status labels. The check compares object
         // identity with Color.yellow.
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



	/**
	 * Final step: fills credential and call-to fields, shows and hides widgets by mode and level,
	 * and applies fixed overrides. It then starts the main timer and sets modulestatus. Most
	 * blocks swallow their errors so the next one still runs.
	 */
	private void applyStartupSettings() {
		try {
			AppSettings.wphoneAppUrl = settings.getString(
					"wphoneappurl", AppSettings.wphoneAppUrl);

			// a configured realm overrides the internal realm value

			settings.realm = settings.getString("realm", settings.realm);
			settings.privacy = settings.getString("privacy", settings.privacy);
			settings.referredIdentity = settings
					.getString("p_referred_identity",
							settings.referredIdentity);
			settings.assertedIdentity = settings
					.getString("p_asserted_identity",
							settings.assertedIdentity);
			settings.remotePartyId = settings
					.getString("remote_party_id", settings.remotePartyId);
			// md5 holding the literal MD5AUTH counts as empty. A non-empty md5 clears the password
			// field instead of filling it.
			settings.md5Auth = settings.getString("md5", "");
			if (settings.md5Auth.equalsIgnoreCase("MD5AUTH")) {
				settings.md5Auth = "";
			}
			// The target defaults to webphonetojs when unset.
			settings.quariviaToJs = settings.getString("webphonetojs",
					"webphonetojs");
			if (settings.md5Auth.length() > 0) {
				phone.SetFieldPwd("");
			} else {
				String pwd = settings.getString("password",
						settings.passwordDefault);
				// A value under "f83bgg63sp" overrides "password". Without either,
				// settings.passwordDefault is used.
				String pwd2 = settings.getString("f83bgg63sp", pwd).trim();
				// placeholder credentials count as no password
				if (pwd2 != null && pwd2.equals("PASSWORD")) {
					if (settings.getString("username", "").equals("USERNAME")) {
						pwd2 = "";
					}
				}
				if (pwd2 != null)
					pwd2 = pwd2.trim();
				// With passwordMode above 0, the text is passed through decodePassword before use.
				if (settings.passwordMode > 0) {
					pwd2 = settings.decodePassword(false, pwd2);
				}
				// An empty result keeps whatever the password field already holds.
				if (pwd2 == null || pwd2.length() < 1) {
					pwd2 = phone.GetFieldPwd();
				}
				phone.SetFieldPwd(pwd2);
			}
		} catch (Throwable tt1) {
		}
		try {

			// View mode 1 resolves to 2 when advanced, else 3.
			if (settings.viewMode == 1) {
				if (settings.advanced) {
					settings.viewMode = 2;
				} else {
					settings.viewMode = 3;
				}
			}
			// Call-to comes from the field, then settings.callto, then the callto, destination and
			// to keys; nwn7a3plgt, read last, wins. hascalltosetting is set only for a non-empty
			// result, but the field is written even when the result is empty.
			String dst = phone.GetFieldCallto();
			if (settings.callto.length() > 0) {
				dst = settings.callto;
			}
			String to1 = settings.getString("callto", dst);
			String to2 = settings.getString("destination", to1);
			String to3 = settings.getString("to", to2);
			String to = settings.getString("nwn7a3plgt", to3);
			if (to.length() > 0) {
				phone.hascalltosetting = true;
			}
			phone.SetFieldCallto(to, true);
		} catch (Throwable tt2) {
		}

		try {
			// Read-only disables button2, jButton15 and jButton13.
			if (settings.readOnly) {
				phone.button2.setEnabled(false);
				phone.jButton15.setEnabled(false);
				phone.jButton13.setEnabled(false);
			}
			// Compact mode shows two buttons, hides the server, password, username, display-name
			// and auth fields, and unticks jCheckBox1. Full mode does the reverse, except that
			// display name and auth name are not shown again here.
			if (phone.iscompact) {
				phone.jButton14.setVisible(true);
				phone.jButton15.setVisible(true);

				phone.label4.setVisible(false); // server
				phone.field_server.setVisible(false);
				phone.label1.setVisible(false); // password
				phone.field_password.setVisible(false);
				phone.jCheckBox1.setSelected(false);

				phone.label2.setVisible(false); // username
				phone.field_username.setVisible(false);
				phone.label1.setVisible(false); // password
				phone.field_password.setVisible(false);
				phone.jLabel4.setVisible(false);
				phone.jLabel1.setVisible(false);
				phone.field_displayname.setVisible(false);
				phone.field_authusername.setVisible(false);

			} else {
				phone.jButton14.setVisible(false);
				phone.jButton15.setVisible(false);

				phone.label4.setVisible(true); // server
				phone.field_server.setVisible(true);
				phone.label1.setVisible(true); // password
				phone.field_password.setVisible(true);
				phone.jCheckBox1.setSelected(true);

				phone.label2.setVisible(true); // username
				phone.field_username.setVisible(true);
				phone.label1.setVisible(true); // password
				phone.field_password.setVisible(true);
			}
			// the level decides how many of these buttons stay visible
			if (!settings.advanced) {
				// Non-advanced hides all four buttons. Otherwise, level 2 hides jButton22 and 24,
				// level 3 hides 24, and level 4 or more hides none.
				phone.jButton20.setVisible(false);
				phone.jButton21.setVisible(false);
				phone.jButton22.setVisible(false);
				phone.jButton24.setVisible(false);
			} else if (settings.level < 1) {
				phone.jButton20.setVisible(false);
				phone.jButton21.setVisible(false);
				phone.jButton22.setVisible(false);
				phone.jButton24.setVisible(false);
			} else if (settings.level < 2) {
				phone.jButton21.setVisible(false);
				phone.jButton22.setVisible(false);
				phone.jButton24.setVisible(false);
			} else if (settings.level < 3) {
				phone.jButton22.setVisible(false);
				phone.jButton24.setVisible(false);
			} else if (settings.level < 4) {
				phone.jButton24.setVisible(false);
			}
		} catch (Throwable tt3) {
		}
		// hideServerFlag hides only the server pair; hideServer also hides the user, password and
		// checkbox widgets.
		if (AppSettings.hideServerFlag) {
			try {
				phone.label4.setVisible(false);
				phone.field_server.setVisible(false);
			} catch (Throwable t) {
			}
		}
		if (settings.hideServer) {
			try {
				phone.field_username.setVisible(false);
				phone.field_password.setVisible(false);
				phone.field_server.setVisible(false);
				phone.jCheckBox1.setVisible(false);
				phone.label2.setVisible(false);
				phone.label1.setVisible(false);

			} catch (Throwable t1) {
			}
		}
		try {
			// Each of these buttons is hidden when its flag is off, and jButton17 when its mode is
			// 0; none is shown again here.
			if (!settings.showButton1)
				phone.button1.setVisible(false);
			if (!settings.showButton25)
				phone.jButton25.setVisible(false);
			if (!settings.showButton18)
				phone.jButton18.setVisible(false);
			if (!settings.showButton19)
				phone.jButton19.setVisible(false);
			if (!settings.showButton23)
				phone.jButton23.setVisible(false);
			if (settings.button17Mode == 0) {
				phone.jButton17.setVisible(false);
			}
		} catch (Throwable t2) {
		}
		try {

			// View mode 0 hides all sliders, their labels, and jButton26 and 27. Mode 3 hides the
			// first slider pair and may put icons on 26 and 27. Other modes hide the second pair
			// and both buttons.
			if (settings.viewMode == 0) {
				phone.jSlider1.setVisible(false);
				phone.jSlider2.setVisible(false);
				phone.jLabel2.setVisible(false);
				phone.jLabel3.setVisible(false);
				phone.jSlider3.setVisible(false);
				phone.jSlider4.setVisible(false);
				phone.jButton26.setVisible(false);
				phone.jButton27.setVisible(false);
			} else if (settings.viewMode == 3) {
				phone.jSlider1.setVisible(false);
				phone.jSlider2.setVisible(false);
				phone.jLabel2.setVisible(false);
				phone.jLabel3.setVisible(false);
				// Icons load only with icon level 2 or more and debugEnabled; any failure while
				// loading them logs and hides both buttons.
				if (settings.iconLevel >= 2 && AppSettings.debugEnabled) {
					try {
						ClassLoader cl = phone.getClass().getClassLoader();
						URL url1 = cl.getResource("quarivia/speaker.jpg");
						URL url2 = cl.getResource("quarivia/micro.jpg");
						ImageIcon image1 = new ImageIcon(url1);
						phone.jButton26.setIcon(image1);
						ImageIcon image2 = new ImageIcon(url2);
						phone.jButton27.setIcon(image2);
					} catch (Throwable tt) {
						settings.logError(4, "phone.icons", tt);
						phone.jButton26.setVisible(false);
						phone.jButton27.setVisible(false);
					}
				}
			} else {
				phone.jSlider3.setVisible(false);
				phone.jSlider4.setVisible(false);
				phone.jButton26.setVisible(false);
				phone.jButton27.setVisible(false);
			}
			// Any mode other than -1 or above 3 hides jButton15, even though compact mode showed
			// it earlier.
			if (AppSettings.textMessaging == -1 || AppSettings.textMessaging > 3) {
				// Modes 4 and 5 relabel jButton13 as SMS; other kept modes leave its text.
				if (AppSettings.textMessaging == 4 || AppSettings.textMessaging == 5) {
					phone.jButton13.setText("SMS");
				}
			} else {
				phone.jButton15.setVisible(false);
				phone.jButton13.setVisible(false);
			}
			// SMS level below 2 hides jButton14 and button2, even when compact mode showed
			// jButton14.
			if (settings.smsLevel < 2) {
				phone.jButton14.setVisible(false);
				phone.button2.setVisible(false);
			}

			// The logo button shows only with showLogo and debugEnabled and an image that loads;
			// otherwise it is hidden.
			if (settings.showLogo && AppSettings.debugEnabled) {
				try {
					URL url3 = phone.getClass().getClassLoader()
							.getResource("quarivia/logo.jpg");
					ImageIcon image3 = new ImageIcon(url3);
					phone.jButton28.setIcon(image3);
					phone.jButton28.setVisible(true);
				} catch (Throwable tt) {
					settings.logError(4, "phone.logo", tt);
					phone.jButton28.setVisible(false);
				}
			} else {
				phone.jButton28.setVisible(false);
			}

		} catch (Throwable t3) {
		}
		try {
			// Each slider value passes through adjustVolume: true for the first and third sliders,
			// false for the second and fourth.
			phone.jSlider1.setValue(settings.adjustVolume(true,
					phone.jSlider1.getValue()));
			phone.jSlider2.setValue(settings.adjustVolume(false,
					phone.jSlider2.getValue()));
			phone.jSlider3.setValue(settings.adjustVolume(true,
					phone.jSlider3.getValue()));
			phone.jSlider4.setValue(settings.adjustVolume(false,
					phone.jSlider4.getValue()));
		} catch (Throwable t4) {
			settings.logError(2, "phone.setvol", t4);
		}

		// This runs outside any local try, so an exception here ends the method and is logged by
		// onInit. The overrides, log frame, timer and status update below are then skipped.
		AppSettings.showTextArea = settings.getBoolean("showtextarea", AppSettings.showTextArea);
		if (!AppSettings.showTextArea) {
			phone.jTextArea1.setVisible(false);
			phone.button5.setVisible(false);
			phone.button3.setVisible(false);
			phone.button4.setVisible(false);
			phone.jTextArea1.setVisible(false);
			phone.jScrollPane1.setVisible(false);
		}
		try {
			// Fixed overrides win over loaded values. A server override applies when the server is
			// not locked or the field is empty, and disables the field. User and password
			// overrides also disable their fields. A fallback server fills only an empty field.
			if (AppSettings.serverOverride.length() > 0) {
				if (!settings.serverLocked
						|| phone.GetFieldServer().length() < 1) {
					phone.SetFieldServer(AppSettings.serverOverride, true,
							4);
					phone.field_server.setEnabled(false);
				}
			}
			if (AppSettings.authUserOverride.length() > 0) {
				phone.SetFieldAuthusername(AppSettings.authUserOverride);
				phone.field_authusername.setEnabled(false);
				phone.SetFieldUsername(AppSettings.authUserOverride);
				phone.field_username.setEnabled(false);
			}
			if (AppSettings.passwordOverride.length() > 0) {
				phone.SetFieldPwd(AppSettings.passwordOverride);
				phone.field_password.setEnabled(false);
			}
			if (AppSettings.calltoOverride.length() > 0) {
				phone.SetFieldCallto(AppSettings.calltoOverride, true);
			}
			if (AppSettings.fallbackServer.length() > 0
					&& phone.GetFieldServer().length() < 1) {
				phone.SetFieldServer(AppSettings.fallbackServer, true,
						5);
			}
		} catch (Throwable t8) {
		}
		// The log frame built in initialize is shown under the same level test, which here also
		// excludes embedded, silent, headless, service and hidden-log runs.
		if (phone.logframe != null
				&& AppSettings.logViewMode > 1
				&& ((AppSettings.logViewMode > 2) || (settings.logLevel > 2
						&& settings.traceLevel > 2 && (!AppSettings.embedded)
						&& (!AppSettings.silentMode) && (!AppSettings.headless)
						&& (!AppSettings.serviceMode) && (!AppSettings.hideLogWindow)))) {
			try {
				phone.logframe.setVisible(true);
			} catch (Throwable t6) {
			}
		}
		try {

			// runtimerdone is 1 while the timer is set up and 2 once it has started. One tick runs
			// first when the phone thread is not running.
			phone.runtimerdone = 1;
			if (!phone.wpthreadrunning) {
				phone.QuariviaTick();
			}

			// An interval below 1 picks 40 ms with engine mode 0 and a call handler, else 100 ms;
			// 40 ms gives 25 ticks a second. The Swing timer calls MainTimerListener on the event
			// dispatch thread.
			int interval = settings.interval;
			if (interval < 1) {
				if (settings.engineMode == 0 && settings.callHandler != null) {
					interval = 40;
				} else {
					interval = 100;
				}
			}
			settings.timerInterval = interval;

			phone.maintimer = new javax.swing.Timer(interval,
					new MainTimerListener(phone));
			phone.maintimer.start();
			phone.runtimerdone = 2;
			// The GUI is translated here only with debugEnabled.
			if (AppSettings.debugEnabled)
				phone.TranslateGUI();
		} catch (Throwable t10) {
		}
		try {
			// A StackTask with code 46 is created after the timer.
			new StackTask(settings, 46);
		} catch (Throwable t11) {
		}

		try {
			phone.PutToDebugLog(3, "EVENT," + AppSettings.appName
					+ " init finished2");
			// modulestatus 2 to 4 is kept. Any other value, such as the 1 set by
			// readStartupParams, becomes 2.
			if (phone.modulestatus >= 2 && phone.modulestatus < 5) {
				// status already in range, keep it
			} else {
				phone.modulestatus = 2;
			}
		} catch (Throwable t21) {
			settings.logError(2, "phone.autoactions", t21);
		}
	}

}
