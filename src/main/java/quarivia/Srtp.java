package quarivia;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP (RFC 3711) for one direction of a call's RTP: AES counter mode with HMAC-SHA1, the suites
 * AES_CM_128_HMAC_SHA1_80 and AES_CM_128_HMAC_SHA1_32, with the master key and salt that an SDP
 * a=crypto line carries (RFC 4568, inline:base64). The sender protects what it sends with its
 * own key, the receiver unprotects with the key the peer's SDP gave.
 */
class Srtp
{
    static final String[] SUITES = {"AES_CM_128_HMAC_SHA1_80", "AES_CM_128_HMAC_SHA1_32"};
    private static final SecureRandom RANDOM = new SecureRandom();

    final String suite;
    final String inline;
    final int tagLength;
    private final SecretKeySpec sessionKey;
    private final byte[] sessionSalt;
    private final Mac mac;
    private final Cipher aes;
    /** The rollover counter and the highest sequence number so far (-1 before the first packet). */
    long roc = 0;
    int lastSeq = -1;

    /** A context for a suite of SUITES and a key as a=crypto's inline: gives it (30 bytes: key and salt). */
    Srtp(String suiteName, String inlineKey) throws GeneralSecurityException
    {
        byte[] master;
        try
        {
            // Anything after "|" in the inline value is ignored.
            master = Base64.getDecoder().decode(inlineKey.split("\\|")[0]);
        }
        catch (IllegalArgumentException e)
        {
            throw new GeneralSecurityException("SRTP key not base64");
        }
        // 30 bytes are the 16-byte AES key followed by the 14-byte salt.
        if (master.length != 30 || Arrays.asList(SUITES).indexOf(suiteName) < 0) throw new GeneralSecurityException("SRTP suite or key length");
        suite = suiteName;
        inline = inlineKey;
        // 4 tag bytes for _32, 10 (80 bits) for _80.
        tagLength = suiteName.endsWith("_32") ? 4 : 10;
        byte[] key = Arrays.copyOf(master, 16);
        byte[] salt = Arrays.copyOfRange(master, 16, 30);
        aes = Cipher.getInstance("AES/CTR/NoPadding");
        sessionKey = new SecretKeySpec(derive(key, salt, 0, 16), "AES");
        sessionSalt = derive(key, salt, 2, 14);
        mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(derive(key, salt, 1, 20), "HmacSHA1"));
    }

    /** A new random master key and salt, base64 encoded for a=crypto. */
    static String newKey()
    {
        byte[] b = new byte[30];
        RANDOM.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    /** The session key of a label (0 cipher, 1 authentication, 2 salt), key derivation rate 0 (RFC 3711 4.3). */
    static byte[] derive(byte[] masterKey, byte[] masterSalt, int label, int length) throws GeneralSecurityException
    {
        byte[] iv = new byte[16];
        System.arraycopy(masterSalt, 0, iv, 0, 14);
        // With rate 0 the index part of the key id is zero, so only the label byte changes the
        // salt. Bytes 14 and 15 stay zero as the block counter.
        iv[7] ^= label;
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new IvParameterSpec(iv));
        // Encrypting zeros yields the key stream itself; 20 bytes for the authentication key take
        // two blocks.
        return c.doFinal(new byte[length]);
    }

    /** The RTP packet encrypted, with the authentication tag appended. */
    synchronized byte[] protect(byte[] packet) throws GeneralSecurityException
    {
        int seq = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        // A sequence number that falls by more than half its range means it wrapped, so the
        // rollover counter advances. For example, lastSeq 65535 then seq 0 gives roc + 1. The
        // counter is kept to 32 bits.
        if (lastSeq >= 0 && seq < lastSeq && lastSeq - seq > 32768) roc = (roc + 1) & 0xFFFFFFFFL;
        lastSeq = seq;
        byte[] out = Arrays.copyOf(packet, packet.length + tagLength);
        crypt(out, packet.length, roc, seq);
        // The tag covers the encrypted packet plus the rollover counter, so it must come after
        // crypt.
        System.arraycopy(tag(out, packet.length, roc), 0, out, packet.length, tagLength);
        return out;
    }

    /**
     * Checks the tag of an SRTP packet and decrypts it in place; the RTP length, or -1 when the
     * tag does not match (a wrong key or a changed packet), which leaves the packet as it was.
     */
    synchronized int unprotect(byte[] buf, int len) throws GeneralSecurityException
    {
        int n = len - tagLength;
        // Anything shorter than a 12-byte RTP header plus the tag is rejected.
        if (n < 12) return -1;
        int seq = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        // the packet's index guessed from the highest one so far (RFC 3711 3.3.1)
        long v = roc;
        // If the highest sequence number is in the lower half and this one is far above it, the
        // packet is from before the last wrap. For example, lastSeq 10 and seq 65530 give roc - 1.
        if (lastSeq >= 0 && lastSeq < 32768 && seq - lastSeq > 32768) v = roc - 1;
        else if (lastSeq >= 32768 && lastSeq - 32768 > seq) v = roc + 1;
        // The tag is checked before decrypting because it covers the encrypted bytes, so a
        // rejected packet stays untouched. A guess below 0 (an older packet while roc is 0) is
        // rejected.
        if (v < 0 || !MessageDigest.isEqual(tag(buf, n, v), Arrays.copyOfRange(buf, n, len))) return -1;
        crypt(buf, n, v, seq);
        // Only a packet newer than any so far moves the state on; reordered older packets leave it
        // alone.
        if (lastSeq < 0 || v > roc || v == roc && seq > lastSeq)
        {
            roc = v & 0xFFFFFFFFL;
            lastSeq = seq;
        }
        return n;
    }

    /** HMAC-SHA1 of the packet and the rollover counter, cut to the suite's tag length. */
    private byte[] tag(byte[] p, int len, long rollover)
    {
        mac.update(p, 0, len);
        // The rollover counter is authenticated as 4 big-endian bytes that are not part of the
        // packet.
        mac.update(new byte[] {(byte) (rollover >> 24), (byte) (rollover >> 16), (byte) (rollover >> 8), (byte) rollover});
        return Arrays.copyOf(mac.doFinal(), tagLength);
    }

    /** XORs the payload (after the header, its CSRCs and extension) with the AES-CM key stream of the packet's index. */
    private void crypt(byte[] p, int len, long rollover, int seq) throws GeneralSecurityException
    {
        // Each CSRC (count in the low 4 bits) adds 4 bytes. An extension adds a 4-byte head plus
        // its length in 32-bit words.
        int head = 12 + 4 * (p[0] & 0x0F);
        if ((p[0] & 0x10) != 0 && len >= head + 4) head += 4 + 4 * (((p[head + 2] & 0xFF) << 8) | (p[head + 3] & 0xFF));
        // A packet with no payload is left as it is.
        if (head >= len) return;
        byte[] iv = Arrays.copyOf(sessionSalt, 16);
        // The SSRC (bytes 8 to 11) goes into IV bytes 4 to 7.
        for (int i = 0; i < 4; i++) iv[4 + i] ^= p[8 + i];
        long index = (rollover << 16) | seq;
        // The 48-bit index fills IV bytes 8 to 13. For example, roc 1 and seq 2 give index
        // 0x10002.
        for (int i = 0; i < 6; i++) iv[8 + i] ^= (byte) (index >> (40 - 8 * i));
        aes.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
        aes.doFinal(p, head, len - head, p, head);
    }
}
