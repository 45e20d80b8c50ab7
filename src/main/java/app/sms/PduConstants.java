package app.sms;

/**
 * Fixed sizes of SMS PDU elements.
 */
public final class PduConstants {

    private PduConstants() {
    }

    /**
     * Size of a concatenation element with 8-bit reference:
     * IEI, IEDL, reference, max parts and part number.
     */
    public static int getConcatUdhSize() {
        // 2 header octets plus the 3 data octets of ConcatUdh. The UDHL octet is not counted; with
        // it the whole UDH is 6.
        return 5;
    }
}
