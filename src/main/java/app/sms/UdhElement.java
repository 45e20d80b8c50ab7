package app.sms;

/**
 * One information element of a user data header.
 */
public class UdhElement {

    private final int id;
    protected final byte[] data;

    public UdhElement(int id, byte[] data) {
        this.id = id;
        // The array is kept, not copied, so subclasses and getData callers write into the element
        // itself.
        this.data = data;
    }

    public int getId() {
        return id;
    }

    /**
     * Length of the element data (IEDL).
     */
    public int getLength() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }
}
