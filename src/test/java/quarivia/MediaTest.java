/*
 * Tests the G.711 A-law buffer encoder and decoder against a reference decoder written here, DTMF
 * tone purity, voice activity decisions and gain, the ChangeLimiter's per-minute cap, and echo
 * cancelling by the AEC. Every signal is 16-bit PCM at RATE, and single frequencies are measured
 * with Goertzel filters. runVad feeds a detector consecutive 20 ms frames built from a pattern
 * string and returns one decision per frame, which count sums over a range. The last test starts
 * this class's main in a fresh JVM with an empty temporary user.home and matches the single line
 * it prints.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G.711 A-law, DTMF generation, voice activity detection and its ChangeLimiter, at 8 kHz / 16 bit. */
class MediaTest {

	/**
	 * Sample rate of every signal here; goertzel's coefficient assumes it too.
	 */
	static final int RATE = 8000;

	/** ITU-T G.711 A-law to 16-bit linear (the reference alaw2linear). */
	static int alawDecode(byte code) {
		// XOR with 0x55 restores the inverted even bits; bits 0–3 then hold the mantissa, 4–6 the
		// segment and 7 the sign.
		int a = (code & 0xFF) ^ 0x55;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		// Segments 0 and 1 share one step size, and each higher segment doubles it; for example,
		// 0xD5 gives a = 0x80, so t = 0 + 8 with the sign bit set, which decodes to +8.
		if (seg == 0) t += 8;
		else if (seg == 1) t += 0x108;
		else t = (t + 0x108) << (seg - 1);
		// A set bit 7 means a positive sample.
		return (a & 0x80) != 0 ? t : -t;
	}

	/**
	 * Packs the samples little-endian, matching the false byte-order flag passed to encodeBuffer.
	 */
	static byte[] alawEncode(short[] pcm) {
		byte[] le = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			le[2 * i] = (byte) pcm[i];
			le[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		byte[] out = new byte[pcm.length];
		G711Codec.encodeBuffer(le, 0, out, 0, pcm.length, false);
		return out;
	}

	@Test
	void alawOfOneKilohertzSineDecodesCloseToInput() {
		short[] pcm = new short[RATE];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) Math.round(20000 * Math.sin(2 * Math.PI * 1000 * i / RATE + 0.3));
		byte[] le = alawEncode(pcm);

		byte[] be = new byte[pcm.length * 2], beOut = new byte[pcm.length];
		for (int i = 0; i < pcm.length; i++) {
			be[2 * i] = (byte) (pcm[i] >> 8);
			be[2 * i + 1] = (byte) pcm[i];
		}
		// The same samples in big-endian order, with the flag true, must give the same codes.
		G711Codec.encodeBuffer(be, 0, beOut, 0, pcm.length, true);
		assertArrayEquals(le, beOut, "big-endian and little-endian input must encode alike");

		double err = 0, sig = 0;
		for (int i = 0; i < pcm.length; i++) {
			double d = alawDecode(le[i]) - pcm[i];
			err += d * d;
			sig += (double) pcm[i] * pcm[i];
		}
		// Relative RMS error; 0.03 is about −30 dB.
		double rel = Math.sqrt(err / sig);
		assertTrue(rel < 0.03, "relative RMS error " + rel);
	}

