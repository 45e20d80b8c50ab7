package quarivia;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The common object: settings, utilities, logging and the notification queue. One instance is
 * shared by the window, the SIP core and the media code; getInstance returns the current one.
 * Every string field is non-null by default.
 */
public class AppSettings
{
    /** The instance the program runs with, set once the configuration is loaded. */
    static AppSettings current = null;

    public static int chatIdMode = 0;

    // log queue limits (LogQueueThread)
    static boolean smallLogQueue = false;
    static int logQueueExtra = 0;
    /** Set when logging itself failed; later failures are not logged again. */
    static boolean logDisabled = false;
    /** Above 0 log lines go through the LogQueueThread, else they are written at once. */
    static int useLoggerThread = 1;
    static Locale locale = Locale.getDefault();

    int logLevel = 1;
    int fileLogLevel = 0;
    int consoleLogLevel = 1;
    /** At 1 or more, written log lines are also kept in logQueue for SipStackWrapper.getLogs. */
    int logQueueLevel = 0;
    List<String> logQueue = Collections.synchronizedList(new LinkedList<String>());
    /** Log text not yet shown in the Logs window. */
    StringBuilder logBuffer = new StringBuilder();
    Writer logFileWriter = null;
    boolean diskFlushed = true;
    long lastFlushTime = 0;
    LogQueueThread logThread = null;
    boolean exiting = false;
    boolean stopping = false;
    String lastStep = "";

    // audio level statistics (VoiceActivityDetector)
    long sentLevelSum = 0;
    int sentLevelCount = 0;
    int sentLevelMax = 0;
    boolean sentLevelUpdated = false;
    long receivedLevelSum = 0;
    int receivedLevelCount = 0;
    int receivedLevelMax = 0;
    boolean receivedLevelUpdated = false;
    int peerStatsLevel = 0;
    int agcMode = 0;
    static boolean debugMode = false;

    public static AppSettings getInstance()
    {
        if (current == null) current = new AppSettings();
        return current;
    }

    boolean isDebugMode()
    {
        return debugMode;
    }

    // ---------------------------------------------------------------- conversion helpers

    public static String intToString(int n)
    {
        return Integer.toString(n);
    }

    public static String longStr(long n)
    {
        return Long.toString(n);
    }

    public static String floatToString(float f)
    {
        return String.format(Locale.US, "%.2f", f);
    }

    /** The number in s, or def when s is empty or no number. */
    public static int parseInt(String s, int def)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Throwable e)
        {
            return def;
        }
    }

    public static long parseLong(String s, long def)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (Throwable e)
        {
            return def;
        }
    }

    /** true/yes/on/1 and false/no/off/0; anything else gives def. */
    public boolean parseBoolean(String s, boolean def)
    {
        if (s == null) return def;
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0")) return false;
        return def;
    }

    public boolean toBoolean(String s)
    {
        return parseBoolean(s, false);
    }

    public static byte[] toBytes(String s)
    {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] b, int off, int len)
    {
        return b == null ? "" : new String(b, off, len, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- text helpers

    private static int find(String s, String sep, boolean ignoreCase)
    {
        if (!ignoreCase) return s.indexOf(sep);
        return s.toLowerCase(Locale.ROOT).indexOf(sep.toLowerCase(Locale.ROOT));
    }

    /** The text before the first sep, or all of s when sep is not in it. */
    public String substringBefore(String s, String sep, boolean ignoreCase)
    {
        if (s == null) return "";
        int i = find(s, sep, ignoreCase);
        return i < 0 ? s : s.substring(0, i);
    }

    /** The text after the first sep, or "" when sep is not in it. */
    public String substringAfter(String s, String sep, boolean ignoreCase)
    {
        if (s == null) return "";
        int i = find(s, sep, ignoreCase);
        return i < 0 ? "" : s.substring(i + sep.length());
    }

    /** The text between start and the next end after it; "" when either is missing. */
    public String substringBetween(String s, String start, String end, boolean ignoreCase)
    {
        String rest = substringAfter(s, start, ignoreCase);
        int i = find(rest, end, ignoreCase);
        if (rest.length() < 1 || i < 0) return "";
        return rest.substring(0, i);
    }

    /** Params from index from on, joined by commas again; the empty padding at the end is dropped. */
    public String joinParams(String[] params, int from)
    {
        int last = params.length - 1;
        while (last >= from && (params[last] == null || params[last].length() < 1)) last--;
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= last; i++)
        {
            if (i > from) sb.append(',');
            if (params[i] != null) sb.append(params[i]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- time

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    static String timeStamp()
    {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }

    // ---------------------------------------------------------------- logging

    /**
     * Logs line when level is at or below logLevel. With the logger thread on, the line is queued
     * and written by the LogQueueThread, which is started on first use.
     */
    public void log(int level, String line)
    {
        if (level > logLevel || line == null) return;
        if (useLoggerThread > 0 && !exiting)
        {
            synchronized (this)
            {
                if (logThread == null || !logThread.isAlive() || logThread.stopRequested)
                {
                    logThread = new LogQueueThread(this);
                    logThread.setDaemon(true);
                    logThread.start();
                }
            }
            LogEntry e = new LogEntry();
            e.level = level;
            e.message = line;
            logThread.enqueue(e);
            return;
        }
        writeLog(level, line, null);
    }

    /**
     * Writes one line out: to the console, the log file, the Logs window buffer and, when
     * logQueueLevel is on, the log queue. A null message (a queue marker) writes nothing.
     */
    void writeLog(int level, String message, String details)
    {
        if (message == null) return;
        try
        {
            String line = timeStamp() + " " + intToString(level) + " " + message;
            if (details != null && details.length() > 0) line = line + " " + details;
            if (consoleLogLevel > 0) System.out.println(line);
            synchronized (logBuffer)
            {
                logBuffer.append(line).append('\n');
            }
            if (logQueueLevel > 0) logQueue.add(line);
            if (fileLogLevel > 0 && logFileWriter != null)
            {
                logFileWriter.write(line + System.lineSeparator());
                diskFlushed = false;
            }
        }
        catch (Throwable e)
        {
            logDisabled = true;
        }
    }

    public void logError(int level, String where, Throwable e)
    {
        log(level, "ERROR," + where + " " + e);
    }

    /** The static logger, used where no instance exists (or it is gone). */
    public static void logErrorStatic(String where, Throwable e)
    {
        System.err.println(timeStamp() + " ERROR," + where + " " + e);
    }

    public static void logFatal(String s)
    {
        System.err.println(timeStamp() + " " + s);
    }

    /** Names the calling thread and logs its start. */
    public void registerThread(String name)
    {
        try
        {
            Thread.currentThread().setName(name);
        }
        catch (Throwable e) {}
        log(6, "EVENT,thread started: " + name);
    }

    /** Records the step a thread has reached, for the logs. */
    public void markStep(String step)
    {
        lastStep = step;
        log(7, "EVENT,step " + step);
    }
}
