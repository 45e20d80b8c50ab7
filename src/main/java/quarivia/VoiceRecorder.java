package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;

/**
 * Records a call's two directions into a WAV file (16-bit PCM, 8 kHz, stereo): on the left what
 * is sent to the peer, on the right what is received from it. The engine's capture and playback
 * loops hand in their 20 ms frames; a side that falls a second behind (held, or sending a DTMF
 * event) is filled with silence. The stages go out as VREC notifications; a finished file is
 * uploaded by FTP (dest 2) or HTTP (dest 3).
 */
class VoiceRecorder
{
    final CallSession call;
    final String path;
    final int dest;
    final String source;
    RandomAccessFile file = null;
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    int dataBytes = 0;

    /** dest: 1 a local file, 2 the file uploaded by FTP, 3 by HTTP; user: started by the API (else by the settings). */
    VoiceRecorder(CallSession call, String path, int dest, boolean user)
    {
        this.call = call;
        this.path = path;
        this.dest = dest;
        source = user ? "USER" : "AUTO";
        try
        {
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            // The header is written with a zero size first so the samples start at offset 44.
            // stop() rewrites it with the real sizes, so a recording that is never stopped keeps a
            // header that claims no data.
            file.write(header(0));
            // This is set only once the file and its header were written; a failed open leaves the
            // previous path in place.
            call.engine.lastRecordingFile = path;
            vrec(1, "");
        }
        catch (Exception e)
        {
            call.engine.logError(2, "voice record " + path, e);
            file = null;
            vrec(4, "cannot write file");
        }
    }

    private void vrec(int stage, String reason)
    {
        call.callManager.core.addNotification("VREC," + AppSettings.intToString(call.line) + "," + AppSettings.intToString(stage) + ",1,"
            + call.engine.escape(path) + "," + call.engine.escape(reason) + "," + source);
    }

    /** A 20 ms frame of one side (null: silence); what both sides have is written, interleaved. */
    synchronized void write(boolean sentSide, byte[] pcm)
    {
        // A failed open or a finished stop leaves file null, so later frames are dropped.
        if (file == null) return;
        (sentSide ? sent : received).write(pcm == null ? new byte[320] : pcm, 0, pcm == null ? 320 : pcm.length);
        ByteArrayOutputStream self = sentSide ? sent : received;
        // 16000 bytes is one second of 8 kHz 16-bit mono (8000 samples × 2 bytes). A side that
        // falls further behind is padded up to the leading side, and the flush below then writes
        // both in full.
        if (self.size() - (sentSide ? received : sent).size() > 16000) pad(sentSide ? received : sent, self.size());
        // Only the length both sides have can be interleaved; the rest of the longer side waits
        // for the next frame.
        flush(Math.min(sent.size(), received.size()));
    }

    private void flush(int n)
    {
        if (n < 2) return;
        // An even n keeps the two bytes of each sample together.
        n -= n % 2;
        byte[] left = sent.toByteArray(), right = received.toByteArray();
        // Each 2-byte sample from both sides makes one 4-byte stereo frame, so 320 bytes per side
        // become 640 bytes out.
        byte[] out = new byte[2 * n];
        for (int i = 0; i < n; i += 2)
        {
            // Because i steps by 2, 2*i steps by 4: the left sample goes first, then the right
            // one.
            out[2 * i] = left[i];
            out[2 * i + 1] = left[i + 1];
            out[2 * i + 2] = right[i];
            out[2 * i + 3] = right[i + 1];
        }
        // Bytes past n are put back, so the longer side keeps its surplus for the next flush.
        sent.reset();
        sent.write(left, n, left.length - n);
        received.reset();
        received.write(right, n, right.length - n);
        try
        {
            file.write(out);
            // If the write fails, dataBytes is not raised, but the bytes are already gone from
            // both buffers.
            dataBytes += out.length;
        }
        catch (Exception e)
        {
            call.engine.logError(2, "voice record write", e);
        }
    }

    /** Ends the recording: the rest is written, the header gets the sizes, VREC saved, and the upload starts. */
    synchronized void stop()
    {
        if (file == null) return;
        // Padding the shorter side to the longer one lets the tail of the longer side be written
        // instead of dropped.
        int n = Math.max(sent.size(), received.size());
        pad(sent, n);
        pad(received, n);
        flush(n);
        try
        {
            file.seek(0);
            file.write(header(dataBytes));
            file.close();
            // file is set to null before the notification, so a second stop or a late write
            // returns at once.
            file = null;
            vrec(3, "saved " + AppSettings.intToString(dataBytes) + " bytes");
            if (dest == 2 || dest == 3)
                call.engine.uploadVoiceRec(path, dest, call.callId, call.callManager.user, call.outgoing ? call.callManager.user : call.peerName(),
                    call.outgoing ? call.peerName() : call.callManager.user);
        }
        catch (Exception e)
        {
            call.engine.logError(2, "voice record close", e);
            file = null;
            vrec(4, "cannot write file");
        }
    }

    /** Fills a side with silence up to n bytes. */
    private static void pad(ByteArrayOutputStream side, int n)
    {
        // n must not be less than the current size, or the array size is negative. Both callers
        // pass a size at least this large.
        side.write(new byte[n - side.size()], 0, n - side.size());
    }

    /** The 44-byte WAV header of 16-bit stereo PCM at 8 kHz with dataBytes of samples. */
    static byte[] header(int dataBytes)
    {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file size minus 8 (36 + dataBytes). The byte rate 32000 is 8000 × 2
        // channels × 2 bytes, and a block is 4 bytes.
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
            .putInt(8000).putInt(32000).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }
}
