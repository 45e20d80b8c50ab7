/*
 * Decides frame by frame whether 16-bit little-endian PCM audio holds speech, and keeps the answer
 * in talking and vadState. processBuffer splits input into 160-byte frames for processFrames. That
 * method turns each frame into one level, records level statistics on the shared AppSettings or
 * peer, may apply automatic gain in place, and compares the level with a threshold that adapts
 * over time. State changes only after enough consecutive disagreeing frames, and three
 * ChangeLimiters cap how often invalid or unsettled input may force talk.
 */
package quarivia;

public class VoiceActivityDetector
{
    boolean started = false;
    int invalidFrameCount = 0;

    AppSettings context = null;

    /**
     * vadState also takes -1 and STATE_TWO - 4, that is -2; describeState gives the meaning of
     * each value.
     */
    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;
    public static final int STATE_FIVE = 5;

    public void onUpdate()
    {
    }

    /**
     * A combined level above unusableLevel counts a frame as invalid; only a positive level below
     * usableLevel lets that count fall again.
     */
    int clipThreshold = 932767;
    int positiveFrameLimit = 932735;
    int negativeFrameLimit = -932735;
    int unusableLevel = 932635;
    int usableLevel = 927000;

    int levelInfinity = Integer.MAX_VALUE;
    /**
     * Hang times that processFrames turns into frame counts by ceiling division by samples per
     * frame. With 80-sample frames they give 1, 60 and 80 frames.
     */
    int silenceHangMs = 80;
    int talkHangMs = 4800;
    int maxHangMs = 6400;

    /**
     * -2 makes the first processFrames call recompute the hang counts, since no positive length
     * equals -4.
     */
    int lastFrameSize = -2;
    long lastThresholdTime = AppSettings.now();

    /**
     * Start of the current 30000 ms window in which modeChangeCount counts transitions.
     */
    long modeWindowStart = AppSettings.now();
    /**
     * While false, the slower limits apply: 13000 ms between periodic threshold nudges and more
     * than 34 transitions per window before the threshold drops.
     */
    boolean fastAdapt = false;
    int modeChangeCount = 0;
    int transitionCount = 0;
    long firstSignalTime = 0;
    int thresholdChanges = 0;

    boolean active = true;
    boolean logEnabled = false;

    int silenceHangFrames = 0;
    int talkHangFrames = 0;
    int maxHangFrames = 0;

    boolean talking = false;
    int vadState = STATE_ZERO;
    int lastReportedState = STATE_ZERO;

    /**
     * Consecutive frames whose level disagrees with talking; cleared only by a frame that agrees.
     */
    int pendingFrames = 0;
    /**
     * 0 means not initialised yet; the first frame with level above 1 sets it.
     */
    int threshold = 0;
    /**
     * Since the last adaptation window, minLevel is the lowest above-threshold level and maxLevel
     * the highest below-threshold level; levelInfinity and 0 mean none seen.
     */
    int minLevel = levelInfinity;
    int maxLevel = 0;

    int talkFrameCount = 0;
    int silenceFrameCount = 0;

    float autoGain = 1;
    long averagingPeriod = 3000;
    long lastAverageTime = AppSettings.now();
    long sampleCount = 0;
    long levelSum = 0;
    /**
     * -1000 marks no reference yet; updateAverage tests it with < -999.
     */
    float averageLevel = -1000;

    String name = "";
    int vadMode = 2;
    String label = "";
    boolean outgoing = false;
    public PlayerState peer = null;
    /**
     * 0 until the first non-empty buffer arrives while vadMode is above 0; the status methods
     * compare against it.
     */
    long lastPacketTime = 0;
    int vadStatus = -1;

