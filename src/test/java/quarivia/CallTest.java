/*
 * Runs whole SIP calls through the public SipStackWrapper API against TestSipPeer, a local
 * registrar and proxy with users alice, bob and carol and an echo target. Before each test the
 * peer and two registered phones start, and each phone's notifications collect in a thread-safe
 * list that helpers search for ringing states, CDRs and DTMF digits. Audio moves through WAV files
 * named by system properties: helpers write sine tones as capture input, and what a phone played
 * is judged by Goertzel power at a frequency or by RMS level. A power ratio of 100 (20 dB) is the
 * usual pass mark.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quarivia.SipRegisterTest.waitFor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls through the public API: to the test peer's echo, and between two phones it proxies. */
class CallTest {
	TestSipPeer peer;
	SipStackWrapper alice, bob;
	/**
	 * Copy-on-write lists, because notifications are added from stack threads while the test
	 * thread streams over them.
	 */
	List<SIPNotification> heardByAlice = new CopyOnWriteArrayList<>(), heardByBob = new CopyOnWriteArrayList<>();
	@TempDir Path dir;

	@BeforeEach
	void start() throws Exception {
		peer = new TestSipPeer("quarivia.test");
		peer.addUser("alice", "secret");
		peer.addUser("bob", "secret");
		peer.addUser("carol", "secret");
		peer.start();
		alice = phone("alice", heardByAlice);
		bob = phone("bob", heardByBob);
	}

	SipStackWrapper phone(String user, List<SIPNotification> heard) throws Exception {
		SipStackWrapper p = new SipStackWrapper();
		p.startApi();
		p.setNotificationListener(heard::add);
		p.setCredentials("secret", user, "127.0.0.1:" + peer.port());
		p.register();
		// Each phone is registered before it is returned, so tests start with both users known to
		// the peer.
		waitFor(p::isRegistered);
		return p;
	}

	@AfterEach
	void stop() {
		alice.stopStack(false);
		bob.stopStack(false);
		peer.stop();
		// Clearing the audio properties keeps one test's input or output file from leaking into
		// the next test.
		System.clearProperty("quarivia.audio.in");
		System.clearProperty("quarivia.audio.out");
	}

	static SIPNotification.CDR cdr(List<SIPNotification> heard) throws InterruptedException {
		// Returns the first CDR in the list, so a test that makes a second call clears the list
		// first or it would get the old call's CDR.
		waitFor(() -> heard.stream().anyMatch(n -> n instanceof SIPNotification.CDR));
		return (SIPNotification.CDR) heard.stream().filter(n -> n instanceof SIPNotification.CDR).findFirst().get();
	}

	static boolean heard(List<SIPNotification> heard, int status) {
		// Only status notifications with a line above 0, that is those tied to a call, count.
		return heard.stream().anyMatch(n -> n instanceof SIPNotification.Status && ((SIPNotification.Status) n).getLine() > 0
			&& ((SIPNotification.Status) n).getStatus() == status);
	}

