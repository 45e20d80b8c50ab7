package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quarivia.SipRegisterTest.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The stack's settings and environment members, the connection check and push registration, through the public API. */
class SettingsApiTest {
	TestSipPeer peer;
	SipStackWrapper stack;
	@TempDir Path home;
	String oldHome;

	@BeforeEach
	void start() throws Exception {
		// Kept so that stop can restore it; otherwise the property would still point at the
		// temporary folder after JUnit deletes it.
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		peer = new TestSipPeer("quarivia.test");
		peer.addUser("alice", "secret");
		peer.start();
		stack = started();
	}

	/**
	 * Asserts the start, so a failed startApi fails the test here rather than at a later call on a
	 * dead stack.
	 */
	static SipStackWrapper started() {
		SipStackWrapper s = new SipStackWrapper();
		assertTrue(s.startApi());
		return s;
	}

	/**
	 * waitFor polls for up to about 5 s (200 × 25 ms) until the peer has answered and the stack
	 * reports the registration.
	 */
	void register() throws Exception {
		stack.setCredentials("secret", "alice", "127.0.0.1:" + peer.port());
		assertTrue(stack.register());
		waitFor(stack::isRegistered);
	}

	@AfterEach
	void stop() {
		stack.stopStack(false);
		peer.stop();
		System.setProperty("user.home", oldHome);
		// These fields are static and outlive the stack instance, so they are reset here to keep
		// one test's push setup out of the next.
		AppSettings.pushSupportLevel = -5;
		AppSettings.pushSetting = 0;
		AppSettings.fcmClientId = "";
		AppSettings.packageName = "";
	}

	/**
	 * setCredentials is not called again after the restart, so the successful register proves that
	 * the account itself was saved, not only dtmfmode; after delSettings(0) both values read back
	 * as empty strings.
	 */
	@Test
	void savedSettingsComeBackAtTheNextStartUntilDeleted() throws Exception {
		stack.setCredentials("secret", "alice", "127.0.0.1:" + peer.port());
		stack.setParameter("dtmfmode", 2);
		stack.saveAllSettings();
		stack.stopStack(false);
		stack = started();
		assertEquals("2", stack.getParameter("dtmfmode"));
		assertTrue(stack.register(), "the saved account");
		waitFor(stack::isRegistered);
		assertTrue(stack.delSettings(0));
		stack.stopStack(false);
		stack = started();
		assertEquals("", stack.getParameter("dtmfmode"));
		assertEquals("", stack.getParameter("username"));
	}

	@Test
	void theFoldersExistTheMacIsThisMachinesAndTheDeviceIdIsKept() throws Exception {
		// The work folder must lie under the redirected home and already exist once the API has
		// started.
		assertTrue(stack.getWorkdir().startsWith(home.toString()) && new File(stack.getWorkdir()).isDirectory());
		stack.setParameter("logpath", home.resolve("logs").toString());
		stack.setParameter("loglevel", 5);
		assertTrue(stack.startStack());
		assertTrue(new File(stack.getLogPath(), "quarivia_log.txt").isFile() && stack.getLogPath().startsWith(home.resolve("logs").toString()));
		List<String> macs = new ArrayList<>();
		// Collects the address of each interface listed by the kernel, to compare with what the
		// stack reports.
		for (File f : new File("/sys/class/net").listFiles())
			if (new File(f, "address").isFile()) macs.add(Files.readString(new File(f, "address").toPath()).trim());
		macs.remove("00:00:00:00:00:00");
		String mac = stack.getMac();
		// With no usable address left, getMac must return an empty string rather than a made-up
		// one.
		assertTrue(macs.isEmpty() ? mac.isEmpty() : macs.contains(mac), mac + " is not one of " + macs);
		String id = stack.getDeviceId();
		assertFalse(id.isEmpty());
		stack.stopStack(false);
		stack = started();
		// A fresh stack reads the same id back from the saved state under the same home.
		assertEquals(id, stack.getDeviceId());
	}

	@ParameterizedTest
	@ValueSource(strings = {"udp", "tcp"})
	void checkConnectionRegistersAgainAfterTheServerRestartedAndWhenTheTransportIsDown(String transport) throws Exception {
		stack.setParameter("transport", transport);
		register();
		peer.restart();
		// Over TCP the restart closes the connection, and the stack notices this on its own; over
		// UDP nothing signals it, and only the peer has forgotten the binding.
		if (transport.equals("tcp")) waitFor(() -> !stack.isRegistered()); // the connection's end is seen
		stack.checkConnection();
		waitFor(() -> peer.binding("alice") != null && stack.isRegistered());
		// The second round closes the stack's own UDP socket through its internals, so it applies
		// only to UDP.
		if (transport.equals("tcp")) return;
		peer.restart();
		stack.getCommon().core.mainthread.udp.close();
		stack.checkConnection();
		waitFor(() -> peer.binding("alice") != null && stack.isRegistered());
	}

	@Test
	void pushNotificationsPutTheTokenIntoTheNextRegister() throws Exception {
		register();
		// Until lasthasfcm is set, the stack refuses push and returns false.
		assertFalse(stack.setPushNotifications(1, "fcm-token-1", "com.example.phone", ""), "push on a device without it");
		stack.setParameter("lasthasfcm", 1);
		assertTrue(stack.setPushNotifications(1, "fcm-token-1", "com.example.phone", ""));
		// The token and package name must appear in the Contact of the next REGISTER that the
		// stack sends.
		waitFor(() -> peer.lastRequest("REGISTER").contains(";pn-provider=fcm;pn-prid=fcm-token-1;pn-param=com.example.phone>"));
		assertEquals(1, stack.getPushNotifications());
	}
}
