package app.sms;

import java.util.Date;

/**
 * SMS-STATUS-REPORT. The address is the recipient (TP-RA), the time stamp the SCTS.
 */
public class StatusReportMessage extends DeliverMessage {

    private int messageReference;
    private Date dischargeTime;
    private int status;

    /**
     * Flags 0x06: status report, no more messages waiting.
     */
    public StatusReportMessage() {
        // Runs after DeliverMessage's constructor has set 0x04 and overwrites it, so
        // getMessageType gives 2 and isStatusReport is true.
        setFlags(0x06);
    }

    /**
     * TP-MR of the SMS-SUBMIT reported on.
     */
    public int getMessageReference() {
        return messageReference;
    }

    public void setMessageReference(int messageReference) {
        this.messageReference = messageReference;
    }

    /**
     * TP-DT.
     */
    @Override
    public Date getDischargeTime() {
        // Kept in this class; DeliverMessage's own version always returns null.
        return dischargeTime;
    }

    public void setDischargeTime(Date dischargeTime) {
        this.dischargeTime = dischargeTime;
    }

    /**
     * TP-ST.
     */
    @Override
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
