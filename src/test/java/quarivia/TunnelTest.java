/*
 * Drives SIP registration through a TunnelServer on a random loopback port that relays to a
 * TestSipPeer registrar, with the stack told by parameters to tunnel to that server. Each test
 * picks one auto-transport setting and checks that the stack registers and reports which transport
 * it used. Some tests put a hand-written HTTP CONNECT or SOCKS5 proxy thread in the path, pointed
 * to by JVM-wide proxy properties. Others call TunnelThread and TunnelSocket directly, feeding
 * frames or a TLS server whose certificate names another host. Static AppSettings fields and
 * system properties outlive each test, so stop() puts them back.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import tunnelserver.TunnelServer;

/** SIP through the tunnel: the phone, the tunnel server stand-in and the test registrar, all on 127.0.0.1. */
class TunnelTest {
	TestSipPeer peer = new TestSipPeer("quarivia.test");
	TunnelServer server;
	int serverPort;
	SipStackWrapper stack = new SipStackWrapper();
	ServerSocket proxy;

	@BeforeEach
	void start() throws Exception {
		peer.addUser("alice", "secret");
		peer.start();
		// The TunnelServer binds its UDP and TCP sockets on the same port, so either bind can fail
		// with an IOException; ports are drawn from 20000 to 59999, and the 22nd failure (i is 21)
		// is rethrown.
		for (int i = 0; server == null; i++) {
			serverPort = 20000 + (int) (Math.random() * 40000);
			try { server = new TunnelServer(serverPort, new InetSocketAddress("127.0.0.1", peer.port())); } catch (java.io.IOException busy) { if (i > 20) throw busy; }
		}
		assertTrue(stack.startApi());
		stack.setParameter("usetunneling", 1);
		stack.setParameter("tunnelserveraddress", "127.0.0.1:" + serverPort);
	}

	@AfterEach
	void stop() throws Exception {
		// The stack stops first, so it is not still sending through the tunnel while the server
		// and registrar close.
		stack.stopStack(false);
		server.stop();
		peer.stop();
		if (proxy != null) proxy.close();
		// These settings are static and the proxy properties are JVM-wide, so without this reset a
		// later test would start with tunnelling or a closed proxy still in effect.
		AppSettings.tunnelUse = 0;
		AppSettings.tunnelServerAddress = "";
		AppSettings.autoTransportHttp = false;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("socksProxyHost");
		System.clearProperty("socksProxyPort");
	}

	@ParameterizedTest
	@ValueSource(strings = {"udp", "tcp", "http"})
	void registersThroughTheTunnel(String transport) throws Exception {
		// Maps the transport to its parameter name: "udp" gives autotransport_udp, "http" gives
		// autotransport_http, and "tcp" gives autotransport_tcpdirect.
		stack.setParameter("autotransport_" + (transport.equals("tcp") ? "tcpdirect" : transport), "true");
		stack.setCredentials("secret", "alice", "127.0.0.1:" + peer.port());
		assertTrue(stack.register());
		SipRegisterTest.waitFor(() -> stack.isRegistered());
		TunnelSocket s = stack.core.mainthread.tunnel.socket;
		assertEquals(transport.equals("tcp") ? "tcpdirect" : transport, s.transportName());
		// the contact is the address the server relays from, not the phone's own
		assertTrue(peer.binding("alice").contains(":" + stack.core.mainthread.localPort), peer.binding("alice"));
		// The tunnel socket's own local port must differ from the port in the contact, so the
		// binding cannot have come from the phone's own socket.
		assertTrue(stack.core.mainthread.localPort != s.localPort);
	}

