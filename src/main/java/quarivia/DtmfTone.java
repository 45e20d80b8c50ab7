/*
 * Holds one DTMF key as a symbol plus a low row frequency and a high column frequency, and renders
 * it as PCM by adding two half-amplitude sines. generate builds a whole buffer of silent pad, tone
 * and silent pad. nextSample streams the same tone one sample per call, starting at the index
 * where generate's tone begins, and keeps its position in sampleIndex. Values are scaled to the
 * signed range of the given bit width.
 */
package quarivia;

/**
 * Generates DTMF tones.
 */
public class DtmfTone
{
    /**
     * Row frequencies in Hz, indexed 0 to 3; each key pairs one of these with one column frequency
     * from HIGH_FREQS.
     */
    private static final double[] LOW_FREQS = new double[] {697, 770, 852, 941};
    private static final double[] HIGH_FREQS = new double[] {1209, 1336, 1477, 1633};

    /**
     * Same grid as the symbol constructor uses, so a constant and new DtmfTone(ctx, symbol) get
     * the same frequencies.
     */
    public static final DtmfTone KEY_0 = new DtmfTone("0", LOW_FREQS[3], HIGH_FREQS[1]);
    public static final DtmfTone KEY_1 = new DtmfTone("1", LOW_FREQS[0], HIGH_FREQS[0]);
    public static final DtmfTone KEY_2 = new DtmfTone("2", LOW_FREQS[0], HIGH_FREQS[1]);
    public static final DtmfTone KEY_3 = new DtmfTone("3", LOW_FREQS[0], HIGH_FREQS[2]);
    public static final DtmfTone KEY_4 = new DtmfTone("4", LOW_FREQS[1], HIGH_FREQS[0]);
    public static final DtmfTone KEY_5 = new DtmfTone("5", LOW_FREQS[1], HIGH_FREQS[1]);
    public static final DtmfTone KEY_6 = new DtmfTone("6", LOW_FREQS[1], HIGH_FREQS[2]);
    public static final DtmfTone KEY_7 = new DtmfTone("7", LOW_FREQS[2], HIGH_FREQS[0]);
    public static final DtmfTone KEY_8 = new DtmfTone("8", LOW_FREQS[2], HIGH_FREQS[1]);
    public static final DtmfTone KEY_9 = new DtmfTone("9", LOW_FREQS[2], HIGH_FREQS[2]);
    public static final DtmfTone KEY_STAR = new DtmfTone("*", LOW_FREQS[3], HIGH_FREQS[0]);
    public static final DtmfTone KEY_HASH = new DtmfTone("#", LOW_FREQS[3], HIGH_FREQS[2]);
    public static final DtmfTone KEY_A = new DtmfTone("A", LOW_FREQS[0], HIGH_FREQS[3]);
    public static final DtmfTone KEY_B = new DtmfTone("B", LOW_FREQS[1], HIGH_FREQS[3]);
    public static final DtmfTone KEY_C = new DtmfTone("C", LOW_FREQS[2], HIGH_FREQS[3]);
    public static final DtmfTone KEY_D = new DtmfTone("D", LOW_FREQS[3], HIGH_FREQS[3]);

    /**
     * Tone and pad lengths in milliseconds, turned into sample counts by multiplying with samples
     * per millisecond. At 8000 Hz that gives 1200 tone samples and 360 samples per pad.
     */
    private static final int TONE_LENGTH_FACTOR = 150;
    private static final int PAD_LENGTH_FACTOR = 45;

    private String symbol;
    private double lowFreq;
    private double highFreq;

    AppSettings context = null;

    /**
     * -1 until the first nextSample call; afterwards the index of the last sample returned.
     */
    int sampleIndex = -1;
    int cycleCount = -1;

