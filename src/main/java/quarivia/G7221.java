package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Java wrapper for the G7221 native audio encoder/decoder.
 */
public class G7221 {
    AppSettings settings = null;
    public static int ginitok = 0; // 1=ok, 3=notsupported, 4=loadfail, 5=initfail
    static long lastloadtrytick = 0;

    public static native int GInit(int loglevel);

    public static native int GDestroy();

    public static native int GetVersion();

    public static native int G7221Init(int nSampleRate, int nBitRate, int nLength, int nLevel);

    public static native int G7221Destroy(int handle);

    public static native int G7221Encode(int handle, byte input[], int nvalue, byte output[]);

    public static native int G7221Decode(int handle, byte input[], int nvalue, byte output[]);

    public G7221(AppSettings context) {
        settings = context;
    }

    private void log(int level, String msg) {
        if (settings == null || (level > 1 && level > settings.logLevel)) {
            return;
        }
        if (level >= 2 || settings.logLevel > 5) {
            settings.log(level, msg + " [G7221]");
        } else {
            settings.log(level, msg);
        }
    }

    public synchronized boolean init() {
        try {
            if (ginitok >= 2) {
                return false;
            }
            if (ginitok < 1) {
                if (!AppSettings.isPlatformSupported()) {
                    ginitok = 3;
                    settings.log(2, "ERROR,G7221 init failed because not supported on this platform");
                    return false;
                }
                int lr = LoadLib();
                if (lr < 1) {
                    ginitok = 4;
                    settings.log(2, "ERROR,G7221 load failed a " + AppSettings.intToString(lr));
                    return false;
                }
                int r = GInit(settings.logLevel);
                if (r < 0) {
                    ginitok = 5;
                    settings.log(2, "ERROR,G7221 init failed b");
                    return false;
                }
                int v = GetVersion();
                settings.log(3, "EVENT,G7221 init ok v." + AppSettings.intToString(v));
                ginitok = 1;
            }
            if (ginitok == 1) {
                // already initialized
            } else {
                return false;
            }

            return true;
        } catch (Throwable e) {
            settings.logError(3, "G7221", e);
            return false;
        }
    }

    public synchronized boolean destroy() {
        try {
            if (ginitok != 1) {
                return false;
            }
            ginitok = 0;
            if (GDestroy() <= 0) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        return true;

    }

    static boolean IsUsable() {
        if (ginitok == 1) {
            return true;
        }
        return false;
    }

    boolean loadLibFromLocal(String libname) {
        try {
            System.loadLibrary(libname);
            return true;
        } catch (Throwable e) {
            if (settings.logLevel > 3) {
                settings.logError(3, "loadlib g7221 from local m", e);
            }
            return false;
        }
    }

    boolean loadLibFromLocalPath(String libname) {
        try {

            String cb = settings.getCodebase();

            if (cb.length() > 1) {
                if (cb.indexOf("file:") == 0) {
                    cb = cb.substring(6);
                    int c = 0;
                    while (c < 6 && cb.length() > 0 && (cb.charAt(0) == '/' || cb.charAt(0) == '\\')) {
                        cb = cb.substring(1);
                        c++;
                    }

                } else if (cb.indexOf("http") == 0) {
                    cb = "";
                } else if (cb.charAt(1) == ':' || !AppSettings.isPlatformSupported()) {
                    // keep the path as it is
                } else {
                    cb = "";
                }
            } else {
                cb = "";
            }

            if (cb.length() > 0) {
                cb = settings.replaceText(cb, "/", settings.fileSeparator, true);
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,checking exact file path " + cb);
                }
                String fullpath = cb + libname + "." + settings.getLibExtension();
                if (settings.fileExists(fullpath, 50000)) {
                    try {
                        System.load(fullpath);
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 loaded from file b5 " + libname);
                        }
                        return true;
                    } catch (Throwable e) {
                    }
                }

                String fullpath2 = cb + "native" + settings.fileSeparator + libname + "."
                        + settings.getLibExtension();
                if (settings.fileExists(fullpath2, 50000)) {
                    try {
                        System.load(fullpath2);
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 loaded from file b6 " + libname);
                        }
                        return true;
                    } catch (Throwable e) {
                    }
                }
            }

