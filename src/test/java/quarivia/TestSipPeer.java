package quarivia;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small SIP registrar for the tests, on 127.0.0.1: UDP, and TCP on the same port (see {@link #hasTcp()}).
 * REGISTER is challenged with MD5 digest (401, or 407 with {@link #setProxyChallenge}); good credentials
 * get 200 OK and a binding, bad ones 403. OPTIONS gets 200 OK, ACK nothing, any other request 501.
 * Over UDP it is also a stateless proxy: a request for a registered user goes to its binding, and the
 * answers come back. An INVITE for anyone else is challenged like REGISTER, then answered 200 with
 * A-law SDP, and every RTP packet it receives is sent back; BYE ends it.
 */
class TestSipPeer {

	/**
	 * Compact header names map to their full forms, so lookups by full name also find compact
	 * headers.
	 */
	private static final Map<String, String> COMPACT = Map.of("v", "via", "f", "from", "t", "to", "i", "call-id",
		"m", "contact", "l", "content-length", "c", "content-type", "k", "supported");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String realm;
	private final Map<String, String> users = new HashMap<>();
	/**
	 * Any nonce issued stays valid while the peer lives. One not issued gets a fresh challenge
	 * with stale=true.
	 */
	private final Set<String> nonces = new HashSet<>();
	private final Map<String, Map<String, Long>> table = new HashMap<>(); // user -> contact URI -> expiry millis
	private final Map<String, String> lastByMethod = new HashMap<>();
	private final List<String> requests = new ArrayList<>();
	private final List<Socket> connections = new CopyOnWriteArrayList<>();
	private final List<Thread> threads = new CopyOnWriteArrayList<>();
	private final Map<String, DatagramSocket> echoes = new HashMap<>(); // Call-ID -> RTP echo socket
	/**
	 * Written by the echo threads and read by the tests.
	 */
	volatile byte[] lastRtp; // the last RTP packet echoed
	final List<byte[]> echoed = new java.util.concurrent.CopyOnWriteArrayList<>(); // the RTP packets echoed
	private boolean proxyChallenge;
	private int registerCount;
	private DatagramSocket udp;
	private ServerSocket tcp;
	private ServerSocket tlsServer;

	TestSipPeer(String realm) { this.realm = realm; }
	synchronized void addUser(String user, String password) { users.put(user, password); }

	/** true: answer 407 with Proxy-Authenticate and read Proxy-Authorization. */
	synchronized void setProxyChallenge(boolean proxy) { proxyChallenge = proxy; }

	int port() { return udp.getLocalPort(); }
	/** Whether TCP listens on {@link #port()} too (false only if no port was free for both). */
	boolean hasTcp() { return tcp != null; }

	void start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// UDP takes a free port, then TCP tries the same number. After 20 failed tries tcp stays
		// null and only UDP serves. The previous UDP socket is closed so tries don't leak.
		for (int attempt = 0; attempt < 20 && tcp == null; attempt++) {
			if (udp != null) udp.close();
			udp = new DatagramSocket(new InetSocketAddress(lo, 0));
			try { tcp = new ServerSocket(udp.getLocalPort(), 50, lo); } catch (IOException busy) { /* next port */ }
		}
		daemon("udp", this::udpLoop);
		if (tcp != null) daemon("tcp", this::acceptLoop);
	}

	/** Also takes SIP over TLS, with the context's key (and a client certificate it trusts, when asked), on a port of its own; returns the port. */
	int startTls(javax.net.ssl.SSLContext context, boolean clientCertificate) throws IOException {
		tlsServer = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		((javax.net.ssl.SSLServerSocket) tlsServer).setNeedClientAuth(clientCertificate);
		daemon("tls", () -> {
			while (!tlsServer.isClosed()) {
				try {
					Socket s = tlsServer.accept();
					connections.add(s);
					daemon("tlsconn", () -> serve(s));
				} catch (IOException e) { return; }
			}
		});
		return tlsServer.getLocalPort();
	}

	/** Closes the sockets and waits briefly for the threads, so the port is free on return. */
	void stop() {
		if (udp != null) udp.close();
		try { if (tlsServer != null) tlsServer.close(); } catch (IOException ignored) { }
		// echoes is guarded by this, as in handle.
		synchronized (this) { echoes.values().forEach(DatagramSocket::close); }
		try { if (tcp != null) tcp.close(); } catch (IOException ignored) { }
		for (Socket s : connections) try { s.close(); } catch (IOException ignored) { }
		try { for (Thread t : threads) t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** As a restart: the TCP connections are closed and the bindings forgotten. */
	synchronized void restart() throws IOException {
		for (Socket s : connections) s.close();
		table.clear();
	}

	synchronized int registerCount() { return registerCount; }
	/** First lines of all requests received, in order. */
	synchronized List<String> requests() { return new ArrayList<>(requests); }
	/** Full text of the last request of that method, or null. */
	synchronized String lastRequest(String method) { return lastByMethod.get(method.toUpperCase(Locale.ROOT)); }

	/** Live bindings: user -> contact URIs. */
	synchronized Map<String, List<String>> bindings() {
		Map<String, List<String>> out = new LinkedHashMap<>();
		// live() also prunes expired entries from the table as it goes.
		for (String user : table.keySet()) if (!live(user).isEmpty()) out.put(user, new ArrayList<>(live(user).keySet()));
		return out;
	}

	/** First live contact URI of the user, or null. */
	synchronized String binding(String user) {
		// First in insertion order, since bindings are kept in a LinkedHashMap.
		return live(user).isEmpty() ? null : live(user).keySet().iterator().next();
	}

	// ---- transport ----

	private void daemon(String name, Runnable r) {
		Thread t = new Thread(r, "TestSipPeer-" + name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	private void udpLoop() {
		// 65535 bytes hold any UDP datagram. The buffer is reused, so the text is decoded before
		// the next receive.
		byte[] buf = new byte[65535];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String resp = handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				if (resp == null) continue;
				byte[] out = resp.getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (IOException | RuntimeException e) {
				if (udp.isClosed()) return;
			}
		}
	}

	private void acceptLoop() {
		while (!tcp.isClosed()) {
			try {
				Socket s = tcp.accept();
				connections.add(s);
				daemon("conn", () -> serve(s));
			} catch (IOException e) {
				if (tcp.isClosed()) return;
			}
		}
	}

	/** Reads messages framed by Content-Length, skipping CRLF keep-alives; answers on the same connection. */
	private void serve(Socket s) {
		try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			while (true) {
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) != -1) {
					// CR or LF before a message starts is a keep-alive and is skipped, so it never
					// becomes part of a head.
					if (head.size() == 0 && (c == '\r' || c == '\n')) continue;
					head.write(c);
					// ISO-8859-1 maps each byte to one char, so the blank-line test works on raw
					// bytes. LF-only line ends are accepted too.
					if (c == '\n' && head.toString(StandardCharsets.ISO_8859_1).matches("(?s).*\r?\n\r?\n")) break;
				}
				if (c == -1) return;
				String text = head.toString(StandardCharsets.UTF_8), cl = header(text, "content-length");
				// Without Content-Length the body is empty. A body cut short by the peer closing
				// is read as far as it came.
				byte[] body = in.readNBytes(cl == null ? 0 : Integer.parseInt(cl.trim()));
				String resp = handle(text + new String(body, StandardCharsets.UTF_8));
				if (resp != null) out.write(resp.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | RuntimeException e) {
			// connection gone
		} finally {
			connections.remove(s);
		}
	}

	// ---- SIP ----

	/** Builds the response to a message, or null when none is due (responses, ACK, keep-alives). */
	synchronized String handle(String msg) throws IOException {
		if (msg.isBlank()) return null;
		List<String> vias = all(msg, "via");
		if (msg.startsWith("SIP/")) { // an answer to a request we forwarded: to the next Via
			// Only answers to requests this peer forwarded: its own "z9hG4bKp" branch on top, and
			// a Via below it to route to.
			if (vias.size() < 2 || !vias.get(0).contains("branch=z9hG4bKp")) return null;
			String[] hp = vias.get(1).split("\\s+")[1].split(";")[0].split(":");
			// Drops the first Via line, this peer's own, before passing the answer on.
			send(msg.replaceFirst("(?m)^(Via|v):[^\r\n]*\r\n", ""), hp[0], Integer.parseInt(hp[1]));
			return null;
		}
		String first = msg.split("\r?\n", 2)[0];
		String method = first.split(" ")[0].toUpperCase(Locale.ROOT);
		requests.add(first);
		lastByMethod.put(method, msg);
		// REGISTER is never forwarded. Other requests go on when the Request-URI's user has a live
		// binding.
		String contact = method.equals("REGISTER") ? null : binding(aorUser("<" + first.split(" ")[1] + ">"));
		if (contact != null) { // proxied; the branch is the same for an INVITE and its CANCEL or ACK
			String[] hp = contact.replaceFirst("^sips?:([^@]*@)?", "").split(";")[0].split(":");
			// The branch comes from a hash of the incoming top Via, and the "p" marks it as this
			// peer's for the answer path above.
			send(method + " " + contact + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bKp"
				+ md5(vias.get(0)).substring(0, 16) + "\r\n" + msg.substring(msg.indexOf('\n') + 1), hp[0], Integer.parseInt(hp[1]));
			return null;
		}
		switch (method) {
			case "ACK": return null;
			case "OPTIONS": return response(msg, "200 OK", "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, REGISTER\r\n");
			// Counts every REGISTER, challenged and refused ones included.
			case "REGISTER": registerCount++; return register(msg, first.split(" ")[1]);
			case "INVITE": return echo(msg, first.split(" ")[1]);
			case "BYE":
				// Closing the echo socket ends its thread through the IOException.
				DatagramSocket media = echoes.remove(header(msg, "call-id"));
				if (media != null) media.close();
				return response(msg, "200 OK", "");
			default: return response(msg, "501 Not Implemented", "");
		}
	}

	private void send(String msg, String host, int port) throws IOException {
		byte[] out = msg.getBytes(StandardCharsets.UTF_8);
		udp.send(new DatagramPacket(out, out.length, InetAddress.getByName(host), port));
	}

	/** Answers an authorized INVITE with A-law on a socket that sends each RTP packet back. */
	private String echo(String msg, String requestUri) throws IOException {
		String denied = authorize(msg, "INVITE", requestUri);
		if (denied != null) return denied;
		// Only an offer naming A-law is answered. The whole message text is searched.
		if (!msg.contains("PCMA/8000")) return response(msg, "488 Not Acceptable Here", "");
		// A retransmitted or repeated INVITE with the same Call-ID keeps its echo socket.
		DatagramSocket media = echoes.get(header(msg, "call-id"));
		if (media == null) {
			DatagramSocket m = media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			echoes.put(header(msg, "call-id"), m);
			daemon("echo", () -> {
				byte[] buf = new byte[2048];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						m.receive(p);
						// A copy, since buf is reused. Sending p back goes to the address it came
						// from.
						lastRtp = Arrays.copyOf(p.getData(), p.getLength());
						echoed.add(lastRtp);
						m.send(p);
					}
				} catch (IOException closed) { /* call ended */ }
			});
		}
		String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=echo\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
			+ media.getLocalPort() + " RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\n";
		return response(msg, "200 OK", "Contact: <sip:echo@127.0.0.1:" + port() + ">\r\nContent-Type: application/sdp\r\n", sdp);
	}

	private String register(String msg, String requestUri) {
		String denied = authorize(msg, "REGISTER", requestUri);
		return denied != null ? denied : response(msg, "200 OK", updateBindings(msg));
	}

	/** null when the request carries good digest credentials, else the 401/407 challenge or 403. */
	private String authorize(String msg, String method, String requestUri) {
		String auth = header(msg, proxyChallenge ? "proxy-authorization" : "authorization");
		Map<String, String> p = auth == null ? null : digestParams(auth);
		// Challenged when credentials are missing, not Digest, or carry a nonce or realm this peer
		// didn't issue.
		if (p == null || !nonces.contains(p.get("nonce")) || !realm.equals(p.get("realm"))) {
			String stale = p != null && p.get("nonce") != null && !nonces.contains(p.get("nonce")) ? ", stale=true" : "";
			String nonce = String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
			nonces.add(nonce);
			return response(msg, proxyChallenge ? "407 Proxy Authentication Required" : "401 Unauthorized",
				(proxyChallenge ? "Proxy-Authenticate" : "WWW-Authenticate") + ": Digest realm=\"" + realm
					+ "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5" + stale + "\r\n");
		}
		String user = p.getOrDefault("username", ""), password = users.get(user);
		// An unknown user gets 403 without a digest check.
		if (password == null) return response(msg, "403 Forbidden", "");
		// HA2 uses the uri from the credentials and falls back to the Request-URI.
		String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(method + ":" + p.getOrDefault("uri", requestUri));
		// With qop the response covers nc, cnonce and qop. Without it, only the nonce and HA2.
		String expected = p.containsKey("qop")
			? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
			: md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
		return expected.equalsIgnoreCase(p.getOrDefault("response", "")) ? null : response(msg, "403 Forbidden", "");
	}

	/** Applies the Contacts of a REGISTER to the To user's bindings; returns the Contact lines for the 200 OK. */
	private String updateBindings(String msg) {
		String user = aorUser(header(msg, "to")), exp = header(msg, "expires");
		// The Expires header, or 3600 seconds, applies to any contact without its own expires
		// parameter.
		long defaultExpires = exp == null ? 3600 : Long.parseLong(exp.trim()), now = System.currentTimeMillis();
		Map<String, Long> b = table.computeIfAbsent(user, k -> new LinkedHashMap<>());
		for (String contacts : all(msg, "contact")) {
			for (String contact : splitList(contacts)) {
				// "*" drops all of this user's bindings.
				if (contact.equals("*")) { b.clear(); continue; }
				int lt = contact.indexOf('<'), gt = contact.indexOf('>');
				String uri = lt >= 0 && gt > lt ? contact.substring(lt + 1, gt) : contact.split(";")[0].trim();
				long expires = defaultExpires;
				// Parameters come after '>', or after the URI when there are no angle brackets.
				for (String param : contact.substring(lt >= 0 && gt > lt ? gt + 1 : uri.length()).split(";")) {
					String[] kv = param.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equalsIgnoreCase("expires")) expires = Long.parseLong(kv[1].trim());
				}
				// An expires of 0 or less removes the binding.
				if (expires <= 0) b.remove(uri);
				else b.put(uri, now + expires * 1000);
			}
		}
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, Long> e : live(user).entrySet())
			out.append("Contact: <").append(e.getKey()).append(">;expires=")
				.append(Math.max(1, (e.getValue() - now + 999) / 1000)).append("\r\n");
		return out.toString();
	}

	/** The user's bindings, with the expired ones dropped. */
	private Map<String, Long> live(String user) {
		// An unknown user gets an empty map that is never stored in the table.
		Map<String, Long> b = table.getOrDefault(user, new LinkedHashMap<>());
		long now = System.currentTimeMillis();
		b.values().removeIf(expiry -> expiry <= now);
		return b;
	}

	/** The user part of the URI in a From/To value. */
	private static String aorUser(String value) {
		if (value == null) return "";
		int lt = value.indexOf('<');
		// With no '>' the URI comes out empty. "<sip:alice@host>;tag=1" gives "alice".
		String v = lt >= 0 ? value.substring(lt + 1, Math.max(lt + 1, value.indexOf('>'))) : value;
		int colon = v.indexOf(':'), at = v.indexOf('@');
		return at > colon ? v.substring(colon + 1, at) : v.substring(colon + 1).split(";")[0];
	}

	private static Map<String, String> digestParams(String value) {
		// Any scheme other than Digest gives null, which draws a new challenge.
		if (!value.regionMatches(true, 0, "Digest", 0, 6)) return null;
		Map<String, String> out = new HashMap<>();
		for (String part : splitList(value.substring(6))) {
			String[] kv = part.split("=", 2);
			if (kv.length < 2) continue;
			String v = kv[1].trim();
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
			out.put(kv[0].trim().toLowerCase(Locale.ROOT), v);
		}
		return out;
	}

	private static String response(String req, String status, String extra) {
		return response(req, status, extra, "");
	}

	private static String response(String req, String status, String extra, String body) {
		StringBuilder r = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
		for (String via : all(req, "via")) r.append("Via: ").append(via).append("\r\n");
		String to = header(req, "to");
		// A To tag is added when missing, freshly random for each response.
		if (to != null && !to.toLowerCase(Locale.ROOT).contains(";tag=")) to += ";tag=" + Integer.toHexString(RANDOM.nextInt());
		r.append("From: ").append(header(req, "from")).append("\r\nTo: ").append(to)
			.append("\r\nCall-ID: ").append(header(req, "call-id")).append("\r\nCSeq: ").append(header(req, "cseq"));
		// The length counts chars, which equals bytes only for an ASCII body, as the SDP here is.
		return r.append("\r\n").append(extra).append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body).toString();
	}

	/** Header lines of a message (folded lines joined) as {lower-case full name, value}. */
	private static List<String[]> headers(String msg) {
		List<String[]> out = new ArrayList<>();
		// Only the part before the blank line. The start line is skipped.
		String[] lines = msg.split("\r?\n\r?\n", 2)[0].split("\r?\n");
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			int colon = line.indexOf(':');
			// A line starting with space or tab continues the previous header.
			if ((line.startsWith(" ") || line.startsWith("\t")) && !out.isEmpty()) out.get(out.size() - 1)[1] += " " + line.trim();
			else if (colon > 0) {
				String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				out.add(new String[] { COMPACT.getOrDefault(name, name), line.substring(colon + 1).trim() });
			}
		}
		return out;
	}

	private static List<String> all(String msg, String name) {
		List<String> out = new ArrayList<>();
		for (String[] h : headers(msg)) if (h[0].equals(name)) out.add(h[1]);
		return out;
	}

	private static String header(String msg, String name) {
		return all(msg, name).stream().findFirst().orElse(null);
	}

	/** Splits a header value on the commas outside quotes and angle brackets. */
	private static List<String> splitList(String s) {
		List<String> out = new ArrayList<>();
		boolean quoted = false;
		int angle = 0, from = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// A quote preceded by a backslash does not open or close quoting.
			if (ch == '"' && (i == 0 || s.charAt(i - 1) != '\\')) quoted = !quoted;
			else if (!quoted && (ch == '<' || ch == '>')) angle += ch == '<' ? 1 : -1;
			else if (!quoted && angle == 0 && ch == ',') {
				out.add(s.substring(from, i).trim());
				from = i + 1;
			}
		}
		out.add(s.substring(from).trim());
		return out;
	}

	/** Lower-case hex MD5, as digest authentication uses it. */
	static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
	}
}
