package tunnelserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's tunnel server, which cannot be had: a plain relay speaking the framing
 * of the phone's TunnelThread (a kind byte, a two-byte length, the payload) over UDP, TCP and HTTP
 * requests on one port of 127.0.0.1. Each session (named by its hello) gets a UDP socket that its
 * SIP goes to the SIP server from, and one that its RTP goes out from; what comes back to them
 * goes to the phone over the link it last used. TLS is left to stunnel in front of the TCP port.
 *
 *     java -cp target/classes tunnelserver.TunnelServer 6171 127.0.0.1:6170
 */
public class TunnelServer
{
    final InetSocketAddress sipServer;
    final DatagramSocket udp;
    final ServerSocket tcp;
    final Map<String, Session> sessions = new HashMap<String, Session>();
    volatile boolean stopped = false;

    /** One phone: its relay sockets and the link (a UDP address, a TCP stream or HTTP answers) it is reached by. */
    class Session
    {
        final String id;
        final DatagramSocket sip = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        InetSocketAddress udpPeer = null;
        OutputStream tcpPeer = null;
        final List<byte[]> httpQueue = new ArrayList<byte[]>();
        boolean suspended = false;

        Session(String id) throws Exception
        {
            this.id = id;
            relay(sip, false);
            relay(rtp, true);
        }

        void relay(DatagramSocket socket, boolean media)
        {
            thread(() -> {
                byte[] buf = new byte[65536];
                while (!stopped && !socket.isClosed())
                {
                    try
                    {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        byte[] from = media ? (packet.getAddress().getHostAddress() + ":" + packet.getPort() + "\n").getBytes(StandardCharsets.UTF_8) : new byte[0];
                        byte[] payload = new byte[from.length + packet.getLength()];
                        System.arraycopy(from, 0, payload, 0, from.length);
                        System.arraycopy(packet.getData(), 0, payload, from.length, packet.getLength());
                        deliver(frame(media ? 'R' : 'S', payload));
                    }
                    catch (Exception e) {}
                }
            });
        }

        synchronized void deliver(byte[] frame) throws Exception
        {
            if (suspended) return;
            if (udpPeer != null) udp.send(new DatagramPacket(frame, frame.length, udpPeer));
            else if (tcpPeer != null)
            {
                tcpPeer.write(frame);
                tcpPeer.flush();
            }
            else
            {
                httpQueue.add(frame);
                notifyAll();
            }
        }

