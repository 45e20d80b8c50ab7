/*
 * Checks Srtp against the key derivation vectors of RFC 3711 and protects and unprotects RTP
 * packets between two instances that share a key.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** SRTP's key derivation and authentication, by RFC 3711. */
class SrtpTest {
	static final HexFormat HEX = HexFormat.of();

	@Test
	void sessionKeysDeriveAsRfc3711AppendixB3() throws Exception {
		byte[] key = HEX.parseHex("e1f97a0d3e018be0d64fa32c06de4139"), salt = HEX.parseHex("0ec675ad498afeebb6960b3aabe6");
		// Labels 0, 1 and 2 derive the cipher key, the authentication key and the salt, at 16, 20
		// and 14 bytes.
		assertEquals("c61e7a93744f39ee10734afe3ff7a087", HEX.formatHex(Srtp.derive(key, salt, 0, 16)));
		assertEquals("cebe321f6ff7716b6fd4ab49af256a156d38baa4", HEX.formatHex(Srtp.derive(key, salt, 1, 20)));
		assertEquals("30cbbc08863d8c85d49db34a9ae1", HEX.formatHex(Srtp.derive(key, salt, 2, 14)));
	}

	/**
	 * Builds a 172-byte RTP packet: version 2, payload type 8, the sequence number in bytes 2 and
	 * 3, and a 160-byte payload.
	 */
	static byte[] rtp(int seq) {
		byte[] p = new byte[12 + 160];
		p[0] = (byte) 0x80;
		p[1] = 8;
		p[2] = (byte) (seq >> 8);
		p[3] = (byte) seq;
		p[11] = 7;
		Arrays.fill(p, 12, p.length, (byte) 0xD5);
		return p;
	}

	@Test
	void packetsDecryptAcrossTheSequenceWrapAndAChangedBitOrAnotherKeyFailsTheTag() throws Exception {
		String key = Srtp.newKey();
		Srtp out = new Srtp("AES_CM_128_HMAC_SHA1_80", key), in = new Srtp("AES_CM_128_HMAC_SHA1_80", key);
		// 65535, then 0, then 1 crosses the sequence wrap, so the receiver's rollover counter must
		// reach 1.
		for (int seq : new int[] {65535, 0, 1}) {
			byte[] p = out.protect(rtp(seq));
			// The 80-bit tag adds 10 bytes; unprotect decrypts in place and returns the 172-byte
			// length.
			assertEquals(172 + 10, p.length);
			assertEquals(172, in.unprotect(p, p.length));
			assertArrayEquals(rtp(seq), Arrays.copyOf(p, 172));
		}
		assertEquals(1, in.roc);
		byte[] p = out.protect(rtp(2));
		p[40] ^= 1;
		// A single changed bit fails the tag, and unprotect returns -1.
		assertEquals(-1, in.unprotect(p, p.length));
		p[40] ^= 1;
		// Works on a copy under an unrelated key, which must also fail the tag.
		assertEquals(-1, new Srtp("AES_CM_128_HMAC_SHA1_80", Srtp.newKey()).unprotect(p.clone(), p.length));
		Srtp short32 = new Srtp("AES_CM_128_HMAC_SHA1_32", key);
		assertEquals(172 + 4, short32.protect(rtp(3)).length);
		// A key of only 16 bytes is rejected when the Srtp instance is constructed.
		assertThrows(GeneralSecurityException.class, () -> new Srtp("AES_CM_128_HMAC_SHA1_80", Base64.getEncoder().encodeToString(new byte[16])));
	}
}
