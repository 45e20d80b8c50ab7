package quarivia;

/**
 * A forwarding relay in front of the tunnel server (type 6 or 7): where it listens, and the
 * secret its key stream is made from when the traffic to it is encrypted.
 */
public class JumpProxy
{
    /**
     * 0 until set; the doc names 6 and 7 as the relay types.
     */
    int type = 0;
    String address = "";
    String secret = "";
    byte[] key = null;
    boolean encrypt = false;
}
