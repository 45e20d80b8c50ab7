package app.sms;

import java.util.Arrays;
import java.util.Date;

/**
 * SMS-DELIVER. The user data (TP-UD, UDH included, 7-bit still packed) is
 * kept as received, next to its decoded text.
 */
public class DeliverMessage extends SmsMessage {

    private Date timestamp;
    private byte[] userData = new byte[0];

    /**
     * Flags 0x04: no more messages waiting.
     */
    public DeliverMessage() {
        super(0x04);
    }

    /**
     * TP-OA, same as getAddress().
     */
    public String getOriginatingAddress() {
        return getAddress();
    }

    /**
     * The service centre the message came from.
     */
    public String getSenderAddress() {
        return getSmscAddress();
    }

    /**
     * TP-SCTS.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isConcatenated() {
        return getConcatElement() != null;
    }

    public int getTotalParts() {
        // Only for concatenated messages. Without a concatenation element this throws a
        // NullPointerException, so check isConcatenated first.
        return getConcatElement().getMaxParts();
    }

    public int getPartNumber() {
        return getConcatElement().getPartNumber();
    }

    public boolean isStatusReport() {
        return getMessageType() == 2;
    }

    public Date getDischargeTime() {
        // StatusReportMessage overrides this; a plain deliver has no discharge time.
        return null;
    }

    public int getStatus() {
        return 0;
    }

    public boolean hasHeader() {
        return hasUdh();
    }

    public byte[] getUserData() {
        // Returns the stored array itself, not a copy.
        return userData;
    }

    public void setUserData(byte[] userData) {
        this.userData = userData;
    }

    /**
     * The UDH octets of the user data, UDHL byte included.
     */
    public byte[] getHeader() {
        return Arrays.copyOf(userData, headerSize());
    }

    /**
     * The user data after the UDH.
     */
    public byte[] getFooter() {
        return Arrays.copyOfRange(userData, headerSize(), userData.length);
    }

    private int headerSize() {
        // The UDHL value plus its own octet: a first octet of 5 gives a 6-octet header. userData
        // must not be empty while TP-UDHI is set.
        return hasUdh() ? (userData[0] & 0xFF) + 1 : 0;
    }
}
