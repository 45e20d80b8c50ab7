package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Registration through the public API against the test registrar on 127.0.0.1. */
class SipRegisterTest {
	TestSipPeer peer;
	SipStackWrapper stack;
	String domain;

	@BeforeEach
	void start() throws Exception {
		peer = new TestSipPeer("quarivia.test");
		peer.addUser("alice", "secret");
		peer.start();
		domain = "127.0.0.1:" + peer.port();
		stack = new SipStackWrapper();
		assertTrue(stack.startApi());
	}

	@AfterEach
	void stop() {
		stack.stopStack(false);
		peer.stop();
	}

	/**
	 * Polls up to 200 times at 25 ms, about 5 s, then asserts once more, so a condition that
	 * becomes true on the last check still passes.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
		assertTrue(done.getAsBoolean(), "timed out");
	}

	@Test
	void registersWithDigestAndUnregisters() throws Exception {
		// A list that is safe to use from several threads holds whatever the listener hears while
		// the test later streams over it.
		List<SIPNotification> heard = new CopyOnWriteArrayList<>();
		assertTrue(stack.setNotificationListener(heard::add));
		assertTrue(stack.setCredentials("secret", "alice", domain));
		assertTrue(stack.register());
		waitFor(() -> stack.isRegistered());
		assertNotNull(peer.binding("alice"));
		// qop=auth shows that the stack answered the peer's 401 with the qop form of the digest.
		assertTrue(peer.lastRequest("REGISTER").contains("qop=auth"));
		String polled = stack.poll();
		assertTrue(polled.contains("START,sip"), polled);
		assertTrue(polled.contains("REGISTER,0,1,Registered.,true,0,alice,"), polled);
		// A second poll right after the first returns empty, so poll drains what it reports.
		assertEquals("", stack.poll());
		SIPNotification.Register ok = (SIPNotification.Register) heard.stream()
			.filter(n -> n instanceof SIPNotification.Register && ((SIPNotification.Register) n).getStatus() == 1).findFirst().get();
		assertEquals("alice", ok.getUser());

		assertTrue(stack.unregister());
		waitFor(() -> !stack.isRegistered());
		assertNull(peer.binding("alice"));
		// The peer removes the binding because the unregister carries Expires: 0.
		assertTrue(peer.lastRequest("REGISTER").contains("Expires: 0"));
		assertTrue(stack.poll().contains("REGISTER,0,3,Unregistered."));
	}

	@Test
	void aWrongPasswordFailsWithTheServersReason() throws Exception {
		stack.setCredentials("wrong", "alice", domain);
		stack.register();
		SIPNotification[] failed = {null};
		waitFor(() -> {
			// Drains the whole notification queue on each round and keeps a Register notification
			// with status 2.
			for (SIPNotification n; (n = stack.getNotification()) != null; )
				if (n instanceof SIPNotification.Register && ((SIPNotification.Register) n).getStatus() == 2) failed[0] = n;
			return failed[0] != null;
		});
		assertEquals("403 Forbidden", stack.getRegFailReason(false));
		assertFalse(stack.isRegistered());
		assertEquals("403 Forbidden", ((SIPNotification.Register) failed[0]).getReason());
		// The state returned for the rejected password (7) differs from the one returned for the
		// correct password (2).
		assertEquals(7, stack.getAccountRegState("alice", "wrong", "sip:" + domain, "", false, false));
		assertEquals(2, stack.getAccountRegState("alice", "secret", "sip:" + domain, "", false, false));
	}

	@Test
	void md5CredentialsAnswerAProxyChallengeOverTcpAndRefreshBeforeExpiry() throws Exception {
		peer.setProxyChallenge(true);
		assertTrue(stack.setParameter("transport", "tcp"));
		assertTrue(stack.setParameter("registerinterval", 2));
		// The first argument is the digest HA1, md5 of user, realm and password, the same value
		// the peer computes, so the stack can answer without the plain password.
		stack.setCredentialsMd5(CallManager.md5("alice:quarivia.test:secret"), "alice", "", domain);
		stack.register();
		waitFor(() -> stack.isRegistered());
		assertTrue(peer.lastRequest("REGISTER").contains("Proxy-Authorization: Digest"));
		assertTrue(peer.lastRequest("REGISTER").contains("SIP/2.0/TCP"));
		// With registerinterval 2, a REGISTER count above this snapshot within about 5 s shows
		// that a refresh was sent.
		int count = peer.registerCount();
		waitFor(() -> peer.registerCount() > count);
		assertTrue(stack.isRegistered());
	}

	@Test
	void parametersLogsAndOptions() throws Exception {
		// setParameters takes CRLF-separated key=value pairs; loglevel reads back as the string
		// "5".
		assertTrue(stack.setParameters("logpolling=1\r\nloglevel=5\r\nlogpath=target"));
		assertEquals("5", stack.getParameter("loglevel"));
		assertTrue(stack.setLineParameter(2, "codec", "PCMU", 0));
		assertEquals("PCMU", stack.getLineParameter(2, "codec"));
		assertEquals("5", stack.getLineParameter(1, "loglevel"));
		stack.setCredentials("secret", "alice", domain);
		assertTrue(stack.capabilityRequest());
		StringBuilder polled = new StringBuilder(), logs = new StringBuilder();
		// Both outputs are appended on every round, because each call returns only what is new.
		waitFor(() -> polled.append(stack.poll()).toString().contains("answered 200 OK")
			&& logs.append(stack.getLogs()).toString().contains("OPTIONS sip:" + domain));
		// A further getLogs must not return the OPTIONS line again.
		assertFalse(stack.getLogs().contains("OPTIONS sip:" + domain), "a log line came back twice");
	}
}
