/*
 * Checks call recording, upload of recordings by FTP and HTTP, downloads, local and remote files,
 * HTTP helpers and SIPREC. Each test gets a started API whose notifications go into heard and
 * whose user directory is the test's temp folder. A local HTTP server logs each request's method,
 * URI, Transfer-encoding header and body into requests and answers "answer to" plus the URI, or
 * 404 for paths ending in /missing. FTP tests start a pyftpdlib server as a child Python process
 * and are skipped when it is missing. The call tests reuse CallTest's two-phone setup, and vrec
 * waits for a VREC notification of a given status.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quarivia.CallTest.power;
import static quarivia.SipRegisterTest.waitFor;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Recording a call, its upload by FTP and HTTP, downloads, files and HTTP requests, and SIPREC. */
class RecordingTest {
	@TempDir Path dir;
	SipStackWrapper api;
	AppSettings common;
	/**
	 * Thread-safe lists, since notifications and HTTP requests arrive on other threads while the
	 * test reads them.
	 */
	List<SIPNotification> heard = new CopyOnWriteArrayList<>();
	List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer http;
	Process ftp;

	@BeforeEach
	void start() throws Exception {
		api = new SipStackWrapper();
		api.startApi();
		api.setNotificationListener(heard::add);
		common = api.getCommon();
		// Puts the phone's files in the temp folder, which the file test checks by reading them
		// there directly.
		common.userDirectory = dir + File.separator;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			byte[] body = x.getRequestBody().readAllBytes();
			// ISO-8859-1 maps each byte to one char, so binary upload bodies can be compared as
			// text.
			requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Transfer-encoding") + "\n"
				+ new String(body, StandardCharsets.ISO_8859_1));
			byte[] answer = ("answer to " + x.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			// The length is sent up front, so the answer goes out without chunking.
			x.sendResponseHeaders(x.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		http.start();
	}

	@AfterEach
	void stop() {
		api.stopStack(false);
		http.stop(0);
		if (ftp != null) ftp.destroy();
	}

	/** pyftpdlib (Debian python3-pyftpdlib) on 127.0.0.1 serving root, user u, password p; its port. */
	int ftp(Path root) throws Exception {
		String python = new File("/usr/bin/python3").exists() ? "/usr/bin/python3" : "python3";
		// Skips the test instead of failing when the Python module is missing.
		Assumptions.assumeTrue(new ProcessBuilder(python, "-c", "import pyftpdlib").start().waitFor() == 0, "python3-pyftpdlib is not installed");
		int port = closedPort();
		ftp = new ProcessBuilder(python, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", Integer.toString(port), "-u", "u", "-P", "p",
			"-d", root.toString(), "-w").redirectErrorStream(true).redirectOutput(dir.resolve("ftp.log").toFile()).start();
		// Polls until a TCP connect to the new server succeeds.
		waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });
		return port;
	}

	static int closedPort() throws Exception {
		// Returns a port that was just free and is now closed: used to start servers and as a
		// target with nothing listening.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	SIPNotification.Vrec vrec(int stage) throws InterruptedException {
		// Returns the first VREC heard with the given status; tests clear heard between steps so
		// an older notification is not returned.
		waitFor(() -> heard.stream().anyMatch(n -> n instanceof SIPNotification.Vrec && ((SIPNotification.Vrec) n).getStatus() == stage));
		return (SIPNotification.Vrec) heard.stream().filter(n -> n instanceof SIPNotification.Vrec && ((SIPNotification.Vrec) n).getStatus() == stage).findFirst().get();
	}

	File recording() throws Exception {
		File f = dir.resolve("rec.wav").toFile();
		// 5000 zero bytes, matched by the "uploaded 5000 bytes" reason and the byte comparisons.
		Files.write(f.toPath(), new byte[5000]);
		return f;
	}

	@Test
	void aRecordedCallHoldsWhatIsSentLeftAndWhatIsReceivedRightAndTheApiStaysBehindTheGate() throws Exception {
		CallTest calls = new CallTest();
		// Uses this test's folder so both phones write into it.
		calls.dir = dir;
		calls.start();
		try {
			calls.connect();
			File rec = dir.resolve("call.wav").toFile();
			// The API call is expected to refuse recording, so recording is started on the session
			// directly.
			assertFalse(calls.alice.startRecord(1, -1, rec.getPath()), "recording passed the licence gate");
			CallSession call = calls.alice.getCommon().core.mainthread.session(-1);
			assertTrue(call.record(1, rec.getPath(), true));
			// Bob plays a 1000 Hz tone, which the recording should hold on the received side.
			assertTrue(calls.bob.playSound(-1, calls.tone("sound.wav", 1000).getPath(), false, false, 0));
			Thread.sleep(1500);
			calls.alice.hangup(-1);
			// Waits for VREC status 3 before the file is read.
			waitFor(() -> calls.heardByAlice.stream().anyMatch(n -> n instanceof SIPNotification.Vrec && ((SIPNotification.Vrec) n).getStatus() == 3));
			assertEquals(rec.getPath(), calls.alice.getLastRecFileName());
			AudioInputStream wav = AudioSystem.getAudioInputStream(rec);
			assertEquals(2, wav.getFormat().getChannels());
			// Frames are taken as 4 bytes, the first 2 to left and the next 2 to right; e.g. the
			// frame at i=8 fills left[4..5] and right[4..5].
			byte[] both = wav.readAllBytes(), left = new byte[both.length / 2], right = new byte[both.length / 2];
			for (int i = 0; i + 3 < both.length; i += 4) {
				System.arraycopy(both, i, left, i / 2, 2);
				System.arraycopy(both, i + 2, right, i / 2, 2);
			}
			// The left channel must hold Alice's 440 Hz at over 100 times its 1000 Hz power.
			assertTrue(power(left, 440) > 100 * power(left, 1000), "alice's tone is not on the left");
			// The right channel must hold Bob's 1000 Hz at over 100 times the left's level, and
			// 440 Hz at no less than 1/100 of the left's.
			assertTrue(power(right, 1000) > 100 * power(left, 1000) && power(right, 440) > power(left, 440) / 100, "bob's tones are not on the right");
		} finally {
			calls.stop();
		}
	}

	@Test
	void aRecordingGoesUpByFtpAFailedUploadWaitsInTheRetryListAndRecFilesUploadSendsIt() throws Exception {
		Path root = Files.createDirectory(dir.resolve("ftp"));
		int port = ftp(root);
		File rec = recording();
		// With uploadretry 1 a failed upload stays in pendingUploads; the first address is a
		// closed port, so the upload fails with VREC status 4 and type 2.
		api.setParameter("uploadretry", 1);
		api.setParameter("voicerecftp_addr", "ftp://u:p@127.0.0.1:" + closedPort() + "/FILENAME");
		common.uploadVoiceRec(rec.getPath());
		assertEquals(2, vrec(4).getType());
		// A pending entry is the name and the path, each followed by a comma.
		assertEquals("rec.wav," + rec.getPath() + ",", common.pendingUploads);
		heard.clear();
		// The retry goes to the live server; with no call ID given, CALLID stays literal and the
		// file lands as CALLID_rec.wav.
		api.setParameter("voicerecftp_addr", "ftp://u:p@127.0.0.1:" + port + "/CALLID_FILENAME");
		assertTrue(api.recFilesUpload());
		assertEquals("uploaded 5000 bytes", vrec(3).getReason());
		assertArrayEquals(Files.readAllBytes(rec.toPath()), Files.readAllBytes(root.resolve("CALLID_rec.wav")));
		assertEquals("", common.pendingUploads);
		heard.clear();
		String other = "my-rec.wav," + dir.resolve("my-rec.wav") + ",";
		// An unrelated entry whose name ends like the uploaded one; a successful upload must leave
		// it untouched.
		common.pendingUploads = other;
		common.uploadVoiceRec(rec.getPath(), 2, "c1", "alice", "alice", "bob");
		vrec(3);
		assertTrue(Files.exists(root.resolve("c1_rec.wav")), "CALLID was not replaced");
		assertEquals(other, common.pendingUploads, "the upload took text out of another entry");
		heard.clear();
		File numbered = dir.resolve("n_COUNTER.wav").toFile();
		Files.write(numbered.toPath(), new byte[100]);
		// COUNTER in the file name is expected to become the current AppSettings.uploadCounter.
		common.uploadVoiceRec(numbered.getPath(), 2, "c1", "alice", "alice", "bob");
		vrec(3);
		assertTrue(Files.exists(root.resolve("c1_n_" + AppSettings.uploadCounter + ".wav")), "COUNTER was not replaced");
	}

	@Test
	void aRecordingGoesUpByHttpAsMultipartWithTheTemplateFilledInAndAClosedPortFailsAfterFiveAttempts() throws Exception {
		File rec = recording();
		api.setParameter("uploadretry", 1);
		String other = "my-rec.wav," + dir.resolve("my-rec.wav") + ",";
		common.pendingUploads = other;
		// With httpuploadmode 4 the test expects a chunked multipart POST, with THEFILE and USER
		// in the address filled in as rec.wav and alice.
		api.setParameter("httpuploadmode", 4);
		api.setParameter("voicerechttp_addr", "http://127.0.0.1:" + http.getAddress().getPort() + "/up/THEFILE/USER");
		common.uploadVoiceRec(rec.getPath(), 3, "c1", "alice", "alice", "bob");
		SIPNotification.Vrec done = vrec(3);
		assertEquals(3, done.getType());
		assertEquals("uploaded 5000 bytes", done.getReason());
		String request = requests.get(0);
		assertTrue(request.startsWith("POST /up/rec.wav/alice chunked\n"), request);
		// The file part must carry its name, type and binary encoding headers, then the 5000 raw
		// bytes, then the boundary.
		assertTrue(request.contains("filename=\"rec.wav\"\r\nContent-Type: audio/x-wav\r\nContent-Transfer-Encoding: binary\r\n\r\n"
			+ new String(new byte[5000], StandardCharsets.ISO_8859_1) + "\r\n--"));
		assertEquals(other, common.pendingUploads, "the upload took text out of another entry");
		// a server that takes the upload and closes without an answer has not taken it
		heard.clear();
		common.pendingUploads = "";
		// /drop reads the body and closes with no response, which the uploader must report as code
		// -1.
		http.createContext("/drop", x -> { x.getRequestBody().readAllBytes(); x.close(); });
		api.setParameter("voicerechttp_addr", "http://127.0.0.1:" + http.getAddress().getPort() + "/drop/FILENAME");
		common.uploadVoiceRec(rec.getPath(), 3, "", "", "", "");
		assertEquals("server response code -1", vrec(4).getReason());
		heard.clear();
		common.pendingUploads = "";
		// Logging is turned up so each failed attempt leaves a "cannot open url" line to count.
		common.logPolling = 1;
		common.logLevel = 5;
		api.setParameter("voicerechttp_addr", "http://127.0.0.1:" + closedPort() + "/up/FILENAME");
		common.uploadVoiceRec(rec.getPath(), 3, "", "", "", "");
		assertEquals(3, vrec(4).getType());
		// Five attempts failed, yet the file is listed only once.
		assertEquals("rec.wav," + rec.getPath() + ",", common.pendingUploads, "listed once");
		StringBuilder logs = new StringBuilder();
		// Logs are fetched and added up until they hold exactly five "cannot open url" entries;
		// split with -1 keeps a trailing empty piece, so a match at the very end still counts.
		waitFor(() -> logs.append(api.getLogs()).toString().split("cannot open url", -1).length - 1 == 5);
	}

	@Test
	void theDownloaderFetchesByFtpFromTheSettingsUrlIntoTheLocalFile() throws Exception {
		Path root = Files.createDirectories(dir.resolve("ftp/pub"));
		Files.writeString(root.resolve("contacts.txt"), "alice,bob");
		// The address points at the pub folder; loadFileRemote only starts the download, so
		// loadFile is polled until the content shows.
		api.setParameter("ftp_addr", "ftp://u:p@127.0.0.1:" + ftp(root.getParent()) + "/pub");
		assertTrue(api.loadFileRemote("contacts.txt"));
		waitFor(() -> api.loadFile("contacts.txt").equals("alice,bob"));
	}

	@Test
	void aDownloadCutShortIsReportedAsFailed() throws Exception {
		// the downloader takes any URL the JDK reads: here HTTP, whose connection drops after 100 bytes
		http.createContext("/cut", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(new byte[100]); x.getResponseBody().flush(); throw new java.io.IOException("cut"); });
		api.setParameter("ftp_addr", "http://127.0.0.1:" + http.getAddress().getPort() + "/cut");
		assertTrue(api.loadFileRemote("part.txt"));
		waitFor(() -> heard.stream().anyMatch(n -> n.toString().contains("download failed")));
	}

	@Test
	void filesAreSavedAndLoadedInThePhonesFolderAndHttpGoesToTheProvisioningServer() throws Exception {
		// Non-ASCII text round-trips and lands under the user directory, and a missing file loads
		// as "".
		assertTrue(api.saveFile("notes/n.txt", "h\u00e9llo"));
		assertEquals("h\u00e9llo", api.loadFile("notes/n.txt"));
		assertEquals("h\u00e9llo", Files.readString(dir.resolve("notes/n.txt")));
		assertEquals("", api.loadFile("none.txt"));
		api.setParameter("http_addr", "http://127.0.0.1:" + http.getAddress().getPort() + "/prov");
		assertEquals("answer to /x?a=1", api.httpGet("http://127.0.0.1:" + http.getAddress().getPort() + "/x?a=1"));
		// saveFileRemote POSTs the text to http_addr plus the name with no Transfer-encoding; it
		// is request 1 because the GET above is request 0.
		assertTrue(api.saveFileRemote("cfg.txt", "k=v"));
		assertTrue(requests.get(1).equals("POST /prov/cfg.txt null\nk=v"), requests.get(1));
		assertEquals("answer to /prov/cfg.txt", api.loadFileRemoteSync("cfg.txt"));
		// A 404 answer makes httpPost return false.
		assertFalse(api.httpPost("/missing", "x"));
	}

	@Test
	void aSiprecClientOffersTheConnectedCallAndTheServerReportsItsParticipants() throws Exception {
		CallTest calls = new CallTest();
		calls.dir = dir;
		calls.start();
		try {
			// Alice records to bob as SIPREC client, and bob, acting as the recording server,
			// reports the participants in an SRS notification.
			calls.alice.setParameter("siprec_src", 1);
			calls.alice.setParameter("siprec_srs_uri", "bob");
			calls.bob.setParameter("siprec_srs", 1);
			calls.alice.call(-1, "echo");
			waitFor(() -> calls.heardByBob.stream().anyMatch(n -> n instanceof SIPNotification.SRS));
			SIPNotification.SRS srs = (SIPNotification.SRS) calls.heardByBob.stream().filter(n -> n instanceof SIPNotification.SRS).findFirst().get();
			// The first participant is alice at the peer's address and the second the called echo
			// user, with PCMA as the codec.
			assertEquals("sip:alice@127.0.0.1:" + calls.peer.port(), srs.getAOR1());
			assertTrue(srs.getAOR2().startsWith("sip:echo@"), srs.getAOR2());
			assertEquals("PCMA", srs.getCodec());
			calls.alice.hangup(-1);
			// Waits for a CDR on bob's side so the call has ended before stop.
			waitFor(() -> calls.heardByBob.stream().filter(n -> n instanceof SIPNotification.CDR).count() > 0);
		} finally {
			calls.stop();
		}
	}
}
