package quarivia;

/**
 * 16-bit PCM sample access in a byte buffer; bigEndian false reads the low byte first.
 */
public class PcmConvert
{
    public static short readSample(byte[] buf, int off, boolean bigEndian)
    {
        // The mask stops the low byte from sign-extending; the high byte carries the sign. Bytes
        // FF 7F little-endian read as 0x7FFF = 32767.
        if (bigEndian) return (short) ((buf[off] << 8) | (buf[off + 1] & 0xFF));
        return (short) ((buf[off + 1] << 8) | (buf[off] & 0xFF));
    }

    public static void writeSample(short val, byte[] buf, int off, boolean bigEndian)
    {
        // The casts keep only the low 8 bits of each part, so any short is stored without loss.
        buf[off + (bigEndian ? 1 : 0)] = (byte) val;
        buf[off + (bigEndian ? 0 : 1)] = (byte) (val >> 8);
    }
}
