/*
 * Holds one application level SMS: its direction, originator and recipient Addresses, UserData
 * text, timestamp, alphabet and, for status reports, discharge time and status. Only the direction
 * is final; every other field can be replaced through its setter after construction. Subclasses
 * supply getUniqueKey and describe, and hashKey gives them a SHA-1 hex digest of any text for
 * that.
 */
package app.sms;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Application level SMS record (inbound or outbound).
 */
public abstract class SmsMessage2 implements Serializable {

    /**
     * An explicit value keeps serialized records readable across compatible changes instead of
     * relying on a computed one.
     */
    private static final long serialVersionUID = 1L;
    /**
     * There is no setter, so a record never changes direction.
     */
    private final Direction direction;
    private Address originator;
    private Address recipient;
    private UserData userData;
    private Date timestamp;
    /* GSM 03.38: reserved coding schemes are taken as the default alphabet */
    private Encoding encoding = Encoding.Enc7;
    /**
     * Stays null, with status at 0, until a status report sets them.
     */
    private Date dischargeTime;
    private int status;

    /**
     * No argument is checked, so any may be null; the timestamp stays null until set.
     */
    protected SmsMessage2(Direction direction, Address originator, Address recipient, UserData userData) {
        this.direction = direction;
        this.originator = originator;
        this.recipient = recipient;
        this.userData = userData;
    }

    public Direction getDirection() {
        return direction;
    }

    public Address getOriginator() {
        return originator;
    }

    public void setOriginator(Address originator) {
        this.originator = originator;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    /**
     * Discharge time of a status report.
     */
    public Date getDischargeTime() {
        return dischargeTime;
    }

    public void setDischargeTime(Date dischargeTime) {
        this.dischargeTime = dischargeTime;
    }

    /**
     * TP-ST of a status report.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * SHA-1 of the given text, as hex.
     */
    protected String hashKey(String text) {
        try {
            // The UTF-8 bytes give a 20-byte digest, which toHex turns into 40 upper case hex
            // characters.
            return PduCodec.toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this failure is rethrown unchecked rather
            // than declared.
            throw new IllegalStateException(e);
        }
    }

    public abstract String getUniqueKey();

    public abstract String describe();
}