    /**
     * Levels 0 and 1 are always written when a context is set; higher levels only when they do not
     * exceed logLevel.
     */
    void log(int level, String mes)
    {
        if (context != null)
        {
            if (level > 1)
            {
                if (level > context.logLevel)
                    return;
            }
            context.log(level, mes + " [vad " + name + " is in " + (talking ? "TALKING" : "SILENT") + " (" + describeState() + ") current level: " + AppSettings.intToString(currentLevel) + ", treshold: " + AppSettings.intToString(threshold) + " minmax: " + AppSettings.intToString(maxLevel) + "-" + AppSettings.intToString(minLevel) + "]");
        }
    }

    void onReset()
    {
    }

    /**
     * The first completed period sets averageLevel as the reference, replacing the -1000 "unset"
     * value, and it stays fixed afterwards. Later periods move autoGain 20% toward
     * reference/current when the two differ by more than 0.2. Example: reference 100, current 50
     * gives targetGain 2, so autoGain goes from 1 to 1.2.
     */
    void updateAverage(int thisLevel)
    {

        // Only the first 10000 levels of a period are summed; the sum is a long, so it cannot
        // overflow.
        if (sampleCount < 10000)
        {
            levelSum += thisLevel;
            sampleCount++;
        }

        if (AppSettings.now() - lastAverageTime > averagingPeriod)
        {
            if (sampleCount > 0)
            {
                lastAverageTime = AppSettings.now();

                // periodAverage can be 0, and the float division then gives Infinity, or NaN when
                // the reference is also 0. NaN fails both tests below and only lengthens the
                // period.
                int periodAverage = (int) (levelSum / sampleCount);

                levelSum = 0;
                sampleCount = 0;

                if (averageLevel < -999)
                {
                    averageLevel = periodAverage;
                } else
                {
                    float targetGain = averageLevel / periodAverage;

                    if (targetGain - autoGain > 0.2
                            ||
                            targetGain - autoGain < -0.2)
                    {
                        if (targetGain > autoGain)
                        {
                            autoGain = (float) (autoGain * 1.2);
                        } else if (targetGain < autoGain)
                        {
                            autoGain = (float) (autoGain * .8);
                        }

                        // After an adjustment the next check comes after 8000 ms, so the gain
                        // keeps stepping by 20% until it is within 0.2 of its target.
                        averagingPeriod = 8000;

                        // Gain stays within 0.25 to 4.
                        if (autoGain > 4)
                        {
                            autoGain = 4;
                        } else if (autoGain < .25)
                        {
                            autoGain = (float) .25;
                        } else if (autoGain > 0.9 && autoGain < 1.1)
                        {
                            float unityGain = 1;
                        }

                        if (context.logLevel >= 5)
                        {
                            log(5, "EVENT,average signal level is " + AppSettings.intToString(periodAverage) + ". auto gain set to: " + AppSettings.floatToString(autoGain));
                        }

                    } else
                    {
                        // A stable level stretches the period from 3000 or 8000 to 30000 ms, then
                        // to 60000 ms, where it stays.
                        if (averagingPeriod < 30000)
                            averagingPeriod = 30000;
                        else
                            averagingPeriod = 60000;
                    }
                }


            }

        }


    }

    /**
     * Holds the mean absolute sample first, then the combined level that is compared with
     * threshold.
     */
    int currentLevel = 0;  // last level used for talking detection
    int lastLevel = 0;

    public VoiceActivityDetector(boolean isOutgoing, AppSettings ctx, int mode, String vadName, String tag)
    {
        outgoing = isOutgoing;
        context = ctx;
        name = vadName;
        vadMode = mode;
        label = tag;
    }

    /**
     * Answers false once more than 1000 ms have passed since the last buffer, without changing
     * talking; the first such call marks vadStatus 0, and a later call after new packets sets it
     * back to 1.
     */
    boolean isTalkingNow()
    {
        if (lastPacketTime != 0)
            if (AppSettings.now() - lastPacketTime > 1000)
            {
                if (vadStatus != 0)
                {
                    if (context.logLevel > 5)
                        log(6, "EVENT,vad status changed to silence because no packets received");
                    vadStatus = 0;
                }

                return false;
            }

        if (vadStatus == 0 && lastPacketTime != 0)
        {
            if (context.logLevel > 5)
                log(6, "EVENT,vad status restored because packets receive");
            vadStatus = 1;
        }

        return talking;
    }

