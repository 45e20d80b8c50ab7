package app.sms;

/**
 * Concatenated short message element with 8-bit reference (IEI 0x00).
 */
public class ConcatUdh extends UdhElement {

    private ConcatUdh() {
        // Three data octets: reference, max parts and part number, in that order.
        super(0x00, new byte[3]);
    }

    /**
     * Creates the element for a part; max parts is 1 until set.
     */
    public static ConcatUdh create(int reference, int partNo) {
        ConcatUdh concat = new ConcatUdh();
        concat.setReference(reference);
        concat.setMaxParts(1);
        concat.setPartNumber(partNo);
        return concat;
    }

    public int getReference() {
        // Masked to 0..255. The setters keep only the low 8 bits, so a reference of 256 reads back
        // as 0.
        return data[0] & 0xFF;
    }

    public void setReference(int reference) {
        data[0] = (byte) reference;
    }

    public int getMaxParts() {
        return data[1] & 0xFF;
    }

    public void setMaxParts(int maxParts) {
        data[1] = (byte) maxParts;
    }

    public int getPartNumber() {
        return data[2] & 0xFF;
    }

    public void setPartNumber(int partNo) {
        data[2] = (byte) partNo;
    }
}
