package app.sms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Low level conversions for SMS PDUs (3GPP TS 23.040, GSM 03.38):
 * septets, semi-octets, data coding schemes and hex.
 */
public final class PduCodec {

    /* GSM 03.38 default alphabet, indexed by septet value; 0x1B is the escape to the extension table */
    private static final String GSM_ALPHABET =
            "@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
            + "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u001B\u00C6\u00E6\u00DF\u00C9"
            + " !\"#\u00A4%&'()*+,-./0123456789:;<=>?"
            + "\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
            + "\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";
    /* extension table characters, each written as ESC followed by the code at the same index */
    private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20AC";
    /**
     * Must keep the length and order of GSM_EXTENSION: the index found there selects the code
     * here.
     */
    private static final int[] GSM_EXTENSION_CODES = {0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65};

    private PduCodec() {
    }

    /**
     * Type of number bits of an address type, e.g. 0x50 (80) for alphanumeric.
     */
    public static int getTypeOfNumber(int addressType) {
        // Keeps bits 4 to 6 only: 0x91 gives 0x10 and 0xD0 gives 0x50.
        return addressType & 0x70;
    }

    /**
     * Alphabet of a data coding scheme: 0 = 7-bit, 4 = 8-bit, 8 = UCS2, 12 = reserved.
     */
    public static int getEncoding(int dcs) {
        switch (dcs & 0xF0) {
            case 0xC0:
            case 0xD0:
                /* message waiting indication, default alphabet */
                return 0;
            case 0xE0:
                /* message waiting indication, UCS2 */
                return 8;
            case 0xF0:
                /* data coding/message class: bit 2 selects 8-bit */
                return dcs & 0x04;
            default:
                // Bits 2 and 3 of the general coding groups: 0x08 gives 8 (UCS2), 0x04 gives 4 and
                // 0x0C gives 12.
                return dcs & 0x0C;
        }
    }

    /**
     * Same as getEncoding.
     */
    public static int getAlphabet(int dcs) {
        return getEncoding(dcs);
    }

    /**
     * Converts text to GSM 03.38 septets, one per byte. Extension characters
     * take two septets (ESC + code), characters outside the alphabet become '?'.
     */
    public static byte[] toSeptets(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int code = GSM_ALPHABET.indexOf(c);
            int ext = GSM_EXTENSION.indexOf(c);
            // The base table is tried first, so a character in both tables takes one septet.
            if (code >= 0) {
                out.write(code);
            } else if (ext >= 0) {
                out.write(0x1B);
                out.write(GSM_EXTENSION_CODES[ext]);
            } else {
                // '?' is 0x3F in ASCII and in the default alphabet, so the replacement is a valid
                // septet.
                out.write('?');
            }
        }
        return out.toByteArray();
    }

    /**
     * Number of septets taken by the given number of octets (rounded up, i.e. including fill bits).
     */
    public static int toSeptetCount(int octets) {
        // Example: a 6-octet UDH (UDHL 5) is 48 bits, which is 7 septets; the last bit is fill.
        return (octets * 8 + 6) / 7;
    }

    /**
     * Packs septets into octets, least significant bit first. If a UDH is given,
     * its octets come first and the septets start at the next septet boundary.
     */
    public static byte[] packSeptets(byte[] udh, byte[] septets) {
        int start = (udh == null) ? 0 : toSeptetCount(udh.length);
        // Rounded up to whole octets: 160 septets give 140 octets.
        byte[] packed = new byte[((start + septets.length) * 7 + 7) / 8];
        if (udh != null) {
            System.arraycopy(udh, 0, packed, 0, udh.length);
        }
        for (int i = 0; i < septets.length; i++) {
            int bit = (start + i) * 7;
            int value = (septets[i] & 0x7F) << (bit % 8);
            packed[bit / 8] |= (byte) value;
            // A septet that starts at bit offset 2 to 7 of an octet runs into the next octet. At
            // offset 7, six of its bits spill over.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (value >> 8);
            }
        }
        return packed;
    }

    /**
     * Unpacks 7-bit user data into septets, one per byte.
     */
    public static byte[] unpackSeptets(byte[] packed) {
        // Counts whole septets only: 7 octets give 8 septets, 6 octets give 6, and leftover bits
        // are dropped.
        byte[] septets = new byte[packed.length * 8 / 7];
        for (int i = 0; i < septets.length; i++) {
            int bit = i * 7;
            int value = (packed[bit / 8] & 0xFF) >> (bit % 8);
            // Uses the same spill rule as packSeptets.
            if (bit % 8 > 1) {
                value |= (packed[bit / 8 + 1] & 0xFF) << (8 - bit % 8);
            }
            septets[i] = (byte) (value & 0x7F);
        }
        return septets;
    }

    /**
     * Text as 8-bit user data.
     */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Text as UCS2 user data (big endian, no byte order mark).
     */
    public static byte[] toUcs2(String text) {
        return text.getBytes(StandardCharsets.UTF_16BE);
    }

    /**
     * Encodes 0..99 as two swapped BCD digits, e.g. 26 -> 0x62. Bit 7 of the value
     * (the sign of a time zone) becomes bit 3 of the octet.
     */
    public static int toSemiOctets(int value) {
        int digits = value & 0x7F;
        // The units digit goes in the high nibble and the tens in the low nibble: 26 gives 0x62.
        // Values above 99 lose their hundreds.
        int octet = ((digits % 10) << 4) | (digits / 10 % 10);
        if ((value & 0x80) != 0) {
            // Example: 0x84 (minus, 4) gives 0x48.
            octet |= 0x08;
        }
        return octet;
    }

    /**
     * Upper case hex without separators.
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masked so a negative byte prints as two digits, not as a sign-extended int.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