	/** Power of one frequency in 16-bit little-endian PCM at 8 kHz (Goertzel). */
	static double power(byte[] pcm, double hz) {
		// Goertzel recurrence: k = 2cos(2πf/8000), e.g. 440 Hz gives k ≈ 1.882; each sample is
		// folded into s1 and s2, and the last line gives the squared magnitude at f over the whole
		// buffer.
		double k = 2 * Math.cos(2 * Math.PI * hz / 8000), s1 = 0, s2 = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// Little-endian 16-bit: the high byte is pcm[i+1], and the low byte is masked with
			// 0xFF so that it does not sign-extend.
			double s = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF)) + k * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		return s1 * s1 + s2 * s2 - k * s1 * s2;
	}

	/** A second of a tone in a WAV file. */
	File tone(String name, int hz) throws Exception {
		byte[] tone = new byte[16000];
		// 8000 samples at amplitude 8000 make one second (16000 bytes) of tone, well below full
		// scale.
		for (int i = 0; i < 8000; i++) PcmConvert.writeSample((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)), tone, 2 * i, false);
		File f = dir.resolve(name).toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), CallSession.PCM, 8000), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/** The RMS level of 16-bit little-endian PCM. */
	static double level(byte[] pcm) {
		double sum = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) sum += Math.pow((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF)), 2);
		// max(1, ...) avoids a division by zero, so an empty buffer yields 0.
		return Math.sqrt(sum / Math.max(1, pcm.length / 2));
	}

	/** What a phone played over the next 600 ms. */
	static byte[] heard(SipStackWrapper phone) throws InterruptedException {
		// The first call's result is dropped, so only audio after it counts.
		phone.getMedia();
		Thread.sleep(600);
		return phone.getMedia();
	}

	/** alice calls bob, who answers; both capture a 440 Hz tone. */
	void connect() throws Exception {
		System.setProperty("quarivia.audio.in", tone("in.wav", 440).getPath());
		alice.call(-1, "bob");
		// Bob accepts only once he reports ringing, so there is an incoming line to accept.
		waitFor(() -> heard(heardByBob, SIPNotification.Status.STATUS_CALL_RINGING));
		bob.accept(-1);
		waitFor(() -> alice.isSpeaking());
	}

	@Test
	void aCallToTheEchoAuthenticatesCarriesTheToneBackAndHangsUpWithACdr() throws Exception {
		File in = tone("in.wav", 440), out = dir.resolve("out.wav").toFile();
		System.setProperty("quarivia.audio.in", in.getPath());
		System.setProperty("quarivia.audio.out", out.getPath());

		assertTrue(alice.call(-1, "echo"));
		waitFor(() -> alice.isSpeaking());
		// The last INVITE the peer saw carries Digest credentials, so the call went through
		// authentication.
		assertTrue(peer.lastRequest("INVITE").contains("Authorization: Digest"));
		assertEquals("echo", alice.getCallerId(-1));
		assertEquals(2, alice.getInCallState());
		// 1.5 s of talk gives the CDR a duration above 1000 ms and fills the output file.
		Thread.sleep(1500);
		assertTrue(alice.hangupWithReason(-1, "done"));
		SIPNotification.CDR cdr = cdr(heardByAlice);
		assertEquals(SIPNotification.CDR.DISCBY_LOCAL, cdr.getDiscParty());
		assertTrue(cdr.getDuration() >= 1000, "duration " + cdr.getDuration());
		waitFor(() -> peer.lastRequest("BYE") != null);
		// The text given to hangupWithReason appears in the BYE's Reason header with cause 200.
		assertTrue(peer.lastRequest("BYE").contains("Reason: SIP;cause=200;text=\"done\""));
		assertFalse(alice.hasCallInProgress());

		byte[] played = Files.readAllBytes(out.toPath());
		// More than 8000 bytes must follow the 44-byte WAV header.
		assertTrue(played.length > 44 + 8000, "played " + played.length + " bytes");
		assertTrue(power(played, 440) > 100 * power(played, 1000), "the tone did not come back");
	}

	@Test
	void aRingingCallIsAcceptedAndTheCalleesByeEndsBothSides() throws Exception {
		// A blank number is refused and returns false.
		assertFalse(alice.call(-1, " "), "an empty number dialled");
		assertTrue(alice.call(-1, "bob"));
		waitFor(() -> heard(heardByBob, SIPNotification.Status.STATUS_CALL_RINGING) && heard(heardByAlice, SIPNotification.Status.STATUS_CALL_RINGING));
		assertEquals("alice", bob.getIncomingDisplay(-1));
		// Bob's line for alice's Call-ID is 1, his first line.
		assertEquals(1, bob.getLineForCallId(alice.getCallIdForLine(-1)));
		assertTrue(bob.accept(-1));
		waitFor(() -> alice.isSpeaking() && bob.getConnectedCallCount() == 1);
		assertTrue(bob.hangup(-1));
		assertEquals(SIPNotification.CDR.DISCBY_REMOTE, cdr(heardByAlice).getDiscParty());
		assertEquals("Bye", cdr(heardByAlice).getDiscReason());
		assertEquals(SIPNotification.CDR.DISCBY_LOCAL, cdr(heardByBob).getDiscParty());
		assertEquals("alice", bob.getLastCallDetails().split(",")[3]);
		assertTrue(alice.needRatingRequest());
		// The rating request is answered true once per call and false after that.
		assertFalse(alice.needRatingRequest(), "asked twice for one call");
	}

	@Test
	void aRejectedCallEndsWith486AndAForwardedOneWith302() throws Exception {
		alice.call(-1, "bob");
		waitFor(() -> heard(heardByBob, SIPNotification.Status.STATUS_CALL_RINGING));
		assertTrue(bob.reject(-1));
		assertEquals("486 Busy Here", cdr(heardByAlice).getDiscReason());
		// Clearing both lists makes cdr() and the ringing wait refer to the second call.
		heardByAlice.clear();
		heardByBob.clear();
		alice.call(-1, "bob");
		waitFor(() -> heard(heardByBob, SIPNotification.Status.STATUS_CALL_RINGING));
		assertTrue(bob.forward(-1, "carol"));
		assertEquals("302 Moved Temporarily", cdr(heardByAlice).getDiscReason());
		// At least two INVITEs show that the second call went out again after the reject.
		assertTrue(peer.requests().stream().filter(r -> r.startsWith("INVITE")).count() >= 2);
	}

	@Test
	void anIgnoredCallHungUpBeforeTheAnswerIsCancelledWith487() throws Exception {
		alice.call(-1, "bob");
		waitFor(() -> heard(heardByAlice, SIPNotification.Status.STATUS_CALL_RINGING));
		assertTrue(bob.ignore(-1));
		assertEquals(1, bob.getHiddenLine());
		assertTrue(alice.hangup(-1));
		assertEquals("487 Request Terminated", cdr(heardByAlice).getDiscReason());
		assertEquals(SIPNotification.CDR.DISCBY_LOCAL, cdr(heardByAlice).getDiscParty());
		assertEquals("Cancelled", cdr(heardByBob).getDiscReason());
		assertTrue(peer.lastRequest("CANCEL") != null);
	}

	@Test
	void theAnswerTakesTheFirstOfferedCodecThisSideHasAndNoCommonCodecIs488() throws Exception {
		// A session built straight on alice's main thread tests SDP offer and answer without any
		// signalling.
		CallSession s = new CallSession(alice.getCommon().core.mainthread, 1);
		assertTrue(s.applySdp("v=0\r\nc=IN IP4 127.0.0.2\r\nm=audio 4000 RTP/AVP 0 96 8 101\r\na=rtpmap:96 PCMA/8000\r\n"
			+ "a=rtpmap:101 telephone-event/8000\r\n"));
		// Payload 0 is offered first, yet the answer picks 96, which the rtpmap maps to PCMA; 101
		// becomes the event type.
		assertEquals(96, s.payloadType);
		assertEquals(101, s.eventPayloadType);
		assertEquals("127.0.0.2", s.remoteRtpHost);
		assertEquals(4000, s.remoteRtpPort);
		// The answer lists only the chosen codec and the event type, on the session's own RTP
		// port.
		assertTrue(s.sdp().contains("m=audio " + s.rtp.getLocalPort() + " RTP/AVP 96 101\r\na=rtpmap:96 PCMA/8000"));
		// An offer of 0 plus telephone-event leaves no audio codec in common, so applySdp returns
		// false.
		assertFalse(s.applySdp("v=0\r\nc=IN IP4 127.0.0.2\r\nm=audio 4000 RTP/AVP 0 101\r\na=rtpmap:101 telephone-event/8000\r\n"));
		s.rtp.close();

		// With bob's secondaryCodec at 0, alice's offer finds no common codec: the call ends with
		// 488 and bob never enters a call state.
		bob.getCommon().secondaryCodec = 0;
		alice.call(-1, "bob");
		assertEquals("488 Not Acceptable Here", cdr(heardByAlice).getDiscReason());
		assertEquals(0, bob.getInCallState());
	}

	@Test
	void opusAndG7221AreOfferedOnlyWhereTheWideCodecFieldsAreOnAndCarryTheTone() throws Exception {
		CallSession s = new CallSession(alice.getCommon().core.mainthread, 1);
		assertFalse(s.sdp().contains("opus") || s.sdp().contains("G7221"), "an unlicensed copy offers a wide codec");
		s.rtp.close();
		// the licence limits leave them off here: the test switches them on behind the limits
		for (SipStackWrapper p : List.of(alice, bob)) p.getCommon().wideCodec3 = 2;
		connect();
		// Opus is offered as 107, ahead of 8 as a fallback and 101 for events.
		assertTrue(peer.lastRequest("INVITE").contains("RTP/AVP 107 8 101\r\na=rtpmap:107 opus/48000/2"));
		assertEquals(CallSession.OPUS, bob.getCommon().core.mainthread.session(-1).codecName);
		byte[] played = heard(bob);
		assertTrue(power(played, 440) > 100 * power(played, 1000), "no opus tone");
		alice.hangup(-1);
		// Waiting for bob's CDR ends the first call, and clearing the list keeps connect() from
		// seeing the old ringing status.
		cdr(heardByBob);
		heardByBob.clear();
		for (SipStackWrapper p : List.of(alice, bob)) {
			p.getCommon().wideCodec3 = 0;
			p.getCommon().wideCodec6 = 2;
		}
		connect();
		// G.722.1 is offered as 121 at 16 kHz with a bitrate of 24000.
		assertTrue(peer.lastRequest("INVITE").contains("a=rtpmap:121 G7221/16000\r\na=fmtp:121 bitrate=24000"));
		assertEquals(CallSession.G7221, bob.getCommon().core.mainthread.session(-1).codecName);
		played = heard(bob);
		assertTrue(power(played, 440) > 100 * power(played, 1000), "no G.722.1 tone");
	}

	/**
	 * What alice sends to the echo over a second while she speaks a 1000 Hz tone and her speaker
	 * plays a 440 Hz sound that her microphone hears at half its level, after three seconds to adapt.
	 */
	byte[] echoSent(boolean aec) throws Exception {
		// aecMode 1 turns echo cancellation on and 0 turns it off; both runs otherwise use the
		// same inputs.
		alice.getCommon().aecMode = aec ? 1 : 0;
		alice.call(-1, "echo");
		waitFor(() -> alice.isSpeaking());
		// 40000 samples is 5 s at 8 kHz, longer than the 3 s of adaptation plus the 1 s measured.
		byte[] tone = new byte[80000];
		for (int i = 0; i < 40000; i++) PcmConvert.writeSample((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)), tone, 2 * i, false);
		File f = dir.resolve("long.wav").toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), CallSession.PCM, 40000), AudioFileFormat.Type.WAVE, f);
		alice.playSound(-1, f.getPath(), true, false, 0);
		Thread.sleep(3000);
		// Only packets echoed during the last second are kept.
		peer.echoed.clear();
		Thread.sleep(1000);
		java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
		for (byte[] p : peer.echoed) {
			// Each echoed packet is a 12-byte RTP header followed by one G.711 byte per sample,
			// decoded to two PCM bytes; a 172-byte packet gives 320 bytes.
			byte[] pcm = new byte[2 * (p.length - 12)];
			G711Codec.decodeBuffer(p, 12, pcm, 0, p.length - 12, false);
			sent.write(pcm, 0, pcm.length);
		}
		alice.hangup(-1);
		cdr(heardByAlice);
		heardByAlice.clear();
		// The pause lets the call finish before the next echoSent call places a new one from the
		// same phone.
		Thread.sleep(200);
		return sent.toByteArray();
	}

	@Test
	void withAecOnTheEchoOfThePlayedToneIsCancelledFromTheCapture() throws Exception {
		// 0.5 makes the simulated microphone pick up the played sound at half its level.
		System.setProperty("quarivia.audio.echo", "0.5");
		System.setProperty("quarivia.audio.in", tone("in.wav", 1000).getPath());
		try {
			byte[] without = echoSent(false), with = echoSent(true);
			// The 440 Hz echo must fall by a factor of 100 in power, while the 1000 Hz speech must
			// stay 100 times above it.
			assertTrue(power(with, 440) * 100 < power(without, 440), "the echo was not reduced by 20 dB");
			assertTrue(power(with, 1000) > 100 * power(with, 440), "the speech did not pass the AEC");
		} finally {
			System.clearProperty("quarivia.audio.echo");
		}
	}

	@Test
	void theStartedCoreListsThisMachinesVideoDevices() throws Exception {
		List<String> devices = new java.util.ArrayList<>();
		// Linux lists capture devices as videoN directories under sysfs, each with a name file;
		// listFiles returns null when the directory is absent.
		File[] dirs = new File("/sys/class/video4linux").listFiles((d, n) -> n.startsWith("video"));
		for (File d : dirs == null ? new File[0] : dirs) devices.add(Files.readString(d.toPath().resolve("name")).trim());
		// With no device found, the core is expected to report the single name NoWebcamFound.
		if (devices.isEmpty()) devices.add("NoWebcamFound");
		waitFor(() -> alice.getCommon().webcamStatus == 2 && alice.getCommon().webcamNames != null && !alice.getCommon().webcamNames.isEmpty());
		// The lists are compared as sets, so order and duplicates do not matter.
		assertEquals(new java.util.TreeSet<>(devices), new java.util.TreeSet<>(alice.getCommon().webcamNames));
	}

	@Test
	void addVideoOffersAnMVideoLineThePeerSeesAndStopVideoTakesItBack() throws Exception {
		alice.call(-1, "echo");
		waitFor(() -> alice.isSpeaking());
		assertTrue(alice.addVideo(-1, 0, 0));
		// The re-INVITE from addVideo must carry an m=video line, with a nonzero port and H.264 as
		// payload 99.
		waitFor(() -> peer.lastRequest("INVITE").contains("\r\nm=video "));
		String reinvite = peer.lastRequest("INVITE");
		assertTrue(!reinvite.contains("m=video 0 ") && reinvite.contains("a=rtpmap:99 H264/90000"), reinvite);
		alice.hangup(-1);
		cdr(heardByAlice);
		Thread.sleep(200);
		// The echo call must end before the alice-to-bob call is set up.
		connect();
		assertFalse(bob.isIncomingVideo());
		assertTrue(alice.addVideo(-1, 0, 0));
		waitFor(() -> bob.isIncomingVideo());
		// Audio keeps flowing while the video is added.
		assertTrue(alice.isSpeaking() && level(heard(bob)) > 1000, "the audio stopped");
		assertTrue(alice.getCommon().core.API_StopVideo(-1, 0));
		waitFor(() -> !bob.isIncomingVideo());
		// Stopping video keeps the m=video line in bob's last INVITE, with port 0.
		assertTrue(bob.getLastRecInvite().contains("\r\nm=video 0 "), "the m-line offered stays");
	}

	@Test
	void aSecondForksAnswerIsAcknowledgedAndEndedInItsOwnDialog() throws Exception {
		// Dave's server is a bare UDP socket, so the test plays a forking proxy by hand.
		SipStackWrapper dave = new SipStackWrapper();
		try (DatagramSocket proxy = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			dave.startApi();
			dave.setCredentials("secret", "dave", "127.0.0.1:" + proxy.getLocalPort());
			assertTrue(dave.call(-1, "bob"));
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			proxy.receive(p);
			String invite = new String(p.getData(), 0, p.getLength());
			// The Via, From, Call-ID and CSeq lines are copied from the INVITE so that the forged
			// responses match its transaction.
			String kept = String.join("\r\n", Arrays.stream(invite.substring(0, invite.indexOf("\r\n\r\n")).split("\r\n"))
				.filter(l -> l.matches("(?i)(via|from|call-id|cseq):.*")).toArray(String[]::new));
			for (String fork : new String[] {"a", "b"}) {
				// Forks a and b answer with different To tags, contacts and RTP ports (4000 and
				// 5000).
				String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + (fork.equals("a") ? 4000 : 5000) + " RTP/AVP 8\r\n";
				byte[] ok = ("SIP/2.0 200 OK\r\n" + kept + "\r\nTo: <sip:bob@127.0.0.1>;tag=" + fork + "\r\nContact: <sip:" + fork + "@127.0.0.1:"
					+ proxy.getLocalPort() + ">\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp).getBytes();
				proxy.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
			}
			// The loop reads until a BYE to fork b arrives, or until 1.5 s pass with nothing
			// received.
			proxy.setSoTimeout(1500);
			String got = "";
			try {
				while (!got.contains("BYE sip:b@")) {
					p.setLength(4096);
					proxy.receive(p);
					got += new String(p.getData(), 0, p.getLength());
				}
			} catch (java.net.SocketTimeoutException e) { }
			// Fork b's answer is ACKed and then ended by a BYE to its own contact and tag; fork a
			// gets no BYE and keeps the call, which is why its port 4000 is used.
			assertTrue(got.matches("(?s).*ACK sip:b@.*BYE sip:b@[^\r]*\r\n.*tag=b\r\n.*") && !got.contains("BYE sip:a@"), got);
			assertTrue(dave.isSpeaking());
			assertEquals(4000, dave.core.mainthread.session(-1).remoteRtpPort);
		} finally {
			dave.stopStack(false);
		}
	}

	@Test
	void anSrtpCallCarriesTheToneEncryptedAndAWrongKeyDropsThePackets() throws Exception {
		// Alice at 2 offers SAVP with a crypto line; bob at 1 accepts it, and both report
		// encryption.
		alice.setParameter("mediaencryption", 2);
		bob.setParameter("mediaencryption", 1);
		connect();
		assertTrue(peer.lastRequest("INVITE").contains(" RTP/SAVP 8 101\r\n"));
		assertTrue(peer.lastRequest("INVITE").contains("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:"));
		assertEquals(1, alice.isEncrypted());
		assertEquals(1, bob.isEncrypted());
		byte[] played = heard(bob);
		assertTrue(power(played, 440) > 100 * power(played, 1000), "the tone did not reach bob");
		CallSession a = alice.getCommon().core.mainthread.session(-1), b = bob.getCommon().core.mainthread.session(-1);
		try (DatagramSocket wire = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			wire.setSoTimeout(2000);
			int port = a.remoteRtpPort;
			// Alice's RTP is redirected to the wire socket for one packet, then restored.
			a.remoteRtpPort = wire.getLocalPort();
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			wire.receive(p);
			a.remoteRtpPort = port;
			byte[] sent = Arrays.copyOf(p.getData(), p.getLength()), plain = sent.clone();
			// A new context with alice's suite, key and rollover counter must decrypt the captured
			// packet to 12 + 160 bytes, and the captured payload must differ from the decrypted
			// one.
			Srtp check = new Srtp(a.srtpOut.suite, a.srtpKey);
			check.roc = a.srtpOut.roc;
			assertEquals(12 + 160, check.unprotect(plain, plain.length));
			assertFalse(Arrays.equals(Arrays.copyOfRange(sent, 12, 172), Arrays.copyOfRange(plain, 12, 172)), "plain A-law on the wire");
		}
		// Bob's inbound context is replaced with a new random key; at most one packet, one already
		// in flight, may still be counted.
		b.srtpIn = new Srtp(b.srtpIn.suite, Srtp.newKey());
		int received = b.rtpReceived;
		Thread.sleep(500);
		assertTrue(b.rtpReceived - received <= 1, "packets under a wrong key were taken");
	}

	@Test
	void mandatorySrtpRefusesAPlainOfferWith488() throws Exception {
		bob.setParameter("mediaencryption", 2);
		alice.call(-1, "bob");
		assertEquals("488 Not Acceptable Here", cdr(heardByAlice).getDiscReason());
	}

	@Test
	void holdSilencesThePeerAndResumeBringsTheToneBack() throws Exception {
		connect();
		// An RTMS above 1000 means bob hears alice's tone; under hold both sides must hear
		// silence, within 1.
		assertTrue(level(heard(bob)) > 1000);
		assertTrue(alice.hold(-1, true));
		waitFor(() -> bob.isOnHold(-1) == SIPNotification.Status.HOLD_STATE_RECVONLY && heard(heardByBob, SIPNotification.Status.STATUS_CALL_HOLD));
		assertEquals(SIPNotification.Status.HOLD_STATE_SENDONLY, alice.isOnHold(-1));
		assertEquals(0, level(heard(bob)), 1);
		assertEquals(0, level(heard(alice)), 1);
		// holdChange toggles the hold back off.
		assertTrue(alice.holdChange(-1));
		waitFor(() -> bob.isOnHold(-1) == SIPNotification.Status.HOLD_STATE_NO);
		assertTrue(level(heard(bob)) > 1000);
		String[] stat = alice.getRtpStat(-1).split(",");
		assertTrue(Integer.parseInt(stat[2]) > 0 && Integer.parseInt(stat[3]) > 0, String.join(",", stat));
	}

	@Test
	void muteSilencesOneWayAndAPlayedSoundReachesThePeer() throws Exception {
		connect();
		// Mode 2 mutes only the microphone direction (MUTE_STATE_REC): bob hears nothing from
		// alice, while alice still hears bob.
		assertTrue(alice.setMutedFor(2, true, -1));
		assertEquals(SIPNotification.Status.MUTE_STATE_REC, alice.isMuted(-1));
		assertTrue(level(heard(bob)) < 50, "alice's microphone is heard");
		assertTrue(level(heard(alice)) > 1000);
		// A sound played into the call still reaches bob while alice's microphone is muted.
		assertTrue(alice.playSound(-1, tone("sound.wav", 1000).getPath(), false, false, 0));
		byte[] sound = heard(bob);
		assertTrue(power(sound, 1000) > 100 * power(sound, 440), "the sound did not reach bob");
	}

	@Test
	void theOutputVolumeScalesThePlaybackAndDevicesAreJavaSoundMixers() throws Exception {
		System.setProperty("quarivia.audio.in", tone("in.wav", 440).getPath());
		alice.call(-1, "echo");
		waitFor(() -> alice.isSpeaking());
		double full = level(heard(alice));
		assertTrue(alice.setVolumeOut(25));
		// One heard() is discarded so the new volume has taken effect before the level is
		// measured.
		heard(alice);
		double quarter = level(heard(alice));
		// Volume 25 must scale the RMS to a quarter of the full level, within 0.05.
		assertEquals(0.25, quarter / full, 0.05);
		assertTrue(alice.getAudioDeviceList(0).contains("WAV file device"));
		assertTrue(alice.setAudioDevice(0, "WAV file device", 1));
		assertFalse(alice.setAudioDevice(1, "no such device", 1));
	}

	@Test
	void theEchoTestPlaysTheCapturedToneBackWithoutACall() throws Exception {
		System.setProperty("quarivia.audio.in", tone("in.wav", 440).getPath());
		// testEcho plays the captured tone back with no call up.
		assertEquals("OK", alice.testEcho(""));
		byte[] played = heard(alice);
		assertTrue(power(played, 440) > 100 * power(played, 1000), "the tone was not played back");
	}

	static String digits(List<SIPNotification> heard) {
		StringBuilder d = new StringBuilder();
		for (SIPNotification n : heard) if (n instanceof SIPNotification.DTMF) d.append(((SIPNotification.DTMF) n).getMsg());
		return d.toString();
	}

	@Test
	void dtmfReachesThePeerAsEventsAsInfoAndAsTones() throws Exception {
		// DTMF is refused while there is no call.
		assertFalse(alice.dtmf(-1, "1"), "DTMF with no call up");
		connect();
		alice.setParameter("dtmfmode", 2);
		assertTrue(alice.dtmf(-1, "159#"));
		waitFor(() -> digits(heardByBob).equals("159#"));
		heardByBob.clear();
		alice.setParameter("dtmfmode", 1);
		assertTrue(alice.dtmf(-1, "159#"));
		waitFor(() -> digits(heardByBob).equals("159#"));
		assertTrue(alice.info(-1, "X-Note: hello"));
		waitFor(() -> heardByBob.stream().anyMatch(n -> n instanceof SIPNotification.INFO && ((SIPNotification.INFO) n).getPeer().equals("alice")));
		alice.setParameter("dtmfmode", 3);
		// Muting alice's microphone removes the 440 Hz tone, so bob's playback holds only the
		// DTMF; key 1 is the 697 Hz row plus the 1209 Hz column.
		alice.setMutedFor(2, true, -1);
		heard(bob);
		assertTrue(alice.dtmf(-1, "1"));
		Thread.sleep(400);
		byte[] tones = bob.getMedia();
		assertTrue(power(tones, 697) > 100 * power(tones, 440) && power(tones, 1209) > 100 * power(tones, 440), "no DTMF 1 in bob's playback");
	}

	@Test
	void aTransferredPeerEndsUpTalkingToTheTarget() throws Exception {
		List<SIPNotification> heardByCarol = new CopyOnWriteArrayList<>();
		SipStackWrapper carol = phone("carol", heardByCarol);
		try {
			connect();
			assertTrue(alice.transfer(-1, "carol"));
			waitFor(() -> heard(heardByCarol, SIPNotification.Status.STATUS_CALL_RINGING));
			assertTrue(carol.accept(-1));
			// Alice drops out once the transfer completes, leaving bob talking to carol, and the
			// last INVITE comes from bob.
			waitFor(() -> !alice.hasCallInProgress() && bob.getConnectedCallCount() == 1 && carol.isSpeaking());
			assertEquals("carol", bob.getCallerId(-1));
			assertTrue(peer.lastRequest("INVITE").contains("From: <sip:bob@"));
		} finally {
			carol.stopStack(false);
		}
	}

	@Test
	void aConferenceLetsEachHearTheOtherTwo() throws Exception {
		List<SIPNotification> heardByCarol = new CopyOnWriteArrayList<>();
		SipStackWrapper carol = phone("carol", heardByCarol);
		try {
			connect();
			assertTrue(alice.conf("carol"));
			waitFor(() -> heard(heardByCarol, SIPNotification.Status.STATUS_CALL_RINGING));
			carol.accept(-1);
			waitFor(() -> alice.getConnectedCallCount() == 2);
			// Alice mutes her microphone on both lines, so what carol hears must come from bob
			// through alice's mix.
			alice.setMutedFor(2, true, 1);
			alice.setMutedFor(2, true, 2);
			assertTrue(level(heard(carol)) > 1000, "carol does not hear bob");
			carol.setMuted(-1, true);
			heard(bob);
			// With carol muted and alice muted, bob must hear near-silence; carol's unmute brings
			// his level back above 1000.
			assertTrue(level(heard(bob)) < 50, "bob hears a muted conference");
			carol.setMuted(-1, false);
			assertTrue(level(heard(bob)) > 1000, "bob does not hear carol");
			// The poll text must include a GROUP entry for the conference.
			assertTrue(alice.poll().contains("GROUP,"));
			assertTrue(alice.isConferenceActive());
		} finally {
			carol.stopStack(false);
		}
	}

	@Test
	void theSentRtpCarriesTheOneByteExtensionsAndVadReportsTheTalk() throws Exception {
		System.setProperty("quarivia.audio.in", tone("in.wav", 440).getPath());
		alice.setParameter("vad", 1);
		alice.call(-1, "echo");
		waitFor(() -> alice.isSpeaking());
		assertTrue(alice.rtpHeaderExtension(-1, 3, "ab"));
		assertTrue(alice.ed137Ptt(-1, 1));
		// ID 15 is reserved in the one-byte header form, so it is refused.
		assertFalse(alice.rtpHeaderExtension(-1, 15, 1), "ID 15 is reserved");
		// A first byte of 0x90 marks RTP version 2 with the extension bit set; 0xBEDE marks the
		// one-byte form and 0x0002 gives its length in 32-bit words. 31 6162 is ID 3 carrying the
		// two bytes of "ab", the element before it comes from the PTT call, and zero bytes pad the
		// list to the word boundary.
		waitFor(() -> peer.lastRtp != null && peer.lastRtp[0] == (byte) 0x90
			&& java.util.HexFormat.of().formatHex(peer.lastRtp, 12, 24).equals("bede00021020316162000000"));
		Thread.sleep(400);
		// After 400 ms of the 440 Hz capture, VAD must report alice's line as talking.
		String vad = alice.getVad(-1);
		assertTrue(vad.startsWith("line: 1 local_vad: true") && vad.contains("local_speaking: true"), vad);
	}
}
