/*
 * Codes a 440 Hz tone through Opus at four profiles and through G.722.1, then checks packet sizes
 * and that the tone survives decoding. tone builds the little-endian input, and power, a Goertzel
 * filter, compares the tone's energy in the decoded output with the energy at an off-tone
 * frequency. The Opus test polls until both coders produce output before its frame loop. The
 * G.722.1 test serves the native library from a local HTTP server and checks that opening the
 * codecs downloads it once into the per-test directory.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.sun.net.httpserver.HttpServer;

/** Opus through jitsi's jnopus and G.722.1 through its stand-in library, coding a tone both ways. */
class CodecTest {
	/**
	 * Per-test directory used as the user directory, so the downloaded library can be found there
	 * afterwards.
	 */
	@TempDir Path dir;

	/** A tone of the given length in 16-bit little-endian PCM. */
	static byte[] tone(int rate, int hz, int samples) {
		// Two bytes per sample, so a one-second tone at rate r takes 2r bytes.
		byte[] pcm = new byte[2 * samples];
		// A peak of 8000 stays well inside the 16-bit range.
		for (int i = 0; i < samples; i++) PcmConvert.writeSample((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)), pcm, 2 * i, false);
		return pcm;
	}

	/** Power of one frequency in 16-bit little-endian PCM (Goertzel). */
	static double power(byte[] pcm, int rate, double hz) {
		// k is the Goertzel coefficient 2cos(2πf/rate), and s1 and s2 hold the last two filter
		// states.
		double k = 2 * Math.cos(2 * Math.PI * hz / rate), s1 = 0, s2 = 0;
		// Steps one 16-bit sample at a time; the i + 1 bound drops a trailing odd byte.
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			double s = PcmConvert.readSample(pcm, i, false) + k * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		// Squared magnitude at hz from the final two states; it is unnormalised, so only ratios
		// between calls mean anything.
		return s1 * s1 + s2 * s2 - k * s1 * s2;
	}

	/**
	 * Each row pairs a profile code with the sample rate the encoder must report for it.
	 */
	@ParameterizedTest
	@CsvSource({ "-109, 8000", "-1011, 16000", "-1012, 24000", "-1013, 48000" })
	void eachOpusProfileCodesASecondOfAToneAndGivesItBack(int profile, int rate) throws Exception {
		AppSettings settings = new AppSettings();
		Opus encoder = new Opus(), decoder = new Opus();
		encoder.Init(settings, true, profile);
		decoder.Init(settings, false, profile);
		assertEquals(rate, encoder.sampleRate);
		// in is one second of samples, and a frame is rate/25 bytes, which is 20 ms (for example
		// 320 bytes, or 160 samples, at 8 kHz); pcm leaves room for four frames of decoder output.
		byte[] in = tone(rate, 440, rate), packet = new byte[Opus.MAX_PACKET], frame = new byte[rate / 25], pcm = new byte[4 * frame.length];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Polls through SipRegisterTest.waitFor until an encode of the still-zero frame and a
		// decode both return a positive count.
		SipRegisterTest.waitFor(() -> encoder.encode(frame, frame.length, packet) > 0 && decoder.decode(packet, 3, pcm, 0) > 0);
		int bytes = 0;
		// 2·rate bytes split into rate/25-byte frames gives 50 iterations.
		for (int off = 0; off < in.length; off += frame.length) {
			System.arraycopy(in, off, frame, 0, frame.length);
			int n = encoder.encode(frame, frame.length, packet);
			// A packet must be smaller than an eighth of its PCM frame, for example under 40 bytes
			// for 320 bytes at 8 kHz.
			assertTrue(n > 0 && n < frame.length / 8, "packet of " + n + " bytes");
			bytes += n;
			// With 0 as the last argument, decode yields the normal frame and returns its byte
			// count.
			assertEquals(frame.length, decoder.decode(packet, n, pcm, 0));
			out.write(pcm, 0, frame.length);
			// a frame recovered from the next packet's FEC data is one frame too
			assertEquals(frame.length, decoder.decode(packet, n, pcm, 1));
		}
		// bytes covers one second, so bytes·8 is bit/s; encoder.bitrate is in kbit/s, hence the
		// factor 1000, and 50% headroom is allowed.
		assertTrue(bytes * 8 <= 1.5 * encoder.bitrate * 1000, bytes * 8 + " bit/s for " + encoder.bitrate + " kbit/s");
		byte[] back = out.toByteArray();
		// The tone must carry over 100 times (20 dB) the power found at 1 kHz.
		assertTrue(power(back, rate, 440) > 100 * power(back, rate, 1000), "the tone did not come back");
		encoder.Destroy();
		decoder.Destroy();
	}

	@Test
	void g7221CodesAFrameThroughTheStandInDownloadedFromTheCodebase() throws Exception {
		// The library built for the running architecture; the handler returns it for any requested
		// path.
		Path lib = Paths.get("target", "natives", System.getProperty("os.arch"), "libg7221x64.so");
		List<String> asked = new CopyOnWriteArrayList<>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each requested path, so the test can check that exactly one download was made
		// and what it was named.
		http.createContext("/", x -> {
			asked.add(x.getRequestURI().getPath());
			byte[] body = Files.readAllBytes(lib);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		try {
			AppSettings settings = new AppSettings();
			// The download and library URLs both point at the server's ephemeral port.
			settings.downloadServer = settings.libUrl = "http://127.0.0.1:" + http.getAddress().getPort();
			// no cachedir: the download is kept in the phone's own folder, not the shared temp directory
			settings.userDirectory = dir + java.io.File.separator;
			G7221.ginitok = 0;
			G7221Codec encoder = new G7221Codec(settings), decoder = new G7221Codec(settings);
			// Mode 1 opens an encoder and 0 a decoder, both at 32000 and 16000.
			assertTrue(encoder.open(1, 32000, 16000));
			assertTrue(decoder.open(0, 32000, 16000));
			// Two opens made a single request.
			assertEquals(List.of("/g7221x64.so"), asked);
			assertTrue(Files.exists(dir.resolve("g7221x64.so")));
			byte[] in = tone(16000, 440, 320), packet = new byte[200], pcm = new byte[640];
			// 320 samples at 16 kHz is 20 ms, and 80 bytes per 20 ms is 640 bits, or 32 kbit/s.
			assertEquals(80, encoder.encode(in, 640, packet));
			assertEquals(640, decoder.decode(packet, 80, pcm));
			// A looser 10 dB margin applies here, compared against 2 kHz.
			assertTrue(power(pcm, 16000, 440) > 10 * power(pcm, 16000, 2000), "the tone did not come back");
			assertTrue(encoder.close() && decoder.close());
		} finally {
			// In finally, so the server stops even when an assertion fails.
			http.stop(0);
		}
	}
}