    /**
     * Same packet timeout as isTalkingNow, returning -2 (silence) instead of false.
     */
    int getState()
    {
        if (lastPacketTime != 0)
            if (AppSettings.now() - lastPacketTime > 1000)
            {
                if (vadStatus != 0)
                {
                    if (context.logLevel > 5)
                        log(6, "EVENT,vad status changed to silence because no packets received");
                    vadStatus = 0;
                }

                return STATE_TWO - 4;
            }

        if (vadStatus == 0 && lastPacketTime != 0)
        {
            if (context.logLevel > 5)
                log(6, "EVENT,vad status restored because packets receive");
            vadStatus = 1;
        }

        return vadState;
    }

    /**
     * Reads vadState directly, so it ignores the packet timeout that getState applies; values 3 to
     * 5 fall to "Unknown".
     */
    String describeState()
    {
        String state = "Unknown";

        switch (vadState)
        {
            case STATE_TWO:
                state = "Talk";
                break;
            case STATE_ZERO:
                state = "Unknown";
                break;
            case -1:
                state = "Unknown, probably silence";
                break;
            case STATE_ONE:
                state = "Unknown, probably talk";
                break;
            case STATE_TWO - 4:
                state = "Silence";
                break;
        }

        return state;

    }

    /**
     * Returns the talking decision. Multiples of 160 bytes are processed in order, and the result
     * is that of the last frame. Any other length bumps invalidFrameCount, which processFrames
     * also reads, and forces talk, subject to a limiter.
     */
    boolean processBuffer(byte[] buf, int length)
    {
        if (length < 1)
            return false; // do nothing

        if (vadMode <= 0)
            return true; // always allow

        lastPacketTime = AppSettings.now();

        if (length == 160)
            return processFrames(buf, 0, 160); // simple frame, just process frame

        if (length == 320)
        {
            processFrames(buf, 0, 160);
            return processFrames(buf, 160, 160);
        }

        if (length % 160 == 0)
        {
            boolean ret = false;

            for (int ii = 0; ii < length; ii += 160)
            {
                ret = processFrames(buf, ii, 160);
            }

            return ret;
        }

        invalidFrameCount++;

        if (invalidFrameCount == 1)
            if (context.logLevel > 5)
                log(6, "WARNING,buffer length is unusable " + AppSettings.intToString(length));

        // Created on first use: 10 silence-to-talk switches per minute, no block duration, so a
        // block lasts until that minute ends.
        if (invalidLengthLimiter == null)
            invalidLengthLimiter = new ChangeLimiter(context, 10, "VADinvalidlength");

        // Only a switch from silence to talk uses up limiter quota. After 10 such switches within
        // a minute the limiter blocks until that minute ends.
        if (talking || invalidLengthLimiter.isAllowed())
        {
            if (!talking)
                invalidLengthLimiter.recordChange();

            vadState = STATE_ONE;
            talking = true;
        }

        return talking;

    }

    /**
     * Little-endian: x is the low byte and y the high byte, so x 0x34 and y 0x12 give 0x1234. This
     * order is the reverse of G711Codec.bytesToShort.
     */
    public static short bytesToShort(byte x, byte y)
    {
        return (short) ((y << 8) | (x & 0xFF));
    }

    ChangeLimiter voiceLimiter = null;
    ChangeLimiter invalidLengthLimiter = null;
    ChangeLimiter unusableLimiter = null;

