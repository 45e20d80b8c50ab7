/*
 * Runs two SipStackWrapper phones, alice and bob, registered through a TestSipPeer that proxies
 * between them. The tests cover chat and composing notices, repeated requests, the chat window,
 * 3GPP SMS framing, USSD, presence, BLF, message-waiting notices, blacklist and whitelist,
 * contacts, and raw SIP header and SDP access. Each phone appends its notifications to its own
 * list, and heard polls that list until a notification of the wanted type that matches a predicate
 * arrives. start brings the peer up before the phones, because each phone registers against the
 * peer's port. stop shuts down both stacks and the peer, then resets the static 3GPP SMS settings.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quarivia.SipRegisterTest.waitFor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat, SMS, USSD, subscriptions, the lists and raw SIP between two phones the test peer proxies. */
class MessagingTest {
	TestSipPeer peer;
	SipStackWrapper alice, bob;
	/**
	 * Lists the test thread reads while the notification listeners append to them.
	 */
	List<SIPNotification> heardByAlice = new CopyOnWriteArrayList<>(), heardByBob = new CopyOnWriteArrayList<>();
	@TempDir Path dir;

	@BeforeEach
	void start() throws Exception {
		peer = new TestSipPeer("quarivia.test");
		peer.addUser("alice", "secret");
		peer.addUser("bob", "secret");
		peer.start();
		alice = phone("alice", heardByAlice);
		bob = phone("bob", heardByBob);
	}

	/**
	 * Each phone keeps its files in its own subfolder of dir; the method returns only once the
	 * phone has registered.
	 */
	SipStackWrapper phone(String user, List<SIPNotification> heard) throws Exception {
		SipStackWrapper p = new SipStackWrapper();
		p.startApi();
		p.core.common.userDirectory = dir.resolve(user) + "/";
		p.setNotificationListener(heard::add);
		p.setCredentials("secret", user, "127.0.0.1:" + peer.port());
		p.register();
		waitFor(p::isRegistered);
		return p;
	}

	@AfterEach
	void stop() {
		alice.stopStack(false);
		bob.stopStack(false);
		peer.stop();
		// These are static fields, so without this reset they would carry into later tests.
		AppSettings.ims3gppSms = 0;
		AppSettings.ims3gppSmsc = "";
		AppSettings.ims3gppSmsMultipart = 0;
	}

	@SuppressWarnings("unchecked")
	static <T extends SIPNotification> T heard(List<SIPNotification> heard, Class<T> type, Predicate<T> test) throws InterruptedException {
		// Polls until a match exists, then scans the list again and returns the first match; the
		// casts are guarded by isInstance.
		waitFor(() -> heard.stream().anyMatch(n -> type.isInstance(n) && test.test((T) n)));
		return (T) heard.stream().filter(n -> type.isInstance(n) && test.test((T) n)).findFirst().get();
	}

	@Test
	void aChatGoesBothWaysWithItsReportAndNeedsATarget() throws Exception {
		assertTrue(alice.sendChatIsComposing(-1, "bob"));
		assertEquals(1, heard(heardByBob, SIPNotification.ChatComposing.class, c -> true).getStatus());
		assertTrue(alice.sendChat(-1, "bob", "hello, bob"));
		SIPNotification.Chat chat = heard(heardByBob, SIPNotification.Chat.class, c -> true);
		assertEquals("alice", chat.getPeer());
		assertEquals("hello, bob", chat.getMsg());
		heard(heardByAlice, SIPNotification.ChatReport.class, r -> r.getStatus() == 2 && r.getPeer().equals("bob"));
		assertTrue(bob.sendChat(-1, "alice", "hi alice"));
		assertEquals("bob", heard(heardByAlice, SIPNotification.Chat.class, c -> c.getMsg().equals("hi alice")).getPeer());

		// A blank target is refused at once with false, while an unregistered user is accepted and
		// only later gets a status 3 report.
		assertFalse(alice.sendChat(-1, " ", "nobody"));
		assertTrue(alice.sendChat(-1, "carol", "not registered"));
		heard(heardByAlice, SIPNotification.ChatReport.class, r -> r.getStatus() == 3 && r.getPeer().equals("carol"));
	}

