package quarivia;

import java.util.concurrent.LinkedBlockingQueue;

/** Sends a tunnel socket's packets from a queue on a thread of its own, so a slow link does not hold the caller. */
public class AsyncSender extends Thread
{
    static final int SIZE = 64;
    final TunnelSocket socket;
    final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>(SIZE);
    volatile boolean stopped = false;

    AsyncSender(TunnelSocket socket)
    {
        this.socket = socket;
        // A daemon, so a sender waiting on an empty queue does not keep the JVM running.
        setDaemon(true);
        setName("TunnelSend");
    }

    /** How full the queue is: 0 empty, 1 in use, 2 busy, 3 full (the socket cannot send). */
    int load()
    {
        int n = queue.size();
        // With SIZE 64, a queue of 64 gives 3, 32 to 63 gives 2, 1 to 31 gives 1, and an empty
        // queue gives 0.
        return n >= SIZE ? 3 : n >= SIZE / 2 ? 2 : n > 0 ? 1 : 0;
    }

    boolean enqueue(Packet packet)
    {
        // offer never blocks: false when stopped or all 64 slots hold packets, and the packet is
        // then not queued.
        return !stopped && queue.offer(packet);
    }

    void shutdown()
    {
        stopped = true;
        interrupt();
    }

    @Override
    public void run()
    {
        while (!stopped)
        {
            try
            {
                // The interrupt from shutdown ends this wait; the loop then sees stopped and
                // returns.
                Packet packet = queue.take();
                socket.sendRaw(socket.remoteAddress(), socket.remotePortNumber(), packet.data, 0, packet.length, packet.kind);
            }
            catch (InterruptedException e) {}
        }
    }
}
