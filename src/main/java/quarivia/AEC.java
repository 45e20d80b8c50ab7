/*
 * Cancels echo and conditions call audio on a background thread. Received playback packets are
 * queued by storeReceivedAudio in playbackBuffer, and that array is also the lock.
 * processRecordedAudio holds recorded packets until delayFrames of them are stored. It then pairs
 * the oldest one with the oldest queued playback bytes and hands both to the back end that
 * setuputilspeex chose: a Mediaench object, the native methods after a native library is loaded,
 * or the per-sample Java canceller built from the filters and adaptive weights in this class. run
 * performs that setup under host.aecLock with the levels stored by setValues, waits until finished
 * is set, then calls destroyAec, which releases the back end under the same lock that guards the
 * queue.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The thread itself only sets up and tears down; audio arrives through storeReceivedAudio and
 * processRecordedAudio called from other threads, and both return early while initialized is
 * false.
 */
public class AEC extends Thread {

    /**
     * Settings, logging and shared state such as aecLoadFailed, aecErrorCount and the instance
     * counter; taken from the constructor argument, else from session.engine.
     */
    AppSettings host = null;
    CallSession session = null;

    /**
     * These five levels and volumeIn are set by setValues and passed unchanged to the back end's
     * init call; echoLevel also decides in processRecordedAudio whether the echo path runs, and
     * setup copies silenceLevel into silenceSuppression.
     */
    public int echoLevel = 0;
    public int denoiseLevel = 0;
    public int agcLevel = 0;
    public int silenceLevel = 0;
    public int playbackLevel = 0;
    float volumeIn = 1;
    /**
     * Frame size passed to the back end's init; separate from frameSize, which is the Java
     * canceller's filter length.
     */
    int defaultFrameSize = 320;

    /**
     * When non-null this object is the back end for processing and destroy; it is set back to null
     * when its load or init fails, so the native or Java path is used instead.
     */
    Mediaench mediaench = null;
    /**
     * Direction tag used in the thread name, in log lines and in host.aecStatus; run treats the
     * value "play" specially.
     */
    String label = " ";

    public static final double unityGain = 1.0;
    public static final double sqrtHalf = 0.71;
    public static final double halfGain = 0.5;
    public static final double gainLow = 0.35;
    public static final double gainQuarter = 0.25;
    public static final double gainEighth = 0.125;
    public static final double gainTiny = 0.063;
    public static final double powerHigh = 10362.0;
    public static final double powerMid = 3277.0;
    public static final double powerLow = 1843.0;
    public static final double thresholdHigh = 1026.0;
    public static final double thresholdMid = 583.0;
    public static final double thresholdLow = 328.0;
    public static final double thresholdMin = 184.0;
    public static final double gainFloor = 104.0;
    public static final double minus55dB = 58.0;
    public static final double minus60dB = 33.0;
    public static final double minus65dB = 18.0;
    public static final double minus70dB = 10.0;
    public static final double minus75dB = 6.0;
    public static final double minus80dB = 3.0;
    public static final double minus85dB = 2.0;
    public static final double minus90dB = 1.0;
    /**
     * Clamp limit for the Java canceller; cancelEcho and the process methods keep samples within
     * plus or minus this value, so none of them produce -32768.
     */
    public static final double sampleMax = 32767.0;
    public static final int sampleMaxInt = 32767;
    /**
     * Length in samples of the adaptive filter; the constructors replace the default with
     * host.aecFilterLength, and sizeBuffers then resizes blockPeaks, delayLine, delayedPower and
     * echoWeights to match. cancelEcho updates weights two at a time, so it relies on this being
     * even.
     */
    public int frameSize = 1920;
    /**
     * Number of recorded packets that must be held before one is processed; with the default 3 and
     * 320-byte packets, processing starts once 960 bytes are held.
     */
    int delayFrames = 3;

    public static final double refThreshold = 58.0;
    public static final double unityCoeff = 1.0;
    /**
     * Number of samples for which suppressCounter stays positive after detectSpeech or
     * updateAdaptation reloads it; 480 samples last 60 ms at 8000 Hz.
     */
    public static final int framesPerBlock = 480;
    /**
     * Cutoff given to both high-pass filters.
     */
    public static final double cutoffFrequency = 2000.0;
    /**
     * The high-pass filters read this field while the instance is being initialized, after it has
     * been set to 8000, so their coefficients stay those for 8000 Hz. Later values from setValues
     * select the buffer caps and frame-size snapping in storeReceivedAudio and are passed to the
     * back end's init.
     */
    public double sampleRate = 8000.0;
    public static final double coeffP = 1.0;
    public static final double coeffU = 1.0;
    /**
     * Ratio of mic to reference envelope gain above which computeSuppression stops adaptation
     * entirely.
     */
    public static final double maxRatio = 2.5;
    public static final double zeroCoeff = 0.0;

    /**
     * Smoothing rates for the fast and slow envelope trackers in computeSuppression, giving time
     * constants of about 100 and 20000 samples.
     */
    public static final double powerRate = 0.01;
    public static final double smallStep = 0.00005;
    public static final double decayFactor = 0.9999;
    /**
     * Fraction of the peak reference level that the mic input must reach in detectSpeech to reload
     * suppressCounter.
     */
    public static final double halfStep = 0.5;
    /**
     * When the peak reference level is below this, detectSpeech returns true whatever the counter
     * holds.
     */
    public static final double noiseFloor = 104.0;
    public static final double quarterStep = 0.25;

    /**
     * underrunStreak counts consecutive processRecordedAudio calls that found too little playback;
     * overflowAfterUnderrun counts overflows in storeReceivedAudio within 500 ms of an underrun.
     * When both exceed 1, storeReceivedAudio raises the cap by 30%.
     */
    int underrunStreak = 0;
    int overflowAfterUnderrun = 0;

    /**
     * Set by setuputilspeex on success and cleared first thing in destroyAec; both audio entry
     * points check it, again inside the playbackBuffer lock, and return early when it is false.
     */
    public boolean initialized = false;
    /**
     * Back-end instance number taken from host.aecInstanceCounter, in the range 1 to 7.
     */
    int instanceId = 0;
    /**
     * Copy of silenceLevel taken at setup, -1 before that. A positive value makes
     * processRecordedAudio return 0 for frames the back end reports as silent, and keeps failed
     * results from being counted as errors.
     */
    int silenceSuppression = -1;
    /**
     * True when no native call is to be made: on the echo path the Java canceller processes the
     * audio, on the other path the audio passes through. destroyAec sets it so a second destroy
     * does not call the native method again.
     */
    boolean usingJava = false;

    /**
     * Smallest recorded packet in bytes that processRecordedAudio accepts, the floor for avgLen in
     * storeReceivedAudio, and the headroom at the start of delayLine and delayedPower that
     * delayPos counts down through.
     */
    static final int minFrame = 80;
    /**
     * Samples per peak block in detectSpeech.
     */
    static final int blockSize = 16;

    /**
     * Both smoothers remove the slowly varying part of the mic and reference samples before the
     * rest of the Java canceller sees them.
     */
    ExpSmoother inputFilter = new ExpSmoother();
    ExpSmoother referenceFilter = new ExpSmoother();
    /**
     * Applied to the smoothed mic signal only, before gain and cancellation.
     */
    FirFilter bandFilter = new FirFilter();

    /**
     * Filters the reference history used for the weight updates and the power sum.
     */
    HighPassFilter refHighPass = new HighPassFilter(cutoffFrequency);

    /**
     * Filters the residual left after echo subtraction to form the adaptation error.
     */
    HighPassFilter highPass = new HighPassFilter(cutoffFrequency);

    /**
     * Multiplier on the FIR output; processSample skips the multiply when it is 1.
     */
    double gainScale = 1.0;

    /**
     * Envelope trackers of the absolute mic and reference values used by computeSuppression. The
     * fast ones start below minus70dB (10), so adaptation stays off until both have climbed past
     * it.
     */
    double micFast = 6.0;
    double refFast = 6.0;
    double micSlow = 3.0;
    double refSlow = 3.0;
    /**
     * Largest recent absolute reference sample in detectSpeech, taken over the whole blockPeaks
     * ring.
     */
    double peakLevel = 0.0;
    /**
     * Countdown shared by detectSpeech, updateAdaptation and cancelEcho. While it is positive,
     * cancelEcho subtracts the echo estimate; when updateAdaptation runs it from 1 to 0, the
     * weights are cleared.
     */
    int suppressCounter = 0;
    /**
     * One peak per 16-sample block across the filter length, used as a ring by detectSpeech;
     * frameSize 1920 gives 120 slots.
     */
    double[] blockPeaks = new double[frameSize / blockSize];
    int blockIndex = 0;
    int peakIndex = 0;

    /**
     * Raw reference history read by the echo estimate, with minFrame extra slots so writes can
     * step downward before the window is shifted. frameSize 1920 gives 2000 entries; the window
     * runs from delayPos to delayPos + 1919 and reaches index 1999 when delayPos is 80.
     */
    double[] delayLine = new double[frameSize + minFrame];
    /**
     * High-pass filtered reference history, indexed in step with delayLine and used for the weight
     * update and the power sum.
     */
    double[] delayedPower = new double[frameSize + minFrame];

    /**
     * Adaptive filter taps; replaced with a zeroed array when updateAdaptation sees the reference
     * stay quiet.
     */
    double[] echoWeights = new double[frameSize];
    /**
     * Next write position in both histories; moves down one place per sample.
     */
    int delayPos = minFrame;

    /**
     * Running sum of squared filtered reference values over the window, used to normalize the
     * weight step in cancelEcho; updatePower also writes it through lastPower.
     */
    double powerSum = 0;
    double lastPower = 0;

    //audio buffer parameters
    int bufMin = 2000;
    /**
     * Together with bufMin these are the byte caps on queued playback that storeReceivedAudio
     * picks by sample rate; bufMax also bounds the final fit check and sizes playbackBuffer.
     */
    int bufMidA = 3000;
    int bufMidB = 4000;
    int bufMidC = 8000;
    int bufMax = 12000;

    /**
     * Queue of received playback bytes with the oldest at index 0, and the monitor that both entry
     * points and destroyAec lock on; twice bufMax plus 1024 gives 25024 bytes.
     */
    byte[] playbackBuffer = new byte[bufMax * 2 + 1024];
    /**
     * Bytes currently queued. lastPlaybackLen is the length of the last stored packet and seeds
     * the frame-size estimate.
     */
    int playbackLen = 0;
    int lastPlaybackLen = 0;
    long lastStamp = 0L;
    /**
     * Pressure score for the playback queue. It grows by 1 while the queue is at least half full
     * and by 50 per overflow, is set to -100 on an underrun, and is compared against 200 and 300
     * to pick harsher trimming.
     */
    int overflowScore = 0;
    /**
     * Times of the last overflow trim, the last shrink, the last underrun and the last underrun
     * warning; 0 means never, and the checks treat it as long ago.
     */
    long lastOverflowTime = 0L;
    long lastShrinkTime = 0L;
    long lastUnderrunTime = 0L;
    long lastWarnTime = 0L;
    /**
     * Successful packets since the last underrun; after 450 of them underrunCount is cleared.
     */
    int stableCount = 0;
    /**
     * Counts runs of underruns, not single ones, because firstUnderrun lets only the first
     * underrun after a successful packet increment it.
     */
    int underrunCount = 0;
    boolean firstUnderrun = true;
    /**
     * Current byte cap on the queue, recomputed for each stored packet from sampleRate and
     * bufferGrown.
     */
    int maxBufferLen = bufMin;
    /**
     * True until the first packet processed with enough playback queued; that packet trims the
     * queue to two packet lengths.
     */
    boolean firstRecord = true;
    /**
     * Set once after repeated underruns; from then on it doubles the base cap for the life of the
     * instance.
     */
    boolean bufferGrown = false;
    long lastLogTime = 0L;
    boolean firstPlayCall = true;

