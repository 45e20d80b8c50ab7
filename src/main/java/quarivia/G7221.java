/*
 * Wraps a native audio encoder/decoder library: it loads the library, initializes it once per
 * process, and declares the native entry points that create, use and destroy coder handles. init
 * drives the sequence: platform check, LoadLib, GInit and GetVersion. It records the outcome in
 * the static ginitok so that later calls return at once. LoadLib picks a library name by word size
 * and tries System.loadLibrary, a series of explicit file paths in loadLibFromLocalPath, and a
 * download into the cache directory in loadFromWeb, in an order that depends on whether libUrl is
 * a web address. IsUsable reports whether init has succeeded.
 */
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
    /**
     * Static, so every instance shares it. Any value of 2 or more makes init return false at once
     * for the rest of the process, because destroy only resets a value of 1.
     */
    public static int ginitok = 0; // 1=ok, 3=notsupported, 4=loadfail, 5=initfail
    /**
     * Set to the current time at the start of every LoadLib call.
     */
    static long lastloadtrytick = 0;

    /**
     * Receives the current log level; init treats a negative result as failure.
     */
    public static native int GInit(int loglevel);

    public static native int GDestroy();

    public static native int GetVersion();

    public static native int G7221Init(int handle, int isEncoder, int bitRate, int sampleRate);

    public static native int G7221Destroy(int handle);

    public static native int G7221Encode(int handle, byte input[], int length, byte output[]);

    public static native int G7221Decode(int handle, byte input[], int length, byte output[]);

    /**
     * settings supplies the log level, paths, URLs and file helpers used by every loading step.
     */
    public G7221(AppSettings context) {
        settings = context;
    }

    /**
     * Drops messages above the configured level, except those at level 0 or 1, which always pass
     * when settings exist. Messages at level 2 or higher, or at any level when logLevel exceeds 5,
     * get a [G7221] suffix. For example, level 1 with logLevel 3 is logged unchanged, and level 4
     * with logLevel 3 is dropped.
     */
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

    /**
     * Synchronized, so concurrent callers run the load sequence one at a time. The first success
     * sets ginitok to 1, and later calls skip straight to returning true. Each failure stage
     * stores its own code (3 unsupported platform, 4 load, 5 native init) and returns false. An
     * exception is logged and returns false without changing ginitok.
     */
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
                // LoadLib returns a positive code on success and a negative one on failure, so
                // anything below 1 counts as a failed load.
                int loadResult = LoadLib();
                if (loadResult < 1) {
                    ginitok = 4;
                    settings.log(2, "ERROR,G7221 load failed a " + AppSettings.intToString(loadResult));
                    return false;
                }
                int initResult = GInit(settings.logLevel);
                if (initResult < 0) {
                    ginitok = 5;
                    settings.log(2, "ERROR,G7221 init failed b");
                    return false;
                }
                int version = GetVersion();
                settings.log(3, "EVENT,G7221 init ok v." + AppSettings.intToString(version));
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

    /**
     * Only an initialized library is torn down. ginitok is reset to 0 before GDestroy runs, so a
     * later init reloads and reinitializes even if GDestroy reports 0 or less or throws.
     */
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

    /**
     * True only after a successful init and before destroy.
     */
    static boolean IsUsable() {
        if (ginitok == 1) {
            return true;
        }
        return false;
    }

    /**
     * Looks the name up on the JVM library path through System.loadLibrary, which adds the
     * platform prefix and extension. Failures are logged only above log level 3.
     */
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

    /**
     * Tries System.load on candidates in turn and returns true on the first that loads: the
     * codebase directory, its native subfolder, the application directory, the working directory
     * (user.dir), then the bare file name. Each of the first four is tried only if fileExists
     * confirms it, and a load failure moves silently to the next.
     */
    boolean loadLibFromLocalPath(String libname) {
        try {

            String codebase = settings.getCodebase();

            if (codebase.length() > 1) {
                if (codebase.indexOf("file:") == 0) {
                    codebase = codebase.substring(6);
                    int stripped = 0;
                    while (stripped < 6 && codebase.length() > 0 && (codebase.charAt(0) == '/' || codebase.charAt(0) == '\\')) {
                        codebase = codebase.substring(1);
                        stripped++;
                    }

                } else if (codebase.indexOf("http") == 0) {
                    codebase = "";
                } else if (codebase.charAt(1) == ':' || !AppSettings.isPlatformSupported()) {
                    // keep the path as it is
                } else {
                    codebase = "";
                }
            } else {
                codebase = "";
            }

            if (codebase.length() > 0) {
                // Slashes become the platform separator. The file name is appended directly, so
                // only a codebase that ends in a separator gives a path inside that directory.
                codebase = settings.replaceText(codebase, "/", settings.fileSeparator, true);
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,checking exact file path " + codebase);
                }
                String fullpath = codebase + libname + "." + settings.getLibExtension();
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

                // Second candidate: a native subfolder of the same directory.
                String fullpath2 = codebase + "native" + settings.fileSeparator + libname + "."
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

            String appDir = settings.getAppDir();
            if (appDir.length() > 0) {
                appDir = settings.normalizeDir(appDir);

                String fullpath3 = appDir + libname + "." + settings.getLibExtension();
                if (appDir.length() > 0 && settings.fileExists(fullpath3, 50000)) {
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
                // Last attempt, made without a fileExists check; any failure falls through to
                // return false.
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

    /**
     * Returns a positive code naming the source that succeeded (10 local after the web failed, 11
     * web, 12 web after system and path failed, 13 explicit path, 14 system path), or a negative
     * one (-1 or -2 when every source failed, -6 on an exception). The name is g7221, with x64
     * appended when the JVM is not 32-bit.
     */
    public int LoadLib() {
        int result = -9, stage = 0;

        try {
            stage = 1;
            lastloadtrytick = AppSettings.now();

            String libname;
            stage = 3;
            libname = "g7221";
            if (!AppSettings.is32Bit()) {
                libname += "x64";
            }
            // When libUrl is a web address, the download is tried first with only loadLibFromLocal
            // as fallback. Otherwise the order is system path, explicit paths, then download.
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
                        result = -1;
                    } else {
                        result = 10;
                    }
                } else {
                    result = 11;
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
                            result = -2;
                        } else {
                            result = 12;
                            if (settings.logLevel >= 5) {
                                log(5, "EVENT,G7221 load from web finished");
                            }
                        }
                    } else {
                        result = 13;
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 load from localpath finished");
                        }
                    }
                } else {
                    result = 14;
                    if (settings.logLevel >= 5) {
                        log(5, "EVENT,G7221 load from system finished");
                    }
                }
            }
            stage = 6;
            if (result > 0) {
                return result;
            } else {
                if (result >= 0) {
                    result = -5;
                }
            }
        } catch (Throwable e) {
            settings.logError(3, "G7221.loadlib " + AppSettings.intToString(stage), e);
            result = -6;
        }
        return result;
    }

    /**
     * Loads a cached copy from the cache directory if it exists and is not blocked. Otherwise it
     * downloads the file from the codebase URL or the download server, writes it into the cache
     * directory under the same name and loads it. Returns false on any failure; step in the error
     * log shows where it stopped.
     */
    private boolean loadFromWeb(String libname) {
        InputStream urlstream = null;
        int step = 0;
        String cdir = "", fullurl = "";
        try {
            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web starting...");
            }
            step = 1;
            String fileName = libname + "." + settings.getLibExtension();
            // Uses the configured cache directory, or ownCacheDir when none is set; normalizeDir
            // runs before the file name is appended.
            cdir = settings.cacheDir;
            if (cdir.length() < 1) {
                cdir = settings.ownCacheDir();
            }
            cdir = settings.normalizeDir(cdir);

            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web checking file cache1 " + cdir + fileName);
            }
            if (settings.fileExists(cdir + fileName, 50000)) {
                if (!settings.isFileBlocked(cdir + fileName)) {
                    try {
                        log(5, "EVENT,G7221 load from web load from file cache1 " + cdir + fileName);
                        System.load(cdir + fileName);
                        log(5, "EVENT,G7221 loaded1 from " + cdir + fileName);
                        return true;
                    } catch (Throwable e) {
                        settings.logError(3, "loadlib0 from " + cdir + fileName, e);
                    }
                }
            }

            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web checking file cache2 " + cdir + fileName);
            }
            if (settings.fileExists(cdir + fileName, 50000)) {
                if (!settings.isFileBlocked(cdir + fileName)) {
                    try {
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 load from web load file cache3 " + cdir + fileName);
                        }
                        System.load(cdir + fileName);
                        if (settings.logLevel >= 5) {
                            log(5, "EVENT,G7221 loaded3 from " + cdir + fileName);
                        }
                        return true;
                    } catch (Throwable e) {
                        settings.logError(3, "loadlib2 from " + cdir + fileName, e);
                    }
                }
            }
            step = 2;
            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web 3");
            }
            step = 510;
            fullurl = settings.getCodebase();
            if (settings.logLevel >= 5) {
                log(5, "EVENT,G7221 load from web4  " + fullurl + " (" + fileName + ")");
            }
            // A codebase that is too short, a file URL or a drive-letter path cannot serve a
            // download, so the download server root is used instead; e.g. C:\app\ becomes
            // downloadServer plus a slash.
            if (fullurl.length() < 3 || fullurl.indexOf("file") == 0 || fullurl.charAt(1) == ':') {
                fullurl = settings.downloadServer + "/";
            }
            if (fullurl.length() > 0 && fullurl.charAt(fullurl.length() - 1) != '/') {
                if (fullurl.indexOf('/') >= 0 || fullurl.indexOf('\\') <= 0) {
                    fullurl += "/";
                } else {
                    fullurl += "\\";
                }
            }
            fullurl += fileName;
            step = 511;
            // prepareHttps runs before an https connection is opened; the scheme is matched in
            // all-lower or all-upper case.
            if (fullurl.indexOf("https") == 0 || fullurl.indexOf("HTTPS") == 0) {
                settings.prepareHttps();
            }
            java.net.URL url = settings.toUrl(fullurl);
            java.net.URLConnection conn = null;
            if (url != null) {
                conn = url.openConnection();
                step = 512;
            }
            if (conn != null) {
                conn.setAllowUserInteraction(false);
                // The 6-second connect and 14-second read timeouts bound how long the synchronized
                // init can block on the network.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(14000);
                step = 513;
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 load from web5 " + fullurl);
                }
                try {
                    step = 514;
                    // A failed open is logged and leaves urlstream null, so the download-server
                    // fallback below can try.
                    urlstream = conn.getInputStream();
                } catch (Throwable e) {
                    settings.logError(3, "loadlib g7221 from d " + fullurl, e);
                }
            }

            step = 515;
            // fall back to the base url if the code base download failed
            if (urlstream == null && settings.useDownloadServer > 0 && !fullurl.contains(settings.downloadServer)) {
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 load from web61");
                }
                step = 516;
                java.net.URL url2 = null;
                java.net.URLConnection conn2 = null;

                // The retry goes straight to the download server. Unlike the first attempt,
                // exceptions here reach the outer catch and end the method with false.
                fullurl = settings.downloadServer;
                fullurl = fullurl + "/" + fileName;
                if (fullurl.indexOf("https") == 0 || fullurl.indexOf("HTTPS") == 0) {
                    settings.prepareHttps();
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
            // The download overwrites any file at the cache path, and that file is then loaded the
            // same way as a cached copy.
            File libFile = new File(cdir + fileName);
            step = 4;
            FileOutputStream fos = new FileOutputStream(libFile);
            step = 5;
            byte bb[] = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((len = dis.read(bb)) > 0) {
                fos.write(bb, 0, len);
            }
            // The output file is closed before System.load opens it; close errors are ignored.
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
                    log(5, "EVENT,G7221 load from web9 " + cdir + fileName);
                }
                System.load(cdir + fileName);
                if (settings.logLevel >= 5) {
                    log(5, "EVENT,G7221 loaded6 from " + cdir + fileName);
                }
                return true;
            } catch (Throwable e) {
                // A load failure after a successful download is logged, and the method then
                // returns false.
                settings.logError(3, "loadlib6 g7221 from " + cdir + fileName, e);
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
