package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayQueue extends Thread {
    public List queue = null;
    boolean stopRequested = false;
    AppSettings context = null;
    boolean running = false;
    PlayerState session = null;
    int queueIndex = 0;
    boolean clearRequested = false;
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

    public int size() {
        try {
            return queue.size();
        } catch (Throwable e) {
            return 1;
        }
    }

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

    boolean send(AudioPacket p) {
        try {
            if (session == null || stopRequested) {
                return false;
            }
            long t1 = AppSettings.now();
            boolean r = session.sendAudio(p.payload, p.length, p.marked, p.isRtp, p.address, p.port, p.ignored,
                    p.silent);
            if (context.logLevel > 3 && AppSettings.now() - t1 > 800) {
                context.log(4, "WARNING, AudioPlayQueue send took " + AppSettings.longStr(AppSettings.now() - t1)
                        + " msec for " + AppSettings.intToString(p.length) + " bytes");
            }
            return r;
        } catch (Throwable e) {
            context.logError(3, "AudioPlayQueuePlay", e);
            return false;
        }
    }

    public boolean enqueue(AudioPacket p) {
        if (queue == null) {
            return false;
        }
        synchronized (queue) {
            queue.add(p);
            queue.notifyAll();
        }
        return true;

    }

    public AudioPacket dequeue() {
        try {
            if (queue == null) {
                return null;
            }
            AudioPacket p = null;
            synchronized (queue) {

                while (queue != null && queue.isEmpty() && !stopRequested) {
                    queue.wait();
                }

                if (queue != null && !queue.isEmpty()) {
                    p = (AudioPacket) queue.remove(0);
                }
            }
            return p;
        } catch (Throwable e) {
            if (!context.stopping) {
                context.logError(3, "AudioPlayQueueGetData", e);
            }
            return null;
        }
    }

    @Override
    public void run() {
        AudioPacket p = null;

        try {
            int numSent = 0;
            context.registerThread("AudioPlayQueue");
            context.log(5, "EVENT, start audio playback queue");
            int sendState = 0;
            context.markStep("playerqueue1");
            running = true;
            while (!stopRequested) {
                int q = 2;
                try {
                    q = 3;

                    boolean hadNormalData = false;
                    q = 17;
                    if (clearRequested) {
                        clearRequested = false;
                        q = 101;
                        if (!queue.isEmpty()) {
                            q = 102;
                            synchronized (queue) {
                                queue.clear();
                            }
                        }
                        if (stopRequested) {
                            break;
                        }
                    }

                    p = dequeue();
                    q = 18;
                    if (skipNext || clearRequested) {
                        q = 100;
                        skipNext = false;
                        p = null;
                        continue;
                    }

                    if (p != null) {
                        if (stopRequested) {
                            break;
                        }
                        hadNormalData = true;
                        // log the playback step once, when the codec state is between 12 and 14
                        if (sendState != 3 && session != null && session.codec != null
                                && session.codec.codecState >= 12 && session.codec.codecState < 15) {
                            sendState = 3;
                            q = 104;
                            context.markStep("playerqueue2");
                        }
                        q = 19;
                        send(p);
                    }
                    q = 20;
                } catch (Throwable e) {
                    context.logError(3, "AudioPlayQueuethread " + AppSettings.intToString(q), e);
                    if (!stopRequested) {
                        AppSettings.sleep(20);
                    }
                }
            }

            if (!context.stopping) {
                context.log(5, "EVENT, stop audio playback queue " + AppSettings.intToString(queueIndex));
            }
            stopQueue();
        } catch (Throwable e) {
            AppSettings.logFatal("FATALCATCH: gh45fff");
        }
        running = false;
    }

}