	@Test
	void alawDecodeBufferMatchesReferenceInBothByteOrdersAndRoundTrips() {
		byte[] codes = new byte[256], le = new byte[512], be = new byte[512];
		for (int i = 0; i < 256; i++) codes[i] = (byte) i;
		// All 256 codes are decoded into both byte orders.
		G711Codec.decodeBuffer(codes, 0, le, 0, 256, false);
		G711Codec.decodeBuffer(codes, 0, be, 0, 256, true);
		for (int i = 0; i < 256; i++) {
			// bytesToShort takes the high byte first, so for little-endian output the odd byte is
			// passed first.
			assertEquals(alawDecode(codes[i]), G711Codec.bytesToShort(le[2 * i + 1], le[2 * i]), "LE code " + i);
			assertEquals(alawDecode(codes[i]), G711Codec.bytesToShort(be[2 * i], be[2 * i + 1]), "BE code " + i);
		}

		short[] pcm = new short[RATE];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) Math.round(12000 * Math.sin(2 * Math.PI * 440 * i / RATE));
		byte[] out = new byte[pcm.length * 2];
		// Encodes a 440 Hz tone, then decodes it again through decodeBuffer.
		G711Codec.decodeBuffer(alawEncode(pcm), 0, out, 0, pcm.length, false);
		double err = 0, sig = 0;
		for (int i = 0; i < pcm.length; i++) {
			double d = G711Codec.bytesToShort(out[2 * i + 1], out[2 * i]) - pcm[i];
			err += d * d;
			sig += (double) pcm[i] * pcm[i];
		}
		assertTrue(Math.sqrt(err / sig) < 0.03, "relative RMS error " + Math.sqrt(err / sig));
	}

	/** Real fault: G711Codec.encodeSample maps -1..-7 to 0x5A (decodes to -248) instead of 0x55 (-8). */
	@Test
	void alawOfSmallNegativeSamplesStaysWithinTheFirstStep() {
		// Inputs of both signs near the first A-law step of 8; each must decode to within 8 of
		// itself.
		short[] pcm = { -1, -4, -7, -8, -9, 1, 7 };
		byte[] enc = alawEncode(pcm);
		for (int i = 0; i < pcm.length; i++)
			assertTrue(Math.abs(alawDecode(enc[i]) - pcm[i]) <= 8,
					"input " + pcm[i] + " -> 0x" + Integer.toHexString(enc[i] & 0xFF) + " decodes to " + alawDecode(enc[i]));
	}

	/**
	 * The four row and four column frequencies of the keypad.
	 */
	static final double[] DTMF = { 697, 770, 852, 941, 1209, 1336, 1477, 1633 };

	/**
	 * Same recurrence as CodecTest.power, but over shorts at RATE.
	 */
	static double goertzel(short[] x, double f) {
		double c = 2 * Math.cos(2 * Math.PI * f / RATE), s1 = 0, s2 = 0;
		for (short v : x) {
			double s0 = v + c * s1 - s2;
			s2 = s1;
			s1 = s0;
		}
		return s1 * s1 + s2 * s2 - c * s1 * s2;
	}

	@Test
	void dtmfKeysHoldOnlyTheirOwnTwoFrequencies() {
		AppSettings ctx = new AppSettings();
		Object[][] keys = { { "1", 697.0, 1209.0 }, { "#", 941.0, 1477.0 } };
		for (Object[] k : keys) {
			short[] samples = new DtmfTone(ctx, (String) k[0]).generate(RATE, 16);
			double lowKey = goertzel(samples, (Double) k[1]), highKey = goertzel(samples, (Double) k[2]);
			double otherMax = 0;
			for (double f : DTMF)
				if (f != (Double) k[1] && f != (Double) k[2])
					otherMax = Math.max(otherMax, goertzel(samples, f));
			// Each of the key's two frequencies must exceed 100 times the strongest of the other
			// six.
			assertTrue(lowKey > 0 && highKey > 0 && Math.min(lowKey, highKey) > 100 * otherMax,
					"key " + k[0] + ": " + lowKey + ", " + highKey + " vs other keys' max " + otherMax);
			// The two tones must be within a factor of 2 of each other.
			assertTrue(Math.min(lowKey, highKey) > 0.5 * Math.max(lowKey, highKey), "both tones at similar level");
		}
	}

	/** Consecutive 20 ms (320-byte, little-endian) frames: 't' = one second of 440 Hz tone, 'n' = low noise. */
	static boolean[] runVad(VoiceActivityDetector vad, String pattern) {
		// A fixed seed makes the noise, and so the decisions, repeat from run to run.
		Random rnd = new Random(7);
		// Each pattern character is 50 frames of 20 ms, that is one second.
		int frames = pattern.length() * 50;
		boolean[] talk = new boolean[frames];
		for (int f = 0; f < frames; f++) {
			byte[] buf = new byte[320];
			for (int i = 0; i < 160; i++) {
				// n is the global sample index, so the sine runs on across frames without a phase
				// jump.
				int n = f * 160 + i;
				int v = pattern.charAt(f / 50) == 't'
						? (int) Math.round(8000 * Math.sin(2 * Math.PI * 440 * n / RATE))
						: (int) Math.round(30 * rnd.nextGaussian());
				buf[2 * i] = (byte) v;
				buf[2 * i + 1] = (byte) (v >> 8);
			}
			talk[f] = vad.processBuffer(buf, 320);
		}
		return talk;
	}

	/**
	 * Counts talk decisions over the half-open range [from, to).
	 */
	static int count(boolean[] talk, int from, int to) {
		int c = 0;
		for (int i = from; i < to; i++)
			if (talk[i]) c++;
		return c;
	}

	@Test
	void vadTellsToneFromNoiseAndChangeLimiterStopsFlapping() {
		// mode 2: analysed, no gain stage. Talk hangover is 600 ms (30 frames), so judge noise after that.
		boolean[] talk = runVad(new VoiceActivityDetector(true, new AppSettings(), 2, "t", "test"), "tnt");
		assertEquals(50, count(talk, 0, 50), "first tone second is speech");
		// The noise second covers frames 50–99; the hangover ends at frame 80, so frames 85–99
		// leave a margin.
		assertEquals(0, count(talk, 85, 100), "noise after the hangover is silence");
		assertEquals(50, count(talk, 100, 150), "second tone second is speech");

		// A limit of 3 changes.
		ChangeLimiter plain = new ChangeLimiter(new AppSettings(), 3, "plain");
		plain.recordChange();
		plain.recordChange();
		assertTrue(plain.isAllowed(), "below the limit");
		plain.recordChange();
		assertFalse(plain.isAllowed(), "3 changes within a minute reach the limit of 3");
		// Moving the window start back by more than 60000 ms lets the one-minute window expire.
		plain.windowStart -= 60001;
		assertTrue(plain.isAllowed(), "the block ends with its minute");

		// The same limit on the detector: talk, silence, talk uses it up, so later noise stays talk.
		VoiceActivityDetector held = new VoiceActivityDetector(true, new AppSettings(), 2, "h", "test");
		ChangeLimiter lim = new ChangeLimiter(new AppSettings(), 3, "vad");
		// Swaps in a limiter the test holds, so its state can be checked afterwards.
		held.voiceLimiter = lim;
		boolean[] h = runVad(held, "tntn");
		assertEquals(0, count(h, 85, 100), "still switches to silence before the limit");
		assertFalse(lim.isAllowed(), "three transitions block further ones");
		// Frames 150–199 are the last noise second.
		assertEquals(50, count(h, 150, 200), "no flap back to silence once blocked");
	}

	@Test
	void vadGainStaysAtOneForASteadyLevelWhateverThePeriodsLength() {
		AppSettings settings = new AppSettings();
		settings.agcMode = 1;
		VoiceActivityDetector vad = new VoiceActivityDetector(true, settings, 3, "g", "test");
		// each second of tone ends a period; from the third the period is 30 s instead of 3 s
		for (int period = 0; period < 4; period++) {
			runVad(vad, "t");
			// Zeroing lastAverageTime makes each second of tone end an averaging period.
			vad.lastAverageTime = 0;
		}
		// Compared exactly with 1f, so any gain change fails.
		assertEquals(1f, vad.autoGain, "gain moved on a steady level");
	}

	/** A second of 440 Hz played, heard by the microphone at half its level 100 samples later, through the AEC's Java filter. */
	@Test
	void anAecFilterLongerThanTheDefaultCancelsAnEcho() {
		AppSettings settings = new AppSettings();
		// 2400 taps at 8 kHz span 300 ms.
		settings.aecFilterLength = 2400;
		AEC aec = new AEC(null, settings);
		byte[] mic = new byte[320], played = new byte[320];
		double heard = 0, sent = 0;
		for (int f = 0; f < 250; f++) {
			for (int i = 0; i < 160; i++) {
				int n = f * 160 + i;
				// The played tone has amplitude 8000; the microphone hears 4000, delayed by 100
				// samples (12.5 ms).
				PcmConvert.writeSample((short) (8000 * Math.sin(2 * Math.PI * 440 * n / RATE)), played, 2 * i, false);
				PcmConvert.writeSample((short) (4000 * Math.sin(2 * Math.PI * 440 * (n - 100) / RATE)), mic, 2 * i, false);
			}
			// Only the last 50 frames (one second) are measured, after four seconds of adaptation.
			if (f >= 200) heard += CallTest.power(mic, 440);
			// processInPlace overwrites mic, so the power of the same buffer is read before and
			// after.
			aec.processInPlace(mic, 320, played);
			if (f >= 200) sent += CallTest.power(mic, 440);
		}
		// A factor of 100 in power is 20 dB.
		assertTrue(sent * 100 < heard, "the echo was not reduced by 20 dB");
	}

	/** The child of the test below: the AEC set up as a call starts it, in a JVM without the native libraries. */
	public static void main(String[] args) {
		AppSettings settings = new AppSettings();
		AEC aec = new AEC(null, settings);
		// Then the line "AEC", the result of setuputilspeex, initialized and aecLoadFailed is
		// printed for the parent test to match.
		aec.setValues(1, 0, 0, 1, 0, 1f, 8000, 320);
		System.out.println("AEC " + aec.setuputilspeex() + " " + aec.initialized + " " + settings.aecLoadFailed);
	}

	@Test
	void withoutItsNativeLibraryTheJavaAecStillStarts(@TempDir java.nio.file.Path home) throws Exception {
		// The child runs with the same java binary and classpath, and with user.home moved to an
		// empty temporary folder.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
			"-cp", System.getProperty("java.class.path"), MediaTest.class.getName()).redirectErrorStream(true).start();
		// waitFor returns false if the child has not ended within 30 seconds.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		// Expects setup result 1, initialized true and aecLoadFailed false.
		assertTrue(out.contains("AEC 1 true false"), out);
	}
}
