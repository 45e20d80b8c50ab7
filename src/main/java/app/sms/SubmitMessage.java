/*
 * Models an outgoing SMS-SUBMIT, adding a message reference and a relative or absolute validity to
 * the shared TPDU fields. TP-VPF in the flags follows whichever validity setter ran last.
 */
package app.sms;

import java.util.Date;

/**
 * SMS-SUBMIT.
 */
public class SubmitMessage extends SmsMessage {

    private int messageReference;
    private int validityPeriod;
    private Date validityDate;

    public SubmitMessage() {
        // Flags 0x01 give TP-MTI 1 (SUBMIT) and no validity period.
        super(0x01);
    }

    /**
     * TP-MR.
     */
    public int getMessageReference() {
        return messageReference;
    }

    public void setMessageReference(int messageReference) {
        this.messageReference = messageReference;
    }

    /**
     * TP-VPF bits of the flags: 0 none, 16 relative, 24 absolute.
     */
    public int getValidityPeriodFormat() {
        return getFlags() & 0x18;
    }

    /**
     * Relative validity period in hours, or -1 for the largest one.
     */
    public int getValidityPeriod() {
        return validityPeriod;
    }

    public void setValidityPeriod(int hours) {
        validityPeriod = hours;
        // Clears bits 3 and 4, then sets 0x10; for example, flags 0x19 become 0x11.
        setFlags((getFlags() & ~0x18) | 0x10);
    }

    public Date getValidityDate() {
        return validityDate;
    }

    public void setValidityDate(Date date) {
        validityDate = date;
        setFlags((getFlags() & ~0x18) | 0x18);
    }
}
