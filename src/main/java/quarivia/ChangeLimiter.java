package quarivia;

/**
 * Counts changes in 60 s windows. Reaching maxChangesPerMin blocks, and nothing here clears
 * blockedSince; blockDuration only appears in the log.
 */
public class ChangeLimiter
{
    long maxChangesPerMin = 60;
    long changedCount = 0;
    long windowStart = 0;
    long blockDuration = 0;
    long blockedSince = 0;
    String name = "";

    VoiceEngine logger = null;

    void log(int Rlevel, String line)
    {
        if (logger != null && Rlevel <= logger.logLevel)
        {
            logger.putToLog(Rlevel, line
                    + " [changelimiter " + name
                    + " maxchangepermin: " + VoiceEngine.longToString(maxChangesPerMin)
                    + ", changedcount: " + VoiceEngine.longToString(changedCount)
                    + " blockdfor: " + VoiceEngine.longToString(blockDuration)
                    + " lastchanged: " + VoiceEngine.longToString((VoiceEngine.currentTime() - windowStart) / 1000));
        } 
    }

    private void configure(VoiceEngine lg, long maxChangesPerMinutes, long blockDurationSeconds, String changerName)
    {
        logger = lg;
        maxChangesPerMin = maxChangesPerMinutes;
        windowStart = VoiceEngine.currentTime();
        blockDuration = blockDurationSeconds;
        name = changerName;
    }

    public ChangeLimiter(VoiceEngine context, long maxChangesPerMinutes, long blockDurationSeconds, String changerName)
    {
        configure(context, maxChangesPerMinutes, blockDurationSeconds, changerName);
    }

    public ChangeLimiter(VoiceEngine context, long maxChangesPerMinutes)
    {
        configure(context, maxChangesPerMinutes, 0, "");
    }

    public ChangeLimiter(VoiceEngine context, long maxChangesPerMinutes, long blockDurationSeconds)
    {
        configure(context, maxChangesPerMinutes, blockDurationSeconds,"");
    }

    public ChangeLimiter(VoiceEngine context, long maxChangesPerMinutes, String changerName)
    {
            configure(context, maxChangesPerMinutes, 0, changerName);
    }

    public void recordChange()
    {
        if (blockedSince != 0)
            return;

        // The window restarts after 60 s, or if the clock moved backwards.
        if (VoiceEngine.currentTime() - windowStart > 60000
            || VoiceEngine.currentTime() - windowStart < 0)
        {
            windowStart = VoiceEngine.currentTime();
            changedCount = 0;
        }

        changedCount++;

        // With a limit of 10, the 10th change in a window blocks. Later recordChange calls are
        // ignored.
        if (changedCount >= maxChangesPerMin)
        {
            blockedSince = VoiceEngine.currentTime();

            if (name.length() > 0)
                log(3, "EVENT,(warn) blocking changes for " + name + " (" + VoiceEngine.longToString(changedCount) + ")");
            else
                log(3, "EVENT,(warn) blocking changes (" + VoiceEngine.longToString(changedCount) + ")");
        }
    }

    public boolean isAllowed()
    {
        if (blockedSince == 0)
        {
            return true;
        }
        return false;
    }

}
