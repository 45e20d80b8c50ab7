/*
 * Runs the SIP stack against a local test SIP peer and checks the NAT check, NAT keep-alives, the
 * network watchdog and the local TCP API. Each test gets a new peer on a free port with user
 * alice, and a stack whose API is started in start. stop tears both down and resets the static
 * AppSettings NAT fields, which every stack in the JVM shares. The NAT tests use NatEchoServer
 * instances that report a fixed external mapping, so the expected Contact and mapping values are
 * known in advance. The service test instead starts the phone in a child JVM and talks to its API
 * port over TCP.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import natecho.NatEchoServer;

/** The NAT check, the network watchdog and the service's local API port, on 127.0.0.1. */
class NetworkTest {
	/**
	 * Local SIP registrar with user alice and password secret, recreated for every test.
	 */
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
		// A stack whose API did not start fails setup here rather than in some later call.
		assertTrue(stack.startApi());
	}

	@AfterEach
	void stop() {
		stack.stopStack(false);
		peer.stop();
		// These NAT settings are static, so a value left by one test would change the NAT
		// behaviour of the next.
		AppSettings.useStun = 0;
		AppSettings.stunServer = "";
		AppSettings.stunServer2 = "";
		AppSettings.natType = 0;
	}

	@Test
	void theNatCheckBeforeRegisteringPutsTheMappingInTheContact() throws Exception {
		NatEchoServer one = new NatEchoServer("127.0.0.1", 0, "198.51.100.7:40002");
		NatEchoServer two = new NatEchoServer("127.0.0.2", 0, "198.51.100.7:40002");
		one.start();
		two.start();
		try {
			// All NAT settings go in before register, so the NAT check runs ahead of the first
			// REGISTER.
			stack.setParameter("usestun", 1);
			stack.setParameter("stunserver", "127.0.0.1:" + one.socket.getLocalPort());
			stack.setParameter("stunserver2", "127.0.0.2:" + two.socket.getLocalPort());
			stack.setParameter("nattype", 2);
			stack.setCredentials("secret", "alice", domain);
			stack.register();
			SipRegisterTest.waitFor(() -> stack.isRegistered());
			assertEquals(2, stack.common.natMatch);
			assertTrue(peer.lastRequest("REGISTER").contains("Contact: <sip:alice@198.51.100.7:40002>"), peer.lastRequest("REGISTER"));
		} finally {
			one.close();
			two.close();
		}
	}

	@Test
	void withUpnpOnTheNatCheckCreatesMediaenchWhichIsNotAllowedOnLinuxAndGoesOn() throws Exception {
		NatEchoServer one = new NatEchoServer("127.0.0.1", 0, "198.51.100.7:40002");
		one.start();
		// upnpNat is static and set directly, so the finally block resets it whatever the outcome.
		AppSettings.upnpNat = 1;
		try {
			stack.setParameter("usestun", 1);
			stack.setParameter("stunserver", "127.0.0.1:" + one.socket.getLocalPort());
			stack.setCredentials("secret", "alice", domain);
			stack.register();
			SipRegisterTest.waitFor(() -> stack.isRegistered());
			// Registration still succeeds while the native code is refused on this platform, the
			// UPnP mediaench ends in state 2 and checkUPnP gives -1.
			assertFalse(Mediaench.isNativeAllowed(stack.common));
			assertEquals(2, stack.common.upnpMediaench.state, "mediaench not ended as not loaded");
			assertEquals(-1, stack.common.upnpMediaench.checkUPnP());
		} finally {
			AppSettings.upnpNat = 0;
			one.close();
		}
	}

	@Test
	void aNatKeepAliveIsACrlfFromTheSipPortToTheServerGiven() throws Exception {
		stack.setCredentials("secret", "alice", domain);
		stack.register();
		SipRegisterTest.waitFor(() -> stack.isRegistered());
		// The 3 s timeout makes receive throw instead of hanging if no keep-alive arrives.
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(3000);
			assertTrue(stack.natKeepAlive("127.0.0.1:" + server.getLocalPort()));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			server.receive(p);
			assertEquals("\r\n\r\n", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			// The source port must equal the SIP transport's local port, so the keep-alive
			// refreshes the same NAT binding that SIP traffic uses.
			assertEquals(stack.core.mainthread.localPort, p.getPort());
		}
	}

	@Test
	void natRepliesAreParsedAndBadOnesSkipped() throws Exception {
		// answers each request with the next reply: no ';' after the port, no port, a local address, then a good one
		List<String> replies = List.of("your address is 198.51.100.9:41000", "your address is 198.51.100.9;", "your address is 127.0.0.1:41000;",
			"your address is 198.51.100.9:41000;");
		// Bound before detectNat runs, so its port can be put into stunServer.
		DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// Answers exactly four requests in order and then ends; an exception from the socket
		// closing underneath it is ignored.
		Thread t = new Thread(() -> {
			try {
				for (String r : replies) {
					DatagramPacket p = new DatagramPacket(new byte[100], 100);
					server.receive(p);
					byte[] b = r.getBytes(StandardCharsets.UTF_8);
					server.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
				}
			} catch (Exception e) { }
		});
		t.start();
		AppSettings common = stack.common;
		AppSettings.stunServer = "127.0.0.1:" + server.getLocalPort();
		// detectNat runs on this thread; closing the socket afterwards releases the reply thread
		// if it is still blocked in receive.
		new NatChecker(common).detectNat();
		server.close();
		assertEquals(2, common.natState);
		assertFalse(common.natFailed);
		assertEquals("198.51.100.9", common.extAddress);
		assertEquals(41000, common.extPort);
		// a single answer with another port: no stable mapping
		assertEquals(0, common.natMatch);
	}

	@Test
	void theWatchdogAnswersIsOnlineAndANetworkChangeReRegisters() throws Exception {
		stack.setCredentials("secret", "alice", domain);
		stack.register();
		SipRegisterTest.waitFor(() -> stack.isRegistered());
		AppSettings common = stack.common;
		// Waits up to 100 × 50 ms = 5 s for the watchdog to move internetState off a negative
		// value.
		for (int i = 0; i < 100 && common.internetState < 0; i++) Thread.sleep(50);
		assertEquals(2, common.internetState, "the watchdog made no check");
		assertTrue(stack.isOnline());
		assertEquals(2, stack.getOnlineState());
		assertEquals(0, stack.shouldReset());
		// The REGISTER before the change is kept, so the wait below can spot a fresh REGISTER by
		// its different text.
		String first = peer.lastRequest("REGISTER");
		// An interface list the stack has not seen is expected to make detectNetworkChange report
		// a change.
		common.networkInterfaces = "eth9[/192.0.2.9];";
		assertTrue(common.detectNetworkChange(false));
		SipRegisterTest.waitFor(() -> !first.equals(peer.lastRequest("REGISTER")));
		// After the change the stack asks for a reset: shouldReset gives 1, and poll carries a
		// SHOULDRESET notification with its reason.
		assertEquals(1, stack.shouldReset());
		assertTrue(stack.shouldResetBeforeCall());
		assertTrue(stack.poll().contains("SHOULDRESET,network changed"));
	}

	@Test
	void asAServiceTheLocalApiPortRunsRequestsOnTheApi(@TempDir Path dir) throws Exception {
		int port;
		// A free port is found by binding to 0 and closing the socket; the child JVM then binds
		// that number.
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		// Runs QuariVia in its own JVM as a Linux service, with user.home in the temp folder so
		// its settings files stay there.
		Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir,
			"-cp", System.getProperty("java.class.path"), QuariVia.class.getName(), "platform=linservice",
			"wpapilistenport=" + port).directory(dir.toFile()).redirectErrorStream(true).start();
		try {
			Socket s = null;
			// Retries the connect up to 200 times, 50 ms apart (about 10 s), while the child
			// starts listening.
			for (int i = 0; i < 200 && s == null; i++) {
				try { s = new Socket("127.0.0.1", port); } catch (Exception e) { Thread.sleep(50); }
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// A blank line (CRLF CRLF) ends each request and each request gets one reply line, so
			// two requests give two reads.
			out.print("setCredentials,secret,alice," + domain + "\r\n\r\nregister\r\n\r\n");
			out.flush();
			assertEquals("true", in.readLine());
			assertEquals("true", in.readLine());
			String registered = "";
			// Polls isRegistered until it answers true, for at most 100 tries.
			for (int i = 0; i < 100 && !registered.equals("true"); i++) {
				if (i > 0) Thread.sleep(50);
				out.print("isRegistered\r\n\r\n");
				out.flush();
				registered = in.readLine();
			}
			assertEquals("true", registered);
			// Three requests in one write are answered in order: an empty reason, an argument
			// error and an unknown-request error.
			out.print("getRegFailReason,false\r\n\r\nsetVolumeIn,loud\r\n\r\nnoSuchRequest\r\n\r\n");
			out.flush();
			assertEquals("", in.readLine());
			assertEquals("ERROR,the arguments do not fit setVolumeIn", in.readLine());
			assertEquals("ERROR,unknown request noSuchRequest", in.readLine());
			s.close();
		} finally {
			// Ends the child JVM even when an assertion above failed.
			phone.destroy();
		}
	}

	@Test
	void stoppingTheLocalApiServerEndsItAlsoWhileAClientIsConnected() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		// listenOnPort returns the port it bound, which must be the one asked for.
		SimpleTcpServer server = new SimpleTcpServer(stack.common, stack.common);
		assertEquals(port, server.listenOnPort(port));
		try (Socket client = new Socket("127.0.0.1", port)) {
			// The stop is requested only once a client is connected, to check that an open client
			// connection does not keep the server thread alive past the 3 s join.
			SipRegisterTest.waitFor(() -> server.clientSocket != null);
			server.requestStop();
			server.join(3000);
			assertFalse(server.isAlive(), "the server still waits for the client");
		}
	}
}