            String lh = settings.getAppDir();
            if (lh.length() > 0) {
                lh = settings.normalizeDir(lh);

                String fullpath3 = lh + libname + "." + settings.getLibExtension();
                if (lh.length() > 0 && settings.fileExists(fullpath3, 50000)) {
                    if (settings.logLevel >= 6) {
                        log(6, "EVENT,checking exact file path bb " + fullpath3);
                    }
                    try {
                        System.load(fullpath3);
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 loaded from file b7b " + fullpath3);
                        }
                        return true;
                    } catch (Throwable e) {
                    }
                }
            }

            String curdirpath = AppSettings.getSystemProperty("user.dir");
            if (curdirpath.length() > 0) {
                curdirpath = settings.normalizeDir(curdirpath);

                String fullpath4 = curdirpath + libname + "." + settings.getLibExtension();
                if (curdirpath.length() > 0 && settings.fileExists(fullpath4, 50000)) {
                    if (settings.logLevel >= 6) {
                        log(6, "EVENT,checking exact file path b " + fullpath4);
                    }
                    try {
                        System.load(fullpath4);
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 loaded from file b7 " + fullpath4);
                        }
                        return true;
                    } catch (Throwable e) {
                    }
                }
            }
            if (settings.logLevel >= 6) {
                log(6, "EVENT,checking exact system file path b");
            }
            try {
                System.load(libname + "." + settings.getLibExtension());
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 loaded from file b8 " + libname);
                }
                return true;
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
            if (settings.logLevel > 3) {
                settings.logError(3, "loadlib g7221 from local exact path m", e);
            }
            return false;
        }
        return false;
    }

    public int LoadLib() {
        int r = -9, stage = 0, failpos = 0;

        try {
            stage = 1;
            lastloadtrytick = AppSettings.now();

            String libname;
            stage = 3;
            libname = "g7221";
            if (!AppSettings.is32Bit()) {
                libname += "x64";
            }
            if (settings.isWebUrl(settings.libUrl)) {
                stage = 4;
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 load from web " + settings.libUrl);
                }
                if (!loadFromWeb(libname)) {
                    if (settings.logLevel >= 5) {
                        log(5, "EVENT,G7221 load from web failed. load from local...");
                    }
                    if (!loadLibFromLocal(libname)) {
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 load from local failed");
                        }
                        r = -1;
                    } else {
                        r = 10;
                    }
                } else {
                    r = 11;
                }
            } else {
                stage = 5;
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 load from system " + libname);
                }
                if (!loadLibFromLocal(libname)) {
                    if (settings.logLevel >= 5) {
                        log(5, "EVENT,G7221 load from system failed. load from local path...");
                    }
                    if (!loadLibFromLocalPath(libname)) {
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 load from local failed. load from web...");
                        }
                        if (!loadFromWeb(libname)) {
                            if (settings.logLevel >= 5) {
                                log(5, "EVENT,G7221 load from web failed");
                            }
                            r = -2;
                        } else {
                            r = 12;
                            if (settings.logLevel >= 5) {
                                log(5, "EVENT,G7221 load from web finished");
                            }
                        }
                    } else {
                        r = 13;
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 load from localpath finished");
                        }
                    }
                } else {
                    r = 14;
                    if (settings.logLevel >= 5) {
                        log(5, "EVENT,G7221 load from system finished");
                    }
                }
            }
            stage = 6;
            if (r > 0) {
                return r;
            } else {
                if (r >= 0) {
                    r = -5;
                }
            }
        } catch (Throwable e) {
            settings.logError(3, "G7221.loadlib " + AppSettings.intToString(stage), e);
            r = -6;
        }
        return r;
    }

    private boolean loadFromWeb(String libname) {
        InputStream urlstream = null;
        int step = 0;
        String cdir = "", fullurl = "";
        try {
            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web starting...");
            }
            step = 1;
            String fn = libname + "." + settings.getLibExtension();
            cdir = settings.cacheDir;
            if (cdir.length() < 1) {
                cdir = settings.ownCacheDir();
            }
            cdir = settings.normalizeDir(cdir);

            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web checking file cache1 " + cdir + fn);
            }
            if (settings.fileExists(cdir + fn, 50000)) {
                if (!settings.isFileBlocked(cdir + fn)) {
                    try {
                        log(5, "EVENT,G7221 load from web load from file cache1 " + cdir + fn);
                        System.load(cdir + fn);
                        log(5, "EVENT,G7221 loaded1 from " + cdir + fn);
                        return true;
                    } catch (Throwable e) {
                        settings.logError(3, "loadlib0 from " + cdir + fn, e);
                    }
                }
            }

            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web checking file cache2 " + cdir + fn);
            }
            if (settings.fileExists(cdir + fn, 50000)) {
                if (!settings.isFileBlocked(cdir + fn)) {
                    try {
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 load from web load file cache3 " + cdir + fn);
                        }
                        System.load(cdir + fn);
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 loaded3 from " + cdir + fn);
                        }
                        return true;
                    } catch (Throwable e) {
                        settings.logError(3, "loadlib2 from " + cdir + fn, e);
                    }
                }
            }
            step = 2;
            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web 3");
            }
            step = 510;
            final AppSettings apps = settings;
            fullurl = apps.getCodebase();
            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web4  " + fullurl + " (" + fn + ")");
            }
            if (fullurl.length() < 3 || fullurl.indexOf("file") == 0 || fullurl.charAt(1) == ':') {
                fullurl = apps.downloadServer + "/";
            }
            if (fullurl.length() > 0 && fullurl.charAt(fullurl.length() - 1) != '/') {
                if (fullurl.indexOf('/') >= 0 || fullurl.indexOf('\\') <= 0) {
                    fullurl += "/";
                } else {
                    fullurl += "\\";
                }
            }
            fullurl += fn;
            step = 511;
            if (fullurl.indexOf("https") == 0 || fullurl.indexOf("HTTPS") == 0) {
                apps.prepareHttps();
            }
            java.net.URL url = apps.toUrl(fullurl);
            java.net.URLConnection conn = null;
            if (url != null) {
                conn = url.openConnection();
                step = 512;
            }
            if (conn != null) {
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(14000);
                step = 513;
                if (apps.logLevel >= 5) {
                    log(5, "EVENT,G7221 load from web5 " + fullurl);
                }
                try {
                    step = 514;
                    urlstream = conn.getInputStream();
                } catch (Throwable e) {
                    settings.logError(3, "loadlib g7221 from d " + fullurl, e);
                }
            }

            step = 515;
            // fall back to the base url if the code base download failed
            if (urlstream == null && apps.useDownloadServer > 0 && !fullurl.contains(apps.downloadServer)) {
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 load from web61");
                }
                step = 516;
                java.net.URL url2 = null;
                java.net.URLConnection conn2 = null;

                fullurl = apps.downloadServer;
                fullurl = fullurl + "/" + fn;
                if (fullurl.indexOf("https") == 0 || fullurl.indexOf("HTTPS") == 0) {
                    apps.prepareHttps();
                }
                url2 = new java.net.URL(fullurl);

                step = 517;
                conn2 = url2.openConnection();
                conn2.setConnectTimeout(6000);
                conn2.setReadTimeout(14000);
                step = 518;
                urlstream = conn2.getInputStream();
            }
            step = 519;
            if (urlstream == null) {
                if (settings.logLevel >= 3) {
                    log(3, "WARNING,cannot download " + fullurl);
                }
                return false;
            }
            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 download from " + fullurl);
            }
            step = 520;
            DataInputStream dis = new DataInputStream(new BufferedInputStream(urlstream));
            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web62");
            }
            step = 3;
            File infile = new File(cdir + fn);
            step = 4;
            FileOutputStream fos = new FileOutputStream(infile);
            step = 5;
            byte bb[] = new byte[1024];
            int len;
            while ((len = dis.read(bb)) > 0) {
                fos.write(bb, 0, len);
            }
            try {
                step = 6;
                dis.close();
                urlstream.close();
                step = 66;
                fos.close();
            } catch (Throwable e) {
            }
            step = 7;

            try {
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 load from web9 " + cdir + fn);
                }
                System.load(cdir + fn);
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 loaded6 from " + cdir + fn);
                }
                return true;
            } catch (Throwable e) {
                settings.logError(3, "loadlib6 g7221 from " + cdir + fn, e);
            }

            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web ready");
            }
            step = 77;
            return false;
        } catch (Throwable e) {
            if (settings.logLevel > 3) {
                settings.logError(3,
                        "loadlib g7221 from e " + cdir + " (" + AppSettings.intToString(step) + ") " + fullurl, e);
            }
            return false;
        }
    }
}