    /**
     * Matches symb with exact, case-sensitive equals, so "a" is not "A", and a null symb throws
     * NullPointerException at the first check. Any other symbol keeps its text, gets the "#"
     * frequencies and logs a warning through ctx, which must then be non-null.
     */
    public DtmfTone(AppSettings ctx, String symb)
    {
        context = ctx;

        if (symb.equals("0"))
        {
            setTone(symb, LOW_FREQS[3], HIGH_FREQS[1]);
            return;
        }

        if (symb.equals("1"))
        {
            setTone(symb, LOW_FREQS[0], HIGH_FREQS[0]);
            return;
        }

        if (symb.equals("2"))
        {
            setTone(symb, LOW_FREQS[0], HIGH_FREQS[1]);
            return;
        }

        if (symb.equals("3"))
        {
            setTone(symb, LOW_FREQS[0], HIGH_FREQS[2]);
            return;
        }

        if (symb.equals("4"))
        {
            setTone(symb, LOW_FREQS[1], HIGH_FREQS[0]);
            return;
        }

        if (symb.equals("5"))
        {
            setTone(symb, LOW_FREQS[1], HIGH_FREQS[1]);
            return;
        }

        if (symb.equals("6"))
        {
            setTone(symb, LOW_FREQS[1], HIGH_FREQS[2]);
            return;
        }

        if (symb.equals("7"))
        {
            setTone(symb, LOW_FREQS[2], HIGH_FREQS[0]);
            return;
        }

        if (symb.equals("8"))
        {
            setTone(symb, LOW_FREQS[2], HIGH_FREQS[1]);
            return;
        }

        if (symb.equals("9"))
        {
            setTone(symb, LOW_FREQS[2], HIGH_FREQS[2]);
            return;
        }

        if (symb.equals("*"))
        {
            setTone(symb, LOW_FREQS[3], HIGH_FREQS[0]);
            return;
        }

        if (symb.equals("#"))
        {
            setTone(symb, LOW_FREQS[3], HIGH_FREQS[2]);
            return;
        }

        if (symb.equals("A"))
        {
            setTone(symb, LOW_FREQS[0], HIGH_FREQS[3]);
            return;
        }

        if (symb.equals("B"))
        {
            setTone(symb, LOW_FREQS[1], HIGH_FREQS[3]);
            return;
        }

        if (symb.equals("C"))
        {
            setTone(symb, LOW_FREQS[2], HIGH_FREQS[3]);
            return;
        }

        if (symb.equals("D"))
        {
            setTone(symb, LOW_FREQS[3], HIGH_FREQS[3]);
            return;
        }

        setTone(symb, LOW_FREQS[3], HIGH_FREQS[2]);
        context.log(3, "WARNING,invalid dtmf: " + symb);
    }


    /**
     * Leaves context null; of the code shown, only the symbol constructor reads it.
     */
    public DtmfTone(String symbol, double frequency1, double frequency2)
    {
        setTone(symbol, frequency1, frequency2);
    }

    private void setTone(String symbol, double frequency1, double frequency2)
    {
        this.symbol = symbol;
        this.lowFreq = frequency1;
        this.highFreq = frequency2;
    }


    public String getSymbol()
    {
        return symbol;
    }


    public double getLowFreq()
    {
        return lowFreq;
    }


    public double getHighFreq()
    {
        return highFreq;
    }


    /**
     * x is a sample index at sampleRate samples per second. Each sine has half amplitude, so the sum stays
     * within [-1, 1].
     */
    public double toneAt(double sampleRate, int x)
    {
        // 2π written out as a literal.
        final double TWO_PI = 6.283185307179586;

        // Radians advanced per sample; for 697 Hz at 8000 samples per second this is about 0.547.
        final double lowPhaseStep = TWO_PI * lowFreq / sampleRate;
        final double highPhaseStep = TWO_PI * highFreq / sampleRate;

        return 0.5 * Math.sin(lowPhaseStep * x)
                + 0.5 * Math.sin(highPhaseStep * x);
    }


    public int nextSample(double sampleRate, int bits)
    {
        // The first call jumps to padLength, the first tone index in generate, so streamed samples
        // match generate's tone part. Each later call advances one sample, with no end.
        if (sampleIndex < 0)
            sampleIndex = (int)(sampleRate / 1000) * PAD_LENGTH_FACTOR;
        else
            ++sampleIndex;

        // Shift binds after subtraction, so this is (1L << (bits - 1)) - 1: 32767 for bits 16 and
        // 127 for bits 8.
        return (int)(toneAt(sampleRate, sampleIndex) * ((1L << bits - 1) - 1));
    }


    public int sampleAt(double sampleRate, int x, int bits)
    {
        return (int)(toneAt(sampleRate, x) * ((1L << bits - 1) - 1));
    }


    /**
     * The cast to short keeps only the low 16 bits, so sample values fit only for bits up to 16.
     */
    public short[] generate(double sampleRate, int bits)
    {
        final int samplesPerMs = (int)(sampleRate / 1000);

        final int toneLength = samplesPerMs * TONE_LENGTH_FACTOR;
        final int padLength = samplesPerMs * PAD_LENGTH_FACTOR;

        // New Java arrays start at zero, so both pads stay silent and only the middle part is
        // written.
        short[] samples = new short[toneLength + padLength + padLength];
        for (int i = padLength, end = padLength + toneLength; i < end; ++i)
        {
            // The tone is evaluated at x = i, so its phase begins at padLength rather than zero,
            // as it does in nextSample.
            samples[i] = (short)sampleAt(sampleRate, i, bits);
        }

        return samples;
    }
}