	/** An HTTP proxy taking CONNECT with Basic auth for user:right only. */
	void startProxy() throws Exception {
		// Port 0 lets the system choose a free port, bound to loopback only.
		proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The check is a substring match on the whole request head, so this header must appear
		// with exactly this spelling and spacing.
		String good = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("user:right".getBytes(StandardCharsets.UTF_8));
		Thread t = new Thread(() -> {
			// Once stop() closes the socket, accept throws and the loop returns.
			while (!proxy.isClosed()) {
				try {
					Socket c = proxy.accept();
					new Thread(() -> {
						try (c; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
							while (true) {
								StringBuilder head = new StringBuilder();
								// Reads one byte at a time up to the blank line; end of stream
								// returns, and the try-with-resources closes the connection.
								while (!head.toString().endsWith("\r\n\r\n")) { int b = in.read(); if (b < 0) return; head.append((char) b); }
								if (!head.toString().contains(good)) {
									out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
									// Keeps reading on the same connection, so the client can send
									// its CONNECT again with credentials after the 407.
									continue;
								}
								String[] target = head.toString().split(" ")[1].split(":");
								try (Socket up = new Socket(target[0], Integer.parseInt(target[1]))) {
									out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
									// One thread copies the upstream side to the client while this
									// thread copies the client to the upstream side; leaving the
									// try closes the upstream socket.
									new Thread(() -> { try { up.getInputStream().transferTo(out); } catch (Exception e) { } }).start();
									in.transferTo(up.getOutputStream());
								}
								return;
							}
						} catch (Exception e) { }
					}).start();
				} catch (Exception e) { return; }
			}
		});
		t.setDaemon(true);
		t.start();
		// No proxy address parameter is set, so the stack can reach this proxy only through these
		// properties.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		stack.setParameter("autotransport_proxyconnect", "true");
		stack.setCredentials("secret", "alice", "127.0.0.1:" + peer.port());
	}

	@Test
	void registersThroughAnHttpProxyWithItsPassword() throws Exception {
		startProxy();
		stack.setParameter("proxyusername", "user");
		stack.setParameter("proxypassword", "right");
		assertTrue(stack.register());
		SipRegisterTest.waitFor(() -> stack.isRegistered());
		assertEquals("proxyconnect", stack.core.mainthread.tunnel.socket.transportName());
	}

	@Test
	void aWrongProxyPasswordFailsWithTheProxysReason() throws Exception {
		startProxy();
		stack.setParameter("proxyusername", "user");
		stack.setParameter("proxypassword", "wrong");
		stack.register();
		// The reason is the proxy's status line without its "HTTP/1.1 " prefix.
		SipRegisterTest.waitFor(() -> stack.getRegFailReason(false).length() > 0);
		assertEquals("407 Proxy Authentication Required", stack.getRegFailReason(false));
	}

	@Test
	void registersThroughASocksProxy() throws Exception {
		proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int[] relayed = {0};
		Thread t = new Thread(() -> {
			while (!proxy.isClosed()) {
				// Serves one connection at a time on this thread, which is enough for the single
				// connection the test expects.
				try (Socket c = proxy.accept(); InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
					// SOCKS5 without authentication: greeting, then CONNECT to an IPv4 address
					in.readNBytes(in.readNBytes(2)[1]);
					out.write(new byte[] {5, 0});
					// A CONNECT for an IPv4 address is 10 bytes: version, command, reserved,
					// address type, 4 address bytes and 2 port bytes.
					byte[] req = in.readNBytes(10);
					// Masking with 255 turns each signed byte into 0 to 255.
					String host = (req[4] & 255) + "." + (req[5] & 255) + "." + (req[6] & 255) + "." + (req[7] & 255);
					// NO_PROXY keeps this upstream connection from going through socksProxyHost,
					// which would loop back into this proxy.
					try (Socket up = new Socket(java.net.Proxy.NO_PROXY)) {
						// The port is big-endian; bytes 23 and 170 give 23 * 256 + 170 = 6058.
						up.connect(new InetSocketAddress(host, ((req[8] & 255) << 8) | (req[9] & 255)));
						out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
						relayed[0]++;
						new Thread(() -> { try { up.getInputStream().transferTo(out); } catch (Exception e) { } }).start();
						in.transferTo(up.getOutputStream());
					}
				} catch (Exception e) { }
			}
		});
		t.setDaemon(true);
		t.start();
		System.setProperty("socksProxyHost", "127.0.0.1");
		System.setProperty("socksProxyPort", String.valueOf(proxy.getLocalPort()));
		stack.setParameter("autotransport_tcpproxysocks", "true");
		stack.setCredentials("secret", "alice", "127.0.0.1:" + peer.port());
		assertTrue(stack.register());
		SipRegisterTest.waitFor(() -> stack.isRegistered());
		// Exactly one relayed connection shows the stack opened a single SOCKS connection for the
		// registration.
		assertEquals(1, relayed[0]);
	}

