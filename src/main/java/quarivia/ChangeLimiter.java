/*
 * Lets a caller make a limited number of changes per 60000 ms window, then blocks further changes
 * for a while. recordChange asks isAllowed first, so any call made during a block is dropped.
 * isAllowed also ends an expired block: it clears blockedSince, starts a fresh window and resets
 * the count to zero. Times come from AppSettings.now() and are compared as milliseconds.
 */
package quarivia;

/**
 * Counts changes in 60 s windows. Reaching maxChangesPerMin blocks for blockDuration seconds, or
 * without one until the window ends; then counting starts again.
 */
public class ChangeLimiter
{
    /**
     * Default limit only; every constructor overwrites it through configure.
     */
    long maxChangesPerMin = 60;
    long changedCount = 0;
    long windowStart = 0;
    long blockDuration = 0;
    /**
     * 0 means not blocked; otherwise the now() time at which the limit was reached.
     */
    long blockedSince = 0;
    String name = "";

    AppSettings logger = null;

    /**
     * Writes only when a logger is set and level is at or below its logLevel. It appends the
     * counters and the whole seconds since windowStart.
     */
    void log(int level, String line)
    {
        if (logger != null && level <= logger.logLevel)
        {
            logger.log(level, line
                    + " [changelimiter " + name
                    + " maxchangepermin: " + AppSettings.longStr(maxChangesPerMin)
                    + ", changedcount: " + AppSettings.longStr(changedCount)
                    + " blockdfor: " + AppSettings.longStr(blockDuration)
                    + " lastchanged: " + AppSettings.longStr((AppSettings.now() - windowStart) / 1000));
        } 
    }

    private void configure(AppSettings context, long maxChangesPerMinutes, long blockDurationSeconds, String changerName)
    {
        logger = context;
        maxChangesPerMin = maxChangesPerMinutes;
        // The first window starts at construction, not at the first change.
        windowStart = AppSettings.now();
        blockDuration = blockDurationSeconds;
        name = changerName;
    }

    public ChangeLimiter(AppSettings context, long maxChangesPerMinutes, long blockDurationSeconds, String changerName)
    {
        configure(context, maxChangesPerMinutes, blockDurationSeconds, changerName);
    }

    public ChangeLimiter(AppSettings context, long maxChangesPerMinutes)
    {
        configure(context, maxChangesPerMinutes, 0, "");
    }

    public ChangeLimiter(AppSettings context, long maxChangesPerMinutes, long blockDurationSeconds)
    {
        configure(context, maxChangesPerMinutes, blockDurationSeconds,"");
    }

    public ChangeLimiter(AppSettings context, long maxChangesPerMinutes, String changerName)
    {
            configure(context, maxChangesPerMinutes, 0, changerName);
    }

    public void recordChange()
    {
        if (!isAllowed())
            return;

        // Starts a new window after more than 60000 ms, or when the clock went backwards and the
        // difference is negative.
        if (AppSettings.now() - windowStart > 60000
            || AppSettings.now() - windowStart < 0)
        {
            windowStart = AppSettings.now();
            changedCount = 0;
        }

        changedCount++;

        // With a limit of 10, the 10th change in a window blocks. Later recordChange calls are
        // ignored while the block lasts.
        if (changedCount >= maxChangesPerMin)
        {
            blockedSince = AppSettings.now();

            if (name.length() > 0)
                log(3, "EVENT,(warn) blocking changes for " + name + " (" + AppSettings.longStr(changedCount) + ")");
            else
                log(3, "EVENT,(warn) blocking changes (" + AppSettings.longStr(changedCount) + ")");
        }
    }

    public boolean isAllowed()
    {
        // A block with a duration ends blockDuration seconds after blockedSince; with duration 0
        // it ends 60000 ms after windowStart. Example: limit reached at 10000 with duration 5
        // allows changes again after 15000, with a zero count and a window starting then.
        if (blockedSince != 0 && AppSettings.now() > (blockDuration > 0 ? blockedSince + blockDuration * 1000 : windowStart + 60000))
        {
            blockedSince = 0;
            windowStart = AppSettings.now();
            changedCount = 0;
        }
        if (blockedSince == 0)
        {
            return true;
        }
        return false;
    }

}