    boolean processFrames(byte[] buf, int offset, int length)
    {
        // Created on first use; each talk/silence transition below records a change on it.
        if (voiceLimiter == null)
            voiceLimiter = new ChangeLimiter(context, 130, "VADprocess");

        // After 130 recorded transitions in a minute the limiter blocks, and until that minute
        // ends every frame is reported as talk.
        if (!voiceLimiter.isAllowed())
        {
            vadState = STATE_ONE;
            talking = true;
            return true;
        }


        // length must be an even byte count of at least 2, and processBuffer always passes 160.
        // Hang counts are recomputed only when the frame size changes; lastFrameSize counts
        // samples, not bytes.
        if (lastFrameSize * 2 != length)
        {
            lastFrameSize = length / 2;
            silenceHangFrames = (silenceHangMs + lastFrameSize - 1) / lastFrameSize;
            talkHangFrames = (talkHangMs + lastFrameSize - 1) / lastFrameSize;
            maxHangFrames = (maxHangMs + lastFrameSize - 1) / lastFrameSize;
        }

        currentLevel = 0;
        int absoluteSum = 0;
        int endOffset = offset + length;

        // Every added term is non-negative, so absoluteSum ends equal to the total sum of absolute
        // sample values.
        for (int i = offset; i < endOffset; i += 2)
        {
            // Each sample takes two bytes, low byte first. 80 samples of at most 32768 each keep
            // the int sums well below overflow.
            int val = bytesToShort(buf[i], buf[i + 1]);

            if (val > positiveFrameLimit || val < negativeFrameLimit)
            {
                if (context.logLevel > 5)
                    log(6, "WARNING, invalid frame value: " + AppSettings.intToString(val));
            }

            if (val < 0)
                val *= -1;

            currentLevel += val;

            if (currentLevel > absoluteSum)
                absoluteSum = currentLevel;
        }

        // Now the mean absolute sample value.
        currentLevel /= length / 2;

        // Statistics use the mean absolute level, before the combining step. Outgoing audio feeds
        // the sent totals on the shared context; incoming audio feeds the received totals and,
        // when peerStatsLevel is above 0, the peer's call statistics.
        if (outgoing)
        {
            context.sentLevelSum += currentLevel;

            context.sentLevelCount++;

            if (currentLevel > context.sentLevelMax)
                context.sentLevelMax = currentLevel;

            context.sentLevelUpdated = true;
        } else
        {
            context.receivedLevelSum += currentLevel;

            context.receivedLevelCount++;

            if (currentLevel > context.receivedLevelMax)
                context.receivedLevelMax = currentLevel;

            context.receivedLevelUpdated = true;


            //globale gegevens updaten dan
            if (context.peerStatsLevel > 0)
            {
                if (peer != null && peer.callStats != null)
                {
                    peer.callStats.levelSum += currentLevel;
                    peer.callStats.levelCount++;

                    if (currentLevel > peer.callStats.levelMax)
                        peer.callStats.levelMax = currentLevel;

                    peer.callStats.levelUpdated = true;
                }

            }

        }

        // Deviation is measured from the mean absolute value, not from the mean of the signed
        // samples.
        double variance = 0;

        for (int i = offset; i < endOffset; i += 2)
        {
            int val = bytesToShort(buf[i], buf[i + 1]);

            variance += Math.pow(val - currentLevel, 2);
        }

        variance = variance / (length / 2);

        // Example: samples alternating +1000 and -1000 across 80 samples give a mean of 1000,
        // absoluteSum/80 of 1000 and a deviation of 1414. That makes (1000 + 1000 + 1414) / 25 = 136.
        currentLevel = ((currentLevel + absoluteSum / 80) + (int) Math.sqrt(variance)) / 25;

        // A negative level or one above unusableLevel counts the frame as invalid; the unusable
        // warning is logged only while the count is 1.
        if (currentLevel < 0)
        {
            if (context.logLevel > 5)
                log(6, "WARNING,invalid level value: " + AppSettings.intToString(currentLevel));

            invalidFrameCount++;
        } else if (currentLevel > unusableLevel)
        {
            invalidFrameCount++;

            if (invalidFrameCount == 1)
                if (context.logLevel > 5)
                    log(5, "WARNING,signal is unusable " + AppSettings.intToString(currentLevel));
        }

        if (invalidFrameCount > 0)
        {
            // A usable positive level removes up to two invalid counts. Example: 3 becomes 1 and
            // talk is still forced; the next usable frame takes it to 0, and the frame is then
            // judged normally.
            if (currentLevel < usableLevel && currentLevel > 0)
            {
                invalidFrameCount--;

                if (invalidFrameCount > 0)
                    invalidFrameCount--;

                if (invalidFrameCount <= 0)
                    if (context.logLevel > 5)
                        log(5, "EVENT,signal return to usable " + AppSettings.intToString(currentLevel));
            }

            if (invalidFrameCount > 0)
            {
                // While invalid frames remain, talk is forced and the threshold logic is skipped.
                // Only silence-to-talk switches use this limiter's 10-per-minute quota.
                if (unusableLimiter == null)
                    unusableLimiter = new ChangeLimiter(context, 10, "VADunusable");

                if (talking || unusableLimiter.isAllowed())
                {
                    if (!talking)
                        unusableLimiter.recordChange();

                    vadState = STATE_ONE;
                    talking = true;
                }

                return talking;
            }
        }

        // Gain control runs only in modes 3 and 5, and only in debug mode or when agcMode is above
        // 0. Mode 3 then reports every frame as talk and skips the threshold logic.
        if ((vadMode == 3 || vadMode == 5) && (context.isDebugMode() || context.agcMode > 0))
        {
            updateAverage(currentLevel);

            // Gain rewrites the caller's buffer in place after this frame's level was measured, so
            // that level is the one before gain. Results are clamped to -32767 through 32766.
            if (autoGain != 1)
            {
                for (int ii = 0; ii < length; ii += 2)
                {
                    int val = PcmConvert.readSample(buf, ii + offset, false);

                    val = Math.round(autoGain * val);

                    short sval = 0;

                    if (val <= -32768)
                        sval = -32767;
                    else if (val >= 32767)
                        sval = 32766;
                    else
                        sval = (short) val;

                    PcmConvert.writeSample(sval, buf, ii + offset, false);
                }
            }

            if (vadMode == 3)
                return true;
        }

        lastLevel = currentLevel;

        // Set once; the time since this moment, with the transition and change counts, chooses the
        // adaptation tier in the code below and in getThresholdStep.
        if (firstSignalTime == 0)
            firstSignalTime = AppSettings.now();

        // evaluated once, before the threshold is adjusted below
        boolean aboveThreshold = currentLevel > threshold;

        if (talking == aboveThreshold)
        {
            if (talking)
                vadState = STATE_TWO;
            else
                vadState = STATE_TWO - 4;

            // A level within 4 of the threshold turns a firm state into a probable one: 1 instead
            // of 2, and -1 instead of -2.
            if (threshold - currentLevel > -5 && threshold - currentLevel < 5)
            {
                if (talking)
                    vadState = STATE_ONE;
                else
                    vadState = -1;
            }

            pendingFrames = 0;

            // With fastAdapt false this fires after 13000 ms without a transition or earlier
            // nudge. It raises the threshold by one step while the frame is above it and the
            // threshold is below 40000, and otherwise lowers it by 1 while it is above 10.
            if (AppSettings.now() - lastThresholdTime > 25000
                    || (!fastAdapt &&
                    AppSettings.now() - lastThresholdTime > 13000)
                    )
            {
                lastThresholdTime = AppSettings.now();
                if (currentLevel > threshold)
                {
                    if (threshold < 40000)
                    {
                        thresholdChanges++;
                        threshold += getThresholdStep();
                        if (context.logLevel > 5)
                            log(6, "EVENT,Too much talk. increasing treshold to " + AppSettings.intToString(threshold));
                    }
                } else if (threshold > 10)
                {
                    thresholdChanges += getThresholdStep();
                    threshold--;
                    if (context.logLevel > 5)
                        log(6, "EVENT,Too much silence. decreasing treshold to " + AppSettings.intToString(threshold));
                }

            }

        } else if (++pendingFrames >= (talking ? talkHangFrames : silenceHangFrames))
        {
            // Reached once pendingFrames hits the hang count: 60 disagreeing frames to stop
            // talking and 1 to start, for 80-sample frames. pendingFrames is not cleared here,
            // only by an agreeing frame in the first branch.
            talking = !talking;

            voiceLimiter.recordChange();

            if (talking)
                vadState = STATE_TWO;
            else
                vadState = STATE_TWO - 4;

            if (threshold - currentLevel > -5 && threshold - currentLevel < 5)
            {
                if (talking)
                    vadState = STATE_ONE;
                else
                    vadState = -1;
            }

            if ((context.logLevel >= 4 && context.isDebugMode()) || context.logLevel > 6)
                log(4, "EVENT,Silence detection transition to " + (talking ? "Talk" : "Silent"));

            // A transition restarts the adaptation window and the periodic-nudge timer.
            minLevel = levelInfinity;
            maxLevel = 0;
            talkFrameCount = 0;
            silenceFrameCount = 0;
            lastThresholdTime = AppSettings.now();

            transitionCount++;

            if (AppSettings.now() - modeWindowStart > 30000)
            {
                modeChangeCount = 0;
                modeWindowStart = AppSettings.now();
            }

            // With fastAdapt false, the 35th and every later transition within a 30000 ms window
            // lowers the threshold by one step.
            modeChangeCount++;

            if (modeChangeCount > 53
                    || (!fastAdapt && modeChangeCount > 34))
            {
                thresholdChanges++;
                threshold -= getThresholdStep();
                if (context.logLevel > 4)
                    log(5, "EVENT,Too much mode change. decreasing treshold to " + AppSettings.intToString(threshold));
            }
        } else
        {
            // A switch is pending but not yet due: a talking state with more than 5 pending frames
            // becomes probable talk, and a silent state becomes probable silence.
            if (talking && pendingFrames > 5)
                vadState = STATE_ONE;
            else if (!talking)
                vadState = -1;
        }

        // Example: a first level of 90 sets the threshold to 60. The early return skips the
        // adaptation window for this frame.
        if (threshold == 0)
        {
            if (currentLevel > 1)
            {
                threshold = (currentLevel * 2) / 3;
                if (context.logLevel > 4)
                    log(5, "EVENT,Silence detection threshold initialised to threshold " + AppSettings.intToString(threshold));
            }

            if (talking)
                vadState = STATE_ONE;
            else
                vadState = -1;

            return talking;
        }

        // Uses the comparison made before this frame's threshold changes, so each frame is filed
        // on one side only.
        if (aboveThreshold)
        {
            if (currentLevel < minLevel)
                minLevel = currentLevel;

            ++talkFrameCount;
        } else
        {
            if (currentLevel > maxLevel)
                maxLevel = currentLevel;

            ++silenceFrameCount;
        }

        // The adaptation window grows as the call settles. With 80 hang frames it is 26 frames in
        // the first 5 s with no transition, then 40, 80 or 160, and 240 once there are more than
        // 12 transitions, more than 1500 changes or 100 s of signal.
        int frameLimit = maxHangFrames;

        if (transitionCount > 12 || thresholdChanges > 1500 ||
                AppSettings.now() - firstSignalTime > 100000)
        {
            frameLimit = maxHangFrames * 3;
        } else
        {
            if (transitionCount < 1 && thresholdChanges < 20 && AppSettings.now() - firstSignalTime < 5000)
            {
                frameLimit = maxHangFrames / 3;
            } else if (transitionCount < 2 && thresholdChanges < 40 && AppSettings.now() - firstSignalTime < 10000)
            {
                frameLimit = maxHangFrames / 2;
            } else if (transitionCount < 6 && thresholdChanges < 500 && AppSettings.now() - firstSignalTime < 35000)
            {
                frameLimit = maxHangFrames;
            } else
            {
                frameLimit = maxHangFrames * 2;
            }

        }

        // When the window fills, the threshold adapts. If nearly all frames were talk, it moves a
        // fraction (1/2 down to 1/6) of the way toward the quietest talk level: threshold 60 and
        // minLevel 120, early in the call, gives 90. If silence filled maxHangFrames, it becomes
        // the midpoint with the loudest silence plus 1, so 60 and 20 give 41. Otherwise, with more
        // talk than silence, it rises one step.
        if (talkFrameCount + silenceFrameCount > frameLimit)
        {
            if (talkFrameCount >= frameLimit)
            {
                int delta = 0;
                if (thresholdChanges > 4000 || AppSettings.now() - firstSignalTime > 120000)
                {
                    delta = (minLevel - threshold) / 6;
                } else
                {
                    if (transitionCount < 2 && thresholdChanges < 200 && AppSettings.now() - firstSignalTime < 10000)
                    {
                        delta = (minLevel - threshold) / 2;
                    } else if (transitionCount < 4 && thresholdChanges < 500 && AppSettings.now() - firstSignalTime < 20000)
                    {
                        delta = (minLevel - threshold) / 3;
                    } else if (transitionCount < 8 && thresholdChanges < 1000 && AppSettings.now() - firstSignalTime < 40000)
                    {
                        delta = (minLevel - threshold) / 4;
                    } else if (transitionCount < 18 && thresholdChanges < 2000 && AppSettings.now() - firstSignalTime < 60000)
                    {
                        delta = (minLevel - threshold) / 5;
                    } else
                    {
                        delta = (minLevel - threshold) / 6;
                    }
                }

                if (delta != 0)
                {
                    thresholdChanges++;
                    threshold += delta;
                    if (context.logLevel > 6)
                        log(6, "EVENT,Silence detection threshold increased to " + AppSettings.intToString(threshold) + " (min: " + AppSettings.intToString(minLevel) + ", delta: " + AppSettings.intToString(delta) + ", changes: " + AppSettings.intToString(transitionCount) + ")");
                }
            } else if (silenceFrameCount >= maxHangFrames)
            {
                int newThreshold = (threshold + maxLevel) / 2 + 1;

                if (threshold != newThreshold)
                {
                    thresholdChanges++;
                    if (context.logLevel > 6)
                        log(6, "EVENT,Silence detection threshold decreased to " + AppSettings.intToString(newThreshold) + " from " + AppSettings.intToString(threshold) + " with sm " + AppSettings.intToString(maxLevel));
                    threshold = newThreshold;


                }
            } else if (talkFrameCount > silenceFrameCount)
            {
                thresholdChanges++;
                threshold += getThresholdStep();
                if (context.logLevel > 5)
                    log(6, "EVENT,Silence detection threshold incremented to " + AppSettings.intToString(threshold) + " with " + AppSettings.intToString(getThresholdStep()) + " signal= " + AppSettings.intToString(talkFrameCount) + " " + AppSettings.intToString(maxLevel) + " silence= " + AppSettings.intToString(silenceFrameCount) + " " + AppSettings.intToString(minLevel));
            }

            minLevel = levelInfinity;
            maxLevel = 0;
            talkFrameCount = 0;
            silenceFrameCount = 0;
        }

        // Logs the state only when it differs from the last logged one.
        if (lastReportedState != vadState)
        {
            lastReportedState = vadState;

            if (context.logLevel > 5)
                log(6, "EVENT,vad status " + AppSettings.intToString(vadState));
        }

        return talking;
    }

    /**
     * Step is 3 early in a call (under 2 transitions, under 200 changes, under 10 s of signal), 2
     * in the middle range (under 6, 1000 and 40 s), and 1 otherwise.
     */
    int getThresholdStep()
    {
        if ((transitionCount > 12) ||
                (thresholdChanges > 4000) ||
                AppSettings.now() - firstSignalTime > 120000)
            return 1;
        return ((transitionCount < 2 && thresholdChanges < 200 && AppSettings.now() - firstSignalTime < 10000) ? 3 : ((transitionCount < 6 && thresholdChanges < 1000 && AppSettings.now() - firstSignalTime < 40000) ? 2 : 1));
    }
}