        /** The frames queued for HTTP answers; waits up to ms for the first (or until more comes from the connection). */
        synchronized byte[] take(long ms, InputStream in) throws Exception
        {
            long end = System.currentTimeMillis() + ms;
            while (httpQueue.isEmpty() && System.currentTimeMillis() < end && in.available() < 1) wait(20);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] frame : httpQueue) out.write(frame);
            httpQueue.clear();
            return out.toByteArray();
        }

        void close()
        {
            sip.close();
            rtp.close();
        }
    }

    public TunnelServer(int port, InetSocketAddress sipServer) throws Exception
    {
        this.sipServer = sipServer;
        udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        tcp = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread(this::readUdp);
        thread(this::accept);
    }

    static void thread(Runnable r)
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static byte[] frame(char kind, byte[] payload)
    {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) kind;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }

    /**
     * Handles one frame from a link; link is how the phone is reached back: an InetSocketAddress
     * (UDP), an OutputStream (TCP) or null (HTTP). Returns the session the frame belongs to.
     */
    synchronized Session onFrame(Session s, char kind, byte[] data, Object link) throws Exception
    {
        if (kind == 'H')
        {
            String id = new String(data, StandardCharsets.UTF_8);
            s = sessions.get(id);
            if (s == null) sessions.put(id, s = new Session(id));
            synchronized (s)
            {
                s.udpPeer = link instanceof InetSocketAddress ? (InetSocketAddress) link : null;
                s.tcpPeer = link instanceof OutputStream ? (OutputStream) link : null;
                s.suspended = false;
            }
            s.deliver(frame('A', ("127.0.0.1:" + s.sip.getLocalPort() + " " + s.rtp.getLocalPort()).getBytes(StandardCharsets.UTF_8)));
            return s;
        }
        if (s == null) return null;
        if (kind == 'S') s.sip.send(new DatagramPacket(data, data.length, sipServer));
        else if (kind == 'R')
        {
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int nl = text.indexOf('\n');
            String[] to = text.substring(0, nl).split(":");
            s.rtp.send(new DatagramPacket(data, nl + 1, data.length - nl - 1, new InetSocketAddress(to[0], Integer.parseInt(to[1]))));
        }
        else if (kind == 'K') s.deliver(frame('K', new byte[0]));
        else if (kind == 'I')
        {
            String cmd = new String(data, StandardCharsets.UTF_8);
            synchronized (s)
            {
                s.suspended = !cmd.equals("rn");
            }
            if (cmd.equals("cn") && link instanceof OutputStream) ((OutputStream) link).close();
        }
        return s;
    }

    void readUdp()
    {
        byte[] buf = new byte[65536];
        Map<InetSocketAddress, Session> bySender = new HashMap<InetSocketAddress, Session>();
        while (!stopped)
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                Session s = bySender.get(from);
                for (int i = 0; i + 3 <= packet.getLength(); )
                {
                    int n = ((buf[i + 1] & 255) << 8) | (buf[i + 2] & 255);
                    if (i + 3 + n > packet.getLength()) break;
                    byte[] data = new byte[n];
                    System.arraycopy(buf, i + 3, data, 0, n);
                    s = onFrame(s, (char) buf[i], data, from);
                    i += 3 + n;
                }
                if (s != null) bySender.put(from, s);
            }
            catch (Exception e) {}
        }
    }

    void accept()
    {
        while (!stopped)
        {
            try
            {
                Socket client = tcp.accept();
                thread(() -> serve(client));
            }
            catch (Exception e) {}
        }
    }

    /** A TCP connection: raw frames, or HTTP requests whose bodies are frames (told by its first bytes). */
    void serve(Socket client)
    {
        try (Socket conn = client)
        {
            InputStream in = conn.getInputStream();
            OutputStream out = conn.getOutputStream();
            Session s = null;
            byte[] first = in.readNBytes(3);
            if (first.length < 3) return;
            String start = new String(first, StandardCharsets.ISO_8859_1);
            if (start.equals("GET") || start.equals("POS") || start.equals("PUT"))
            {
                serveHttp(start, in, out);
                return;
            }
            byte[] head = first;
            while (true)
            {
                int n = ((head[1] & 255) << 8) | (head[2] & 255);
                s = onFrame(s, (char) head[0], in.readNBytes(n), out);
                head = in.readNBytes(3);
                if (head.length < 3) break;
            }
        }
        catch (Exception e) {}
    }

    void serveHttp(String start, InputStream in, OutputStream out) throws Exception
    {
        Session s = null;
        StringBuilder head = new StringBuilder(start);
        while (true)
        {
            int ch = in.read();
            if (ch < 0) return;
            head.append((char) ch);
            if (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) continue;
            String headText = head.toString();
            head.setLength(0);
            int length = 0;
            for (String line : headText.split("\r\n"))
            {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-length:")) length = Integer.parseInt(lower.substring(15).trim());
                if (lower.startsWith("cookie:") && lower.contains("sid=")) synchronized (this)
                {
                    String id = line.substring(lower.indexOf("sid=") + 4).split("[;\\s]")[0];
                    s = sessions.get(id);
                    if (s == null) sessions.put(id, s = new Session(id));
                }
            }
            byte[] body = in.readNBytes(length);
            for (int i = 0; i + 3 <= body.length; )
            {
                int n = ((body[i + 1] & 255) << 8) | (body[i + 2] & 255);
                if (i + 3 + n > body.length) break;
                byte[] data = new byte[n];
                System.arraycopy(body, i + 3, data, 0, n);
                s = onFrame(s, (char) body[i], data, null);
                i += 3 + n;
            }
            byte[] answer = s == null ? new byte[0] : s.take(15000, in);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        }
    }

    public void stop()
    {
        stopped = true;
        udp.close();
        try
        {
            tcp.close();
        }
        catch (Exception e) {}
        synchronized (this)
        {
            for (Session s : sessions.values()) s.close();
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: TunnelServer <port> <sip server host:port>");
            System.exit(2);
        }
        String[] sip = args[1].split(":");
        new TunnelServer(Integer.parseInt(args[0]), new InetSocketAddress(sip[0], Integer.parseInt(sip[1])));
        System.out.println("tunnel server on 127.0.0.1:" + args[0] + " relaying SIP to " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
