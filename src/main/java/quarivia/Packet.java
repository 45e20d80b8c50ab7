package quarivia;

/**
 * One packet queued for a socket's AsyncSender: a copy of the data, with room behind it for the
 * headers that TunnelSocket.sendRaw writes in front of the data in place.
 */
public class Packet
{
    final TunnelSocket socket;
    final int kind;
    final byte[] data;
    final int length;

    Packet(TunnelSocket socket, int kind, byte[] data, int length)
    {
        this.socket = socket;
        this.kind = kind;
        this.length = length;
        // 2048 spare bytes so sendRaw can write headers in place; a 100-byte payload gives a
        // 2148-byte array. length stays the payload size, not data.length.
        this.data = new byte[length + 2048];
        System.arraycopy(data, 0, this.data, 0, length);
    }
}
