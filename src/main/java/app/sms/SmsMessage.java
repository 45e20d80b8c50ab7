package app.sms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TPDU level SMS message as written by PduEncoder.
 */
public abstract class SmsMessage {

    private String smscAddress;
    private int smscAddressType;
    private int flags;
    private String address;
    private int addressType;
    private int protocolId;
    private int dataCodingScheme;
    private String text;
    private byte[] binaryData;
    private final List<UdhElement> udhElements = new ArrayList<>();

    protected SmsMessage(int flags) {
        this.flags = flags;
    }

    /**
     * SMSC digits without '+', or null for no SMSC.
     */
    public String getSmscAddress() {
        return smscAddress;
    }

    public int getSmscAddressType() {
        return smscAddressType;
    }

    /**
     * Sets the SMSC, digits without '+' (e.g. type 0x91), or null for none.
     */
    public void setSmscAddress(String digits, int type) {
        smscAddress = digits;
        smscAddressType = type;
    }

    /**
     * Octets of the SMSC field after its length byte (type + digits), 0 for no SMSC.
     */
    public int getSmscLength() {
        // Two digits per octet, rounded up: 11 digits give 1 + 6 = 7.
        return (smscAddress == null) ? 0 : 1 + (smscAddress.length() + 1) / 2;
    }

    /**
     * The first octet (TP-MTI, TP-MMS/RD, TP-VPF, TP-SRR/SRI, TP-UDHI, TP-RP).
     */
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        // Replaces the whole octet, TP-UDHI included. Calling this after addUdhElement can clear
        // the header flag while elements remain.
        this.flags = flags;
    }

    /**
     * TP-MTI: 0 DELIVER, 1 SUBMIT, 2 STATUS-REPORT.
     */
    public int getMessageType() {
        // The low two bits: 0x04 gives 0, 0x01 gives 1 and 0x06 gives 2.
        return flags & 0x03;
    }

    /**
     * Destination, originator or recipient address: digits without '+',
     * or the text for an alphanumeric type (0xD0).
     */
    public String getAddress() {
        return address;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddress(String address, int type) {
        this.address = address;
        this.addressType = type;
    }

    public int getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(int protocolId) {
        this.protocolId = protocolId;
    }

    public int getDataCodingScheme() {
        return dataCodingScheme;
    }

    public void setDataCodingScheme(int dcs) {
        this.dataCodingScheme = dcs;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isBinary() {
        return binaryData != null;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public void setBinaryData(byte[] data) {
        this.binaryData = data;
    }

    /**
     * TP-UDHI is set.
     */
    public boolean hasUdh() {
        return (flags & 0x40) != 0;
    }

    /**
     * Appends a header element and sets TP-UDHI.
     */
    public void addUdhElement(UdhElement element) {
        udhElements.add(element);
        // Nothing in this class removes an element or clears this bit again.
        flags |= 0x40;
    }

    public Iterator<UdhElement> getUdhElements() {
        return udhElements.iterator();
    }

    /**
     * UDHL: the octets of all elements (id, length and data).
     */
    public int getUdhLength() {
        int length = 0;
        for (UdhElement element : udhElements) {
            // Each element adds its id and length octets: one ConcatUdh counts 2 + 3 = 5.
            length += 2 + element.getLength();
        }
        return length;
    }

    /**
     * Octets of the whole UDH including the UDHL byte, 0 without elements.
     */
    public int getUdhSize() {
        return udhElements.isEmpty() ? 0 : getUdhLength() + 1;
    }

    public ConcatUdh getConcatElement() {
        for (UdhElement element : udhElements) {
            // If several concatenation elements were added, the first one is returned.
            if (element instanceof ConcatUdh) {
                return (ConcatUdh) element;
            }
        }
        return null;
    }

    /**
     * Number of parts from the concatenation element, else 1.
     */
    public int getPartCount() {
        ConcatUdh concat = getConcatElement();
        return (concat == null) ? 1 : concat.getMaxParts();
    }
}
