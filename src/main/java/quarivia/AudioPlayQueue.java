/*
 * Runs a worker thread that forwards audio packets from a shared list to the owning PlayerState.
 * Producers call enqueue, which appends under the list's monitor and notifies. run repeatedly
 * calls dequeue, which blocks on that monitor until a packet arrives or a stop is requested, and
 * passes each packet to send, which hands its fields to session.sendAudio. Other threads make
 * control requests by setting the flags stopRequested, clearRequested and skipNext; stopQueue and
 * clear also call wakeUp so that a blocked dequeue returns and the loop can act on them.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayQueue extends Thread {
    /**
     * Synchronized LinkedList created in the constructor. Its own monitor is also the lock that
     * enqueue, dequeue and wakeUp use for wait and notifyAll.
     */
    public List queue = null;
    /**
     * Set by stopQueue and checked by run, dequeue and send. Once it is set the loop ends and send
     * returns false without sending.
     */
    boolean stopRequested = false;
    AppSettings context = null;
    boolean running = false;
    PlayerState session = null;
    int queueIndex = 0;
    /**
     * Read and reset by run, which empties the list at the top of its next pass.
     */
    boolean clearRequested = false;
    /**
     * One-shot flag with no wakeUp: the packet returned by the next dequeue is dropped and the
     * flag is reset, so it only takes effect once a packet or a wakeup arrives.
     */
    boolean skipNext = false;

    public AudioPlayQueue(PlayerState parentSession) {
        session = parentSession;
        context = session.settings;
        queue = Collections.synchronizedList(new LinkedList());
        queueIndex++;
        context.log(5, "EVENT, create new audio queue " + AppSettings.intToString(queueIndex));
    }

    public void stopQueue() {
        try {
            stopRequested = true;
            // The flag is set before notifying so that a thread woken in dequeue sees it and
            // leaves its wait loop.
            wakeUp();
        } catch (Throwable e) {
        }
    }

    public void clear() {
        try {
            clearRequested = true;
            wakeUp();
        } catch (Throwable e) {

        }

    }

    public void skip() {
        skipNext = true;
    }

    /**
     * Reports the number of pending packets, or 1 if reading the size throws.
     */
    public int size() {
        try {
            return queue.size();
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * Wakes every thread waiting in dequeue. A woken thread rechecks its loop condition, so a
     * wakeup with an empty list and no stop just waits again.
     */
    public void wakeUp() {
        try {
            if (queue != null) {
                synchronized (queue) {
                    queue.notifyAll();
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Returns false without sending when there is no session or a stop is pending; otherwise it
     * returns sendAudio's result. At log level 4 or above, a send over 800 ms is logged, e.g. a
     * send that took 950 ms.
     */
    boolean send(AudioPacket packet) {
        try {
            if (session == null || stopRequested) {
                return false;
            }
            long sendStart = AppSettings.now();
            boolean sent = session.sendAudio(packet.payload, packet.length, packet.marked, packet.isRtp, packet.address, packet.port, packet.ignored,
                    packet.silent);
            if (context.logLevel > 3 && AppSettings.now() - sendStart > 800) {
                context.log(4, "WARNING, AudioPlayQueue send took " + AppSettings.longStr(AppSettings.now() - sendStart)
                        + " msec for " + AppSettings.intToString(packet.length) + " bytes");
            }
            return sent;
        } catch (Throwable e) {
            context.logError(3, "AudioPlayQueuePlay", e);
            return false;
        }
    }

    /**
     * Returns false only when the list is absent. Notifying inside the same lock lets a dequeue
     * blocked in wait see the new packet.
     */
    public boolean enqueue(AudioPacket packet) {
        if (queue == null) {
            return false;
        }
        synchronized (queue) {
            queue.add(packet);
            queue.notifyAll();
        }
        return true;

    }

    /**
     * Removes the head, giving FIFO order, after blocking until a packet exists or a stop is set.
     * Returns null on a stop with an empty list, a null list, or an interruption or other error,
     * which is logged unless the application is stopping.
     */
    public AudioPacket dequeue() {
        try {
            if (queue == null) {
                return null;
            }
            AudioPacket packet = null;
            synchronized (queue) {

                // A loop rather than a single wait, so spurious wakeups and wakeUp calls with
                // nothing queued go back to waiting.
                while (queue != null && queue.isEmpty() && !stopRequested) {
                    queue.wait();
                }

                if (queue != null && !queue.isEmpty()) {
                    packet = (AudioPacket) queue.remove(0);
                }
            }
            return packet;
        } catch (Throwable e) {
            if (!context.stopping) {
                context.logError(3, "AudioPlayQueueGetData", e);
            }
            return null;
        }
    }

    @Override
    public void run() {
        AudioPacket packet = null;

        try {
            context.registerThread("AudioPlayQueue");
            context.log(5, "EVENT, start audio playback queue");
            int sendState = 0;
            context.markStep("playerqueue1");
            running = true;
            while (!stopRequested) {
                // step records the last stage reached, and the error log includes it if an
                // iteration throws.
                int step = 2;
                try {
                    step = 3;

                    step = 17;
                    if (clearRequested) {
                        clearRequested = false;
                        step = 101;
                        if (!queue.isEmpty()) {
                            step = 102;
                            synchronized (queue) {
                                queue.clear();
                            }
                        }
                        if (stopRequested) {
                            break;
                        }
                    }

                    packet = dequeue();
                    step = 18;
                    // Checked after dequeue because either flag may be set while it was blocked.
                    // The packet just taken is dropped, and a clear set meanwhile is handled at
                    // the top of the next pass.
                    if (skipNext || clearRequested) {
                        step = 100;
                        skipNext = false;
                        packet = null;
                        continue;
                    }

                    if (packet != null) {
                        if (stopRequested) {
                            break;
                        }
                        // log the playback step once, when the codec state is between 12 and 14
                        if (sendState != 3 && session != null && session.codec != null
                                && session.codec.codecState >= 12 && session.codec.codecState < 15) {
                            sendState = 3;
                            step = 104;
                            context.markStep("playerqueue2");
                        }
                        step = 19;
                        send(packet);
                    }
                    step = 20;
                } catch (Throwable e) {
                    // A failing iteration does not end the thread; unless a stop is pending, a 20
                    // ms pause keeps a repeating error from spinning the loop.
                    context.logError(3, "AudioPlayQueuethread " + AppSettings.intToString(step), e);
                    if (!stopRequested) {
                        AppSettings.sleep(20);
                    }
                }
            }

            if (!context.stopping) {
                context.log(5, "EVENT, stop audio playback queue " + AppSettings.intToString(queueIndex));
            }
            // The loop only exits with stopRequested set, so this call mainly wakes any other
            // thread still blocked in dequeue.
            stopQueue();
        } catch (Throwable e) {
            AppSettings.logFatal("FATALCATCH: gh45fff");
        }
        // Reset after the whole body, including when the outer catch fired.
        running = false;
    }

}
