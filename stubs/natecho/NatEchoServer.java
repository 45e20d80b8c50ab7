// Stand-in for the vendor's NAT echo server, which can't be had: a UDP server that answers each
// request of the NAT check ("GG2", see AppSettings.encodeRequest) with "your address is
// <address>:<port>;", the public mapping it is started to report (a documentation address such as
// 198.51.100.7, since the phone refuses a local one). Other datagrams get no answer.
//   java -cp target/classes natecho.NatEchoServer 127.0.0.1 6272 198.51.100.7:40002
package natecho;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class NatEchoServer extends Thread
{
    public final DatagramSocket socket;
    final String mapping;

    public NatEchoServer(String bindAddress, int port, String mapping) throws Exception
    {
        socket = new DatagramSocket(port, InetAddress.getByName(bindAddress));
        this.mapping = mapping;
        setDaemon(true);
    }

    @Override
    public void run()
    {
        byte[] buf = new byte[1600];
        while (!socket.isClosed())
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals("GG2")) continue;
                byte[] answer = ("your address is " + mapping + ";").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
            catch (Exception e)
            {
                if (!socket.isClosed()) System.err.println("natecho: " + e);
            }
        }
    }

    public void close()
    {
        socket.close();
    }

    public static void main(String[] args) throws Exception
    {
        NatEchoServer server = new NatEchoServer(args[0], Integer.parseInt(args[1]), args[2]);
        System.out.println("natecho on " + args[0] + ":" + args[1] + " reports " + args[2]);
        server.run();
    }
}