	@Test
	void aRepeatedMessageGetsTheSameAnswerAndIsTakenOnce() throws Exception {
		String[] address = bob.core.API_GetAddress().split(":");
		// The same Via branch and Call-ID go out twice, so the second send is a retransmission of
		// the first.
		byte[] message = ("MESSAGE sip:bob@" + bob.core.API_GetAddress() + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:9;branch=z9hG4bKonce\r\n"
			+ "From: <sip:alice@127.0.0.1>;tag=1\r\nTo: <sip:bob@127.0.0.1>\r\nCall-ID: once1\r\nCSeq: 1 MESSAGE\r\n"
			+ "Content-Type: text/plain\r\nContent-Length: 4\r\n\r\nonce").getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket s = new DatagramSocket()) {
			// receive throws if no answer arrives within 2 s.
			s.setSoTimeout(2000);
			String[] answers = new String[2];
			for (int i = 0; i < 2; i++) {
				s.send(new DatagramPacket(message, message.length, InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				s.receive(p);
				answers[i] = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			}
			assertTrue(answers[0].startsWith("SIP/2.0 200"), answers[0]);
			// The retransmission must get the identical response text.
			assertEquals(answers[0], answers[1]);
		}
		heard(heardByBob, SIPNotification.Chat.class, c -> c.getMsg().equals("once"));
		// Gives a duplicate delivery time to show up before the count.
		Thread.sleep(200);
		assertEquals(1, heardByBob.stream().filter(n -> n instanceof SIPNotification.Chat).count());
	}

	@Test
	void theChatWindowSendsThroughTheEngineAndShowsWhatComesIn() throws Exception {
		// The window is wired to alice's settings and main thread rather than having a stack of
		// its own.
		QuariVia window = new QuariVia();
		window.common = alice.core.common;
		window.mainthread = alice.core.mainthread;
		window.SetFieldUsername("alice");
		// The Swing components are touched only on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			ChatFrame f = window.showChat("bob");
			f.inputField.setText("from the window");
			f.sendButton.doClick();
		});
		assertEquals("from the window", heard(heardByBob, SIPNotification.Chat.class, c -> true).getMsg());
		assertTrue(bob.sendChat(-1, "alice", "back"));
		// Hands bob's chat to the window by hand.
		window.onNotification(heard(heardByAlice, SIPNotification.Chat.class, c -> true));
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			String history = window.chatframe.messageHistory.getText();
			assertTrue(history.contains("alice: from the window") && history.contains("bob: back"), history);
			window.chatframe.dispose();
		});
	}

	/** The messages alice sent of a content type, their bodies as bytes. */
	List<byte[]> sentBodies(String type) {
		List<byte[]> bodies = new CopyOnWriteArrayList<>();
		// Locks mainthread while reading its history list.
		synchronized (alice.core.mainthread) {
			for (String m : alice.core.mainthread.history)
				if (m.startsWith("> MESSAGE") && m.contains(type)) bodies.add(CallManager.body(m).getBytes(StandardCharsets.ISO_8859_1));
		}
		return bodies;
	}

	@Test
	void aLongSmsGoesAsTwo3gppPartsAndUssdIsAnswered() throws Exception {
		alice.setParameter("ims3gpp_sms", 1);
		alice.setParameter("ims3gpp_smsc", "bob");
		alice.setParameter("ims3gpp_sms_multipart", 1);
		// 200 digits, sent with multipart on, are expected to go out as two parts.
		String text = "0123456789".repeat(20);
		assertTrue(alice.sendSms(-1, "+491234", text));
		// One delivered (status 2) report per part.
		waitFor(() -> heardByAlice.stream().filter(n -> n instanceof SIPNotification.ChatReport
			&& ((SIPNotification.ChatReport) n).getStatus() == 2).count() == 2);
		List<byte[]> parts = sentBodies("application/vnd.3gpp.sms");
		assertEquals(2, parts.size());
		for (int i = 0; i < 2; i++) {
			byte[] rp = parts.get(i);
			// RP-DATA, no originator, no SMSC number; then the SMS-SUBMIT with UDHI to +491234 and concat part i+1 of 2
			assertEquals(0, rp[0]);
			assertEquals(0, rp[2]);
			assertEquals(0, rp[3]);
			// rp[4] holds the length of everything after it.
			assertEquals(rp.length - 5, rp[4] & 0xFF);
			assertEquals(0x41, rp[5]);
			assertArrayEquals(new byte[] {6, (byte) 0x91, (byte) 0x94, 0x21, 0x43}, java.util.Arrays.copyOfRange(rp, 7, 12));
			// rp[18] is compared with itself, so any reference value passes, while the part count
			// and part number are pinned.
			assertArrayEquals(new byte[] {5, 0, 3, rp[18], 2, (byte) (i + 1)}, java.util.Arrays.copyOfRange(rp, 15, 21));
		}
		assertTrue(alice.sendUssd(-1, "*100#", ""));
		SIPNotification.USSD ussd = heard(heardByAlice, SIPNotification.USSD.class, u -> true);
		assertEquals(SIPNotification.USSD.USSD_FAILED, ussd.getStatus());
		// # is percent-encoded as %23 in the request URI.
		assertTrue(peer.lastRequest("MESSAGE").startsWith("MESSAGE sip:*100%23@"));
	}

	@Test
	void rpDataFramesTheSubmitPduAfterTheSmsc() {
		app.sms.SubmitMessage m = new app.sms.SubmitMessage();
		m.setSmscAddress("31624000000", 0x91);
		m.setAddress("31641600986", 0x91);
		m.setMessageReference(5);
		m.setText("hellohello");
		byte[] pdu = new app.sms.PduEncoder().encodeFirstPart(m, 5);
		// The whole RP-DATA message is pinned as hex, so any change in field order, length or
		// content fails.
		assertEquals("00010007911326040000F01601050B911346610089F600000AE8329BFD4697D9EC37",
			app.sms.PduCodec.toHex(SipCore.rpData(1, pdu)));
		m.setSmscAddress(null, 0);
		// Without an SMSC, only the first 5 bytes are compared.
		assertEquals("0001000016", app.sms.PduCodec.toHex(SipCore.rpData(1, new app.sms.PduEncoder().encodeFirstPart(m, 5))).substring(0, 10));
	}

	@Test
	void presenceAndBlfFollowBobsStateAndVoicemailStaysBehindItsGate() throws Exception {
		assertTrue(alice.checkPresence("bob"));
		heard(heardByAlice, SIPNotification.Presence.class, p -> p.getPeer().equals("bob") && p.getStatus() == SIPNotification.Presence.PRESENCE_ONLINE);
		assertTrue(bob.setPresenceStatus("Away"));
		heard(heardByAlice, SIPNotification.Presence.class, p -> p.getStatus() == SIPNotification.Presence.PRESENCE_AWAY);
		assertEquals("Away", alice.getContactPresenceStr("bob"));
		// getContactPresenceStr gives the status text set by bob, and getContactPresence gives
		// "open".
		assertEquals("open", alice.getContactPresence("bob"));

		assertTrue(alice.checkBlf("bob"));
		heard(heardByAlice, SIPNotification.BLF.class, b -> b.getStatus() == SIPNotification.BLF.STATUS_TERMINATED);
		assertTrue(bob.call(-1, "echo"));
		heard(heardByAlice, SIPNotification.BLF.class, b -> b.getStatus() == SIPNotification.BLF.STATUS_CONFIRMED
			&& b.getDirecton() == SIPNotification.BLF.DIR_OUT && b.getCallid().equals(bob.core.LineToCallID(-1)));
		assertTrue(alice.unsubscribe());
		// Unsubscribing ends every dialog alice held.
		waitFor(() -> alice.core.mainthread.dialogs.isEmpty());

		// With the current settings checkVoicemail refuses.
		assertFalse(alice.checkVoicemail());
		assertTrue(alice.core.subscribe("alice", "message-summary", true)); // what the gate keeps, started directly
		waitFor(() -> String.valueOf(peer.lastRequest("SUBSCRIBE")).contains("Event: message-summary"));
		alice.getCommon().voiceMail = 1; // the voicemail setting as a licensed copy keeps it: the server's message-summary is taken
		String[] address = alice.core.API_GetAddress().split(":");
		String notify = "NOTIFY sip:alice@" + alice.core.API_GetAddress() + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:9;branch=z9hG4bKmwi\r\n"
			+ "From: <sip:vm@127.0.0.1>;tag=1\r\nTo: <sip:alice@127.0.0.1>\r\nCall-ID: mwi1\r\nCSeq: 1 NOTIFY\r\nEvent: message-summary\r\n"
			+ "Content-Type: application/simple-message-summary\r\nContent-Length: 47\r\n\r\nMessages-Waiting: yes\r\nVoice-Message: 3/1 (0/0)\r\n";
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] b = notify.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
		}
		SIPNotification.MWI mwi = heard(heardByAlice, SIPNotification.MWI.class, m -> true);
		assertTrue(mwi.getHasMessage());
		// The count comes from the 3 of "3/1".
		assertEquals(3, mwi.getCount());
	}

	@Test
	void theListsRefuseCallersAndTheContactsAreKept() throws Exception {
		// setBlacklist replaces the list, and addToBlacklist appends to it.
		assertTrue(bob.setBlacklist("mallory"));
		assertTrue(bob.addToBlacklist("alice"));
		assertTrue(alice.call(-1, "bob"));
		assertTrue(CallTest.cdr(heardByAlice).getDiscReason().startsWith("403"));
		// A refused call yields Block type 1, and a chat refused by the whitelist yields type 2.
		assertEquals(1, heard(heardByBob, SIPNotification.Block.class, b -> true).getType());
		heardByAlice.clear();
		// Clears the blacklist, so only the whitelist decides the chat.
		bob.setBlacklist("");
		assertTrue(bob.setWhitelist("carol"));
		assertTrue(alice.sendChat(-1, "bob", "let me in"));
		heard(heardByAlice, SIPNotification.ChatReport.class, r -> r.getStatus() == 3);
		assertEquals(2, heard(heardByBob, SIPNotification.Block.class, b -> b.getType() == 2).getType());
		assertFalse(heardByBob.stream().anyMatch(n -> n instanceof SIPNotification.Chat));

		// Contacts are CRLF-separated lines of comma-separated fields.
		assertTrue(alice.setContacts("Bob,1002,sip:bob@example.com,2,\r\nCarol,1003,,,"));
		assertTrue(alice.addContact("Dave,1004"));
		assertTrue(alice.setContactName("carol", "Caroline"));
		assertTrue(alice.setContactSip("Dave", "sip:dave@example.com"));
		assertTrue(alice.delContact("bob"));
		// Names are matched without regard to case, as "carol" and "caroline" find their entries.
		assertEquals("1003", alice.getContactPhone("caroline"));
		SipCore again = new SipCore();
		again.common = new AppSettings();
		again.common.userDirectory = alice.core.common.userDirectory;
		// A fresh SipCore reading the same directory shows the list was stored, with the added
		// Dave ahead of the earlier entries.
		assertEquals("Dave,1004,sip:dave@example.com,,\r\nCaroline,1003,,,", again.API_GetContacts());
	}

	@Test
	void rawSipHeadersSdpAndMessagesAreReachable() throws Exception {
		assertTrue(alice.setSipHeader(-1, "X-Test: one"));
		assertTrue(alice.setUui(-1, "3132", 0));
		assertTrue(alice.sendSipMessage(-1, "ping", "text/x-test", "", "bob"));
		waitFor(() -> bob.getLastRecSipMessage("").startsWith("MESSAGE"));
		assertEquals("one", bob.getSipHeader(-1, "X-Test"));
		assertEquals("3132", bob.getSipHeader(-1, "User-to-User"));
		// An empty value removes X-Test, so the INVITE below lacks it.
		assertTrue(alice.setSipHeader(-1, "X-Test:"));
		assertTrue(alice.setSdpField(-1, "a=ptime:30", 1));
		assertTrue(alice.setSdpField(-1, "a=x-test:1", 0));
		assertTrue(alice.call(-1, "echo"));
		waitFor(() -> alice.isSpeaking());
		String invite = alice.getLastSentInvite();
		// With 1, setSdpField replaced the default ptime line; with 0 it added a new line.
		assertTrue(invite.contains("a=ptime:30\r\n") && !invite.contains("a=ptime:20") && invite.contains("a=x-test:1\r\n"), invite);
		assertFalse(invite.contains("X-Test"));
		assertEquals("IN IP4 127.0.0.1", alice.getSdpField(-1, "c"));
		assertTrue(alice.getSipMessage(-1, 1, 1).startsWith("ACK "));
		assertTrue(alice.getSipMessage(-1, 2, 0).startsWith("SIP/2.0 200"));
	}
}
