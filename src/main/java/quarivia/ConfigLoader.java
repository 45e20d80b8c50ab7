package quarivia;

import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Runs the startup sequence that loads configuration and command-line parameters
// when the phone is initialised.
public class ConfigLoader {

    QuariVia phone = null;
    AppSettings settings = null;
    // set once this instance has been counted among the concurrent instances
    boolean counted = false;
    // guards against running the init sequence more than once
    boolean loaded = false;

    public ConfigLoader (QuariVia appPhone, AppSettings appSettings) {
        phone = appPhone;
        settings = appSettings;
    }

    /**
     * Runs at most once per instance because of the loaded flag. Each later step has its own try
     * block, so a failure is logged and the remaining steps still run, in this fixed order.
     */
    public void onInit() {
        try {
            if (loaded) {
                return;
            }
            loaded = true;
            if (settings != null) {
                settings.ready = false;
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn000", t);
        }
        if (phone != null && phone.mainthread != null) {
            phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
        }
        try {
            readStartupParams();
        } catch (Throwable t) {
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
            // Clears the shared command line even if parsing stopped early or threw, so lines left
            // over (for example past the 2000-line limit) are not read again by another instance.
            QuariVia.commandline = "";
            settings.ready = true;
            AppSettings.current = settings;
            // The counted flag keeps this instance from raising the static instanceCount twice. A
            // second instance in the same classloader is logged at level 2, a lone one only at
            // level 5.
            if (!counted) {
                counted = true;
                AppSettings.instanceCount ++;
                if (AppSettings.instanceCount > 1) {
                    if (settings.logLevel >= 2) {
                        settings.logMessage(2, "EVENNT, conncurrent instances in the same classloader: " + AppSettings.instanceTag(AppSettings.instanceCount));
                    }
                } else {
                    if (settings.logLevel >= 5) {
                        settings.logMessage(5, "EVENT, conncurrent instances in the same classloader: " + AppSettings.instanceTag(AppSettings.instanceCount));
                    }
                }
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.OnInitInnn888", t);
        }
    }

    private void readStartupParams() {
        // check if profile is already loaded
        if (phone.modulestatus >= 5 && phone.modulestatus < 10) {
            phone.PutToDebugLog(5, "EVENT,on init already done " + AppSettings.describeStatus(phone.modulestatus));
            return;
        }
        if (phone.modulestatus < 1 || phone.modulestatus >= 5) {
            phone.modulestatus = 1;
        }

        // common settings
        try {
            // create the settings holder if it does not exist
            if (settings == null) {
                // The settings holder is created here only when none was passed in, and it is also
                // published as phone.common.
                settings = new AppSettings();
                phone.common = settings;
                settings.attach(phone);
                phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable t) {
            AppSettings.logErrorStatic("ERROR: err424", t);
        }

        settings.setTag("wmain");

        phone.PutToDebugLog(5, "EVENT,on init");

        try {
            // The original default locale is captured only while deflocale is null, so a later
            // call cannot record the English default set below.
            if (phone.deflocale == null) {
                phone.deflocale = Locale.getDefault();
            }
            if (!AppSettings.keepLocale && !AppSettings.quiet && !AppSettings.preserveLocale) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable t) {
            settings.logError(5, "phone.setlocaledef", t);
        }
        try {
            phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; i ++) {
                phone.blinkiglines[i] = 0;
            }
        } catch (Throwable t) {
        }
        // check for command line parameters
        try {
            // The pre-scan looks for keys preceded by a CRLF. A key on the very first line, with
            // no leading CRLF, is only picked up by the full parse further down.
            if (QuariVia.commandline.length() > 0) {
                String oldcommandline = settings.getString("oldcommandline", "");
                // Settings are reset only when a different command line was stored before. On the
                // first run the stored value is empty, so nothing is reset.
                if (oldcommandline.length() > 0 && !oldcommandline.equalsIgnoreCase(settings.normalizeCommandLine(QuariVia.commandline))) {
                    settings.reset(true, true, 19);
                }
                settings.setString("oldcommandline", settings.normalizeCommandLine(QuariVia.commandline));
                if (QuariVia.commandline.indexOf("\r\nloglevel=") >= 0) {
                    settings.debugLevel = settings.parseLevel(settings.substringBetween(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(), settings.debugLevel);
                    settings.applyLogLevel();
                }
                if (QuariVia.commandline.indexOf("\r\nhandleexceptions=") >= 0) {
                    AppSettings.handleExceptions = settings.parseLevel(settings.substringBetween(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), AppSettings.handleExceptions);
                }
                // Only the exact lowercase line resetsettings=true triggers this. After the caches
                // and overrides are cleared, config-file settings are merged back as overrides.
                // Entries with an empty key or value are skipped.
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
                        if (settings.overrides == null) {
                            settings.overrides = new Hashtable<>();
                        }
                        Set<Map.Entry<String, String>> entries = settings.configSettings.entrySet();
                        for (Map.Entry entry : entries) {
                            String key = (String) entry.getKey();
                            String value = (String) entry.getValue();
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
            String path2 = "";
            // The first match wins, in this order: working directory, appDir, userDir, baseDir
            // (only if it differs from userDir), altDir (only if it differs from baseDir). The
            // same search is repeated for wpcfg.ini when CONFIG_PARAM_FILE has another name.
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
                String cfgdata = settings.readFile(path);
                String oldserverdetails = settings.getString("oldserverdetails", "");
                String loadserverdetails = settings.parseServerDetails(cfgdata, 1);
                // Changed server details reset the settings and reparse the file (mode 1011) only
                // when no command line was given. The command line has not been consumed yet at
                // this point. With a command line, the check on the stored command line above
                // applies instead.
                if (loadserverdetails.length() > 0 && oldserverdetails.length() > 0 && !loadserverdetails.equalsIgnoreCase(oldserverdetails)) {
                    if (QuariVia.commandline.length() < 1) {
                        settings.reset(true, true, 19);
                        settings.parseServerDetails(cfgdata, (1000 + 10 + 1));
                    }
                }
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
            String path2 = "";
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
                // Same rule as the primary file, with parse mode 111 and reparse mode 1012. The
                // new details are stored even when no reset happened.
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
                boolean getpar = false;
                boolean getval = false;
                int acno = 0;
                String parameterName = "";
                String parameterValue = "";
                String parameterType = "";
                if (settings.logLevel >= 5) {
                    settings.logMessage(5, "EVENT,read commandline parameters");
                }
                // read command-line parameters line by line
                for (int ai = 0; ai < 2000; ai++) {
                    if (QuariVia.commandline.length() < 1) {
                        break;
                    }
                    String currLine = settings.substringBefore(QuariVia.commandline, "\r\n", false);
                    QuariVia.commandline = settings.substringAfter(QuariVia.commandline, "\r\n", false);
                    // Lines shorter than 3 characters cannot hold a name, a separator and a value,
                    // as in "a=b".
                    if (currLine.length() >= 3) {
                        String eqname = "";
                        String eqvalue = "";
                        // '=' takes precedence over ':'. A separator in the first position leaves
                        // the name empty, so the line is skipped.
                        if (currLine.indexOf('=') > 0) {
                            eqname = settings.substringBefore(currLine, "=", false);
                            eqvalue = settings.substringAfter(currLine, "=", false);
                        } else if (currLine.indexOf(':') > 0) {
                            eqname = settings.substringBefore(currLine, ":", false);
                            eqvalue = settings.substringAfter(currLine, ":", false);
                        }
                        parameterName = eqname.trim();
                        parameterValue = eqvalue.trim();
                        if (parameterName.length() < 1 || parameterValue.length() < 1) {
                            continue;
                        }
                        // Names starting with #, / or - are treated as comment lines.
                        if (parameterName.charAt(0) == '#' || parameterName.charAt(0) == '/' || parameterName.charAt(0) == '-') {
                            continue;
                        }
                        // A value already set through the API wins over the command line. The
                        // lookup uses the name before surrounding quotes are removed.
                        String option = settings.getOverride(parameterName);
                        if (option.length() > 0) {
                            // already set by API
                            if (settings.debugLevel > 5) {
                                phone.PutToDebugLog(6, "EVENT,keep parameter for " + parameterName + " set by API (" + option + ") instead of cmdline (" + parameterValue + ")");
                            }
                        } else {
                            // remove surrounding quotes from values and names
                            if (parameterValue.length() > 1 && ((int) parameterValue.charAt(0) == '"') && ((int) parameterValue.charAt(parameterValue.length() - 1) == '"')) {
                                parameterValue = parameterValue.substring(1, parameterValue.length() - 1).trim();
                            }
                            if (parameterName.length() > 1 && ((int) parameterName.charAt(0) == '"') && ((int) parameterName.charAt(parameterName.length() - 1) == '"')) {
                                parameterName = parameterName.substring(1, parameterName.length() - 1).trim();
                            }
                            // substitute default values
                            String dval = settings.resolveValue(parameterValue);
                            boolean nullset = false;
                            // "DEF" takes the entry from settings.defaults, and the line is
                            // skipped if there is none. "NULL" sets an empty value marked as an
                            // explicit null. "undefined" is ignored.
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
                            // The override is recorded even when setValue reports no change.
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
                // The page URL is preferred, with the document base as a fallback. Everything
                // after the first '?' is passed on, including any "#" fragment, since URL.toString
                // keeps it.
                URL href = settings.getPageUrl();
                if (href == null) {
                    try {
                        href = phone.getDocumentBase();
                    } catch (Throwable t) {}
                }
                if (href != null) {
                    String urcmd = href.toString();
                    if (urcmd != null && urcmd.indexOf("?") > -1) {
                        settings.logMessage(5, "EVENT,read doc parameters");
                        String uparams = urcmd.substring(urcmd.indexOf("?") + 1);
                        phone.parseDOCParams(uparams);
                    }
                }
            } catch (Throwable t) {
                if (!AppSettings.suppressErrors && !AppSettings.quiet) {
                    settings.logError(5, "phone.loadurlparams", t);
                }
            }
        }
        // indicate that profile loading is already finished
        settings.loadDone = true;
    }
}
