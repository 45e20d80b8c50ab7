package quarivia;

/**
 * A codec for the G.711 audio format.
 */
public class G711Codec
{
    /** The number of bits per sample. */
    private int bitsPerSample = 16;
    private boolean initialised = false;

    /**
     * Divides the given value by 2 if the current bits per sample is 16 bits.
     * Otherwise does nothing. Used to convert between bytes and samples.
     * @param n The value to modify.
     * @return The value divided by 2 if 16 bits per sample.
     */
    private int halveIfSixteenBit(int n)
    {
        if (bitsPerSample == 16)
        {
            n /= 2;
        }
        return n;
    }

    private static final byte nibbleMask = 0x0F;
    private static final byte segmentShift = 4;
    private static final short[] segmentEnds = new short[] { 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF };

    /** Encodes a single 16 bit uncompressed value into a G.711 A-law encoded value. */
    private static byte encodeSample(short sample)
    {
        byte ret;

        short diff = sample;

        byte mask = (byte) 0xD5;  // 1101 0101
        byte seg = 8;
        byte code;

        if (diff < 0)
        {
            // Computed in int, so -32768 becomes 32767 without overflow.
            diff = (short)(-diff - 1);
            mask = (byte) 0x55;  // 0101 0101
        }

        for (int index = 0; index < 8; ++index)
        {
            if (diff <= segmentEnds[index])
            {
                seg = (byte)index;
                break;
            }
        }

        if (seg >= 8)
        {
            ret = (byte) (0x7F ^ mask);
        }
        else
        {
            code = (byte)(seg << segmentShift);

            if (seg < 2)
                code |= (diff >> 4) & nibbleMask;
            else
                code |= (diff >> (seg + 3)) & nibbleMask;

            ret = (byte) (code ^ mask);
        }

        return ret;
    }

    /**
     * Writes one byte per sample. The caller supplies 2*samples input bytes from pcmStart and
     * samples output bytes from alawStart. true reads the high byte first; false reads the low byte
     * first.
     */
    public static void encodeBuffer(byte[] pcm, int pcmStart, byte[] alaw, int alawStart, int samples, boolean bigEndian)
    {
        int pcmIndex = pcmStart;
        int alawIndex = alawStart;

        if (bigEndian)
        {
            while (samples > 0)
            {
                // Java evaluates arguments left to right, so the first byte read is the high byte.
                alaw[alawIndex++] = encodeSample(bytesToShort(pcm[pcmIndex++], pcm[pcmIndex++]));
                samples--;
            }
        }
        else
        {
            while (samples > 0)
            {
                alaw[alawIndex++] = encodeSample(bytesToShort(pcm[pcmIndex + 1], pcm[pcmIndex]));
                pcmIndex += 2;
                samples--;
            }
        }
    }

    /** Decodes a single G.711 A-law encoded value into a 16 bit uncompressed value (ITU-T alaw2linear). */
    private static short decodeSample(byte e)
    {
        int a = (e ^ 0x55) & 0xFF;
        int t = (a & nibbleMask) << 4;
        int seg = (a & 0x70) >> segmentShift;

        if (seg == 0)
            t += 8;
        else if (seg == 1)
            t += 0x108;
        else
            t = (t + 0x108) << (seg - 1);

        return (short)(((a & 0x80) != 0) ? t : -t);
    }

    /**
     * The mirror of encodeBuffer: writes two bytes per sample. The caller supplies samples input bytes
     * from alawStart and 2*samples output bytes from pcmStart. true writes the high byte first; false
     * writes the low byte first.
     */
    public static void decodeBuffer(byte[] alaw, int alawStart, byte[] pcm, int pcmStart, int samples, boolean bigEndian)
    {
        int alawIndex = alawStart;
        int pcmIndex = pcmStart;

        while (samples > 0)
        {
            short s = decodeSample(alaw[alawIndex++]);
            pcm[pcmIndex++] = (byte)(bigEndian ? s >> 8 : s);
            pcm[pcmIndex++] = (byte)(bigEndian ? s : s >> 8);
            samples--;
        }
    }

    /**
     * Big-endian order, x high; the opposite of VoiceActivityDetector.bytesToShort.
     */
    public static short bytesToShort(byte x, byte y)
    {
        return (short) ((x << 8) | (y & 0xFF));
    }
}
