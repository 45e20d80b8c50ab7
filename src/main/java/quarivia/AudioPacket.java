package quarivia;

/**
 * One audio packet waiting in an AudioPlayQueue.
 */
public class AudioPacket {
    /**
     * A new packet has a null payload and length 0 until filled.
     */
    public byte[] payload = null;
    public int length = 0;
    public boolean marked = false;
    public boolean isRtp = false;
    public String address = "";
    public int port = 0;
    public boolean ignored = false;
    public boolean silent = false;
}