    //time logging variables
    long recCount = 0L;
    /**
     * recCount and recTimeSum total the durations of storeReceivedAudio, measured from
     * recordStart; procCount and procTimeSum total those of processRecordedAudio, measured from
     * receiveStart. destroyAec logs their averages.
     */
    long recTimeSum = 0L;
    long recordStart = 0L;
    long recordElapsed = 0L;
    long procCount = 0L;
    long procTimeSum = 0L;
    long receiveStart = 0L;
    long receiveElapsed = 0L;

    //recording buffer for echo cancelation
    int recBufMax = 256 * 15 * (delayFrames + 1) + 320;
    /**
     * With the default delayFrames of 3, recBufMax is 256*15*4 + 320 = 15680 bytes, and the array
     * holds 320 more, 16000 in all.
     */
    byte[] recBuffer = new byte[recBufMax + 320];
    /**
     * Bytes of recorded audio held, with the oldest packet at index 0.
     */
    int recFill = 0;

    //buffer fill tracking
    int underflowCount = 0;
    /**
     * underflowCount counts calls that returned while the delay was filling, so one warning can be
     * logged. scratch is the reference buffer passed with length 0 when no echo cancellation runs.
     */
    byte[] scratch = new byte[32];

    /**
     * Set by the first recorded packet that passes validation; until then oversize playback
     * packets are not cut and overflow events are not counted as errors.
     */
    boolean hadTraffic = false;
    /**
     * Work buffers handed to the back end. They grow to length + 32 when a longer packet arrives
     * and are reused otherwise, and bufCap holds the length they were sized for.
     */
    byte[] outBuf = null;
    byte[] refBuf = null;
    int bufCap = 0;
    boolean firstProcess = true;
    int callCounter = 0;
    int mismatchCount = 0;
    /**
     * Starts true. It is set false when the back end reports a silent frame, and back to true when
     * it returns data or processing is skipped; isSilent reports it.
     */
    boolean silent = true;

    /**
     * Chooses host from the explicit settings first, then from the session. With a host, the
     * filter length and delay come from its settings and all dependent arrays are reallocated;
     * with neither, the field defaults stay in place.
     */
    public AEC(CallSession callSession, AppSettings appSettings) {
        setName("AEC");
        session = callSession;
        if (appSettings != null) {
            host = appSettings;
        } else if (session != null) {
            host = session.engine;
        }

        if (host != null) {
            frameSize = host.aecFilterLength;
            delayFrames = host.aecRecBuffCount;
            sizeBuffers();
        }
    }

    /**
     * Same as the two-argument constructor, but also tags the thread name and the logs with the
     * direction string.
     */
    public AEC(CallSession callSession, AppSettings appSettings, String direction) {
        setName("AEC " + direction);
        session = callSession;
        label = direction;
        if (appSettings != null) {
            host = appSettings;
        } else if (session != null) {
            host = session.engine;
        }

        if (host != null) {
            frameSize = host.aecFilterLength;
            delayFrames = host.aecRecBuffCount;
            sizeBuffers();
        }
    }

    //the filter and recording buffers, by the frame size and delay frames the settings give
    void sizeBuffers() {
        // If an allocation throws partway, the arrays replaced before it keep their new sizes and
        // the rest keep their previous ones; the failure is only logged. A frameSize below 16
        // gives an empty blockPeaks.
        try {
            blockPeaks = new double[frameSize / blockSize];
            delayLine = new double[frameSize + minFrame];
            delayedPower = new double[frameSize + minFrame];
            echoWeights = new double[frameSize];
            recBufMax = 256 * 15 * (delayFrames + 1) + 320;
            recBuffer = new byte[recBufMax + 320];
        } catch (Throwable e) {
            host.logError(3, "aec buffers for " + AppSettings.intToString(frameSize) + " " + AppSettings.intToString(delayFrames), e);
        }
    }

    /**
     * Native back end. processRecordedAudio treats a positive process result as the number of
     * bytes written into outBuf, 0 as a silent frame when silence suppression is on, and a
     * negative value as a failure.
     */
    public native int MizuSpeexDestroy(int instanceId);

    public native int MizuSpeexProcess(int instanceId, byte[] micIn, int micLen, byte[] outBuf, int outLen);

    public native int MizuSpeexInit(int instanceId, int playbackLevel, int denoiseLevel, int agcLevel, int echoLevel, int silenceLevel, float volumeIn, int sampleRate, int frameSize);

    /**
     * Returns the back end's destroy result, 1 when the instance was never initialized, or 0 if
     * the release threw; it also sets finished so run's wait loop ends.
     */
    int destroyAec() {
        int result = 0;
        try {
            if (initialized) {
                // Cleared before anything else, so callers arriving during teardown see false and
                // return without touching the back end.
                initialized = false;
                if (host != null
                        && host.logLevel >= 5) {
                    host.log(5, "EVENT,aec destory");
                }

                if (host != null
                        && host.logLevel >= 5
                        && recCount > 0L) {
                    host.log(5, "EVENT,aec SoreReceivedAudio avgtime: " + AppSettings.longStr(recTimeSum / recCount));
                    recCount = 0L;
                    recTimeSum = 0L;
                }

                if (host != null
                        && host.logLevel >= 5
                        && procCount > 0L) {
                    host.log(5, "EVENT,aec ProcessRecordedLocal avgtime: " + AppSettings.longStr(procTimeSum / procCount));
                    procCount = 0L;
                    procTimeSum = 0L;
                }

                try {
                    // Held during the release so no process call on another thread is inside the
                    // back end at the same moment.
                    synchronized (playbackBuffer) {
                        if (mediaench != null) {
                            usingJava = true;
                            result = mediaench.speexDestroy(instanceId);
                            mediaench = null;
                        } else if (!usingJava) {
                            // Set before the native destroy, so a later call takes neither branch
                            // and does not destroy the same instance twice.
                            usingJava = true;
                            result = MizuSpeexDestroy(instanceId);
                        }
                    }
                } catch (Throwable ignored) {
                }
            } else {
                result = 1;
            }

            finished = true;
        } catch (Throwable ignored) {
        }

        return result;
    }

