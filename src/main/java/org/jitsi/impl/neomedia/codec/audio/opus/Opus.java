/*
 * Wraps the native Opus audio codec so that each instance holds either one encoder or one decoder,
 * and sets that codec up on its own background thread. Init picks sample rate, bitrate,
 * complexity, bandwidth and FEC from a profile and the shared settings, then starts the thread.
 * run calls initialize, which under a shared lock loads the native library through Load and
 * loadLibFromWeb and creates the handle in InitInner. encode and decode return 0 until state is 4,
 * and they count failures into needreinit, which the thread's 200 ms loop polls to retry setup.
 * Destroy frees the handle and ends that loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.AppSettings;

public class Opus extends Thread {
    /**
     * Opus bandwidth codes passed to encoder_set_bandwidth; InitInner maps the bandwidth indexes 0
     * to 4 onto 1101 to 1105 in order.
     */
    public static final int BANDWIDTH_NARROWBAND = 1101;

    public static final int BANDWIDTH_MEDIUMBAND = 1102;

    public static final int BANDWIDTH_WIDEBAND = 1103;

    public static final int BANDWIDTH_SUPERWIDEBAND = 1104;

    public static final int BANDWIDTH_FULLBAND = 1105;

    public static final int OPUS_OK = 0;
    /**
     * Used as the bandwidth setting when no index matches, and stored in bandwidth by Init when
     * auto bandwidth is configured.
     */
    public static final int OPUS_AUTO = -1000;
    public static final int INVALID_PACKET = -4;
    /**
     * Native codec handles; 0 means none was created or it was already freed by Destroy.
     */
    private long decoderHandle = 0;
    public int channels = 1;
    private long initTimeoutFlag;
    private boolean ready = false;
    private byte[] packetBuffer = null;
    private int pendingCount = 0;
    private long encoderHandle = 0;
    private double frameDuration = 20;
    /**
     * Output capacity handed to the native encoder, so arrays passed as out to encode must hold at
     * least this many bytes.
     */
    public static final int MAX_PACKET = 1276;
    private int frameCount = 1;
    private int targetBitrate;
    private boolean stopRequested;
    private boolean resetRequested;
    private int bandwidthSetting;
    AppSettings common = null;

    int complexity = 10;
    int FEC = 0;
    boolean terminated = false;
    public boolean autoterminate = false;
    /**
     * initialize also sets -1 when loading or handle creation fails; encode and decode only work
     * in state 4.
     */
    private int state = 0; //free 1-> init 2-> loading 3-> loaded 4- init ready 5-> terminated
    public boolean isencoder = false;

    public int sampleRate = 48000;
    /**
     * Bandwidth index 0 to 4 or OPUS_AUTO; any value outside 0 to 4 makes InitInner request auto
     * bandwidth.
     */
    public int bandwidth = -1;
    /**
     * Values below 1000 are read as kbit/s and larger ones as bit/s; InitInner converts and clamps
     * them.
     */
    public int bitrate = 32;
    public int DTX = 0;
    /**
     * -1 skips encoder_set_vbr, so the encoder keeps its own VBR default.
     */
    public int VBR = -1;
    public int packetloss = 0;

    /**
     * Set by encode or decode after repeated failures and cleared by run before it retries;
     * reinitcount caps the retries and subserrors counts consecutive failures.
     */
    boolean needreinit = false;
    int reinitcount = 0;
    int subserrors = 0;

    public Opus(){state = 1;}

    public static native int encoder_get_size(int channels);

    public static native long encoder_create(int sampleRate, int channels);

    public static native void encoder_destroy(long handle);

    public static native int encoder_set_bitrate(long handle, int value);

    public static native int encoder_get_bitrate(long handle);

    public static native int encoder_set_bandwidth(long handle, int value);

    public static native int encoder_get_bandwidth(long handle);

    public static native int encoder_set_vbr(long handle, int value);

    public static native int encoder_get_vbr(long handle);

    public static native int encoder_set_vbr_constraint(long handle, int value);

    public static native int encoder_get_vbr_constraint(long handle);

    public static native int encoder_set_complexity(long handle, int value);

    public static native int encoder_set_inband_fec(long handle, int value);

    public static native int encoder_set_force_channels(long handle, int value);

    public static native int encoder_set_dtx(long handle, int value);

    public static native int encoder_get_dtx(long handle);

    public static native int encoder_set_packet_loss_perc(long handle, int value);

    public static native int encoder_set_max_bandwidth(long handle, int value);

    public static native int encode(long handle, byte[] audio, int frameSize, int sampleCount, byte[] buffer, int bufferOffset, int bufferLength);

    public static native int decoder_get_size(int channels);

    public static native long decoder_create(int sampleRate, int channels);

    public static native void decoder_destroy(long handle);

    public static native int decode(long handle, byte[] buffer, int bufferLength, int frameSize, byte[] data, int dataOffset, int dataLength, int fec);

    public static native int packet_get_bandwidth(byte[] data, int frameSize);

    public static native int packet_get_nb_channels(byte[] data, int frameSize);

    public static native int packet_get_nb_frames(byte[] data, int frameSize, int dataLength);

    public static native int decoder_get_nb_samples(long handle, byte[] buffer, int bufferLength, int dataLength);

    public static native int get_version();



    /**
     * Loads the library and creates the handle, moving state from 2 to 3 to 4, or to -1 on any
     * failure. A failure sets the shared opusFailed flag, so later instances skip loading
     * entirely.
     */
    private boolean initialize(){
        try {
        try {
            state = 2;
            common.log(5, "EVENT,opus thread started");
            if (common.opusFailed) {
                common.log(5, "WARNING,skip opus because init failed before");
            } else {
                // codecLoadTime is set only when it is 0 and reset afterwards unless it is 0 or 1,
                // so 1 acts as a value that this code never clears.
                if (common.codecLoadTime == 0) common.codecLoadTime = common.now();
                // Serializes library loading and codec creation across every instance that shares
                // the same settings object.
                synchronized (common.codecLock) {

                    if (Load()) {
                        state = 3;
                        common.codecLoadState = 2;
                        if (InitInner()) {
                            state = 4;
                        } else state = -1;
                    } else state = -1;
                }

                if (common.codecLoadTime!=0&&common.codecLoadTime!=1) common.codecLoadTime=0;
            }

            if (state != 4) {
                common.log(5, "WARNING,opus init failed");
                common.opusFailed = true;
            }
            common.log(5, "EVENT,opus thread init finished");

            if (state != 4) return false;
            else return true;
        } catch (Throwable e) {
            common.opusFailed = true;
            common.logError(3, "opus.run", e);
            return false;
        }
        }
        catch (Throwable e){AppSettings.logFatal("FATALCATCH: ggcr"); return false;}

    }

    /**
     * Runs initialize again at most 10 times per instance; from the 11th request on it returns at
     * once.
     */
    private void retryInit(){
        if (++reinitcount>10) return;
        initialize();
        subserrors=0;
        needreinit=false;
    }

    @Override
    public void run() {
        try {
        try {

            // Setup runs on this thread, so callers of Init must expect encode and decode to
            // return 0 until state reaches 4.
            initialize();

            try {setPriority(Thread.MIN_PRIORITY);} catch (Throwable e){}
            // With autoterminate the handle is freed right after setup and the polling loop below
            // never runs.
            if (autoterminate) {
                common.log(5, "EVENT,opus thread autoterminated");
                Destroy();
                terminated = true;
            }

            while(!terminated){
                if (needreinit){
                    needreinit=false;
                    // Priority is raised only for the retry and lowered again so that polling
                    // stays in the background.
                    try {setPriority(Thread.NORM_PRIORITY);} catch (Throwable e){}
                    retryInit();
                    try {setPriority(Thread.MIN_PRIORITY);} catch (Throwable e){}
                }
                // Polls every 200 ms; the loop ends once Destroy sets terminated.
                common.sleep(200);

            }
        } catch (Throwable e) {
            common.opusFailed = true;
            common.logError(3, "opus.run", e);
        }

                // Runs after the loop ends or after an error, so the native handle is freed on
                // both paths.
                try {
                    common.log(5, "EVENT,opus thread terminated");
                    Destroy();
                    terminated = true;
                } catch (Throwable e){}
        }
        catch (Throwable e){AppSettings.logFatal("FATALCATCH: ggcr"); return;}
    }

    /**
     * Tries to load the library from the cache directory, first as a numbered copy and then
     * through the plain system name, and downloads it only if neither loads. stepid records how
     * far the method got, so the final catch can log the failing step.
     */
    boolean loadLibFromWeb(String filename) {
        int stepid=0;
        String cachedir="";
        try {

            common.log(5, "EVENT,opus load from web starting...");

            stepid = 1;
            String downloadfilename = filename;

            // The download name may use a configured extension, while the cached file always uses
            // the platform library extension.
            if (common.opusExt.length() > 0)
                downloadfilename += "." + common.opusExt;
            else
                downloadfilename += "." + common.getLibExtension();

            String filenamesys = filename + "." + common.getLibExtension();

            cachedir = common.cacheDir;

            // Falls back to an own cache directory and makes sure the path ends with the file
            // separator.
            if (cachedir.length() < 1) cachedir = common.ownCacheDir();
            if (cachedir.length() > 0 &&
                    cachedir.charAt(cachedir.length() - 1) != common.fileSeparator.charAt(0))
                cachedir += common.fileSeparator;

                boolean exists;

                // Cycles a copy number from 1 to 8, for example 8 becomes 9 and wraps to 1, so
                // filename becomes the base name plus that digit, such as opx64 then 3 then the
                // extension.
                common.libCopyCounter++;
                if (common.libCopyCounter > 8) common.libCopyCounter = 1;

                filename += common.intToString(common.libCopyCounter) + "." + common.getLibExtension();

                common.log(5, "EVENT,opus load from web checking file cache1 " + cachedir + filename);
                // Cache 1 is the numbered copy; it is loaded only if it exists and is not blocked.
                exists = common.fileExists(cachedir + filename, 50000);
                if (exists && !common.isFileBlocked(cachedir + filename)) {
                    try {
                        common.log(5, "EVENT,opus load from web load from file cache1 " + cachedir + filename);
                        System.load(cachedir + filename);
                        common.log(5, "EVENT,opus loaded1 from " + cachedir + filename);
                        return true;
                    } catch (Throwable e) {
                        common.logError(3, "opusloadlib0 from " + cachedir + filename, e);
                    }
                }
                common.log(5, "EVENT,opus load from web checking file cache2 " + cachedir + filenamesys);
                exists = common.fileExists(cachedir + filenamesys, 50000);
                if (exists && !common.isFileBlocked(cachedir + filenamesys)) {
                    common.log(5, "EVENT,opus load from web copy file cache2 " + cachedir + filenamesys);
                    // Cache 2 is the plain-named file, copied to the numbered name before loading;
                    // if the copy or its load fails, the plain file itself is loaded.
                    if (common.copyFile(cachedir + filenamesys, cachedir + filename)) {
                        try {
                            common.log(5, "EVENT,opus load from web load file cache2 " + cachedir + filenamesys);
                            System.load(cachedir + filename);
                            common.log(5, "EVENT,opus loaded2 from " + cachedir + filename);
                            return true;
                        } catch (Throwable e) {
                            common.logError(3, "loadlib1 from " + cachedir + filename, e);
                        }
                    }
                    try {
                        common.log(5, "EVENT,opus load from web load file cache3 " + cachedir + filenamesys);
                        System.load(cachedir + filenamesys);
                        common.log(5, "EVENT,opus loaded3 from " + cachedir + filenamesys);
                        return true;
                    } catch (Throwable e) {
                        common.logError(3, "loadlib2 from " + cachedir + filenamesys, e);
                    }
                }

                stepid=2;
                common.log(5, "EVENT,opus load from web 3");

                stepid=510;
                String dwurl = common.getCodebase();
                common.log(5, "EVENT,opus load from web4  " + dwurl);
                // A missing or file-based codebase is replaced by the download server.
                if (dwurl.length() < 1 || dwurl.indexOf("file") == 0) {
                    dwurl=common.downloadServer+"/";
                }

                // Adds a trailing slash, or a backslash when the URL has no slash but has a
                // backslash after its first character.
                if (dwurl.length() > 0 && dwurl.charAt(dwurl.length() - 1) != '/') {
                    if (dwurl.indexOf("/") < 0 && dwurl.indexOf("\\") > 0) dwurl += "\\";
                    else
                        dwurl += "/";
                }

                dwurl += downloadfilename;

                stepid=511;
                URL fileURL = common.toUrl(dwurl);
                URLConnection urlconn = fileURL.openConnection();

            stepid=512;
                urlconn.setAllowUserInteraction(false);
                urlconn.setConnectTimeout(6000);
                urlconn.setReadTimeout(14000);

            stepid=513;
            common.log(5, "EVENT,opus load from web5");
                InputStream is = null;
                try {
                    stepid=514;
                    is = urlconn.getInputStream();
                } catch (Throwable e) {
                    common.logError(3, "loadlib from " + dwurl, e);
                }


                stepid=515;
                // If the first connection gave no stream, retries once from the download server,
                // unless the URL already contains that host name after its first character.
                if (is == null && dwurl.indexOf("sample-host.example") < 1) {
                    common.log(5, "EVENT,opus load from web6");

                    stepid=516;
                    fileURL = null;
                    is = null;
                    dwurl = common.downloadServer + "/" + downloadfilename;

                    fileURL = common.toUrl(dwurl);

                    stepid=517;
                    urlconn = fileURL.openConnection();
                    urlconn.setConnectTimeout(6000);
                    urlconn.setReadTimeout(14000);

                    stepid=518;
                    is = urlconn.getInputStream();
                }

                stepid=519;
                // With no stream from either source, the load from the web fails.
                if (is == null) {
                    common.log(3, "WARNING,opus cannot download " + dwurl);
                    return false;
                }

                common.log(5, "EVENT,opus download from " + dwurl);

                DataInputStream dis = null;
                stepid=520;
                dis = new DataInputStream(new BufferedInputStream(is));

                common.log(5, "EVENT,opus load from web6");

                OutputStream fos;

                stepid=3;
                // The download is written under the plain system name, then copied to the numbered
                // name and loaded the same way as cache 2.
                File newfile = new File(cachedir + filenamesys);

                stepid=4;
                fos = new FileOutputStream(newfile);

                int b;
                byte[] buffer = new byte[1024];

                stepid=5;
                // Copies in 1024-byte chunks until read returns 0 or -1.
                while ((b = dis.read(buffer)) > 0) {
                    fos.write(buffer, 0, b);
                }

                try {
                    stepid=6;
                    dis.close();
                    is.close();

                    stepid=66;
                    fos.close();
                }
                catch (Throwable e){}

                stepid=7;
                common.log(5, "EVENT,opus load from web7 from " + cachedir + filenamesys + " to " + cachedir + filename);
                if (common.copyFile(cachedir + filenamesys, cachedir + filename)) {
                    try {
                        common.log(5, "EVENT,opus load from web8");
                        System.load(cachedir + filename);
                        common.log(5, "EVENT,opus loaded5 from " + cachedir + filename);
                        return true;
                    } catch (Throwable e) {
                        common.logError(3, "loadlib5 from " + cachedir + filename, e);
                    }
                }

                try {
                    common.log(5, "EVENT,opus load from web9");
                    System.load(cachedir + filenamesys);
                    common.log(5, "EVENT,opus loaded6 from " + cachedir + filenamesys);
                    return true;
                } catch (Throwable e) {
                    common.logError(3, "opusloadlib6 from " + cachedir + filenamesys, e);
                }


            common.log(5, "EVENT,opus load from web ready");
            stepid=77;
            return false;

        } catch (Throwable e) {
            // Any exception ends the web load with false; it is logged with the step number only
            // when the log level is above 3.
            if (common.logLevel>3) common.logError(3,"loadlib from " + cachedir+" ("+common.intToString(stepid)+")", e);
            return false;
        }
    }



    /**
     * Chooses the 32- or 64-bit library name and tries the sources in an order set by the
     * configuration. Any load that takes longer than 10 seconds is reported as a failure, even
     * when the library did load.
     */
    boolean Load() {
        int stepid=0;
        try {

            common.log(5, "EVENT,opus instance initx");

            stepid = 1;
            // A failure in any earlier instance stops every later load attempt.
            if (common.opusFailed) return false;

            String filename = "op";

            if (common.verboseLogging) {
                if (common.isMac()) common.log(5, "EVENT,ismac: yes");
                else common.log(5, "EVENT,ismac: no");
                if (common.opusOnMac32Bit) common.log(5, "EVENT,use32bitjnlib: yes");
                else common.log(5, "EVENT,use32bitjnlib: no");
            }

            // A 32-bit runtime, or a Mac configured for 32-bit, gives opx32; anything else gives
            // opx64.
            if (common.is32Bit() || (common.isMac() && common.opusOnMac32Bit)) filename += "x32";
            else filename += "x64";

            stepid=2;
            long loadStart = common.now();

            // With web loading enabled the order is web, then system, then local; otherwise the
            // system library is tried first, and then web and local, or local first when a local
            // library is preferred.
            if (common.isTrue(common.loadNativeFromWeb)) {
                common.log(5, "EVENT,opus" + " load from web " + common.loadNativeFromWeb);
                if (!loadLibFromWeb(filename) &&
                    !common.loadSystemLibrary(filename) &&
                    !common.loadLocalLibrary(filename)) {
                    common.log(5, "EVENT,opus" + "  load from web failed");
                    return false;
                }
            }
            else {
                common.log(5, "EVENT,opus" + " load from system " + filename);
                if (!common.loadSystemLibrary(filename)) {
                    if (!common.preferLocalLibrary) {
                        if (!loadLibFromWeb(filename) && !common.loadLocalLibrary(filename)) {
                            common.log(5, "EVENT,opus load from system finished");
                            return false;
                        }
                    } else if (!common.loadLocalLibrary(filename) && !loadLibFromWeb(filename) && !common.loadLocalLibrary(filename)) {
                        common.log(5, "EVENT,opus load from system finished");
                        return false;
                    }
                }
            }

            // For example a load taking 12000 ms returns false, and initialize then marks the
            // codec as failed.
            if (common.now() - loadStart > 10000) {
                stepid=3456;
                common.log(5, "WARNING,opus download took too much time to complete " + common.longStr(common.now() - loadStart));
                return false;
            }
            stepid=3;
            common.log(5, "EVENT,opus" + " load ready");
              return true;
        } catch (Throwable e) {
            if (common.logLevel>3) common.logError(3,"opus Load "+common.intToString(stepid), e);
            return false;
        }
    }

    /**
     * Fills in the codec parameters and starts the setup thread, so it must run once per instance
     * before encode or decode. A second call makes start throw, and the catch then marks the codec
     * as failed.
     */
    public void Init(AppSettings appSettings, boolean encoder, int profile) {
        try {
            common = appSettings;
            isencoder = encoder;
            if (encoder) common.log(5, "EVENT,opus encoder preinit "+ common.intToString(profile));
            else common.log(5, "EVENT,opus decorder preinit "+ common.intToString(profile));

            // Profiles -109, -1012 and -1013 give 8, 24 and 48 kHz; any other profile gives 16 kHz
            // wideband at 20 kbit/s.
            switch (profile) {
                case -109:
                    sampleRate = 8000;
                    complexity = 6;
                    bitrate = 10;
                    bandwidth = 0; // narrowband, as InitInner numbers them
                    FEC = 0;
                    break;
                case -1012:
                    sampleRate = 24000;
                    complexity = 10;
                    bitrate = 20;
                    bandwidth = 3; // superwideband
                    FEC = 1;
                    break;
                case -1013:
                    sampleRate = 48000;
                    complexity = 10;
                    bitrate = 40;
                    bandwidth = 4; // fullband
                    FEC = 1;
                    break;
                default:
                    sampleRate = 16000;
                    complexity = 8;
                    bitrate = 20;
                    bandwidth = 2; // wideband
                    FEC = 1;
                    break;
            }
            // On low-scoring devices complexity drops by 2, for example the default 8 becomes 6.
            if (common.getDeviceScore() < 4000) complexity -= 2;

            // Auto bandwidth replaces the profile choice, but a configured bandwidth below still
            // overrides it.
            if (common.opusAutoBiw > 0) {
                bandwidth = OPUS_AUTO;
            }

            // Configured values of 0 or more override the profile; negative values leave the
            // profile values.
            if (common.opusCfgFec >= 0) FEC = common.opusCfgFec;
            if (common.opusCfgDtx >= 0) DTX = common.opusCfgDtx;
            // DTX is forced on when forcing is enabled, unless DTX is configured as exactly 0; an
            // unset value of -1 still allows forcing.
            if (common.opusCfgDtx != 0 && common.dtxForced>0) DTX=1;
            if (common.opusCfgVbr>=0) VBR = common.opusCfgVbr;
            if (common.opusCfgSampleRate >= 0) sampleRate = common.opusCfgSampleRate;

            if (common.opusCfgBitrate >= 0) bitrate = common.opusCfgBitrate;
            if (common.opusCfgBw >= 0) bandwidth = common.opusCfgBw;
            if (common.opusCfgLoss >= 0) packetloss = common.opusCfgLoss;
            if (common.opusCfgComplexity >= 0) complexity = common.opusCfgComplexity;

            // Starts run, which needs common to be set, so this call must come last.
            start();

        } catch (Throwable e) {
            common.opusFailed = true;
            common.logError(3, "opus.init", e);
        }
    }

    /**
     * Creates the encoder or the decoder, depending on isencoder, from the fields set by Init. For
     * the encoder it applies bandwidth, bitrate, complexity, FEC, loss percentage, DTX and VBR,
     * then reads the bandwidth back for the log.
     */
    boolean InitInner() {
        try {

            common.log(5, "EVENT, opus initialising");

            if (isencoder) {

                encoderHandle = encoder_create(sampleRate, channels);
                // A zero handle means creation failed, and initialize then moves to state -1.
                if (encoderHandle == 0) return false;

                String bandwidthMsg = "auto";
                bandwidthSetting = OPUS_AUTO;
                switch (bandwidth) {
                    case 0:
                        bandwidthSetting = BANDWIDTH_NARROWBAND;
                        bandwidthMsg = "NARROWBAND";
                        break;
                    case 1:
                        bandwidthSetting = BANDWIDTH_MEDIUMBAND;
                        bandwidthMsg = "MEDIUMBAND";
                        break;
                    case 2:
                        bandwidthSetting = BANDWIDTH_WIDEBAND;
                        bandwidthMsg = "WIDEBAND";
                        break;
                    case 3:
                        bandwidthSetting = BANDWIDTH_SUPERWIDEBAND;
                        bandwidthMsg = "SUPERWIDEBAND";
                        break;
                    case 4:
                        bandwidthSetting = BANDWIDTH_FULLBAND;
                        bandwidthMsg = "FULLBAND";
                        break;
                    default:
                        break;
                }

                encoder_set_bandwidth(encoderHandle, bandwidthSetting);

                targetBitrate = bitrate;
                // Turns kbit/s into bit/s and clamps to 500 to 512000, for example 20 becomes
                // 20000, 0 becomes 500 and 600 becomes 512000.
                if (targetBitrate < 1000) targetBitrate *= 1000;
                if (targetBitrate < 500) targetBitrate = 500;
                if (targetBitrate > 512000) targetBitrate = 512000;
                int origbitrate = targetBitrate;
                // In auto mode 2 or higher with no configured bitrate, the encoder keeps its own
                // bitrate; origbitrate -9 only marks this in the log.
                if (common.opusAutoBiw>=2 && common.opusCfgBitrate <= 0) {
                    origbitrate=-9;
                } else encoder_set_bitrate(encoderHandle, targetBitrate);

                encoder_set_complexity(encoderHandle, complexity);
                encoder_set_inband_fec(encoderHandle, FEC);
                encoder_set_packet_loss_perc(encoderHandle, packetloss);
                encoder_set_dtx(encoderHandle, DTX);
                if (VBR>=0) encoder_set_vbr(encoderHandle, VBR);

                // Read back after all setters, so the log shows both the requested and the
                // effective bandwidth.
                int actualBandwidth = encoder_get_bandwidth(encoderHandle);

                String actualBandwidthMsg = "AUTO";
                switch (actualBandwidth) {
                    case BANDWIDTH_NARROWBAND:
                        actualBandwidthMsg = "NARROWBAND";
                        break;
                    case BANDWIDTH_MEDIUMBAND:
                        actualBandwidthMsg = "MEDIUMBAND";
                        break;
                    case BANDWIDTH_WIDEBAND:
                        actualBandwidthMsg = "WIDEBAND";
                        break;
                    case BANDWIDTH_SUPERWIDEBAND:
                        actualBandwidthMsg = "SUPERWIDEBAND";
                        break;
                    case BANDWIDTH_FULLBAND:
                        actualBandwidthMsg = "FULLBAND";
                        break;
                    default:
                        break;
                }

                String debugmsg="";
                if (common.verboseLogging)
                  debugmsg=
                              ", VBR: "+common.intToString(VBR)+
                              ", DTX: "+common.intToString(DTX)+
                              ", FEC: "+common.intToString(FEC)+
                              ", packetloss: "+common.intToString(packetloss)+
                              ", complexity: "+common.intToString(complexity)+
                              ", bitrate: "+common.intToString(origbitrate)
                              ;

                common.log(5, "EVENT, opus encoder init with samplerate: " + common.intToString(sampleRate) +
                        ",bandwidth: " + bandwidthMsg + " " + actualBandwidthMsg +

                        ", kbits: " + common.intToString(bitrate)+debugmsg
                          );

                return true;
            } else {
                decoderHandle = decoder_create(sampleRate, channels);
                if (decoderHandle==0) return false;
                common.log(5, "EVENT, opus decoder init with samplerate: " + common.intToString(sampleRate) +
                        ", channels: " + common.intToString(channels));

                return true;
            }

        } catch (Throwable e) {
            common.logError(3, "opus.InitInner", e);
            return false;
        }
    }

    /**
     * Encodes data_len bytes of 16-bit samples into out and returns the packet length, or 0 on any
     * failure. After more than 10 consecutive failures, native or thrown, it asks the setup thread
     * to reinitialize.
     */
    public int encode(byte[] data, int data_len, byte[] out) {
        try {
            // Returns 0 while setup is still running, after it failed, or after Destroy.
            if (state != 4) return 0;

            if (data_len < 1) {
                common.log(3, "ERROR,invalid opus packet length on encode " + common.intToString(data_len));
                return 0;
            }
            if (encoderHandle == 0) return 0;

            // 16-bit samples: byte length / 2 gives the sample count
            int len = encode(encoderHandle, data, 0, data_len / 2, out, 0, MAX_PACKET);
            if (len < 1) {
                subserrors++;
                if (subserrors>10) needreinit=true;
                common.log(5, "ERROR, opus encode error " + common.intToString(len) +
                        " for " +
                        common.intToString(data_len) + " bytes");
                return 0;
            }
            // A success resets the failure count, so only consecutive failures lead to a reinit.
            subserrors=0;
            return len;
        } catch (Throwable e) {
            common.logError(3, "opusencode", e);
            subserrors++;
            if (subserrors>10) needreinit=true;
            return 0;
        }
    }

    /**
     * Decodes one packet into out and returns the number of bytes written, or 0 on failure. fec is
     * passed to the native decoder and counted in fecDecodedCount when the decode succeeds.
     */
    public int decode(byte[] data, int data_len, byte[] out, int fec) {
        try {

            if (state != 4) return 0;

            if (data_len < 1) {
                common.log(3, "ERROR,invalid opus packet length on decode " + common.intToString(data_len));
                return 0;
            }
            if (decoderHandle==0) return 0;

            // The frame size passed to the decoder is the sample count that the native code
            // reports for this packet.
            int frame_size = decoder_get_nb_samples(decoderHandle, data, 0, data_len);

            int ret = decode(decoderHandle, data, 0, data_len, out, 0, frame_size, fec);
            if (ret > 0) {
              if (fec>0) common.fecDecodedCount++;
              subserrors=0;
              // The native result is a sample count, and with 16-bit samples the byte count is
              // twice that, for example 960 samples give 1920 bytes.
              return ret * 2;
            }

            else {subserrors++;
              // Native decode errors trigger a reinit only after more than 15 in a row, while
              // thrown exceptions trigger it after more than 10.
              if (subserrors>15)
                needreinit=true;
              return 0;
            }
        } catch (Throwable e) {
            common.logError(3, "opusdecode", e);
        }
        subserrors++;
        if (subserrors>10) needreinit=true;

        return 0;
    }

    /**
     * Frees any native handle and ends the polling loop; after it, state 5 makes encode and decode
     * return 0.
     */
    public void Destroy() {
        try {
            common.log(5, "EVENT,opus destroy");
            state = 5;

            long handle;

            if (decoderHandle != 0) {
                // The field is cleared before the native free, so a second Destroy finds 0 and
                // does not free the same handle twice.
                handle = decoderHandle;
                decoderHandle = 0;
                decoder_destroy(handle);
            }
            if (encoderHandle != 0) {
                handle = encoderHandle;
                encoderHandle = 0;
                encoder_destroy(handle);
            }

            common.log(5, "EVENT,opus destroy finished");
            terminated = true;
        } catch (Throwable e) {common.logError(5, "opus.Destroy", e);}
    }

}
