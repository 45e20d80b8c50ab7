package app.sms;

/**
 * Alphabet of a message: GSM 7-bit, 8-bit data or UCS2.
 */
public enum Encoding {
    /**
     * Enc7 is the encoding every SmsMessage2 starts with.
     */
    Enc7,
    Enc8,
    EncUcs2
}
