package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The audio state of one call: its codec, level statistics, playback queue and the socket its
 * packets are sent on.
 */
public class PlayerState {
    public static class Codec {
        public int codecState = 0;
    }

    public static class CallStats {
        public long levelSum = 0;
        public int levelCount = 0;
        public int levelMax = 0;
        public boolean levelUpdated = false;
    }

    AppSettings settings = null;
    Codec codec = new Codec();
    CallStats callStats = new CallStats();
    AudioPlayQueue playbackQueue = null;
    DatagramSocket socket = null;
    long lastResendTime = 0;
    long lastSkipTime = 0;

    public PlayerState(AppSettings appSettings, DatagramSocket sock) {
        settings = appSettings;
        socket = sock;
    }

    /**
     * Sends one packet to address:port on the call's socket. An ignored packet, or one with no
     * destination, is not sent.
     */
    public boolean sendAudio(byte[] data, int length, boolean marked, boolean isRtp, String address, int port,
            boolean ignored, boolean silent) {
        // These cases return false without logging, the same result as a failed send.
        if (ignored || socket == null || address == null || address.length() < 1 || port < 1) {
            return false;
        }
        try {
            // With a main tunnel the packet goes through it and the socket is not used, though it
            // still must be non-null to get here.
            if (settings.mainTunnel != null) return settings.mainTunnel.sendRtp(address, port, data, length);
            // The address may be a host name; it is resolved for every packet.
            socket.send(new DatagramPacket(data, length, InetAddress.getByName(address), port));
            return true;
        } catch (Exception e) {
            settings.logError(4, "PlayerState send", e);
            return false;
        }
    }
}