    /**
     * Copies a library packaged as a class-path resource into the cache folder and loads it with
     * System.load, adding the platform library extension to both names if it is missing. stage
     * records how far it got for the error log, and any failure returns false.
     */
    private boolean extractAndLoad(String sourceResource, String destFilename) {
        int stage = 0;
        String tempDir = "";
        try {
            stage = 1;
            if (sourceResource.indexOf("." + host.getLibExtension()) < 0) {
                sourceResource = sourceResource + "." + host.getLibExtension();
            }
            if (destFilename.indexOf("." + host.getLibExtension()) < 0) {
                destFilename = destFilename + "." + host.getLibExtension();
            }

            //cache folder: cachedir, else the phone's own
            tempDir = host.cacheDir;

            if (tempDir.length() < 1) {
                tempDir = host.ownCacheDir();
            }

            stage = 1112;
            // With no cache folder and a relative target name, the file separator becomes the
            // folder; with a slash separator a target of x.so becomes /x.so.
            if (tempDir.length() < 1
                    && destFilename.length() > 0
                    && destFilename.charAt(0) != host.fileSeparator.charAt(0)) {
                tempDir = host.fileSeparator;
            }

            //extract resource to the cache folder
            stage = 2;
            // The absolute lookup inside the quarivia package comes first; the plain name is then
            // resolved relative to the class's package. If both give null, the read below throws
            // and the method returns false.
            InputStream input = AEC.class.getResourceAsStream("/quarivia/" + sourceResource);
            if (input == null) {
                stage = 222;
                input = AEC.class.getResourceAsStream(sourceResource);
            }

            stage = 3;
            File targetFile = new File(tempDir + destFilename);

            stage = 4;
            OutputStream output = new FileOutputStream(targetFile);

            stage = 5;
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }

            stage = 6;
            input.close();
            stage = 66;
            output.close();

            stage = 7;
            // System.load needs an absolute path, so tempDir has to supply one.
            System.load(tempDir + destFilename);
            stage = 77;
            return true;
        } catch (Throwable ex) {
            if (host.logLevel > 3) {
                host.logError(3, "loadlib9 from " + tempDir + " (" + AppSettings.intToString(stage) + ")", ex);
            }
            return false;
        }
    }

    /**
     * Tries, in order: a build-numbered copy in the cache folder; then the plain cached file,
     * first copied to the numbered name and loaded, else loaded directly; then a download from the
     * codebase or the download server, saved under the plain name, copied and loaded the same way.
     * Returns true on the first System.load that succeeds, and false once every source has failed.
     */
    private boolean loadMediaenchFromWeb(String libName) {
        int stage = 0;
        String tempDir = "";
        String libUrl = "";
        String libFileExt = "";
        String legacyLibFileName = "";
        String copyFileName = "";
        try {
            host.log(5, "EVENT,mediaench load from web starting...");
            stage = 1;
            // host.mediaEncExt, when set, replaces the platform extension in the name of the
            // downloaded file, and that name is also what the 64-bit test below reads. The cached
            // names always use the platform extension.
            if (host.mediaEncExt.length() > 0) {
                libFileExt = libName + "." + host.mediaEncExt;
            } else {
                libFileExt = libName + "." + host.getLibExtension();
            }

            legacyLibFileName = libName;
            // A name without "64" after its first character is treated as 32-bit. With extension
            // so, "mediaench" is cached as "mediaenchx32.so", while "mediaenchx64" stays
            // "mediaenchx64.so".
            if (libFileExt.indexOf("64") < 1) {
                legacyLibFileName = legacyLibFileName + "x32";
            }
            legacyLibFileName = legacyLibFileName + "." + host.getLibExtension();

            //cache folder: cachedir, else the phone's own
            tempDir = host.cacheDir;

            if (tempDir.length() < 1) {
                tempDir = host.ownCacheDir();
            }

            // Normalized here so the folder and the file names can be joined directly.
            tempDir = host.normalizeDir(tempDir);

            // Seeded with a random value on first use, then stepped on each call and wrapped from
            // 10 back to 1.
            if (host.libCopyCounter == 0) {
                host.libCopyCounter = host.randomInt(0, 7);
            }
            host.libCopyCounter++;
            if (host.libCopyCounter >= 10) {
                host.libCopyCounter = 1;
            }

            copyFileName = libName;
            if (libFileExt.indexOf("64") < 1) {
                // Only 32-bit names carry host.libBuild; build 7 gives "mediaench7x32.so". For
                // 64-bit names the copy name equals the plain cached name.
                copyFileName = copyFileName + AppSettings.intToString(host.libBuild) + "x32";
            }
            copyFileName = copyFileName + "." + host.getLibExtension();

            host.log(5, "EVENT,mediaench load from web checking file cache1 " + tempDir + copyFileName);

            // The numbered copy is loaded only if host.fileExists accepts it and
            // host.isFileBlocked does not. A load error is logged and the next source is tried.
            if (host.fileExists(tempDir + copyFileName, 50000)
                    && !host.isFileBlocked(tempDir + copyFileName)) {
                try {
                    host.log(5, "EVENT,mediaench load from web load from file cache1 " + tempDir + copyFileName);
                    System.load(tempDir + copyFileName);
                    host.log(5, "EVENT,mediaench loaded1 from " + tempDir + copyFileName);
                    return true;
                } catch (Throwable ex1) {
                    host.logError(3, "loadlib0 from " + tempDir + copyFileName, ex1);
                }
            }

            host.log(5, "EVENT,mediaench load from web checking file cache2 " + tempDir + legacyLibFileName);

            if (host.fileExists(tempDir + legacyLibFileName, 50000)
                    && !host.isFileBlocked(tempDir + legacyLibFileName)) {
                host.log(5, "EVENT,mediaench load from web copy file cache2 " + tempDir + legacyLibFileName);

                // Copying first lets the numbered name be loaded; if the copy or its load fails,
                // the plain file is loaded directly.
                if (host.copyFile(tempDir + legacyLibFileName, tempDir + copyFileName)) {
                    try {
                        host.log(5, "EVENT,mediaench load from web load file cache2 " + tempDir + legacyLibFileName);
                        System.load(tempDir + copyFileName);
                        host.log(5, "EVENT,mediaench loaded2 from " + tempDir + copyFileName);
                        return true;
                    } catch (Throwable ex1xx) {
                        host.logError(3, "loadlib1 from " + tempDir + copyFileName, ex1xx);
                    }
                }

                try {
                    host.log(5, "EVENT,mediaench load from web load file cache3 " + tempDir + legacyLibFileName);
                    System.load(tempDir + legacyLibFileName);
                    host.log(5, "EVENT,mediaench loaded3 from " + tempDir + legacyLibFileName);
                    return true;
                } catch (Throwable ex2) {
                    host.logError(3, "loadlib2 from " + tempDir + legacyLibFileName, ex2);
                }
            }

            stage = 2;
            host.log(5, "EVENT,mediaench load from web 3");

            stage = 510;

            // An empty codebase or a file location is replaced by the download server below.
            libUrl = host.getCodebase();

            host.log(5, "EVENT,mediaench load from web4  " + libUrl + " (" + libFileExt + ")");
            if (libUrl.length() < 1
                    || libUrl.startsWith("file")) {
                libUrl = host.downloadServer + "/";
            }

            // A separator is appended if missing: a backslash when the location holds backslashes
            // and no forward slashes, otherwise a forward slash.
            if (libUrl.length() > 0
                    && libUrl.charAt(libUrl.length() - 1) != '/') {
                if (libUrl.indexOf('/') < 0
                        && libUrl.indexOf('\\') > 0) {
                    libUrl = libUrl + "\\";
                } else {
                    libUrl = libUrl + "/";
                }
            }

            libUrl = libUrl + libFileExt;

            stage = 511;
            // host.prepareHttps is called before any https location is opened.
            if (libUrl.startsWith("https") || libUrl.startsWith("HTTPS")) {
                host.prepareHttps();
            }

            URL urlObj = host.toUrl(libUrl);
            URLConnection urlConnection = urlObj.openConnection();
            stage = 512;
            // The connection times out after 6 seconds and reads after 14 seconds.
            urlConnection.setConnectTimeout(6000);
            urlConnection.setReadTimeout(14000);
            urlConnection.setAllowUserInteraction(false);

            stage = 513;
            InputStream inputStream = null;
            host.log(5, "EVENT,mediaench load from web5 " + libUrl);
            // A failure here is logged and leaves inputStream null, so the fallback below can run.
            try {
                stage = 514;
                inputStream = urlConnection.getInputStream();
            } catch (Throwable ex) {
                host.logError(3, "loadlib from a " + libUrl, ex);
            }

            stage = 515;
            // The fallback to the download server runs only if it is enabled and the first
            // location was not already on it. An error while opening it reaches the outer catch
            // and returns false.
            if (inputStream == null
                    && host.useDownloadServer > 0
                    && !libUrl.contains(host.downloadServer)) {
                host.log(5, "EVENT,mediaench load from web611");

                //try failback url if exist and its not the same
                stage = 516;
                urlConnection = null;
                urlObj = null;
                inputStream = null;
                libUrl = host.downloadServer;
                libUrl = libUrl + "/" + libFileExt;
                urlObj = host.toUrl(libUrl);
                stage = 517;
                if (libUrl.startsWith("https") || libUrl.startsWith("HTTPS")) {
                    host.prepareHttps();
                }
                urlConnection = urlObj.openConnection();
                urlConnection.setConnectTimeout(6000);
                urlConnection.setReadTimeout(14000);

                stage = 518;
                //get input stream
                inputStream = urlConnection.getInputStream();
            }

            stage = 519;
            if (inputStream == null) {
                host.log(3, "WARNING,cannot download " + libUrl);
                return false;
            } else {
                host.log(5, "EVENT,mediaench download from " + libUrl);
            }

            stage = 520;
            DataInputStream inputStreamData = new DataInputStream(new BufferedInputStream(inputStream));
            host.log(5, "EVENT,mediaench load from web622");
            //save the download to the cache folder
            stage = 3;
            // The download overwrites any file already stored under the plain cached name.
            File targetFile = new File(tempDir + legacyLibFileName);

            stage = 4;
            OutputStream output = new FileOutputStream(targetFile);

            stage = 5;
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStreamData.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }

            // Close errors are ignored so the load is still attempted.
            try {
                stage = 6;
                inputStreamData.close();
                inputStream.close();
                stage = 66;
                output.close();
            } catch (Throwable ignored) {
            }

            stage = 7;
            host.log(5, "EVENT,mediaench load from web7 from " + tempDir + legacyLibFileName + " to " + tempDir + copyFileName);
            // Same copy-then-load order as for a cached file.
            if (host.copyFile(tempDir + legacyLibFileName, tempDir + copyFileName)) {
                try {
                    host.log(5, "EVENT,mediaench load from web8");
                    System.load(tempDir + copyFileName);
                    host.log(5, "EVENT,mediaench loaded5 from " + tempDir + copyFileName);
                    return true;
                } catch (Throwable ex5) {
                    host.logError(3, "loadlib5 from " + tempDir + copyFileName, ex5);
                }
            }

            //if the copy could not be loaded, load the downloaded file directly
            try {
                host.log(5, "EVENT,mediaench load from web9");
                System.load(tempDir + legacyLibFileName);
                host.log(5, "EVENT,mediaench loaded6 from " + tempDir + legacyLibFileName);
                return true;
            } catch (Throwable ex6) {
                host.logError(3, "loadlib6 from " + tempDir + legacyLibFileName, ex6);
                host.log(5, "EVENT,mediaench load from web ready");
            }

            stage = 77;
            return false;
        } catch (Throwable ex4) {
            if (host.logLevel > 3) {
                host.logError(3, "loadlib from b " + tempDir + " (" + AppSettings.intToString(stage) + ") " + libUrl, ex4);
            }
            return false;
        }
    }

    /**
     * Stores the levels for the next setuputilspeex call; sampleRate and defaultFrameSize change
     * only for positive inputs. Returns 0 when an earlier load has failed, with the values still
     * stored, and otherwise logs them and returns 1; it does not touch a back end that is already
     * initialized.
     */
    int setValues(int playback, int denoise, int agc, int echo, int silence, float gain, int sampleRateIn, int frameSizeIn) {

        echoLevel = echo;
        denoiseLevel = denoise;
        agcLevel = agc;
        silenceLevel = silence;
        playbackLevel = playback;
        if (sampleRateIn > 0) {
            sampleRate = sampleRateIn;
        }
        volumeIn = gain;
        if (frameSizeIn > 0) {
            defaultFrameSize = frameSizeIn;
        }

        if (host.aecLoadFailed) {
            return 0;
        }

        if (host.logLevel >= 5) {
            if (session != null) {
                host.log(5, "EVENT,new aec " + label + " for playback: " + AppSettings.intToString(playback) + ", denoise: " + AppSettings.intToString(denoise) + ", agc: " + AppSettings.intToString(agc) + ", echo: " + AppSettings.intToString(echo) + ", silence: " + AppSettings.intToString(silence) + ", denoise: " + AppSettings.intToString(denoise) + ", volumein: " + AppSettings.floatToString(gain) + ", rate: " + AppSettings.intToString(sampleRateIn) + ", framesize: " + AppSettings.intToString(frameSizeIn) + ", ep: " + AppSettings.intToString(session.line) + " "  + session.callId);
            } else {
                host.log(5, "EVENT,new aec " + label + " for playback: " + AppSettings.intToString(playback) + ", denoise: " + AppSettings.intToString(denoise) + ", agc: " + AppSettings.intToString(agc) + ", echo: " + AppSettings.intToString(echo) + ", silence: " + AppSettings.intToString(silence) + ", denoise: " + AppSettings.intToString(denoise) + ", volumein: " + AppSettings.floatToString(gain) + ", rate: " + AppSettings.intToString(sampleRateIn) + ", framesize: " + AppSettings.intToString(frameSizeIn) + ", ep: null");
            }
        }

        return 1;
    }

    /**
     * Chooses and initializes the back end once per instance. Returns 1 at once if already
     * initialized, and 0 if loading failed before or the OS is unsupported; otherwise it returns
     * the init result, or 1 for the Java fallback. On success it sets initialized and host.aecMode
     * to 2. A throw sets host.aecLoadFailed, which blocks later setups in every instance sharing
     * the host.
     */
    int setuputilspeex() {
        int result = 0;
        int stage = 0;

        try {
            if (initialized) {
                return 1;
            } else {
                if (host.logLevel >= 5) {
                    host.log(5, "EVENT,mediaench and aec instance initx");
                }

                //dont try again if failed to load
                if (host.aecLoadFailed) {
                    return 0;
                }

                if (host.platformType < 3
                        && !AppSettings.isPlatformSupported()) {
                    if (host.logLevel >= 5) {
                        host.log(5, "WARNING,skip aec init on non supported OS");
                    }
                    return 0;
                }

                stage = 1;
                // Instance numbers cycle from 1 to 7: after 7 the counter reaches 8 and is reset
                // to 1.
                host.aecInstanceCounter++;
                if (host.aecInstanceCounter >= 8) {
                    host.aecInstanceCounter = 1;
                }

                instanceId = host.aecInstanceCounter;
                // Clearing bufferingUntil ends any buffering window, so both audio entry points
                // start working at once.
                host.bufferingUntil = 0L;
                silenceSuppression = silenceLevel;

                try {
                    //try to use early loaded mediaench:
                    usingJava = false;
                    // On Windows with early loading allowed, a fresh Mediaench is tried. Whether
                    // it succeeds or not this branch returns, and on failure it falls back to the
                    // Java canceller instead of loading a native library.
                    if (AppSettings.isWindows()
                            && Mediaench.isEarlyLoadAllowed()) {

                        if (Mediaench.isEarlyLoadAllowed()) {
                            try {

                                if (host.logLevel >= 5) {
                                    host.log(5, "EVENT,loading new mediaench for aec");
                                }
                                mediaench = new Mediaench(host, instanceId, false);
                                if (mediaench.loadLib() > 0) {

                                    result = mediaench.speexInit(instanceId, playbackLevel, denoiseLevel, agcLevel, echoLevel, silenceLevel, volumeIn, (int) sampleRate, defaultFrameSize);

                                    stage = 4;
                                    stage = 5;
                                    if (host.logLevel >= 5) {
                                        host.log(5, "EVENT,mediaench and aec instance " + AppSettings.intToString(instanceId) + " type winaudio " + (result > 0 ? "loaded successfully" : "failed to load") + " (code " + AppSettings.intToString(result) + ")");
                                    }

                                    if (result > 0) {
                                        host.aecMode = 2;
                                        initialized = true;
                                        return result;
                                    } else {
                                        if (host.logLevel >= 5) {
                                            host.log(5, "EVENT,mench init failed");
                                        }
                                        mediaench = null;
                                    }
                                } else {
                                    if (host.logLevel >= 5) {
                                        host.log(5, "EVENT,lib not loaded");
                                    }
                                    mediaench = null;
                                }
                            } catch (Throwable e1) {
                                mediaench = null;
                                host.logError(3, "aec.winaudiosetup (" + AppSettings.intToString(stage) + ")", e1);
                            }
                        } else {
                            if (host.logLevel >= 5) {
                                host.log(5, "EVENT,mediaench not usable for aec");
                            }
                        }

                        // Reached when the Mediaench attempt failed; setup still counts as a
                        // success and returns 1.
                        mediaench = null;
                        usingJava = true;
                        host.aecMode = 2;
                        initialized = true;
                        if (host.logLevel >= 5) {
                            host.log(5, "EVENT,failback to java aec a");
                        }
                        return 1;
                    } else {
                        //not windows
                        if (AppSettings.isAndroid) {
                            if (host.logLevel >= 5) {
                                host.log(5, "EVENT,use android mediaench for aec " + AppSettings.intToString(Mediaench.highestLevel));
                            }
                        } else {
                            // Outside Windows and Android, usingJava is set here, so a failure to
                            // load the native library below falls back to the Java canceller
                            // instead of failing; on Android a load failure fails the setup.
                            usingJava = true;
                            if (host.logLevel >= 5) {
                                host.log(5, "EVENT,use crossplatform mediaench for aec " + AppSettings.intToString(Mediaench.highestLevel));
                            }
                        }
                    }

                    stage = 2;

                    long downloadStartTime = AppSettings.now();
                    String bitString = AppSettings.getSystemProperty("sun.arch.data.model");
                    if (bitString.length() < 1) {
                        String curArch = AppSettings.getSystemProperty("os.arch");
                    }
                    // The 64-bit library name is chosen when the JVM is not 32-bit.
                    String libPrefix = "mediaench";
                    if (!AppSettings.is32Bit()) {
                        libPrefix = "mediaenchx64";
                    }

                    // With webSoundLib set, the download is tried before the system library;
                    // otherwise the system library, the local copy and the download are tried in
                    // that order. Each chain stops at the first success through short-circuit
                    // evaluation.
                    if (host.isTrue(host.webSoundLib)) {
                        if (host.logLevel >= 5) {
                            host.log(5, "EVENT,mediaench and aec load from web " + host.webSoundLib);
                        }
                        if (!loadMediaenchFromWeb(libPrefix) && !host.loadSystemLibrary(libPrefix) && !usingJava) {
                            if (host.logLevel >= 5) {
                                host.log(5, "EVENT,mediaench and aec load from web failed a");
                            }
                            host.aecLoadFailed = true;
                            return 0;
                        }
                    } else {
                        if (host.logLevel >= 5) {
                            host.log(5, "EVENT,mediaench and aec load from system");
                        }
                        //try the system library, then the local one, then download
                        if (!host.loadSystemLibrary(libPrefix)
                                && !host.loadLocalLibrary(libPrefix)
                                && !loadMediaenchFromWeb(libPrefix)
                                && !usingJava) {
                            if (host.logLevel >= 5) {
                                host.log(5, "EVENT,mediaench and aec load from web failed b");
                            }
                            host.aecLoadFailed = true;
                            return 0;
                        } else {
                            if (host.logLevel >= 5) {
                                host.log(5, "EVENT,mediaench and aec load from system finished");
                            }
                        }
                    }

                    // On the native path, a load that took over 10 seconds counts as a failure
                    // even if it succeeded, and it marks loading as failed for later setups too.
                    if ((AppSettings.now() - downloadStartTime) > 10000 && !usingJava) {
                        stage = 3456;
                        if (host.logLevel >= 5) {
                            host.log(5, "WARNING,aec download took too much time to complete " + AppSettings.longStr(AppSettings.now() - downloadStartTime));
                        }
                        host.aecLoadFailed = true;
                        return 0;
                    }

                    stage = 3;
                    if (host.logLevel >= 5) {
                        host.log(5, "EVENT,mediaench and aec initex");
                    }
                    // Init goes to Mediaench if one is held, to nothing when usingJava is set
                    // (result 1), and otherwise to the native init.
                    if (mediaench != null) {
                        stage = 301;
                        result = mediaench.speexInit(instanceId, playbackLevel, denoiseLevel, agcLevel, echoLevel, silenceLevel, volumeIn, (int) sampleRate, defaultFrameSize);
                    } else {
                        if (usingJava) {
                            result = 1;
                        } else {
                            stage = 302;
                            result = MizuSpeexInit(instanceId, playbackLevel, denoiseLevel, agcLevel, echoLevel, silenceLevel, volumeIn, (int) sampleRate, defaultFrameSize);
                        }
                    }
                } catch (Throwable e2) {
                    mediaench = null;
                    if (host.logLevel > 3) {
                        host.logError(3, "mediaench and aec InitInner " + AppSettings.intToString(stage), e2);
                    }
                }

                stage = 4;
                // A failed init falls back to the Java canceller when host.getVersion() is above
                // 2700; otherwise result stays at 0 or below and initialized stays false.
                if (result <= 0
                        && host.getVersion() > 2700) {
                    result = 1;
                    mediaench = null;
                    usingJava = true;
                    if (host.logLevel >= 5) {
                        host.log(5, "EVENT,failback to java aec b");
                    }
                }

                stage = 5;
                if (host.logLevel >= 5) {
                    host.log(5, "EVENT,mediaench and aec instance " + AppSettings.intToString(instanceId) + " type " + (mediaench != null ? "winaudio" : (usingJava ? "java" : "android")) + " " + (result > 0 ? "loaded successfully" : "failed to load") + " (code " + AppSettings.intToString(result) + ")");
                }
                if (result > 0) {
                    host.aecMode = 2;
                    initialized = true;
                }
            }
        } catch (Throwable h) {
            host.aecLoadFailed = true;
            if (host.logLevel > 3) {
                host.logError(3, "mediaench and aec Init " + AppSettings.intToString(stage), h);
            }
            return 0;
        }

        return result;
    }

    //========Calculate dot product========
    public static double dotProduct(double[] a, int offsetA, double[] b, int offsetB, int length) {
        int i;
        double sum1 = 0.0;
        double sum2 = 0.0;
        for (i = 0; i < length; i += 2) {
            sum1 += a[i + offsetA] * b[i + offsetB];
            sum2 += a[i + offsetA + 1] * b[i + offsetB + 1];
        }
        return sum1 + sum2;
    }

    //========Update power estimate========
    void updatePower(double value) {
        powerSum -= lastPower;
        lastPower = (frameSize - 1) * value * value;
        powerSum += lastPower;
    }

    /**
     * Scales every later FIR output in the three per-sample process methods.
     */
    void setGain(double g) {
        gainScale = g;
    }

    //========Cancel echo from input sample========
    public double cancelEcho(double input, double reference, double stepFactor) {
        double output = input;
        delayLine[delayPos] = reference;

        double power = refHighPass.filter(reference);
        delayedPower[delayPos] = power;

        double echoEstimate = 0.0;
        // With the counter at 0 the input passes through unchanged but still drives the error
        // filter.
        if (suppressCounter > 0) {
            echoEstimate = dotProduct(echoWeights, 0, delayLine, delayPos, frameSize);
            output = input - echoEstimate;
        }

        double errorValue = highPass.filter(output);

        // Adds the newest squared filtered value and removes the one at the far end of the window,
        // so powerSum stays a sliding sum.
        double powerDiff = delayedPower[delayPos] * delayedPower[delayPos]
                - delayedPower[delayPos + frameSize - 1] * delayedPower[delayPos + frameSize - 1];
        powerSum += powerDiff;

        if (stepFactor > 0) {
            double scale = stepFactor * errorValue / powerSum;
            int k = 0;
            // Advances two taps per pass, so frameSize must be even or the last pass writes past
            // echoWeights.
            while (k < frameSize) {
                echoWeights[k] += scale * delayedPower[k + delayPos];
                k++;
                echoWeights[k] += scale * delayedPower[k + delayPos];
                k++;
            }
        }

        // When delayPos drops below 0 it jumps back to minFrame, and the newest frameSize - 1
        // entries are copied up behind it so the window stays contiguous for the next write. With
        // minFrame 80 this copy happens once every 81 samples.
        delayPos--;
        if (delayPos < 0) {
            delayPos = minFrame;
            System.arraycopy(delayLine, 0, delayLine, delayPos + 1, frameSize - 1);
            System.arraycopy(delayedPower, 0, delayedPower, delayPos + 1, frameSize - 1);
        }

        if (output > sampleMax) {
            return sampleMax;
        }
        if (output < -sampleMax) {
            return -sampleMax;
        }

        return output;
    }

    //========Double talk detection========
    public boolean detectSpeech(double input, double reference) {
        double absRef = Math.abs(reference);
        if (absRef > blockPeaks[peakIndex]) {
            blockPeaks[peakIndex] = absRef;
            if (absRef > peakLevel) {
                peakLevel = absRef;
            }
        }

        blockIndex++;
        // Every 16 samples peakLevel is rebuilt from all blocks, so an old peak drops out once its
        // block is overwritten; the next slot is cleared before reuse.
        if (blockIndex >= blockSize) {
            blockIndex = 0;
            peakLevel = 0.0;
            int i = 0;
            while (i < frameSize / blockSize) {
                if (blockPeaks[i] > peakLevel) {
                    peakLevel = blockPeaks[i];
                }
                i++;
            }

            peakIndex++;
            if (peakIndex >= frameSize / blockSize) {
                peakIndex = 0;
            }

            blockPeaks[peakIndex] = 0.0;
        }

        if (Math.abs(input) >= halfStep * peakLevel) {
            suppressCounter = framesPerBlock;
        }

        if (suppressCounter > 0) {
            suppressCounter--;
        }

        if (peakLevel < noiseFloor) {
            return true;
        }

        if (suppressCounter > 0) {
            return true;
        }

        return false;
    }

    //========Calculate adaptation step factor========
    double computeSuppression(double input, double reference) {

        micFast += powerRate * (Math.abs(input) - micFast);
        refFast += powerRate * (Math.abs(reference) - refFast);
        micSlow += smallStep * (Math.abs(input) - micSlow);
        refSlow += smallStep * (Math.abs(reference) - refSlow);

        if (refFast < minus70dB) {
            return zeroCoeff;
        }

        if (micFast < minus70dB) {
            return zeroCoeff;
        }

        double ratio = (micFast * refSlow) / (micSlow * refFast);
        if (ratio < unityCoeff) {
            return unityCoeff;
        }

        if (ratio > maxRatio) {
            return zeroCoeff;
        }

        return -0.6666666666666666 * (ratio - unityCoeff) + unityCoeff;
    }

    //========Update adaptation state========
    void updateAdaptation() {
        if (refFast < minus70dB) {
            if (suppressCounter > 1) {
                suppressCounter--;
            } else if (suppressCounter == 1) {
                suppressCounter--;
                echoWeights = new double[frameSize];
            }
        } else {
            suppressCounter = framesPerBlock;
        }
    }

    //========Main processing function (int input)========
    public int processSample(int sampleInput, int sampleReference) {
        double input = sampleInput;
        double reference = sampleReference;

        double filteredInput = inputFilter.smooth(input);
        double filteredRef = referenceFilter.smooth(reference);
        double signal = bandFilter.filter(filteredInput);

        if (gainScale != unityCoeff) {
            signal *= gainScale;
        }

        double suppressFactor = computeSuppression(signal, filteredRef);
        updateAdaptation();

        double output = cancelEcho(signal, filteredRef, suppressFactor);

        //clip/saturate
        if (output > sampleMax) {
            return sampleMaxInt;
        } else if (output < -sampleMax) {
            return -sampleMaxInt;
        }

        return (int) output;
    }

    //========Main processing function (returns short)========
    public short processShort(short shortInput, short shortReference) {
        double input = shortInput;
        double reference = shortReference;

        double filteredInput = inputFilter.smooth(input);
        double filteredRef = referenceFilter.smooth(reference);
        double signal = bandFilter.filter(filteredInput) * gainScale;

        double suppressFactor = computeSuppression(signal, filteredRef);
        updateAdaptation();

        double output = cancelEcho(signal, filteredRef, suppressFactor);
        if (output > sampleMax) {
            output = sampleMax;
        } else if (output < -sampleMax) {
            output = -sampleMax;
        }

        return (short) output;
    }

    //========Main processing function (clamps input, rounds the result)========
    public short processSampleClamped(int rawInput, int rawReference) {
        //clamp input to ±sampleMaxInt
        int clampedInput;
        if (rawInput > sampleMaxInt) {
            clampedInput = sampleMaxInt;
        } else if (rawInput < -sampleMaxInt) {
            clampedInput = -sampleMaxInt;
        } else {
            clampedInput = rawInput;
        }

        int clampedReference;
        if (rawReference > sampleMaxInt) {
            clampedReference = sampleMaxInt;
        } else if (rawReference < -sampleMaxInt) {
            clampedReference = -sampleMaxInt;
        } else {
            clampedReference = rawReference;
        }

        //convert int to double
        double dInput = clampedInput;
        double dReference = clampedReference;

        double input = inputFilter.smooth(dInput);
        double reference = referenceFilter.smooth(dReference);

        //echo estimate
        double signal = bandFilter.filter(input) * gainScale;
        double gain = computeSuppression(signal, reference);

        updateAdaptation();

        double output = cancelEcho(signal, reference, gain);

        //clip/saturate
        double maxOut = sampleMaxInt;     // 32767
        double minOut = -sampleMaxInt;     // -32767

        if (output > maxOut) {
            return (short) sampleMaxInt;
        } else if (output < minOut) {
            return (short) -sampleMaxInt;
        }

        //round and cast to short
        return (short) Math.round(output);
    }

    //====Отдельная функция для расчёта output (возвращает байтовый массив)====
    public byte[] allocateOutput(byte[] data, byte[] ref) {
        int n = ref.length;
        byte[] output = new byte[n];
        return output;
    }    

    //====Обработка кадра на месте====
    public void processFrame(byte[] data, byte[] ref, int size) {
        //============== Обрабатываем каждый сэмпл ==============
        for (int i = 0; i < size / 2; i++) {
            short input = PcmConvert.readSample(data, i * 2, false);           // микрофон
            short refSample  = PcmConvert.readSample(ref,  i * 2, false);   // эталон вывода

            short output = processShort(input, refSample);
                       
            // Сохраняем результат
            PcmConvert.writeSample(output, data, i * 2, false);
        }    
    }

