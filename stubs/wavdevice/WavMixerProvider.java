// Stand-in for a sound card, for machines without one: a mixer whose capture line (TargetDataLine)
// reads the WAV file named by the system property quarivia.audio.in (looped; silence when unset or
// missing) and whose playback line (SourceDataLine) writes the WAV file named by quarivia.audio.out
// (discarded when unset). Both lines run in real time, like a device. Lines: 16-bit signed
// little-endian PCM at any rate and channel count. With quarivia.audio.echo set to a factor, the
// capture lines also hear what the playback lines played, scaled by it, as a microphone near a
// speaker does (both lines at one format).
package wavdevice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Hands out one shared mixer, whose getLine builds a new Playback or Capture line on every call,
 * in the first fully specified 16-bit format requested or else 8 kHz mono. Each line counts frames
 * against System.nanoTime: every read or write advances the count and sleeps until the clock
 * catches up, and the clock may slip so that it stays at most one buffer behind. Playback appends
 * to its output file and rewrites the 44-byte header after every write. Capture reads its input
 * file and rewinds it at the end. When echo is on, writes also go into the shared ROOM buffer
 * until it holds about 32000 bytes, and the next read mixes that data in and removes it.
 */
public class WavMixerProvider extends MixerProvider {
    static final int ANY = AudioSystem.NOT_SPECIFIED;
    static final AudioFormat PCM16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, false);
    static final DataLine.Info PLAY = new DataLine.Info(SourceDataLine.class, PCM16);
    static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, PCM16);
    static final Mixer MIXER = new WavMixer();
    /** What the playback lines played and the capture lines have not heard yet (quarivia.audio.echo). */
    static final java.io.ByteArrayOutputStream ROOM = new java.io.ByteArrayOutputStream();

    static double echo() {
        try {
            return Double.parseDouble(System.getProperty("quarivia.audio.echo", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != MIXER.getMixerInfo()) throw new IllegalArgumentException("not this provider's: " + info);
        return MIXER;
    }

    /** What the mixer and its lines share: open state, listeners, and no controls. */
    abstract static class Base implements Line {
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        volatile boolean open;

        void event(LineEvent.Type type, long position) {
            for (LineListener l : listeners) l.update(new LineEvent(this, type, position));
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls: " + control);
        }

        public void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }
    }

    static class WavMixer extends Base implements Mixer {
        private final Mixer.Info info = new Mixer.Info("WAV file device", "quarivia",
                "stand-in sound card: quarivia.audio.in / quarivia.audio.out", "1.0") {};

        public Mixer.Info getMixerInfo() {
            return info;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { PLAY };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] { CAPTURE };
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(PLAY) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(CAPTURE) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(PLAY) || info.matches(CAPTURE);
        }

        /** The line opens by default in the first fully given format asked for, else 8 kHz mono. */
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
            for (AudioFormat a : info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0])
                if (a.getSampleRate() > 0 && a.getChannels() > 0 && a.matches(PCM16)) {
                    f = new AudioFormat(a.getSampleRate(), 16, a.getChannels(), true, false);
                    break;
                }
            return info.matches(PLAY) ? new Playback(f) : new Capture(f);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? ANY : 0;
        }

        /**
         * This method and getTargetLines return an empty array even while lines from getLine are
         * open, unlike the Mixer contract, which lists the lines currently open on the mixer.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        /**
         * The mixer's open and close only flip the flag and send no OPEN or CLOSE event to
         * listeners, unlike the Line contract, which sends one on each change.
         */
        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }
    }

    /** A line on a real-time clock: the position may run at most one buffer behind the clock, never ahead. */
    abstract static class WavLine extends Base implements DataLine {
        private final DataLine.Info info;
        AudioFormat format;
        int bufferSize;
        volatile boolean running;
        volatile long frames, startNanos;

        WavLine(DataLine.Info info, AudioFormat format) {
            this.info = info;
            this.format = format;
        }

        abstract void openFile() throws LineUnavailableException;

        abstract void closeFile();

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() throws LineUnavailableException {
            open(format, ANY);
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, ANY);
        }

        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (open) return;
            if (!format.matches(PCM16) || format.getSampleRate() <= 0 || format.getChannels() <= 0)
                throw new IllegalArgumentException("unsupported format: " + format);
            this.format = format;
            int frame = format.getFrameSize();
            this.bufferSize = bufferSize > 0 ? Math.max(frame, bufferSize - bufferSize % frame) : (int) (format.getSampleRate() / 2) * frame;
            frames = 0;
            resync();
            openFile();
            open = true;
            event(LineEvent.Type.OPEN, 0);
        }

        public synchronized void close() {
            if (!open) return;
            stop();
            open = false;
            closeFile();
            event(LineEvent.Type.CLOSE, frames);
        }

        public void start() {
            if (running || !open) return;
            resync();
            running = true;
            event(LineEvent.Type.START, frames);
        }

        public void stop() {
            if (!running) return;
            running = false;
            event(LineEvent.Type.STOP, frames);
        }

        /** Sets the clock to the position, so that nothing is waiting in the buffer. */
        void resync() {
            startNanos = System.nanoTime() - nanos(frames);
        }

        long nanos(long f) {
            return (long) (f * 1e9 / format.getSampleRate());
        }

        /** Frames the clock is ahead of the position (data waiting to be read, or room freed for writing). */
        long lead() {
            long f = (long) ((System.nanoTime() - startNanos) * (double) format.getSampleRate() / 1e9) - frames;
            return Math.max(-bufferSize / format.getFrameSize(), Math.min(bufferSize / format.getFrameSize(), f));
        }

        /** Advances the position by len bytes (whole frames) and waits until the clock gets there, as a device would. */
        void pace(int len) {
            if (len % format.getFrameSize() != 0) throw new IllegalArgumentException("not whole frames: " + len);
            frames += len / format.getFrameSize();
            long due = startNanos + nanos(frames), late = System.nanoTime() - due - nanos(bufferSize / format.getFrameSize());
            if (late > 0) startNanos += late;  // more than a buffer behind: the device overran or underran
            try {
                for (long wait; (wait = startNanos + nanos(frames) - System.nanoTime()) > 0; ) TimeUnit.NANOSECONDS.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void drain() {
            pace(0);
        }

        public void flush() {
            resync();
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Reports active whenever the line is started, even with nothing written or read, whereas
         * a DataLine is active only while it is actually moving data.
         */
        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return nanos(frames) / 1000;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    static class Capture extends WavLine implements TargetDataLine {
        private File file;
        private AudioInputStream in;

        Capture(AudioFormat format) {
            super(CAPTURE, format);
        }

        void openFile() {
            String name = System.getProperty("quarivia.audio.in");
            file = name == null ? null : new File(name);
            rewind();
        }

        /** (Re)opens the input file in the line's format; leaves in null (silence) when it cannot. */
        private void rewind() {
            closeFile();
            if (file == null || !file.isFile()) return;
            try {
                AudioInputStream s = AudioSystem.getAudioInputStream(file);
                in = s.getFormat().matches(format) ? s : AudioSystem.getAudioInputStream(format, s);
            } catch (Exception e) {
                System.err.println("wavdevice: " + file + ": " + e);
                file = null;
            }
        }

        void closeFile() {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
            in = null;
        }

        public int available() {
            return open ? (int) Math.max(0, lead()) * format.getFrameSize() : 0;
        }

        public synchronized int read(byte[] b, int off, int len) {
            if (!open) return 0;
            pace(len);
            int got = 0;
            boolean fresh = false;  // rewound and read nothing since: an empty file gives silence
            while (got < len && in != null) {
                int r;
                try {
                    r = in.read(b, off + got, len - got);
                } catch (IOException e) {
                    r = -1;
                }
                if (r > 0) {
                    got += r;
                    fresh = false;
                } else if (fresh) {
                    closeFile();
                } else {
                    rewind();
                    fresh = true;
                }
            }
            Arrays.fill(b, off + got, off + len, (byte) 0);
            double gain = echo();
            if (gain > 0) synchronized (ROOM) {
                byte[] played = ROOM.toByteArray();
                int n = Math.min(len, played.length) & ~1;
                for (int i = 0; i < n; i += 2) {
                    int v = (short) ((b[off + i + 1] << 8) | (b[off + i] & 0xFF)) + (int) (gain * (short) ((played[i + 1] << 8) | (played[i] & 0xFF)));
                    v = Math.max(-32768, Math.min(32767, v));
                    b[off + i] = (byte) v;
                    b[off + i + 1] = (byte) (v >> 8);
                }
                ROOM.reset();
                ROOM.write(played, n, played.length - n);
            }
            return len;
        }
    }

    static class Playback extends WavLine implements SourceDataLine {
        private RandomAccessFile out;
        private int written;

        Playback(AudioFormat format) {
            super(PLAY, format);
        }

        void openFile() throws LineUnavailableException {
            String name = System.getProperty("quarivia.audio.out");
            if (name == null) return;
            try {
                out = new RandomAccessFile(name, "rw");
                out.setLength(0);
                written = 0;
                out.write(header());
            } catch (IOException e) {
                closeFile();
                throw new LineUnavailableException("wavdevice: " + name + ": " + e);
            }
        }

        void closeFile() {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
            out = null;
        }

        private byte[] header() {
            int rate = (int) format.getSampleRate(), frame = format.getFrameSize();
            return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + written)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                    .putShort((short) format.getChannels()).putInt(rate).putInt(rate * frame)
                    .putShort((short) frame).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(written).array();
        }

        public int available() {
            return open ? bufferSize + (int) Math.min(0, lead()) * format.getFrameSize() : 0;
        }

        /** Appends to the file, then rewrites the header, so that the file stays readable after each write. */
        public synchronized int write(byte[] b, int off, int len) {
            if (!open) return 0;
            pace(len);
            if (echo() > 0) synchronized (ROOM) {
                if (ROOM.size() < 32000) ROOM.write(b, off, len);
            }
            if (out != null) {
                try {
                    out.seek(44 + written);
                    out.write(b, off, len);
                    written += len;
                    out.seek(0);
                    out.write(header());
                } catch (IOException e) {
                    System.err.println("wavdevice: " + e);
                    closeFile();
                }
            }
            return len;
        }
    }
}