	/** Frames split across reads and HTTP answer heads in the stream are cut apart as the server sends them. */
	/** The tunnel's TLS transport as TunnelThread opens it past the licence gate, to a server whose trusted certificate names another host. */
	@Test
	void overTlsACertificateForAnotherNameIsRefused(@TempDir Path dir) throws Exception {
		SSLContext tls = TlsTransportTest.context(dir.resolve("tls.p12").toString(), "dns:other.invalid"), saved = SSLContext.getDefault();
		SSLContext.setDefault(tls);
		try (ServerSocket front = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// Reading one byte drives the server side of the handshake.
			Thread t = new Thread(() -> { try (Socket c = front.accept()) { c.getInputStream().read(); } catch (Exception e) { } });
			t.setDaemon(true);
			t.start();
			stack.setCredentials("secret", "alice", "127.0.0.1:" + peer.port());
			assertTrue(stack.core.API_StartStack());
			TunnelThread profile = new TunnelThread(stack.core.mainthread);
			TunnelSocket s = new TunnelSocket(stack.common);
			s.tunnel = profile;
			s.connStats = new ConnStats();
			s.transportType = 7;
			s.forcedMode = 1;
			// A positive result only means the connection opened; the name check shows up when the
			// hello is sent.
			assertTrue(s.initTransport(0, "127.0.0.1", front.getLocalPort(), false) > 0);
			assertFalse(profile.send(s, 'H', new byte[8]), "the hello went to a server that is not 127.0.0.1");
			s.closeAll();
		} finally {
			SSLContext.setDefault(saved);
		}
	}

	@Test
	void framesAreCutFromTheStream() throws Exception {
		// With tunnelling off, API_StartStack opens no tunnel of its own, so only the hand-made
		// TunnelThread receives these bytes.
		stack.setParameter("usetunneling", 0);
		assertTrue(stack.core.API_StartStack());
		CallManager cm = stack.core.mainthread;
		TunnelThread tunnel = new TunnelThread(cm);
		cm.engine.mainTunnel = tunnel;
		TunnelSocket s = new TunnelSocket(cm.engine);
		s.transportType = 8;
		byte[] ack = frame('A', "127.0.0.1:4321");
		String head = "HTTP/1.1 200 OK\r\nContent-Length: " + ack.length + "\r\n\r\n";
		byte[] first = (head + new String(ack, 0, 5, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
		tunnel.onReceive(s, "127.0.0.1", 1, first, first.length, 0);
		assertTrue(s.httpAnswered);
		// The head is consumed, but the ack is still incomplete.
		assertEquals(false, tunnel.acked);
		tunnel.onReceive(s, "127.0.0.1", 1, java.util.Arrays.copyOfRange(ack, 5, ack.length), ack.length - 5, 0);
		assertTrue(tunnel.acked && s.acked);
		// The port in the ack becomes the stack's local port, the one used in the contact.
		assertEquals(4321, cm.localPort);

		// a datagram holds a keep-alive and then the answer to an OPTIONS in flight
		cm.optionsPending.put("c1", "sip:peer");
		byte[] ok = frame('S', "SIP/2.0 200 OK\r\nCall-ID: c1\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n");
		byte[] udp = new byte[ok.length + 3];
		// The empty keep-alive frame is 3 bytes ('K', 0, 0), and the answer frame follows right
		// after it in the same datagram.
		System.arraycopy(frame('K', ""), 0, udp, 0, 3);
		System.arraycopy(ok, 0, udp, 3, ok.length);
		s.transportType = 0;
		tunnel.onReceive(s, "127.0.0.1", 1, udp, udp.length, 0);
		assertTrue(stack.poll().contains("answered 200 OK"));
	}

	/**
	 * A frame is a kind byte, the payload length as a high byte then a low byte, and the payload.
	 * ISO-8859-1 gives one byte per char, so the length equals the string length. Lengths above
	 * 65535 lose their high bits.
	 */
	static byte[] frame(char kind, String payload) {
		byte[] p = payload.getBytes(StandardCharsets.ISO_8859_1);
		byte[] f = new byte[p.length + 3];
		f[0] = (byte) kind;
		f[1] = (byte) (p.length >> 8);
		f[2] = (byte) p.length;
		System.arraycopy(p, 0, f, 3, p.length);
		return f;
	}
}