//====Отдельная функция для расчёта output (возвращает байтовый массив)====
    public byte[] processFrameCopy(byte[] data, byte[] ref, int size) {
        byte[] output = new byte[size + 4];
        //============== Обрабатываем каждый сэмпл ==============
        for (int i = 0; i < size / 2; i++) {
            short input = PcmConvert.readSample(data, i * 2, false);           // микрофон
            short refSample  = PcmConvert.readSample(ref,  i * 2, false);   // эталон вывода

            short outsample = processShort(input, refSample);
                       
            // Сохраняем результат
            PcmConvert.writeSample(outsample, output, i * 2, false);
        }    
        return output;
    }
    
    /**
     * In-place variant that processRecordedAudio uses for the Java back end; returning size tells
     * the caller the whole packet was produced.
     */
    public int processInPlace(byte[] data, int size, byte[] ref) {
        for (int i = 0; i < size / 2; i++) {
            short input = PcmConvert.readSample(data, i * 2, false);           // микрофон
            short refSample  = PcmConvert.readSample(ref,  i * 2, false);   // эталон вывода

            short output = processShort(input, refSample);
                       
            // Сохраняем результат
            PcmConvert.writeSample(output, data, i * 2, false);
        }    
        return size;
    }

    /**
     * Works only at log level 5 or above, so the averages cover only calls made at that level; any
     * call over 400 ms is also logged as a warning.
     */
    void logReceiveTime() {
        if (host.logLevel >= 5) {
            recordElapsed = AppSettings.now() - recordStart;
            if (recordElapsed > 400L) {
                host.log(3, "WARNING, aec SoreReceivedAudio took " + AppSettings.longStr(recordElapsed) + " msec");
            }
            recCount++;
            recTimeSum += recordElapsed;
        }
    }

    /**
     * Same bookkeeping for processRecordedAudio, timed from receiveStart.
     */
    void logProcessTime() {
        if (host.logLevel >= 5) {
            receiveElapsed = AppSettings.now() - receiveStart;
            if (receiveElapsed > 400L) {
                host.log(3, "WARNING, aec ProcessRecordedLocal took " + AppSettings.longStr(receiveElapsed) + " msec");
            }
            procCount++;
            procTimeSum += receiveElapsed;
        }
    }

    /**
     * Appends a received playback packet to the queue that processRecordedAudio uses as the echo
     * reference. First it adjusts the cap for the sample rate and recent underruns, then it trims
     * or clears the queue when it is near or over the cap. Errors are logged and the packet is
     * dropped.
     */
    public void storeReceivedAudio(byte[] data, int length, PlayerState playerState) {

        int stage = 0;

        try {

            stage = 1;

            // Packets that arrive before setup are dropped, since there is no back end to use them
            // yet.
            if (!initialized) {

                if (host.logLevel > 4) {
                    host.log(5, "WARNING,aec not initialised on SoreReceivedAudio " + AppSettings.intToString(length));
                }
                return;
            }

            //skip while buffering is in progress
            if (host.platformType != 0 && (host.bufferingUntil == 0L || host.bufferingUntil <= AppSettings.now() || host.bufferingMode != 1)) {

                // Reached only with a nonzero platformType and no active buffering window in mode
                // 1; otherwise the packet is dropped without timing.
                recordStart = AppSettings.now();

                //set buffer sizes
                int newMaxLen = 2000;
                stage = 2;
                // Cap by rate: below 9000 Hz, 2000 bytes without a playback queue or 3000 with
                // one; below 17000 Hz, 4000; below 33000 Hz, 8000; above that, 12000. bufferGrown
                // doubles it, so 16000 Hz after growth gives 8000.
                if (sampleRate < 9000.0) {
                    if (playerState.playbackQueue == null) {
                        newMaxLen = bufMin;
                    } else {
                        newMaxLen = bufMidA;
                    }
                } else if (sampleRate < 17000.0) {
                    newMaxLen = bufMidB;
                } else if (sampleRate < 33000.0) {
                    newMaxLen = bufMidC;
                } else {
                    newMaxLen = bufMax;
                }
                stage = 3;
                if (bufferGrown) {
                    newMaxLen = newMaxLen * 2;
                }
                // Because the cap is recomputed here, the 1.5x growth applied in
                // processRecordedAudio lasts only until the next packet; after that the
                // bufferGrown doubling takes its place.
                if (maxBufferLen != newMaxLen) {
                    maxBufferLen = newMaxLen;
                }

                //after repeated underruns increase the buffer length by 30%
                if (underrunStreak > 1
                        && overflowAfterUnderrun > 1
                        && maxBufferLen < bufMax) {
                    // Applied at most once per call on top of the recomputed base, so 3000 becomes
                    // 3900.
                    maxBufferLen = (maxBufferLen * 130) / 100;
                }

                stage = 22222;

                //keep only the tail of packets bigger than the buffer
                int bytesSkipped = 0;

                // Once traffic has begun, an oversize packet is cut to its last maxBufferLen
                // bytes: 2400 bytes with a 2000 cap skips 400 and stores 2000.
                if (length > maxBufferLen
                        && hadTraffic) {
                    stage = 3333;
                    host.log(5, "EVENT,(" + label + ") aec buffer too big play packet received "
                            + AppSettings.intToString(playbackLen) + " "
                            + AppSettings.intToString(length) + " "
                            + AppSettings.intToString(maxBufferLen));

                    bytesSkipped = length - maxBufferLen;
                    length = maxBufferLen;
                    host.aecErrorCount++;
                }

                if (firstPlayCall) {
                    firstPlayCall = false;
                    if (host.logLevel >= 5) {
                        host.log(5, "EVENT,aec SoreReceivedAudio call with " + AppSettings.intToString(length) + ". playback buffer length is " + AppSettings.intToString(playbackLen));
                    }
                }

                //estimate the usual received packet length
                int avgLen = this.lastPlaybackLen;

                // The previous packet length is used unless it is under 160 or over 1920 bytes. It
                // is then snapped to a standard frame size for the rate when it is a multiple of
                // one: at 8000 Hz 960 becomes 480, and at 16000 Hz 1280 becomes 640 while 960
                // becomes 320. Finally it is clamped to 80 through 1920.
                if (avgLen < minFrame * 2) {
                    avgLen = length;
                } else if (avgLen > 1920) {
                    avgLen = length;
                }

                if (sampleRate > 7000.0 && sampleRate < 9000.0 && avgLen >= 480 && avgLen % 480 == 0) {
                    avgLen = 480;
                } else if (sampleRate > 7000.0 && sampleRate < 9000.0 && avgLen >= 320 && avgLen % 320 == 0) {
                    avgLen = 320;
                } else if (sampleRate > 7000.0 && sampleRate < 9000.0 && avgLen >= 160 && avgLen % 160 == 0) {
                    avgLen = 160;
                } else if (sampleRate > 15000.0 && sampleRate < 17000.0 && avgLen >= 640 && avgLen % 640 == 0) {
                    avgLen = 640;
                } else if (sampleRate > 15000.0 && sampleRate < 17000.0 && avgLen >= 640 && avgLen % 320 == 0) {
                    avgLen = 320;
                } else if (sampleRate > 31000.0 && sampleRate < 33000.0 && avgLen >= 1280 && avgLen % 1280 == 0) {
                    avgLen = 1280;
                } else if (sampleRate > 33000.0 && sampleRate < 70000.0 && avgLen >= 1920 && avgLen % 1920 == 0) {
                    avgLen = 1920;
                }

                if (avgLen < minFrame) {
                    avgLen = minFrame;
                } else if (avgLen > 1920) {
                    avgLen = 1920;
                }

                stage = 5;
                // initialized is checked again inside the lock because destroyAec may have run
                // since the first check.
                synchronized (playbackBuffer) {
                    if (!initialized) {
                        return;
                    }

                    // The first branch handles packets that fit under the cap, or any packet
                    // before traffic has begun; a larger packet after that empties the queue
                    // below.
                    stage = 6;
                    //check for input length itself
                    if ((length < maxBufferLen
                            && length <= bufMax)
                            || !hadTraffic) {
                        //check for final buffer fill
                        if (playbackLen + length < maxBufferLen
                                && playbackLen + length < bufMax) {
                            // Enough room remains here. If the queue holds at most one frame and
                            // no overflow trim happened in the last 3 s, the pressure score is
                            // reset.
                            if (playbackLen <= avgLen
                                    && (lastOverflowTime == 0L || AppSettings.now() - lastOverflowTime > 3000L)) {
                                stage = 16;
                                //no recent overflow and small buffer: reset overflow score
                                overflowScore = 0;
                            } else if (playbackLen + length >= maxBufferLen / 2) {
                                // A queue at least half full raises the score by 1, up to 400:
                                // with a cap of 2000, 800 queued and 320 arriving gives 1120 >=
                                // 1000. Past 300, with no underrun for 7 s and no shrink, resend
                                // or skip for 4 s, it keeps only the newest avgLen bytes and
                                // halves the score.
                                stage = 17;
                                if (overflowScore < 400) {
                                    overflowScore++;
                                }
                                if (overflowScore > 300
                                        && AppSettings.now() - lastUnderrunTime > 7000L                                 //no underruns more than 7 seconds ago    
                                        && (lastShrinkTime == 0L || AppSettings.now() - lastShrinkTime > 4000L)
                                        && (playerState.lastResendTime == 0L || AppSettings.now() - playerState.lastResendTime > 4000L)
                                        && (playerState.lastSkipTime == 0L || AppSettings.now() - playerState.lastSkipTime > 4000L)) {

                                    stage = 18;
                                    if (host.logLevel > 4
                                            && hadTraffic
                                            && !host.aecLoadFailed) {
                                        host.log(5, "EVENT,aec buffer shrink "
                                                + AppSettings.intToString(playbackLen) + " "
                                                + AppSettings.intToString(length) + " "
                                                + AppSettings.intToString(avgLen) + " "
                                                + AppSettings.intToString(maxBufferLen) + " "
                                                + AppSettings.intToString(callCounter));
                                    }

                                    //del all, keeping only last Chunk
                                    System.arraycopy(playbackBuffer, playbackLen - avgLen, playbackBuffer, 0, avgLen);
                                    playbackLen = avgLen;

                                    lastShrinkTime = AppSettings.now();
                                    overflowScore = overflowScore / 2;
                                }
                            }
                        } else {
                            // The packet would not fit. overflowAfterUnderrun counts overflows
                            // within 500 ms of an underrun, up to 3, and any later overflow resets
                            // it.
                            stage = 8;

                            if (overflowAfterUnderrun < 3) {
                                if (lastUnderrunTime != 0L && AppSettings.now() - lastUnderrunTime <= 500L) {
                                    overflowAfterUnderrun++;
                                } else {
                                    //reset
                                    overflowAfterUnderrun = 0;
                                }
                            }

                            // Under high pressure, with no underrun for 5 s and no recent resend
                            // or skip, steady packets (last length equal to this one and under
                            // half the cap) keep one frame; otherwise the queue is emptied.
                            if (overflowScore > 200
                                    && AppSettings.now() - lastUnderrunTime > 5000L                               //no underruns more than 5 seconds ago    
                                    && (playerState.lastResendTime == 0L || AppSettings.now() - playerState.lastResendTime > 4000L)
                                    && (playerState.lastSkipTime == 0L || AppSettings.now() - playerState.lastSkipTime > 4000L)) {

                                stage = 9;
                                if (this.lastPlaybackLen < maxBufferLen / 2
                                        && this.lastPlaybackLen == length) {

                                    stage = 10;
                                    if (host.logLevel > 4
                                            && hadTraffic
                                            && !host.aecLoadFailed) {
                                        host.log(5, "EVENT,aec buffer overflow on avg high (keep only last) "
                                                + AppSettings.intToString(playbackLen) + " "
                                                + AppSettings.intToString(length) + " "
                                                + AppSettings.intToString(avgLen) + " "
                                                + AppSettings.intToString(maxBufferLen) + " "
                                                + AppSettings.intToString(callCounter));
                                    }

                                    //del all, keeping only last Chunk
                                    System.arraycopy(playbackBuffer, playbackLen - avgLen, playbackBuffer, 0, avgLen);
                                    playbackLen = avgLen;

                                    lastOverflowTime = AppSettings.now();
                                } else {
                                    stage = 11;
                                    //del all
                                    if (host.logLevel > 4
                                            && hadTraffic
                                            && !host.aecLoadFailed) {
                                        host.log(5, "WARNING,aec buffer overflow on avg high (del all) "
                                                + AppSettings.intToString(playbackLen) + " "
                                                + AppSettings.intToString(length) + " "
                                                + AppSettings.intToString(avgLen) + " "
                                                + AppSettings.intToString(maxBufferLen) + " "
                                                + AppSettings.intToString(callCounter) + " "
                                                + AppSettings.intToString(this.lastPlaybackLen));
                                    }
                                    playbackLen = 0;
                                    lastOverflowTime = AppSettings.now();
                                    if (hadTraffic) {
                                        host.aecErrorCount++;
                                    }
                                }
                            } else {
                                // Otherwise the oldest frame is dropped. If the packet is longer
                                // than a frame, under 1920 bytes and fully buffered, one packet
                                // length is dropped instead: with 1800 queued and 320-byte frames,
                                // 320 go and 1480 remain.
                                if (playbackLen >= avgLen) {
                                    int keepFrameBytes = avgLen;
                                    if (keepFrameBytes < length
                                            && length < 1920
                                            && playbackLen >= length) {
                                        keepFrameBytes = length;
                                    }

                                    stage = 12;
                                    if (host.logLevel > 4
                                            && hadTraffic
                                            && !host.aecLoadFailed) {
                                        host.log(5, "EVENT,aec buffer overflow. dropp last. "
                                                + AppSettings.intToString(playbackLen) + " "
                                                + AppSettings.intToString(length) + " "
                                                + AppSettings.intToString(keepFrameBytes) + " "
                                                + AppSettings.intToString(avgLen) + " "
                                                + AppSettings.intToString(maxBufferLen) + " " + AppSettings.intToString(callCounter));
                                    }

                                    //drop the oldest keepFrameBytes
                                    System.arraycopy(playbackBuffer, keepFrameBytes, playbackBuffer, 0, playbackLen - keepFrameBytes);
                                    playbackLen -= keepFrameBytes;

                                    lastOverflowTime = AppSettings.now();
                                } else if (this.lastPlaybackLen < maxBufferLen / 2
                                        && this.lastPlaybackLen == length) {

                                    // The queue is shorter than a frame but still overflowing, and
                                    // packets are steady: only the newest packet is kept.
                                    stage = 13;
                                    if (host.logLevel > 4
                                            && hadTraffic
                                            && !host.aecLoadFailed) {
                                        host.log(5, "EVENT,aec buffer overflow (keep last 2) "
                                                + AppSettings.intToString(playbackLen) + " "
                                                + AppSettings.intToString(length) + " "
                                                + AppSettings.intToString(avgLen) + " "
                                                + AppSettings.intToString(maxBufferLen) + " "
                                                + AppSettings.intToString(callCounter));
                                    }

                                    //keep only the last packet
                                    System.arraycopy(playbackBuffer, playbackLen - this.lastPlaybackLen, playbackBuffer, 0, this.lastPlaybackLen);
                                    playbackLen = this.lastPlaybackLen;
                                    lastOverflowTime = AppSettings.now();
                                } else {
                                    //del all
                                    stage = 14;
                                    if (host.logLevel > 4
                                            && hadTraffic
                                            && !host.aecLoadFailed) {
                                        host.log(5, "WARNING,aec buffer overflow (del all 2) "
                                                + AppSettings.intToString(playbackLen) + " "
                                                + AppSettings.intToString(length) + " "
                                                + AppSettings.intToString(avgLen) + " "
                                                + AppSettings.intToString(maxBufferLen) + " "
                                                + AppSettings.intToString(callCounter));
                                    }
                                    playbackLen = 0;
                                    lastOverflowTime = AppSettings.now();
                                    if (hadTraffic) {
                                        host.aecErrorCount++;
                                    }
                                }
                            }

                            // Each overflow adds 50 while the score is below 500, so the score can
                            // reach 549.
                            if (overflowScore < 500) {
                                overflowScore += 50;
                            }

                            stage = 15;
                        }
                    } else {
                        // Once traffic has begun, a packet at or over the cap empties the queue
                        // before it is stored.
                        stage = 7;
                        host.log(5, "WARNING,aec buffer big play packet received " + AppSettings.intToString(playbackLen) + " " + AppSettings.intToString(length) + " " + AppSettings.intToString(maxBufferLen));
                        playbackLen = 0;
                    }

                    // After any trimming, the queue is emptied if the packet still would not fit,
                    // so the copy below stays within both the cap and bufMax.
                    stage = 19;
                    //final safety check before storing the packet
                    if (playbackLen + length > maxBufferLen || playbackLen + length >= bufMax) {
                        stage = 7;
                        host.log(5, "EVENT,aec buffer overflow c " + AppSettings.intToString(playbackLen) + " " + AppSettings.intToString(length) + " " + AppSettings.intToString(maxBufferLen));
                        playbackLen = 0;
                    }

                    // bytesSkipped is nonzero only for cut packets, so their tail is what gets
                    // stored; lastPlaybackLen feeds the frame estimate of the next call.
                    System.arraycopy(data, bytesSkipped, playbackBuffer, playbackLen, length);
                    playbackLen += length;
                    this.lastPlaybackLen = length;

                    stage = 21;
                }

                logReceiveTime();
            }
        } catch (Throwable e) {
            if (host.logLevel > 4) {
                host.logError(3, "aec StoreReceivedAudio (" + AppSettings.intToString(stage) + ")", e);
            }
            return;
        }
    }

    /**
     * Processes one recorded packet in data and returns how many bytes of data the caller should
     * use. That is the back end's output count; or 0 while the delay fills, or for a silent frame
     * with suppression on; or length when data is left as it was passed. A throw marks loading as
     * failed for the host and returns length.
     */
    public int processRecordedAudio(byte[] data, int length) {

        int stage = 0;

        try {
            if (!initialized) {
                if (host.logLevel > 4) {
                    host.log(5, "WARNING,aec not initialised on ProcessRecordedLocal " + AppSettings.intToString(length));
                }
                if (!silent) {
                    silent = true;
                }
                return length;
            }

            stage = 1;
            // Processing runs unless a buffering window is active with mode 1 or lower; during
            // such a window the packet passes through.
            if (host.bufferingUntil == 0L
                    || host.bufferingUntil <= AppSettings.now()
                    || host.bufferingMode > 1) {
                receiveStart = AppSettings.now();

                // A negative error count is reset to 0 before anything adds to it.
                if (host.aecErrorCount < 0L) {
                    host.aecErrorCount = 0;
                }
                // Packets must be 80 to 3840 bytes long; any others pass through unchanged and,
                // once traffic has begun, count as errors.
                if (data == null
                        || length < minFrame
                        || length > 3840) {
                    if (host.logLevel > 4) {
                        if (data == null) {
                            host.log(5, "WARNING,aec wrong buffer on ProcessRecordedLocal " + AppSettings.intToString(length));
                        } else if (length < minFrame) {
                            host.log(5, "WARNING,aec wrong length on ProcessRecordedLocal " + AppSettings.intToString(length));
                        } else {
                            host.log(5, "EVENT,aec wrong length on ProcessRecordedLocal " + AppSettings.intToString(length) + " (maybe because recent prebuffering)");
                        }
                    }

                    if (hadTraffic) {
                        host.aecErrorCount++;
                    }

                    if (!silent) {
                        silent = true;
                    }
                    return length;
                }

                hadTraffic = true;

                // The echo path needs an echoLevel of 1 or more and either a full packet of queued
                // playback or playback within the last second; otherwise the back end runs below
                // without a reference.
                stage = 2;
                callCounter++;
                //echo cancellation only when playback audio is available
                if (echoLevel >= 1
                        && (playbackLen >= length
                        || host.lastPlayTime != 0L && AppSettings.now() - host.lastPlayTime <= 1000L)) {

                    if (firstProcess) {
                        firstProcess = false;
                        if (host.logLevel > 5) {
                            host.log(5, "EVENT,aec ProcessRecordedLocal call with " + AppSettings.intToString(length));
                        }
                    }

                    //accumulate recorded data for delayFrames packets before processing
                    stage = 4;
                    // The recording store is cleared when the packet would not fit or more than
                    // delayFrames + 1 packets are held: with 320-byte packets and delayFrames 3,
                    // above 1280 bytes.
                    if (length + recFill > recBufMax
                            || recFill > (delayFrames + 1) * length) {
                        if (host.logLevel > 4) {
                            host.log(5, "WARNING,(" + label + ")  aec buffer rec overflow "
                                    + AppSettings.intToString(length) + " "
                                    + AppSettings.intToString(recFill) + " "
                                    + AppSettings.intToString(recBufMax) + " "
                                    + AppSettings.intToString(delayFrames));
                        }
                        host.aecErrorCount++;
                        recFill = 0;
                    }

                    stage = 5;
                    System.arraycopy(data, 0, recBuffer, recFill, length);
                    recFill += length;

                    //accumulate recorded frames for delay                        
                    stage = 6;
                    // Until delayFrames packets are held the call returns 0. With a delay of 3,
                    // the first two packets return 0 and the third is the first processed, so the
                    // output lags the input by two packets. The underflow warning is logged once,
                    // when the count reaches twice delayFrames.
                    if (recFill < delayFrames * length) {
                        if (host.logLevel > 4) {
                            underflowCount++;
                            if (underflowCount == delayFrames * 2) {
                                host.log(5, "WARNING,(" + label + ") not aec buffer rec underflow");
                                host.aecErrorCount++;
                            }
                        }

                        if (host.logLevel >= 9) {
                            host.log(9, "EVENT,aec ret e");
                        }
                        logProcessTime();
                        return 0;
                    }

                    //aec recorded packet
                    int processed = -84;
                    // -84 marks that the back end was not called. The later branches leave it out
                    // of error counting, and the caller gets length with data unchanged.
                    stage = 7;
                    synchronized (playbackBuffer) {
                        stage = 8;
                        // destroyAec may have run since the first check, so initialized is checked
                        // again under the lock.
                        if (!initialized) {
                            if (host.logLevel >= 9) {
                                host.log(9, "EVENT,aec ret f");
                            }
                            logProcessTime();
                            return length;
                        }

                        //not enough audio received to process recorded aec packet 
                        if (playbackLen < length) {
                            // Underrun: less playback is queued than the packet needs, so the back
                            // end is skipped for this packet.
                            stage = 9;

                            underrunStreak++;

                            // It counts as an error only after the first successful packet and
                            // when playback happened within 350 ms. Warnings are limited to one
                            // every 2 s, and more than 7 s since the last warning restarts the
                            // streak at 1.
                            if (!firstRecord
                                    && host.lastPlayTime != 0L
                                    && AppSettings.now() - host.lastPlayTime < 350L) {

                                if (lastWarnTime == 0L || AppSettings.now() - lastWarnTime > 7000L) {
                                    underrunStreak = 1;
                                }

                                host.aecErrorCount++;
                                //log at most once per 2 seconds
                                if (lastWarnTime == 0L || AppSettings.now() - lastWarnTime > 2000L) {
                                    lastWarnTime = AppSettings.now();
                                    if (host.logLevel > 4) {
                                        if (underrunStreak > 1) {
                                            host.log(5, "WARNING,not enough aec buffer " + AppSettings.intToString(playbackLen) + " " + AppSettings.intToString(length) + " " + AppSettings.intToString(underrunCount));
                                        } else {
                                            host.log(5, "EVENT,not enough aec buffer " + AppSettings.intToString(playbackLen) + " " + AppSettings.intToString(length) + " " + AppSettings.intToString(underrunCount));
                                        }
                                    }
                                }
                            }

                            //underrun handling
                            if (!firstRecord) {
                                stage = 10;
                                // The score is pushed to -100 so shrinking waits, and
                                // lastUnderrunTime blocks shrinks for 7 s and high-pressure trims
                                // for 5 s.
                                if (overflowScore > -500) {
                                    overflowScore = -100;
                                }
                                lastUnderrunTime = AppSettings.now();

                                // firstUnderrun stays false until a successful packet, so a whole
                                // run of underruns adds just one to underrunCount.
                                if (firstUnderrun
                                        && host.lastPlayTime != 0L
                                        && AppSettings.now() - host.lastPlayTime < 400L) {
                                    underrunCount++;
                                    firstUnderrun = false;
                                }

                                stableCount = 0;

                                // More than 14 such runs with playback in the last 300 ms grow the
                                // cap once by half, 2000 to 3000, and set bufferGrown so
                                // storeReceivedAudio doubles its base from then on.
                                if (underrunCount > 14
                                        && !bufferGrown
                                        && maxBufferLen < bufMax
                                        && host.lastPlayTime != 0L
                                        && AppSettings.now() - host.lastPlayTime < 300L) {

                                    stage = 11;
                                    bufferGrown = true;
                                    maxBufferLen = maxBufferLen + maxBufferLen / 2;
                                    if (host.logLevel > 4) {
                                        host.log(5, "EVENT,(warn) aec maxbufflen was increased to " + AppSettings.intToString(maxBufferLen));
                                    }
                                }
                            }
                        } else {
                            // Enough playback: the streak ends, and at log level 5 and above the
                            // time since the last warning is logged and lastWarnTime is cleared.
                            underrunStreak = 0;
                            if (lastWarnTime != 0L) {
                                if (host.logLevel >= 5) {
                                    host.log(5, "EVENT, aec processing restart after " + AppSettings.longStr(AppSettings.now() - lastWarnTime) + " msec");
                                    lastWarnTime = 0L;
                                }
                            }

                            stage = 12;
                            firstUnderrun = true;
                            // The first successful packet with more than two packets' worth queued
                            // and a length of 71 to 1289 bytes trims the queue to its newest two
                            // packets: 1600 queued with 320-byte packets keeps the last 640.
                            if (firstRecord
                                    && playbackLen > length * 2
                                    && length > minFrame - 10
                                    && length < 1290) {
                                stage = 13;
                                firstRecord = false;
                                //shrink audio buffer to two recorded packets
                                if (host.logLevel >= 5) {
                                    host.log(5, "EVENT,aec buffer first shrink at first rec to " + AppSettings.intToString(playbackLen));
                                }

                                System.arraycopy(playbackBuffer, playbackLen - (length * 2), playbackBuffer, 0, (length * 2));
                                playbackLen = (length * 2);
                                lastOverflowTime = AppSettings.now();
                                host.aecErrorCount++;
                            }

                            stage = 14;
                            stableCount++;
                            // 450 successes in a row clear the record of past underruns.
                            if (stableCount > 450) {
                                underrunCount = 0;
                            }

                            if (host.logLevel > 4
                                    && (AppSettings.now() - lastLogTime > 3000L || lastLogTime == 0L)) {
                                lastLogTime = AppSettings.now();
                                host.log(5, "EVENT, aec processing recordings for " + AppSettings.intToString(length) + " bytes. playback buffer length is " + AppSettings.intToString(playbackLen));
                            }

                            stage = 15;

                            //grow work buffers if needed
                            if (this.bufCap < length) {
                                // Reallocation happens only when a longer packet arrives; bufCap
                                // records the length, and the arrays get 32 spare bytes.
                                outBuf = null;
                                refBuf = null;
                                outBuf = new byte[length + 32];
                                refBuf = new byte[length + 32];
                                this.bufCap = length;
                            }

                            // The back end gets the oldest held recorded packet and the same
                            // number of the oldest queued playback bytes, and writes its result
                            // into outBuf.
                            System.arraycopy(recBuffer, 0, outBuf, 0, length);
                            System.arraycopy(playbackBuffer, 0, refBuf, 0, length);

                            stage = 153;
                            if (length >= 3841
                                    || !initialized) {
                                host.log(5, "WARNING,AEC length b " + AppSettings.intToString(length));
                                logProcessTime();
                                return length;
                            } else if (mediaench != null) {
                                processed = mediaench.speexProcess(instanceId, outBuf, length, refBuf, length);
                            } else if (usingJava) {
                                processed = processInPlace(outBuf, length, refBuf);
                            } else {
                                processed = MizuSpeexProcess(instanceId, outBuf, length, refBuf, length);
                            }

                            stage = 16;
                            // A negative result, or one over four times the length, is a failure.
                            // A too-large positive result becomes -5 so it is never copied into
                            // data. With suppression on, a negative result is logged as an event
                            // rather than a warning.
                            if (processed < 0 || processed > length * 4) {
                                if (silenceSuppression > 0
                                        && processed < 0) {
                                    if (host.logLevel > 5) {
                                        host.log(6, "EVENT, aec ret b " + AppSettings.intToString(processed) + " for " + AppSettings.intToString(length));
                                    }
                                } else if (host.logLevel > 5) {
                                    host.log(6, "WARNING, aec ret b " + AppSettings.intToString(processed) + " for " + AppSettings.intToString(length));
                                }

                                if (processed > 0) {
                                    processed = -5;
                                }
                            }

                            // The consumed playback bytes are removed from the front of the queue.
                            if (playbackLen - length > 0) {
                                stage = 17;
                                System.arraycopy(playbackBuffer, length, playbackBuffer, 0, playbackLen - length);
                                playbackLen -= length;
                            } else {
                                stage = 18;
                                playbackLen = 0;
                            }
                        }
                    }

                    stage = 19;
                    // Only a positive result no larger than the recorded bytes held is copied back
                    // into the caller's data.
                    if (recFill >= processed
                            && processed > 0) {
                        stage = 20;
                        System.arraycopy(outBuf, 0, data, 0, processed);
                    }

                    stage = 21;
                    // The processed recorded packet is removed from the front of the store, and
                    // the rest moves down.
                    if (recFill - length > 0) {
                        stage = 21;
                        System.arraycopy(recBuffer, length, recBuffer, 0, recFill - length);
                        recFill -= length;
                    } else {
                        recFill = 0;
                    }

                    stage = 22;

                    //silence suppression
                    if (silenceSuppression > 0) {
                        // A zero result means silence: the caller gets 0, and silent is set false
                        // with a log on the change only; a positive result sets silent back to
                        // true.
                        if (processed == 0) {
                            if (silent) {
                                host.log(5, "EVENT,AEC silence supression detect Silence");
                                silent = false;
                            }
                            if (host.logLevel >= 9) {
                                host.log(9, "EVENT,aec ret g");
                            }
                            logProcessTime();
                            return 0;
                        } else if (processed > 0) {
                            if (!silent) {
                                host.log(5, "EVENT,AEC silence supression detect Talk");
                                silent = true;
                            }
                        }
                    }

                    // Success raises the session's aecUsage to 2.
                    if (processed > 0) {
                        if (session != null
                                && session.aecUsage < 2) {
                            session.aecUsage = 2;
                        }

                        logProcessTime();
                        return processed;
                    } else {
                        // Failures are counted and logged only without silence suppression, and an
                        // underrun's -84 is never counted. Logging is limited to the first few
                        // errors unless the log level is above 5.
                        if (silenceSuppression <= 0) {
                            if (processed != -84 && (host.logLevel > 5 || (host.logLevel >= 5 && host.aecErrorCount < 4))) {
                                host.log(5, "WARNING,AEC ret c " + AppSettings.intToString(processed) + " for " + AppSettings.intToString(length));
                            }

                            if (processed != -84) {
                                host.aecErrorCount++;
                            }
                        }

                        if (host.logLevel >= 9) {
                            host.log(9, "EVENT,aec ret i");
                        }

                        logProcessTime();
                        return length;
                    }
                } //no echo cancellation
                else {
                    // Without echo cancellation the back end still processes the packet, with
                    // scratch as the reference and a reference length of 0; the Java back end
                    // passes the audio through unchanged.
                    stage = 3;
                    if (host.logLevel > 7) {
                        host.log(7, "EVENT,aec ProcessRecordedLocal ret " + AppSettings.intToString(length));
                    }

                    //grow work buffers if needed
                    if (this.bufCap < length) {
                        // Same growth rule as on the echo path.
                        outBuf = null;
                        refBuf = null;
                        outBuf = new byte[length + 32];
                        refBuf = new byte[length + 32];
                        this.bufCap = length;
                    }

                    System.arraycopy(data, 0, outBuf, 0, length);

                    int processed = -12;

                    if (length > 3840) {
                        host.log(5, "WARNING,AEC length " + AppSettings.intToString(length));
                        return length;
                    }

                    // Held so destroyAec cannot release the back end during the call; initialized
                    // is checked under it.
                    synchronized (playbackBuffer) {
                        if (!initialized) {
                            processed = length;
                        } else if (mediaench != null) {
                            processed = mediaench.speexProcess(instanceId, outBuf, length, scratch, 0);
                        } else {
                            if (usingJava) {
                                processed = length;
                            } else {
                                processed = MizuSpeexProcess(instanceId, outBuf, length, scratch, 0);
                            }
                        }
                    }

                    // Silence handling matches the echo path: a 0 with suppression on returns 0
                    // and sets silent to false.
                    if (processed == 0 && silenceSuppression > 0) {
                        if (silent) {
                            host.log(5, "EVENT,AEC silence supression detect Silence");
                            silent = false;
                        }
                        if (host.logLevel >= 9) {
                            host.log(9, "EVENT,aec ret b");
                        }
                        logProcessTime();
                        return 0;
                    } else if (processed > 0 && silenceSuppression > 0) {
                        if (!silent) {
                            host.log(5, "EVENT,AEC silence supression detect Talk");
                            silent = true;
                        }
                    }

                    // Without suppression, any result of 0 or below is an error; at level 5 it is
                    // logged only while the host's error count is under 5.
                    if (processed <= 0 && silenceSuppression <= 0) {
                        host.aecErrorCount++;
                        if (host.logLevel > 5 || (host.logLevel >= 5 && host.aecErrorCount < 5)) {
                            host.log(5, "WARNING,AEC ret a " + AppSettings.intToString(processed) + " for " + AppSettings.intToString(length));
                        }
                    }

                    // aecUsage 1 records processing without echo cancellation, unless a value is
                    // already set.
                    if (session != null
                            && session.aecUsage < 1
                            && processed > 0) {
                        session.aecUsage = 1;
                    }

                    // Mismatched output lengths are logged while the count is under 20. After more
                    // than 10 mismatches, a return to normal length is logged and the count set
                    // back to 10, so up to nine later mismatches can be logged again.
                    if (host.logLevel >= 6) {
                        if (processed != length) {
                            mismatchCount++;
                            if (mismatchCount < 20) {
                                host.log(7, "EVENT,aec input was " + AppSettings.intToString(length) + " output is " + AppSettings.intToString(processed));
                            }
                        } else if (mismatchCount > 10) {
                            mismatchCount = 10;
                            host.log(7, "EVENT,aec input is back to normal. was " + AppSettings.intToString(length) + " output is " + AppSettings.intToString(processed));
                        }
                    }

                    // A positive result is copied back if it is under four times the length or at
                    // most 1280 bytes, so up to 1280 for a 320-byte packet; otherwise data is left
                    // alone and length is returned.
                    if (processed > 0 && (processed < length * 4 || processed <= 1280)) {
                        System.arraycopy(outBuf, 0, data, 0, processed);
                        logProcessTime();
                        return processed;
                    }

                    if (host.logLevel >= 9) {
                        host.log(9, "EVENT,aec ret d");
                    }
                    logProcessTime();
                    return length;
                }
            } else {
                // A buffering window is active: the packet passes through and silent is reset to
                // true.
                if (!silent) {
                    silent = true;
                }
                if (host.logLevel >= 9) {
                    host.log(9, "EVENT,aec ret a");
                }
                return length;
            }
        } catch (Throwable ex) {
            // Any throw here marks loading as failed on the host, which also stops later
            // setuputilspeex calls in other instances.
            host.aecLoadFailed = true;
            if (host.logLevel > 4) {
                host.logError(3, "aec ProcessRecordedLocal (" + AppSettings.intToString(stage) + ")", ex);
            }
            if (!silent) {
                silent = true;
            }
            return length;
        }
    }

    boolean isSilent() {
        return silent;
    }

    /**
     * Set by destroyAec and by run; run polls it every 500 ms.
     */
    public volatile boolean finished = false;
    /**
     * When set before setup finishes, run destroys the back end right after setting it up.
     */
    public volatile boolean autoterminate = false;

    @Override
    public void run() {
        // Sets up the back end under host.aecLock so instances initialize one at a time, records
        // the status, then waits until finished and destroys the back end on the way out,
        // including after an error.
        try {
            int stage = 0;
            try {
                host.registerThread("aec");
                host.markStep("aec1");
                if (host.logLevel >= 5) {
                    host.log(5, "EVENT,aec thread started " + label);
                }

                // aecInitTime is set only when it is 0, and cleared afterwards unless it equals 1,
                // so a value of 1 set elsewhere survives.
                if (host.aecInitTime == 0L) {
                    host.aecInitTime = AppSettings.now();
                }

                //serialize initialization across instances
                synchronized (host.aecLock) {
                    setuputilspeex();
                }

                if (host.aecInitTime != 0L
                        && host.aecInitTime != 1L) {
                    host.aecInitTime = 0L;
                }

                // An instance labelled "play" writes the status only when none is set yet; any
                // other label overwrites it.
                if (host.aecStatus.length() < 1
                        || !label.equals("play")) {
                    host.aecStatus = label + " aec: " + AppSettings.intToString(echoLevel) + ", denoise: " + AppSettings.intToString(denoiseLevel) + ", agc: " + AppSettings.intToString(agcLevel) + ", silencesupress: " + AppSettings.intToString(silenceLevel);
                }

                if (host.logLevel >= 5) {
                    host.log(5, "EVENT,aec thread initialised " + host.aecStatus);
                }

                stage = 1;
                if (autoterminate) {
                    if (host.logLevel >= 5) {
                        host.log(5, "EVENT,aec thread autoterminated " + label);
                    }
                    destroyAec();
                    finished = true;
                } else {
                    host.markStep("aec2");
                }

                while (!finished) {
                    Thread.sleep(500);
                }
            } catch (Throwable e) {
                // Only failures before setup completes are logged; an interrupt of the wait loop
                // ends it quietly and still reaches destroyAec.
                if (stage == 0 && host != null) {
                    host.logError(3, "aec.run", e);
                }
            }

            try {

                if (host.logLevel >= 5) {
                    host.log(5, "EVENT,aec thread terminated");
                }
                // If autoterminate already ran destroyAec, initialized is false, so this call only
                // sets finished again.
                destroyAec();
                finished = true;
            } catch (Throwable u) {
            }
        } catch (Throwable g) {
            // Last-resort catch so no exception escapes the thread.
            AppSettings.logFatal("FATALCATCH: j6g5yft34rc");
        }
    }

    /**
     * Symmetric 17-tap FIR filter applied to the mic signal; an 18th zero tap lets the sum run in
     * pairs.
     */
    class FirFilter {

        final double[] coeffs = new double[]{
            -0.034870606,
            -0.039650206,
            -0.044063766,
            -0.04800318,
            -0.051370874,
            -0.054082647,
            -0.056070227,
            -0.057283327,
            0.8214126,
            -0.057283327,
            -0.056070227,
            -0.054082647,
            -0.051370874,
            -0.04800318,
            -0.044063766,
            -0.039650206,
            -0.034870606, 0.0};

        double[] hist = new double[18];

        double filter(double input) {
            // Shifts the history one place, so hist[0] holds the newest sample and the oldest
            // falls off the end.
            System.arraycopy(hist, 0, hist, 1, 17);
            hist[0] = input;
            double even = 0.0;
            double odd = 0.0;
            for (int k = 0; k < 18; k += 2) {
                even += coeffs[k] * hist[k];
                odd += coeffs[k + 1] * hist[k + 1];
            }

            return even + odd;
        }
    }

    /**
     * Second-order recursive filter in direct form I: the output is the b-weighted current and two
     * previous inputs minus the a-weighted two previous outputs, and both histories shift after
     * each sample.
     */
    class BiquadFilter {

        final double[] b = new double[]{0.29289323, -0.58578646, 0.29289323};
        final double[] a = new double[]{1.3007072e-16, 0.17157288};
        double[] x_hist = new double[2];
        double[] y_hist = new double[2];

        double filter(double input) {
            double y = b[0] * input + b[1] * x_hist[0] + b[2] * x_hist[1] - a[0] * y_hist[0] - a[1] * y_hist[1];
            x_hist[1] = x_hist[0];
            x_hist[0] = input;
            y_hist[1] = y_hist[0];
            y_hist[0] = y;
            return y;
        }
    }

    /**
     * First-order recursive filter with pole alpha = exp(-2π·cutoff/sampleRate). For 2000 Hz at
     * 8000 Hz, alpha is exp(-π/2), about 0.208, with b0 about 0.604 and b1 about -0.604, so y =
     * 0.604·(x - previous x) + 0.208·previous y.
     */
    class HighPassFilter {

        double b0, b1, a1;
        double prev_in, prev_out;

        HighPassFilter(double cutoff) {
            double omega = 6.283185307179586 * cutoff;
            // sampleRate is read from the enclosing instance here, at construction only.
            double alpha = Math.exp(-omega / AEC.this.sampleRate);
            this.b0 = (1 + alpha) / 2;
            this.b1 = -(1 + alpha) / 2;
            this.a1 = alpha;
            this.prev_in = 0;
            this.prev_out = 0;
        }

        double filter(double input) {
            double output = this.b0 * input + this.b1 * this.prev_in + this.a1 * this.prev_out;
            this.prev_in = input;
            this.prev_out = output;
            return output;
        }
    }

    /**
     * Cascade of one-pole smoothers; forwardPass and backwardPass both read and write the same
     * state array.
     */
    class SmoothingChain {

        /*
         * Chain of twelve one-pole stages with a high-pass output and a low-pass output.
         */
        static final int stageCount = 6;
        /**
         * forwardAlpha drives the high-pass cascade and backwardAlpha the low-pass one; gain
         * scales the high-pass output.
         */
        static final double forwardAlpha = 0.075;
        static final double backwardAlpha = 0.15;
        static final double gain = 1.45;

        /**
         * stageCount + 7 gives 13 entries: one input slot plus twelve stages.
         */
        double[] state = new double[stageCount + 7];
        double[] stage = new double[stageCount + 7];

        SmoothingChain() {
            for (int i = 0; i < stageCount + 7; i++) {
                state[i] = 0.0;
                stage[i] = 0.0;
            }
        }

        /**
         * High-pass chain: each stage subtracts its smoothed value.
         */
        public double forwardPass(double input) {
            // Each stage's smoothed value follows the previous stage's output at 0.075, and its
            // output is that input minus the smoothed value, so slow components are removed twelve
            // times over before the gain of 1.45 is applied.
            stage[0] = input;
            for (int i = 0; i < stageCount + 6; i++) {
                state[i + 1] += forwardAlpha * (stage[i] - state[i + 1]);
                stage[i + 1] = stage[i] - state[i + 1];
            }
            return gain * stage[stageCount + 6];
        }

        /**
         * Low-pass chain: sequential smoothing stages.
         */
        public double backwardPass(double input) {
            // The input is written into state[0], and each later slot follows the one before it at
            // 0.15, so the last slot holds the input smoothed twelve times.
            state[0] = input;
            for (int i = 0; i < stageCount + 6; i++) {
                state[i + 1] += backwardAlpha * (state[i] - state[i + 1]);
            }
            return state[stageCount + 6];
        }
    }

    /**
     * Removes the slowly varying part of a signal: state tracks the input at a rate of 0.01, and
     * the difference is returned. For a constant input of 100, the first call moves state to 1 and
     * returns 99, and the output decays toward 0 as state approaches 100.
     */
    public class ExpSmoother {

        double state = 0.0;
        static final double alpha = 0.01;

        ExpSmoother() {
        }

        double smooth(double input) {
            state += alpha * (input - state);
            return input - state;
        }
    }
}
