/*
 * Keeps one TLS connection to a server for the call manager or a call session, and doubles as its
 * own worker thread. startSendThread stores a pending destination and packet, then run() connects
 * through threadedInit, connectLoop and initTlsSocket, sends the packet with sendPacket and loops
 * on blocking reads. Other threads send through sendPacket; when the socket is missing or points
 * elsewhere, it records reconnectHost and reconnectPort, and the read loop reconnects on its next
 * pass. Received bytes are unmasked when a receive key is known, answered directly if they are
 * keep-alives, and otherwise framed by parseStream and extractPacket or by parseReceived and
 * parseInner. Framed packets go to callManager, or to rtpSession when marked encrypted.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/*
 * This class is connection-oriented tls connection implementation. To reduce
 * number of threads, it is acting as its own send thread.
 */
public class TlsConnection extends Thread {
	/**
	 * Local port of the live socket, or 8888 if the socket reports none. It is -1 after a
	 * domain-validation or session failure and 0 after disconnect; isReady and sendPacket treat
	 * any value below 1 as not connected.
	 */
	public int localPort = 0;
	URL url = null;
	SSLSocket socket = null;
	SSLSocketFactory socketFactory = null;
	InetAddress remoteAddress = null;
	/**
	 * Address type cached from core.addressType; the values 1 and 2 are returned directly by
	 * addressTypeFor without a new lookup.
	 */
	int addrType = 0;
	/**
	 * Most recent session passed to setSession; rtpSession below only changes under the call-state
	 * rule in setSession.
	 */
	CallSession currentSession = null;
	CallSession rtpSession = null;
	CallManager callManager = null;
	QuariVia phone = null;
	// main vars
	boolean initialized = false;
	/**
	 * Volatile because shutdown sets it from another thread while run and connectLoop poll it
	 * between blocking steps.
	 */
	volatile boolean stopped = false;
	boolean sessionMode = false;
	AppSettings core = null;
	// socket internal vars
	InputStream input = null;
	OutputStream output = null;
	byte xorKey = 0; // obfu or enc
	/**
	 * Byte XORed into incoming data on transports 4 and 5; 0 means not yet learned, and it is set
	 * from the first received message that httpMessageType classifies.
	 */
	byte recvKey = 0; // obfu or enc
	boolean firstSend = true;
	/**
	 * Set after any write or successful read. While it is false, connectLoop may switch to
	 * alternative IPs, and send or read failures mark the host as failed.
	 */
	boolean wroteData = false;
	// keep all for reconnections
	String host = "";
	int port = 1;

	/**
	 * Fallback target used by connectLoop when neither the arguments nor host and port supply one;
	 * it is only overwritten while lastPort is below 9, so the first real port sticks.
	 */
	String lastHost = "";
	int lastPort = 1;
	int connectFlags = 0;
	/**
	 * Largest packet accepted on send and receive; the receive-side buffers get 350 spare bytes so
	 * marker scans may read a few bytes past the data.
	 */
	int maxPacketSize = 10000;
	static int instanceCount = 0;
	// async and reconnect
	String reconnectHost = "";
	int reconnectPort = 0;
	int pendingLocalPort = 0;

	String serverDomain = "";
	/**
	 * Which init variant the current attempt used: 0 for connectVia without proxy, 1 for connect,
	 * 2 for connectTo, -1 for none. On success it is copied into connectMode.
	 */
	int lastTryMode = -1;
	/**
	 * -1 lets connectLoop choose the variant by retry count; 0, 1 or 2 pins every later attempt to
	 * the variant that last succeeded.
	 */
	int connectMode = -1;
	/**
	 * Set when a connect attempt throws; the next successful connect may then re-register before
	 * the flag is cleared.
	 */
	boolean reconnectFlag = false;
	String tlsProtocol = "";
	/**
	 * Protocol name of the last successful connection; once set, initTlsSocket uses it first and
	 * connectLoop stops toggling tlsProtocol.
	 */
	String lastTlsProtocol = "";
	String domainName = "";
	/**
	 * Timestamp used to print the "need connect" warnings at most once per 5000 ms.
	 */
	long lastWarnTime = 0;
	// multithreaded send part
	int retryConnects = 0;
	/**
	 * Pending fields filled by startSendThread and consumed once by threadedInit on this thread.
	 */
	String pendingRemote = "";
	String pendingDomain = "";
	int pendingRemotePort = 0;
	byte[] pendingPacket = null;
	int pendingLength = 0;
	CallSession pendingSession = null;
	boolean pendingRegisterFlag = false;
	int pendingFlags = 0;
	// tcp read part
	boolean ready = false;
	boolean sentData = false;
	/**
	 * Read-loop health: -1 initially, 0 after connectLoop, 1 on end of stream, 2 after repeated
	 * read timeouts, 3 after any other read error. Any positive value makes run reconnect.
	 */
	int errorState = -1;
	int readTimeouts = 0;
	/**
	 * Accumulates received bytes across reads until a complete frame is found; recvLength is the
	 * number of valid bytes.
	 */
	byte[] recvBuffer = new byte[maxPacketSize + 350];
	int recvLength = 0;
	byte[] parseBuffer = new byte[maxPacketSize + 350];
	int parsedLength = 0;
	/**
	 * Holds one separator-delimited chunk for parseInner; parseReceived only copies chunks shorter
	 * than 3000 bytes, so they fit.
	 */
	byte[] packetBuffer = new byte[3200];
	int spare = 0;
	/**
	 * Time of the last append; parseReceived and parseStream drop buffered partial data once it is
	 * older than 8000 ms.
	 */
	long lastRecvTime = 0;
	/**
	 * Scratch target for core.decodeInto, whose output is copied back over the caller's buffer.
	 */
	byte[] decryptBuffer = new byte[maxPacketSize + 350];

	/**
	 * Session-bound instance: the call manager and engine come from the session, and setSession
	 * runs first so the session also becomes rtpSession.
	 */
	public TlsConnection(CallSession session) {
		this.setName("TTLSep");
		this.localPort = 0;
		setSession(session);
		callManager = session.callManager;
		this.initialized = false;
		this.stopped = false;
		sessionMode = true;
		core = session.engine;
		phone = core.phone;
		loadSettings();
	}

	/**
	 * Manager-bound instance with no session yet; sessions are attached later through sendPacket.
	 */
	public TlsConnection(CallManager cm) {
		this.setName("TTLSmain");
		this.localPort = 0;
		callManager = cm;
		this.initialized = false;
		this.stopped = false;
		sessionMode = false;
		core = cm.engine;
		phone = core.phone;
		loadSettings();
	}
	/**
	 * serverDomain is only taken when the server domain, server address and proxy address are all
	 * non-empty and the proxy differs from the server in address or port. For example, server and
	 * proxy both at the same address on 5061 leave it unchanged.
	 */
	public void loadSettings() {
		try {
			if (phone.serverdomainandport.length() <= 0) 
				return;
			if (phone.serveraddr.length() <= 0) 
				return;
			if (phone.proxyaddr.length() <= 0) 
				return;
			if ((phone.serveraddr.equalsIgnoreCase(phone.proxyaddr)) 
				&& (phone.serverport == phone.proxyport))
				return;
			serverDomain = phone.serverdomainandport;
		} catch (Throwable t0) {
			core.logError(3, "tls Init0", t0);
		}
	}

	/**
	 * stopped is set before closing so that the read blocked in run, which fails once the socket
	 * closes, ends the loop instead of reconnecting.
	 */
	public void shutdown() {
		this.stopped = true;
		disconnect();
	}

	/**
	 * Unlike closeConnection, this also clears localPort and initialized, so isReady and
	 * sendPacket treat the connection as gone until connectLoop succeeds again.
	 */
	public void disconnect() {
		try {
			this.localPort = 0;
			if (input != null) {
				try {
					input.close();
				} catch (Throwable t0) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Throwable t0) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Throwable t0) {
				}
			}
			initialized = false;
			url = null;
			socket = null;
			socketFactory = null;
			input = null;
			output = null;
			initialized = false;
		} catch (Throwable t) {
			core.logError(3, "tls destroy", t);
		}
	}

	/**
	 * Closes and drops the streams and socket but leaves localPort, initialized and the key state
	 * untouched; connectLoop calls it before every attempt.
	 */
	void closeConnection() {
		try {
			if (input != null) {
				try {
					input.close();
				} catch (Throwable t0) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Throwable t0) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Throwable t0) {
				}
			}
			input = null;
			output = null;
			socket = null;
			socketFactory = null;
		} catch (Throwable t0) {
		}
	}

	/*
	 * Connects to the given host and port and waits for TCP response. 
	 * Closes after a "Connection: close" response.
	 * When error, returns empty string or partial http response.
	 * Timeout is in milliseconds.
	 */
	String sendAndReceive(String host, int port, String request, int timeout) {
		// Collects everything read as text; a failure at any point returns what was read so far,
		// which may be empty.
		String result = "";
		try {
			byte[] requestBytes = AppSettings.toBytes(request);
			// Once a chunk contains "Connection: close", the next successful read ends the loop,
			// and the socket is closed afterwards.
			boolean requestClose = false;
			try {
				if (core.traceLevel > 3) {
					// the request may carry proxy credentials, so only its size is logged
					core.log(4,
							"EVENT, tls" + " tls req " + AppSettings.intToString(request.length())
									+ " bytes");
				}
				// Reads are limited to 3 bytes less than this buffer, so a terminating zero always
				// fits after the data.
				byte[] readBuf = new byte[9000];
				// An existing connected socket with both streams is reused, which lets
				// connectViaProxy send CONNECT over a TLS socket that connectLoop has just opened.
				if ((socket == null) || (input == null) || (output == null) || (socket.isConnected() == false)) {
					if (port < 7)
						port = 5061;
					// connectVia passes no host, so initTlsSocket falls back to this.host and
					// this.port. Below TLS policy 4 it returns an unconnected socket, which the
					// isConnected check below then connects to the host and port given here.
					connectVia(Proxy.NO_PROXY);
					try {
						// This timeout covers setup only; the 60000 ms set a few lines later
						// replaces it for the reads below.
						socket.setSoTimeout(timeout);
					} catch (Throwable t) {
					}
					if (core.traceLevel >= 5) {
						core.log(5, 
								"EVENT,tls connecting to " + core.hostPort(host, port) + " " 
								+ this.domainName + " (allowmultiple: " + AppSettings.intToString(core.allowMultiple) + ")");
					}
					if (socket.isConnected() == false)
						socket.connect(new InetSocketAddress(host, port), timeout);
					input = socket.getInputStream();
					output = socket.getOutputStream();
					if (core.traceLevel >= 5) {
						core.log(5, 
								"EVENT,tls connected");
					}
					// On transports 3 and above, low-delay traffic class is set unless sampling is
					// on and the random draw is at most 15; otherwise trafficClass 1 selects high
					// throughput and larger values are used as given.
					if (core.transport >= 3) {
						if (!core.sampleTrafficClass || core.randomInt(0, 100) > 15) {
							socket.setTrafficClass(0x10); //low delay
						}
					} else if (core.trafficClass == 1) {
						socket.setTrafficClass(0x04); //high throughput
					} else if (core.trafficClass > 1) {
						socket.setTrafficClass(core.trafficClass); 
					}

					// Ranks latency above connection time and bandwidth in the socket's
					// performance hints.
					socket.setPerformancePreferences(1, 5, 1);
					if (core.disableNagle != 0) {
						socket.setTcpNoDelay(true);
					}
					socket.setSoTimeout(60000);
					if (core.bufferSize(false, 1, 1) > 0) {
						socket.setReceiveBufferSize(core.bufferSize(false, 1, 1));
						socket.setSendBufferSize(core.bufferSize(true, 1, 1));
					}
				}
				if ((input == null) || (output == null)) {
					core.log(4,
							"WARNING, tls tls no input/output");
					core.closeAll();// close all
					closeConnection();
					return "";
				}
				// Timing for the read loop starts after the request is written, so the timeout
				// measures only the wait for the reply.
				output.write(requestBytes, 0, requestBytes.length);
				wroteData = true;
				if (addrType == 0) {
					addrType = core.addressType(host, addrType);
				}
				long startTime = AppSettings.now();
				// At most 100 reads. Each read is followed by a 100 ms pause, and the loop stops
				// as soon as nothing more is available, so a reply ends at the first gap longer
				// than that pause or after timeout ms.
				for (int i = 0; i < 100; i++) {
					if (stopped)
						break;
					int read = input.read(readBuf, 0, readBuf.length - 3);
					if (read == -1) {
						core.log(4, "EVENT, tls tcp read eof j");
						break;
					}
					if (read <= 0) {
						if (result.length() < 1) {
							core.log(4,
									"EVENT, tls" + " tls read eof");
						}
						break;
					}
					// Zero terminator after the data; it fits because the read was limited to
					// length minus 3.
					readBuf[read] = 0;
					core.lastReceiveTime = AppSettings.now();
					core.networkUnreachable = 0;
					result += AppSettings.bytesToString(readBuf, 0, read);
					if (requestClose) {
						core.log(4, "EVENT, tls tls close request2");
						break;
					}
					// A match at position 0 is not counted; header lines always follow the status
					// line, so a real header never sits there.
					if (result.indexOf("Connection: close") > 0) {
						requestClose = true;
					}
					AppSettings.sleep(100);
					if (input.available() < 1) {
						core.log(4, "EVENT, tls tls close request1");
						break;
					}
					if ((AppSettings.now() - startTime) > timeout) {
						if (result.length() < 1) {
							core.log(4,
									"EVENT, tls" + " tls read timeout");
						}
						break;
					}
				}
			} catch (Throwable t) {
				core.logError(4, "TTLSTLSRequest1", t);
			} // main function
			// An empty reply closes all connections in the engine, not just this socket.
			if (result.length() < 1)
				core.closeAll();// close all
			if (requestClose == true) {
				closeConnection();
			}
			if (core.traceLevel > 3) {
				if (result.length() < 1) {
					core.log(4,
							"EVENT, tls" + " tls nothing received");
				} else {
					core.log(4,
							"EVENT, tls" + " tls rec " + AppSettings.intToString(result.length()) + " bytes\r\n" + result);
				}
			}
		} catch (Throwable t0) {
			core.logError(3, "TLSTLSRequest2", t0);
		}
		return result;
	}

	/**
	 * Performs an HTTP CONNECT handshake to target, which is this.host on proxyCallPort, through
	 * the proxy that core selects. Success is a 200 or 202 status line starting within the first 6
	 * characters. On a challenge it retries up to 3 times with basic or digest credentials, asking
	 * the UI for them when needed.
	 */
	boolean connectViaProxy() {
		try {
			int timeout = 7000;
			String target = core.hostPort(host, core.proxyCallPort);
			String authentication = "";
			String proxyAddress = core.proxyHost("", target);
			int proxyPort = core.proxyPort(0, target);
			// A proxy address shorter than 2 characters or a port below 1 means no proxy is
			// configured for this target.
			if ((proxyPort < 1) || (proxyAddress.length() < 2)) {
				core.log(5, "EVENT,tls" + 
						" proxyconnect no proxy address found");
				return false;
			}
			String request = "";
			request += "CONNECT " + target + " HTTP/1.0\r\n";
			// A previously accepted Proxy-Authorization line is sent up front, so a known proxy
			// usually answers 200 at once.
			if (core.proxyAuthorization.length() > 0) {
				request += core.proxyAuthorization + "\r\n";
			}
			request += "User-agent: httpswebphone" + "\r\n";
			request += "\r\n";
			boolean ok = false;
			String text = sendAndReceive(proxyAddress, proxyPort, request, timeout);
			// Only a status at offset 0 to 5 counts, so a "200" later in the text is ignored. For
			// example, "HTTP/1.1 200 Connection established" fails the first search and then
			// matches the second at offset 0.
			int okPos = text.indexOf("HTTP/1.0 200");
			if ((okPos < 0) || (okPos > 5))
				okPos = text.indexOf("HTTP/1.1 200");
			if ((okPos < 0) || (okPos > 5))
				okPos = text.indexOf("HTTP/1.0 202");
			if ((okPos < 0) || (okPos > 5))
				okPos = text.indexOf("HTTP/1.1 202");
			if ((okPos < 0) || (okPos > 5))
				okPos = text.indexOf("HTTP/1.0 200");
			if ((okPos >= 0) && (okPos <= 5)) {
				ok = true;
				// no auth needed
				if (core.proxyState > 10) 
					core.proxyState = 10;
				core.log(3,
						"WARNING,tls proxyconnect connect capability succeeed without auth");
			}
			boolean authFailed = false;
			if (ok == false) {
				// try auth
				for (int attempt = 0; attempt < 3; attempt++) {
					if (stopped)
						break;
					// The challenge header must follow a newline, so an offset below 1 means no
					// challenge was found; the www-authenticate form is tried second.
					int offset = text.toLowerCase(AppSettings.locale).indexOf("\nproxy-authenticate:");
					if (offset < 1)
						offset = text.toLowerCase(AppSettings.locale).indexOf("\nwww-authenticate:");
					if (offset < 1) {
						core.log(3,
								"WARNING,tls" + " proxyconnect no ok" + " and no auth request");
						break;
					}
					// authentication request from remote side
					core.log(3, "WARNING,tls proxyconnect auth try");
					// The UI is asked when credentials are missing or the previous round was
					// rejected, and only if core.canAskProxyAuth allows it.
					if ((authFailed || (core.proxyPassword.length() < 1) || (core.proxyUsername.length() < 1))
							&& core.canAskProxyAuth()) {
						if (core.proxyState > 18) 
							core.proxyState = 18;
						// Hands the prompt to the UI through a shared flag: 1 asks, 0 means a UI
						// error, 3 done, 4 canceled. The loop polls every 100 ms for up to 2800
						// rounds, about 280 seconds.
						phone.asyncneedproxyauthui = 1;
						for (int i = 0; i < 2800; i++) {
							AppSettings.sleep(100);
							if (phone.asyncneedproxyauthui == 0) {
								core.log(3,
										"WARNING,tls proxyconnect auth ui err");
								break;
							}
							if (phone.asyncneedproxyauthui == 3) {
								core.log(3,
										"WARNING,tls proxyconnect auth done");
								break;
							}
							if (phone.asyncneedproxyauthui == 4) {
								core.log(3,
										"WARNING,tls proxyconnect auth canceled");
								break;
							}
						}
					}
					if ((core.proxyPassword.length() < 1) || (core.proxyUsername.length() < 1)) {
						core.log(3,
								"WARNING,tls" + " proxyconnect auth done but no result");
						break;
					}
					// The challenge line runs from just after the newline to the next carriage
					// return at least 10 characters further on.
					authentication = text.substring(offset + 1, text.indexOf(13, offset + 10)).trim();
					String authResult = "";
					// Digest is chosen when the challenge mentions "digest" anywhere, ignoring
					// case; anything else gets basic authorization.
					if (authentication.toLowerCase(AppSettings.locale).indexOf("digest") >= 0) {
						authResult = core.digestAuthorization(authentication, "", 
								"CONNECT", core.proxyUsername, core.proxyPassword);
					} else {
						authResult = core.basicAuthorization(authentication, core.proxyUsername, core.proxyPassword);
					}
					if (authResult.length() <= 0) {
						core.log(3,
								"WARNING,tls" + " proxyconnect auth alg ret null");
						break;
					}
					request = "";
					request += "CONNECT " + target + " HTTP/1.0\r\n";
					request += authResult + "\r\n";
					request += "User-agent: httpswebphone" + "\r\n";
					request += "\r\n";
					// The socket is closed first so that sendAndReceive opens a fresh connection
					// for the authenticated CONNECT.
					closeConnection();
					text = sendAndReceive(proxyAddress, proxyPort, request, timeout);
					okPos = text.indexOf("HTTP/1.0 200");
					if ((okPos < 0) || (okPos > 5))
						okPos = text.indexOf("HTTP/1.1 200");
					if ((okPos < 0) || (okPos > 5))
						okPos = text.indexOf("HTTP/1.0 202");
					if ((okPos < 0) || (okPos > 5))
						okPos = text.indexOf("HTTP/1.1 202");
					if ((okPos < 0) || (okPos > 5))
						okPos = text.indexOf("HTTP/1.0 200");
					if ((okPos >= 0) && (okPos <= 5)) {
						// authentication succeed
						core.proxyAuthorization = authResult; // update for target
						if (core.proxyState > 10) 
							core.proxyState = 10;
						ok = true;
						core.log(3,
								"WARNING,tls"
										+ " proxyconnect connect capability succeeed with auth");
						break;
					}
					core.log(3,
							"WARNING,tls" + " proxyconnect auth failed " + AppSettings.intToString(attempt));
					authFailed = true;
				}
			}
			// After 3 rejected rounds, a missing challenge or missing credentials, the socket is
			// closed so the caller's next attempt starts clean.
			if (ok == false) {
				// cannot connect
				closeConnection();
				core.log(3,
						"WARNING,tls" + " proxyconnect connect not connected");
				return false;
			}
			core.log(3, "EVENT,tls" + " proxyconnect connect succeed");
			return true;
		} catch (Throwable t0) {
			core.logError(3, "TCPProxyConnectDetect", t0);
			closeConnection();
		}
		return false;
	}

	// tls method
	boolean connect() {
		// Passes no proxy and no host, so initTlsSocket uses host and port; below policy 4 the
		// socket stays unconnected for connectLoop to connect.
		return initTlsSocket(null, "", 0);
	}

	boolean connectVia(Proxy proxy) {
		// With Proxy.NO_PROXY this behaves like connect(); any other Proxy routes a plain socket
		// through it before TLS is layered on.
		return initTlsSocket(proxy, "", 0);
	}

	boolean connectTo(String connhost, int connport) {
		// Only the policy-4 path connects inside initTlsSocket to the given host; otherwise
		// connectLoop connects the socket to its own target.
		return initTlsSocket(null, connhost, connport);
	}

	/**
	 * Builds an SSLSocketFactory, then either wraps an already connected plain socket (policy 4 or
	 * above, or a real proxy) or creates an unconnected SSL socket, and applies socket options.
	 * Returns false on any exception; stage is logged with the error to show the failing step. A
	 * true result does not mean the socket is connected.
	 */
	boolean initTlsSocket(Proxy proxy, String connhost, int connport) {
		int stage = 0;
		try {
			stage = 1;
			// Any previous socket is closed and dropped first, so a failure later leaves socket
			// null or half built.
			if (socket != null) {
				try {
					socket.close();
				} catch (Throwable t0) {
				}
			}
			socket = null;
			socketFactory = null;
			stage = 2;
			// IPv6 literals in brackets are stripped so InetSocketAddress gets the bare address.
			if ((connhost != null) && (connhost.length() > 1) 
					&& (connhost.charAt(0) == '['))
				connhost = core.stripEnclosing(connhost, "[", "]");
			// An empty host or non-positive port falls back to the stored host and port as a pair.
			if ((connhost.length() < 1) || (connport < 1)) {
				stage = 3;
				connhost = host;
				connport = port;
			}
			if (core.traceLevel >= 5) {
				core.log(5,
						"EVENT, TLS connect to " 
						+ core.hostPort(connhost, connport) + " " + domainName);
			}
			int verifyMode = 4;
			stage = 5;
			KeyStore ks = null;
			KeyManager[] keyManagers = null;
			// A configured client certificate is loaded into a KeyStore, using the platform
			// default type or pkcs12 if that is empty, and turned into key managers. keyManagers
			// is only set after every step succeeds, so any failure continues without client
			// authentication.
			if ((core.tlsClientCertFile.length() > 0)) {
				stage = 410;
				try {
					stage = 411;
					if ((core.tlsClientCertType.length() < 1)) {
						stage = 4111;
						core.tlsClientCertType = KeyStore.getDefaultType();
						if (core.tlsClientCertType.length() < 1)
							core.tlsClientCertType = "pkcs12";
					}
					stage = 4112;
					ks = KeyStore.getInstance(core.tlsClientCertType);
					stage = 412;
					ks.load(new FileInputStream(core.tlsClientCertFile), core.tlsClientCertPass.toCharArray());
					stage = 413;
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					stage = 414;
					kmf.init(ks, core.tlsClientCertPass.toCharArray());
					stage = 415;
					keyManagers = kmf.getKeyManagers();
				} catch (Throwable t) {
					core.logError(5, "Cannot load specified TLS client certificate (" + AppSettings.intToString(stage) + ")", t);
					socketFactory = null;
				}
			}
			stage = 416;
			// A context prepared by core takes precedence; below policy 2 its trust handling is
			// renewed before the factory is taken.
			if (core.sslContext != null) {
				try {
					if (core.tlsPolicy < 2) {
						core.renewTrustHandling();
					}
					stage = 417;
					socketFactory = core.sslContext.getSocketFactory();
				} catch (Throwable t) {
					core.logError(5, "SSLInstallTrustedCert0", t);
					socketFactory = null;
				}
			}
			stage = 418;
			// Without a prepared context, and only below policy 3, a context is built here with
			// the platform's default trust.
			if ((socketFactory == null) && (core.tlsPolicy < 3)) {
				stage = 419;
				// null selects the platform's default trust managers,
				// which validate certificate chains
				TrustManager[] trustManagers = null;
				try {
					core.renewTrustHandling();
					stage = 420;
					try {
						// Install the default trust managers
						if (lastTlsProtocol.length() > 0) {
							tlsProtocol = lastTlsProtocol;
						} else if (core.tlsVersion.length() > 0) {
							tlsProtocol = core.tlsVersion;
						} else if (tlsProtocol.length() < 1) {
							tlsProtocol = "TLS";
						}
						SSLContext sslc = SSLContext.getInstance(tlsProtocol);
						sslc.init(keyManagers, trustManagers, new java.security.SecureRandom());
						socketFactory = sslc.getSocketFactory();
					} catch (Throwable t) {
						core.logError(5, "SSLInstallTrustedCert1", t);
						socketFactory = null;
					}
					// The retry switches between "TLSv1.2" and "TLS": a failed "TLSv1.2" falls
					// back to "TLS", anything else to "TLSv1.2".
					if ((socketFactory == null) 
							&& ((core.tlsPolicy < 3) || (core.tlsVersion.length() < 1))) {
						try {
							// Install the default trust managers
							if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
								tlsProtocol = "TLS";
							} else {
								tlsProtocol = "TLSv1.2";
							}
							SSLContext sslc = SSLContext.getInstance(tlsProtocol);
							sslc.init(keyManagers, trustManagers, null);
							socketFactory = sslc.getSocketFactory();
						} catch (Throwable t) {
							core.logError(5, "SSLInstallTrustedCert1b", t);
							socketFactory = null;
						}
					}
				} catch (Throwable t) {
					core.logError(5, "SSLInstallTrustedCert2", t);
				}
			}
			stage = 10;
			// Second round for a configured TLS version below policy 3, using the same protocol
			// order and toggle; client keys are dropped only in the last try.
			if (socketFactory == null) {
				if ((core.tlsVersion.length() > 0) && (core.tlsPolicy < 3)) {
					try {
						if (lastTlsProtocol.length() > 0) {
							tlsProtocol = lastTlsProtocol;
						} else if (core.tlsVersion.length() > 0) {
							tlsProtocol = core.tlsVersion;
						} else if (tlsProtocol.length() < 1) {
							tlsProtocol = "TLS";
						}
						SSLContext sslc = SSLContext.getInstance(tlsProtocol);
						sslc.init(keyManagers, 
								null,
								new java.security.SecureRandom());
						socketFactory = sslc.getSocketFactory();
					} catch (Throwable t) {
						socketFactory = null;
						core.logError(5, "SSLInstallTrustedCert2x1", t);
					}
					if (socketFactory == null) {
						try {
							if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
								tlsProtocol = "TLS";
							} else {
								tlsProtocol = "TLSv1.2";
							}
							SSLContext sslc = SSLContext.getInstance(tlsProtocol);
							sslc.init(keyManagers, 
								null, null);
							socketFactory = sslc.getSocketFactory();
						} catch (Throwable t) {
							socketFactory = null;
							core.logError(5, "SSLInstallTrustedCert2x2", t);
						}
					}
					// As a last attempt with client keys present, a plain "TLS" context without
					// them is tried, in case the key material made init fail.
					if ((socketFactory == null) && (keyManagers != null) && (core.tlsPolicy < 3)) {
						try {
							SSLContext sslc = SSLContext.getInstance("TLS");
							sslc.init(null, null, null);
							socketFactory = sslc.getSocketFactory();
						} catch (Throwable t) {
							socketFactory = null;
							core.logError(5, "SSLInstallTrustedCert2x3", t);
						}
					}
				}
				// Whatever failed above, the platform default factory is used, so socket creation
				// always has a factory.
				if (socketFactory == null) {
					socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}
			}
			// create socket
			stage = 11;
			Socket s = null;
			// Domain validation (policy 4 or above) or a real proxy needs a plain socket connected
			// first, then wrapped; createSocket's host argument becomes the TLS peer name, and
			// true closes the plain socket with the TLS one.
			if ((core.tlsPolicy >= 4) 
					|| (proxy != null) && (proxy != Proxy.NO_PROXY)) {
				stage = 1112;
				String useconnhost = connhost;
				int useconnport = connport;
				if ((proxy != null) && (proxy != Proxy.NO_PROXY)) {
					core.log(5,
							"EVENT, TLS using proxy for " 
							+ core.hostPort(connhost, connport));
					stage = 1113;
					s = new Socket(proxy);
					// the TLS peer behind the proxy stays the destination
				} else {
					core.log(5,
							"EVENT, TLS using domain validation for " 
							+ core.hostPort(connhost, connport) + " (" + domainName + ")");
					s = new Socket();
					// For an IP target, domainName is used as peer name when known; if that is
					// still an unresolvable IP, core's fallback host for port 443 is tried, and if
					// that too is an IP, the configured IP is kept.
					if (core.isIpAddress(useconnhost)) {
						String configuredhost = useconnhost;
						if (domainName.length() > 0) {
							useconnhost = domainName;
						}
						if (core.isIpAddress(useconnhost)) {
							if (!core.isResolvable(useconnhost)) {
								// fallback to fixed server for domain
								// resolution
								useconnhost = core.fallbackServerHost(443);
								if (core.isIpAddress(useconnhost)) {
									useconnhost = configuredhost;
								}
							}
						}
					}
				}
				// Connect timeout is drawn at random between 6000 and 25000 ms.
				s.connect(new InetSocketAddress(connhost, connport),
						core.randomInt(6000, 25000));
				socket = (SSLSocket) socketFactory.createSocket(s, useconnhost, useconnport, true);
			} else {
				stage = 1111;
				// no handshake now
				socket = (SSLSocket) socketFactory.createSocket();
			}
			// At policy 4 or above, HTTPS endpoint identification is switched on through
			// reflection, so the handshake checks the certificate against the peer name. Any
			// failure closes both sockets and returns false, which connectLoop treats as fatal at
			// this policy.
			if ((core.tlsPolicy >= 4)) {
				try {
					core.log(5, "EVENT, domain validation init");
					stage = 3410;
					Class clSSLParameters = Class.forName("javax.net.ssl.SSLParameters");
					stage = 3411;
					Object sslParams = clSSLParameters.newInstance();
					stage = 3412;
					Class[] algorithmTypes = { new String().getClass() };
					stage = 3413;
					Method setEndpointIdentificationAlgorithm = clSSLParameters.getDeclaredMethod("setEndpointIdentificationAlgorithm", algorithmTypes);
					stage = 3414;
					Object[] algorithmArgs = { "HTTPS" };
					stage = 3415;
					setEndpointIdentificationAlgorithm.invoke(sslParams, algorithmArgs);
					stage = 3416;
					Class clSSLSocket = Class.forName("javax.net.ssl.SSLSocket");
					stage = 3417;
					Class[] parametersTypes = { clSSLParameters };
					stage = 3418;
					Method setSSLParameters = clSSLSocket.getDeclaredMethod("setSSLParameters", parametersTypes);
					stage = 3419;
					Object[] parametersArgs = { sslParams };
					stage = 3420;
					setSSLParameters.invoke(socket, parametersArgs);
					stage = 3421;
					core.log(5, "EVENT, domain validation successfully set");
				} catch (Throwable t) {
					stage = 3427;
					core.logError(3, "tlssetdomainverify (" + AppSettings.intToString(stage) + ")", t);
					stage = 3428;
					try {
						socket.close();
					} catch (Throwable tt) {
					}
					try {
						if (s != null) s.close();
					} catch (Throwable tt) {
					}
					return false;
				}
			} 
			// Options are best effort: a failure here is logged and the socket is still used.
			try {
				stage = 51141;
				socket.setUseClientMode(true);
				stage = 51142;
				socket.setNeedClientAuth(false);
				stage = 51143;
				socket.setWantClientAuth(false);
				stage = 51144;
				socket.setEnableSessionCreation(true);
				stage = 51145;
				if (core.transport >= 3) {
					stage = 51146;
					if (!core.sampleTrafficClass || core.randomInt(0, 100) > 15) {
						socket.setTrafficClass(0x10); //low delay
					}
				} else if (core.trafficClass == 1){
					socket.setTrafficClass(0x04); //high throughput
				} else if (core.trafficClass > 1){
					socket.setTrafficClass(core.trafficClass); 
				}
				stage = 51147;
				socket.setPerformancePreferences(1, 5, 1);
				stage = 51148;
				if (core.disableNagle != 0) {
					stage = 51149;
					socket.setTcpNoDelay(true);
				}
				stage = 51150;
				socket.setSoTimeout(60000);
				stage = 51151;
				if (core.bufferSize(false, 1, 1) > 0) {
					socket.setReceiveBufferSize(core.bufferSize(false, 1, 1));
					socket.setSendBufferSize(core.bufferSize(true, 1, 1));
				}
				stage = 51153;
			} catch (Throwable tt) {
				core.logError(3, "tlssetparams (" + AppSettings.intToString(stage) + ")", tt);
			}
			stage = 51190;
			// Only pre-connected sockets shake hands here; unconnected ones do so on first use,
			// for example when connectLoop calls getSession.
			if (socket.isConnected()) {
				stage = 51191;
				socket.startHandshake();
				stage = 51192;
			}
			stage = 12;
			addrType = core.addressType(connhost, addrType);
		} catch (Throwable t0) {
			core.logError(3, 
					"InitTLSSocket (" + AppSettings.intToString(stage) + ")", t0);
			return false;
		}
		return true;
	}

	public int connectWithDefaults(String connhost, int connport,
			int flags) {
		if ((domainName.length() < 1) && (core.isDomainName(connhost))) {
			domainName = connhost;
		}
		return this.connectLoop(connhost, connport, flags, 0);
	}

	public int connectWithDomain(String connhost, int connport,
			int flags, String domainname) {
		if ((domainname.length() > 0)) {
			domainName = domainname;
		} else if ((domainName.length() < 1) && (core.isDomainName(connhost))) {
			domainName = connhost;
		}
		return this.connectLoop(connhost, connport, flags, 0);
	}

	/**
	 * Runs up to 30 attempts, since temp goes from 0 to 58 in steps of 2, to connect to
	 * connhost:connport or a fallback. Returns the local port (above 0) on success and -1 when
	 * attempts run out or a TLS policy check fails. Each attempt picks an init variant from retry
	 * and proxy settings, connects if needed, validates the session, optionally runs a proxy
	 * CONNECT and may re-register.
	 */
	public int connectLoop(String connhost, int connport,
			int flags, int newlocalport) {
		int retry = 0;
		int maxtries = 100;
		// disconnect clears initialized, so isReady and sendPacket report not connected for the
		// whole loop.
		this.disconnect();//close any previous connection
		// On transports 4 and 5, a configured proxyCallPort replaces the requested port.
		if ((core.proxyCallPort > 0) 
				&& ((core.transport == 4) || (core.transport == 5))) {
			connport = core.proxyCallPort; //force proxy call port
		}
		if (core.firstConnectTime == 0) {
			core.firstConnectTime = AppSettings.now();
		}
		int use0 = 0;
		if ((domainName.length() < 1) && (core.isDomainName(connhost))) {
			domainName = connhost;
		}
		if ((connhost != null) && (connhost.length() > 1) 
			&& (connhost.charAt(0) == '['))
			connhost = core.stripEnclosing(connhost, "[", "]");
		// Target fallback chain: arguments, then current host and port, then lastHost and
		// lastPort. For example, ("", 0) with empty host and lastHost x on 5061 connects to
		// x:5061.
		if (connport < 1) {
			connport = port;
		}
		if (connhost.length() < 1) {
			connhost = host;
		}
		if (connport < 1) {
			connport = lastPort;
		}
		if (connhost.length() < 1) {
			connhost = lastHost;
		}
		host = connhost;
		port = connport;
		if (wroteData == false) {
			if (initialized) {
				String newip = core.alternativeIp(connhost);
				if (newip.length() > 0) {
					core.log(3,
							"EVENT,change connect ip from " + connhost + " to " + newip);
					connhost = newip;
				}
			}
		}
		if (lastPort < 9) {
			lastHost = connhost;
			lastPort = connport;
		}
		// Per-connection state is reset: keys unknown, key packet due again, errorState 0 so the
		// run loop stops demanding a reconnect.
		connectFlags = use0;
		reconnectPort = 0;
		xorKey = 0;
		recvKey = 0; //unknown yet
		firstSend = true;
		errorState = 0; //back to normal
		String hostToTry = host;
		int portToTry = port;
		int step = 101;
		// Transport 5 first aims at the proxy from core, falling back to host and port if none is
		// found.
		if (core.transport == 5) { //proxy
			step = 102;
			hostToTry = core.proxyHost(core.defaultProxyHost, host);
			portToTry = core.proxyPort(core.defaultProxyPort, host);
			if ((portToTry < 1) || (hostToTry.length() < 1)) {
				hostToTry = host;
				portToTry = port;
			}
		}
		step = 103;
		int useflags = 0;
		for (int temp = use0; temp < use0 + 60; temp += 2) {
			try {
				step = 104;
				retry++;
				if (stopped) {
					// thread not running
					break;
				}
				// Before anything was ever written, even retries from 2 on swap in core's
				// alternative IP for the target, if there is one.
				if ((wroteData == false) && (retry > 1)
						&& (retry % 2 == 0)) {
					String newip = core.alternativeIp(hostToTry);
					if (newip.length() > 0) {
						hostToTry = newip;
					}
				}
				// Until some protocol has succeeded, every third retry toggles between "TLSv1.2"
				// and "TLS", unless policy 3 or above with a fixed version forbids it.
				if ((lastTlsProtocol.length() < 1) && (retry > 1)
						&& (retry % 3 == 0)
						&& ((core.tlsPolicy < 3) || (core.tlsVersion.length() < 1))) {
					if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
						tlsProtocol = "TLS";
					} else {
						tlsProtocol = "TLSv1.2";
					}
				}
				// On the third retry, transport 5 switches to direct transport 4 in the shared
				// core setting, so later connections also skip the proxy.
				if ((core.transport == 5) && (retry == 3)) {
					step = 105;
					core.log(3,
							"EVENT,tls" + " proxy switch to direct tls");
					core.transport = 4; //next
					hostToTry = host;//for proxy
					portToTry = port;//
				}
				step = 106;
				closeConnection();//close previous connection
				// Ports below 7 are taken as unset and replaced by 5061.
				if (portToTry < 7) {
					if (core.traceLevel >= 5) {
						core.log(5,
								"EVENT,auto set tls port to 5061");
					}
					portToTry = 5061;
				}
				if (core.traceLevel >= 5) {
					core.log(3,
							"EVENT,tls connecting to " 
							+ core.hostPort(hostToTry, portToTry) + " " 
							+ domainName + " from " + AppSettings.intToString(use0) 
							+ " (retry: " + AppSettings.intToString(retry)
							+ ", allowmultiple: " + AppSettings.intToString(core.allowMultiple) + ")");
				}
				step = 107;
				lastTryMode = -1;
				boolean result = false;
				// A pinned connectMode bypasses the schedule below; useflags only tags the path in
				// logs.
				if (connectMode == 0) {
					useflags = 51;
					result = connectVia(Proxy.NO_PROXY);
				} else if (connectMode == 1) {
					useflags = 52;
					result = connect();
				} else if (connectMode == 2) {
					useflags = 53;
					result = connectTo(hostToTry, portToTry);
				} else if ((core.transport == 5) && (retry % 2 == 0)) { //http proxy
					useflags = 1;
					result = connectVia(Proxy.NO_PROXY);
					lastTryMode = 0;
				} else if (use0 > 0) {
					if ((core.proxyPreferred == false) && (retry < 2)) {
						useflags = 2;
						result = connectVia(Proxy.NO_PROXY);
						lastTryMode = 0;
					} else if (retry == 3) {
						useflags = 3;
						result = connectVia(Proxy.NO_PROXY);
						lastTryMode = 0;
					} else if ((retry >= 5) && (retry <= 10) 
							|| (retry >= 13)) { 
						if ((retry > 13) && (retry < 16)) {
							useflags = 5;
							result = connectTo(hostToTry, portToTry);
							lastTryMode = 2;
						} else if ((retry > 30) 
								&& (retry % 7 == 0)) {
							useflags = 27;
							result = connectTo(hostToTry, portToTry);
							lastTryMode = 2;
						} else if ((retry > 20) 
								&& (retry % 5 == 0)) {
							useflags = 25;
							result = connectVia(Proxy.NO_PROXY);
							lastTryMode = 0;
						} else if ((retry > 20) 
								&& (retry % 4 == 0)) { 
							useflags = 26;
							result = connect();
							lastTryMode = 1;
						} else {
							useflags = 6;
							result = connect();
							lastTryMode = 1;
						}
					} else {
						useflags = 4;
						result = connectTo(hostToTry, portToTry);
						lastTryMode = 2;
					}
				} else if (!core.httpProxyOnly 
						&& (core.httpProxyAddress.length() <= 0) 
						&& (core.systemProxy == null)) {
					// no proxy configured: schedule according connect policy
					if ((core.proxyPreferred == false) && (retry < 2)) {
						useflags = 14;
						result = connectVia(Proxy.NO_PROXY);
						lastTryMode = 0;
					} else if (retry == 3) {
						useflags = 15;
						result = connectVia(Proxy.NO_PROXY);
						lastTryMode = 0;
					} else if ((retry >= 5) && (retry <= 10) 
							|| (retry >= 13)) { 
						if ((retry > 14) && (retry < 17)) {
							useflags = 17;
							result = connectTo(hostToTry, portToTry);
							lastTryMode = 2;
						} else if ((retry > 30) 
								&& (retry % 7 == 0)) { 
							useflags = 41;
							result = connectTo(hostToTry, portToTry);
							lastTryMode = 2;
						} else if ((retry > 20) 
								&& (retry % 5 == 0)) { 
							useflags = 21;
							result = connectVia(Proxy.NO_PROXY);
							lastTryMode = 0;
						} else if ((retry > 20) 
								&& (retry % 3 == 0)) { 
							useflags = 20;
							result = connect();
							lastTryMode = 1;
						} else {
							useflags = 18;
							result = connectTo(hostToTry, portToTry);
							lastTryMode = 2;
						}
					} else {
						useflags = 16;
						result = connect();
						lastTryMode = 1;
					}
				} else if (retry < 2) {
					// proxy configured
					if (core.systemProxy != null) {
						useflags = 7;
						result = connectVia(core.systemProxy);
					} else if (core.httpProxyAddress.length() > 0) {
						useflags = 8;
						result = connect();
						lastTryMode = 1;
					} else {
						// No usable proxy: socket stays null after closeConnection, so this
						// attempt is skipped.
						useflags = 9;
						result = false;
					}
				} else if (retry == 3) {
					useflags = 10;
					result = connectVia(Proxy.NO_PROXY);
					lastTryMode = 0;
				} else if ((retry >= 5) && (retry <= 10) 
						|| (retry >= 13)) { 
					if ((retry > 13) && (retry < 16)) {
						useflags = 12;
						result = connectTo(hostToTry, portToTry);
						lastTryMode = 2;
					} else if ((retry > 25) 
							&& (retry % 5 == 0)) { 
						useflags = 30;
						result = connectTo(hostToTry, portToTry);
						lastTryMode = 2;
					} else if ((retry > 20) 
							&& (retry % 5 == 0)) { 
						useflags = 23;
						result = connectVia(Proxy.NO_PROXY);
						lastTryMode = 0;
					} else if ((retry > 20) 
							&& (retry % 4 == 0)) { 
						useflags = 24;
						result = connect();
						lastTryMode = 1;
					} else {
						useflags = 13;
						result = connectTo(hostToTry, portToTry);
						lastTryMode = 2;
					}
				} else {
					useflags = 11;
					result = connect();
					lastTryMode = 1;
				}
				// now check if successful
				step = 108;
				// A null socket means init failed early; the next attempt starts at once, without
				// the backoff in the catch block.
				if (socket == null) {
					continue; // try again or exit
				}
				// At policy 4 or above a failed init is final: the host is marked failed and the
				// loop gives up instead of retrying.
				if ((result == false) && (core.tlsPolicy >= 4)) {
					core.log(1, "ERROR,tls" + 
							" failed to init with domain validation to " 
							+ core.hostPort(hostToTry, portToTry) + 
							" (" + AppSettings.intToString(connectMode)
							+ " " + AppSettings.intToString(useflags) + ")");
					localPort = -1;
					core.markHostFailed(hostToTry);
					return -1;
				}
				// A socket already connected by initTlsSocket needs no connect, even if init
				// reported failure.
				if (socket.isConnected()) {
					if (result == false) {
						core.log(4,
							"EVENT,tls" + " socket connected with noinit to " 
							+ core.hostPort(hostToTry, portToTry) 
							+ " (" + AppSettings.intToString(connectMode) + ")");
					}
				} else { //need init anyway
					// An unconnected socket at policy 4 or above would skip the peer-name check,
					// so it is refused.
					if (core.tlsPolicy >= 4) {
						core.log(1, "ERROR,tls" + 
								" failed to connect with domain validation to " 
								+ core.hostPort(hostToTry, portToTry) + 
								" (" + AppSettings.intToString(connectMode)
								+ " " + AppSettings.intToString(useflags) + ")");
						localPort = -1;
						core.markHostFailed(hostToTry);
						return -1;
					}
					step = 109;
					// 12000 ms normally, 4500 ms when core asks for short timeouts and this target
					// was not reachable before.
					int connectTimeout = 12000;
					if (core.useShortConnectTimeout() && !core.wasHostReachable(core.hostPort(hostToTry, portToTry))) {
						connectTimeout = 4500;
					}
					core.log(4,
							"EVENT,tls socket connecting to " + core.hostPort(hostToTry, portToTry)
									+ " " + AppSettings.boolToString(result) + " " + AppSettings.intToString(connectTimeout) + "...");
					socket.connect(new InetSocketAddress(hostToTry, portToTry), 
						connectTimeout);
					step = 110;
					if (socket.isConnected() == false) {
						core.log(5, "WARNING,tls" + " failed to connect to "
										+ core.hostPort(hostToTry, portToTry) + " ("
										+ AppSettings.intToString(connectMode) + " " + AppSettings.intToString(useflags) + ")");
						core.closeAll();
						continue; // try later
					}
				}
				step = 104520;
				core.log(4,
						"EVENT,tls" + " socket connected to "
								+ core.hostPort(hostToTry, portToTry) + " (proxy: "
								+ AppSettings.intToString(useflags) 
								+ " " + AppSettings.intToString(connectMode) + " " + AppSettings.intToString(lastTryMode)
								+ " " + AppSettings.intToString(core.transport) + ")");
				// Above policy 1, getSession runs the handshake if it has not happened; an invalid
				// session closes the socket, marks the host failed and returns -1.
				if (core.tlsPolicy > 1) {
					step = 104521;
					SSLSession session = socket.getSession();
					step = 104522;
					if (session.isValid()) {
						core.log(4,
								"EVENT,tls session is secured");
					} else {
						// FATAL error
						if (core.tlsPolicy >= 2) {
							core.log(2, "ERROR,TLS session securing failed");
							step = 104523;
							localPort = -1;
							socket.close();
							core.markHostFailed(hostToTry);
							return -1;
						}
						core.log(4,
								"WARNING,TLS session securing failed");
					}
				}
				step = 115581;
				step = 111;
				input = socket.getInputStream();
				step = 1111;
				output = socket.getOutputStream();
				step = 112;
				// Transport 5 then sends HTTP CONNECT over the socket just opened; a failure marks
				// the host and moves to the next attempt.
				if (core.transport == 5) { //proxy
					step = 113;
					if (connectViaProxy() == false) {
						//send should do reconnection
						core.markHostFailed(hostToTry);
						continue;
					}
					if (socket == null) {
						// failed to connect to proxy..
						core.markHostFailed(hostToTry);
						continue;
					}
				}
				if (input == null || output == null) {
					core.markHostFailed(hostToTry);
					continue;
				}
				step = 114;
				// A non-positive local port is replaced by 8888 so that isReady and sendPacket
				// still see the connection as up.
				localPort = socket.getLocalPort();
				if (localPort < 1) {
					localPort = 8888;
				}
				addrType = core.addressType(connhost, addrType);
				xorKey = 0;
				recvKey = 0; //unknown yet
				// Remembering the working protocol stops the toggling above and makes
				// initTlsSocket try it first next time.
				if (tlsProtocol.length() > 0) {
					lastTlsProtocol = tlsProtocol;
				}//make it same for reconnect
				firstSend = true;
				this.initialized = true;
				reconnectPort = 0;
				step = 11435;
				// A successful scheduled variant pins connectMode, so later reconnects reuse it.
				if (lastTryMode >= 0) {
					connectMode = lastTryMode;
				}
				step = 11436;
				// After a failed attempt, a reconnect re-registers when enabled, more than 6000 ms
				// after the last register, while registered and with no active call.
				if (reconnectFlag == true) {
					if ((callManager != null) 
						&& (core.reregisterOnReconnect) 
						&& (AppSettings.now() - core.lastRegisterTime) > 6000) {
						if ((core.isRegistered()) 
								&& (callManager.registered)
								&& (core.activeCalls < 1)) {
							step = 11437;
							callManager.register(callManager.regExpires);
						}
					}
				}
				reconnectFlag = false;
				step = 115;
				if (core.traceLevel >= 5) {
					core.log(5, "EVENT,tls" + " connected and initialized ok");
				}
				return localPort; // no error
			} catch (Throwable t0) {
				core.logError(3,
				        "tls init (proxy: " + AppSettings.intToString(useflags) + " " 
	                    + AppSettings.intToString(connectMode) + " " 
	                    + AppSettings.intToString(lastTryMode) + " " + AppSettings.intToString(core.transport) 
	                    + " oop: " + AppSettings.intToString(step) + " rtry: " + AppSettings.intToString(retry) + ")", t0);
				core.markHostFailed(hostToTry);
				reconnectFlag = true;
				try {
					// not connected
					step = 116;
					if (stopped)
						break;
					if ((retry < 2) || (retry % 5 == 0)) {
						core.closeAll();
					}// close any hanged-up connection
					if (retry > 30) {
						sleep(1 * 12000);
					} else if (retry > 15) {
						AppSettings.sleep(retry * 100);
					} else if (retry > 7) {
						sleep(0, 1);
					} // sleep limits
				} catch (Throwable t0c) {
					core.logError(3,
					        "tls init sleep (" + AppSettings.intToString(step) + ")",
					        t0c);
				}
			} // try catch
		}
		// All attempts used without success.
		core.log(1,
				"ERROR,tls cannot connect to "
						+ core.hostPort(connhost, connport) + " from " + AppSettings.intToString(use0));
		reconnectPort = 0;
		return -1;
	}

	/**
	 * Converts the text to bytes and sends them through sendPacket; success sets sentData, and
	 * failure moves core.sendFailState from 1 to 2.
	 */
	public boolean sendString(String remote, int remotePort,
			String data, CallSession session, boolean registerFlag) {
		try {
			if ((core.proxyCallPort > 0) 
					&& ((core.transport == 4) || (core.transport == 5))) {
				remotePort = core.proxyCallPort; //force proxy call port
			}
			byte[] stringBytes;
			if (registerFlag) {
				stringBytes = AppSettings.toBytes(data);
			} else {
				stringBytes = AppSettings.toBytes(data);
			}
			boolean sent = sendPacket(remote, remotePort, stringBytes, stringBytes.length, session, registerFlag);
			if (sent == false) {
				if (core.traceLevel > 4)
					core.log(5, "WARNING,tls" + " send failed");
			}
			if (sent == true) {
				this.sentData = true;
			} else if (core.sendFailState == 1) {
				core.sendFailState = 2;
			}
			return sent;
		} catch (Throwable t0) {
			core.logError(3, "tls send string", t0);
		}
		return false;
	}

	/**
	 * currentSession always follows the latest session. rtpSession is only replaced when unset or
	 * when the new session is between CONNECTED and FINISHED, so media for an ongoing call is not
	 * redirected by a session that is still setting up.
	 */
	void setSession(CallSession session) {
		if (session == null)
			return;
		if (currentSession != session) {
			currentSession = session;
		}
		if ((rtpSession == null) 
				|| ((rtpSession != session) 
						&& ((session.state >= CallSession.CONNECTED) 
						&& (session.state < CallSession.FINISHED)))) { //if RTP
			rtpSession = session;
		}
	}

	/**
	 * Copies the packet into a new array with 256 spare bytes, so the caller's array is untouched
	 * by the in-place masking in sendPacket, then starts the thread. A second call makes start
	 * throw, which is caught and returns false.
	 */
	public boolean startSendThread(String remote, int remotePort, 
		byte[] data, int length, CallSession session, 
		boolean registerFlag, int flags, String domainname) {
		try {
			this.pendingRemote = remote;
			this.pendingRemotePort = remotePort;
			this.pendingDomain = domainname;
			if (length > 0) {
				pendingPacket = new byte[length + 256];
				System.arraycopy(data, 0, pendingPacket, 0, length);
				pendingLength = length;
			}
			pendingSession = session;
			pendingRegisterFlag = registerFlag;
			pendingFlags = flags;
			start();
			return true;
		} catch (Throwable t0) {
			core.logError(2, "tls InitStartAndSend", t0);
		}
		return false;
	}

	/**
	 * Connects to the pending destination and sends the pending packet, if any.
	 * core.connectFailScore rises by 1 on any failure, falls by 1 for a connect without data and
	 * by 3 for connect plus send.
	 */
	boolean threadedInit() {
		try {
			if (stopped)
				return false;
			if (core.traceLevel > 5) 
				core.log(5,
						"EVENT, tls init from thread");
			// Returns false only when both the pending port and host are missing; either one alone
			// lets connectLoop fill the other.
			if ((this.pendingRemotePort <= 0) 
				&& (this.pendingRemote.length() <= 0))
				return false;
			if (connectWithDomain(this.pendingRemote, 
				this.pendingRemotePort, this.pendingFlags,
				this.pendingDomain) <= 0) {
				core.connectFailScore++;
				return false;
			}
			if (stopped)
				return false;
			if (pendingLength < 1) {
				core.connectFailScore--;
				return true;
			}
			// threaded send 
			if (sendPacket(this.pendingRemote, this.pendingRemotePort, 
					this.pendingPacket, this.pendingLength,
					this.pendingSession, this.pendingRegisterFlag) == false) {
				core.connectFailScore++;
				return false;
			}
			core.connectFailScore -= 3;
			return true;
		} catch (Throwable t0) {
			core.logError(2, "tls CheckThreadedInit", t0);
		}
		return false;
	}

	/**
	 * Ready needs a positive local port, a socket, successful init and a connected socket;
	 * closeConnection alone already makes it false by dropping the socket.
	 */
	public boolean isReady() {
		if ((localPort > 0) 
				&& (socket != null) && (initialized == true)
				&& (socket.isConnected() == true))
			return true;
		return false;
	}

	public boolean sendPacket(String remote, int remotePort, byte[] data,
			int length, CallSession session, boolean registerFlag) {
		int step = 0;
		try {
			step = 1;
			if ((core.proxyCallPort > 0) 
					&& ((core.transport == 4) || (core.transport == 5))) {
				remotePort = core.proxyCallPort; //force proxy call port
			}
			// Packets must be 1 to maxPacketSize bytes, with data and a positive port.
			if ((length < 1) || (length > maxPacketSize) 
					|| (data == null) || (remotePort < 1)) {
				core.log(3,
						"WARNING,invalid tls packet on send");
				return false;
			}
			// blockNetwork of 2 or more drops the packet but reports success, as for a real send.
			if (core.blockNetwork >= 2) {
				if (core.traceLevel >= 5) {
					core.log(5,
						"EVENT,dropp outgoing packet because blocknetwork");
				}
				return true; //simulate send..
			}
			if ((remote != null) 
					&& (remote.length() > 1) && (remote.charAt(0) == '['))
				remote = core.stripEnclosing(remote, "[", "]");
			// No connection yet: the target is stored so the run loop connects there, and false
			// tells the caller nothing was sent.
			if ((localPort < 1) || (this.initialized != true) || (socket == null)) {
				step = 2888; //do need to connect first
				if (core.closing) {
					return false;
				}
				if (lastWarnTime == 0 
						|| ((AppSettings.now() - lastWarnTime) 
						> 5000)) {
					lastWarnTime = AppSettings.now();
					core.log(3,
							"WARNING,tls" + " need first connect from "
									+ core.hostPort(this.host, this.port) + " to "
									+ core.hostPort(remote, remotePort) + 
									" because " + AppSettings.intToString(this.localPort) + 
									" " + AppSettings.boolToString(this.initialized));
				}
				// Non-register sends with a port below 7 get 5061; register sends keep their port.
				if ((remotePort < 7) && (!registerFlag)) {
					remotePort = 5061;
				}
				if (remotePort > 0 && remote != null 
						&& remote.length() > 0) {
					reconnectHost = remote;
					reconnectPort = remotePort;
				}
				pendingLocalPort = localPort;
				return false;
			}
			// Reconnect rule: except on transport 3 or 5, while retryConnects is below 5 and any
			// address is not accepted, a different host or port forces a reconnect. On transport 3
			// a different host does so for non-register sends. For example, connected to a:5061 on
			// transport 4 and sending to b:5061 returns false with reconnectHost b.
			if ((core.transport != 5) && (remotePort > 0) && (remote != null)
					&& (remote.length() > 0)) { //skip for proxy mode..
				if ((retryConnects < 5
						&& ((core.acceptAnyAddress == false) 
						&& ((remotePort != this.port) 
						|| (!remote.equals(this.host)))
						&& (core.transport != 3)))
						|| ((remote.equals(this.host) == false) 
						&& (core.transport == 3 && !registerFlag))) {
					step = 2;
					if (lastWarnTime == 0 
						|| ((AppSettings.now() - lastWarnTime) 
							> 5000)) {
						// retryConnects only grows when the warning is printed, at most once per
						// 5000 ms.
						retryConnects++;
						lastWarnTime = AppSettings.now();
						core.log(3, 
							"WARNING,tls" + " need to connect from "
							+ core.hostPort(this.host, this.port) + " to "
							+ core.hostPort(remote, remotePort)
							+ " old addr: " + remote + ", old port: "
							+ AppSettings.intToString(remotePort));
					}
					reconnectHost = remote;
					reconnectPort = remotePort;
					pendingLocalPort = localPort;
					return false;
				}
				if (core.traceLevel >= 5) {
					if ((core.transport != 3)) {
						if ((!registerFlag)) {
							if ((remotePort != this.port) 
									|| (!remote.equals(this.host))) {
								core.log(5,
									"EVENT,(warn) tls" + " should connect from "
										+ core.hostPort(this.host, this.port) + " to "
										+ core.hostPort(remote, remotePort)
										+ " old addr: " + remote + ", old port: " 
										+ AppSettings.intToString(remotePort) + ", cc: " 
										+ AppSettings.intToString(retryConnects)
										+ " " + AppSettings.boolToString(core.acceptAnyAddress));
							} // addrport
						} // not register 
					}//not tcp
				}//trace
			} //skip if proxy mode..
			step = 3;
			this.setSession(session);
			if (((core.transport == 4) 
					|| (core.transport == 5)) 
					&& (AppSettings.obfuscation >= 1)) {
				if (xorKey < 1) {
					xorKey = core.sendKey;
					core.log(5, "EVENT,sendk0 " + AppSettings.intToString(xorKey));
				}
				if (firstSend) {
					// send first packet..
					firstSend = false;
					byte[] keyPacket = new byte[1024];
					int keyPacketLength = core.buildKeyPacket(keyPacket, 
						core.sendKey, 
							false, false, true);
					core.log(5, "EVENT,tls send first packet " + AppSettings.intToString(keyPacketLength));
					output.write(keyPacket, 0, keyPacketLength);
					wroteData = true;
					output.flush();
					AppSettings.sleep(0);
					AppSettings.sleep(1);
				}
				// The masking changes the caller's array; startSendThread avoids this by passing
				// its own copy.
				for (int i = 0; i < length; i++) {
					data[i] ^= xorKey;
				}
			}
			step = 14;
			output.write(data, 0, length);
			step = 15;
			wroteData = true;
			if (addrType == 0) {
				addrType = core.addressType(remote, addrType);
			}
			if (core.traceLevel > 7)
				core.log(8, "EVENT,tls" + " write " + AppSettings.intToString(length));
		} catch (Throwable t0) {
			// A failed write marks the host failed if nothing was ever sent to this host, and
			// records network-unreachable or, on API level 26 and up under core's conditions, a
			// permission block.
			core.logError(2, "tls send buff (" + AppSettings.intToString(length) + ") to "
					+ core.hostPort(remote, remotePort) + "  " + 
					AppSettings.intToString(step), t0);
			core.lastNetworkErrorTime = AppSettings.now();
			if ((wroteData == false) 
					&& (remote.equalsIgnoreCase(this.host))) {
				core.markHostFailed(this.host);
			}
			if (core.sendFailState == 1)
				core.sendFailState = 2;
			String message = "";
			if ((t0 != null) && (t0.getMessage() != null))
				message = t0.getMessage();
			if (message.contains("etwork is unreachable") 
					|| message.contains("ENETUNREACH")) {
				if (core.networkUnreachable < 1) {
					core.networkUnreachable = 1;
				}
			} else if ((AppSettings.permissionBlocked == false)
					&& AppSettings.apiLevel >= 26
					&& (message.contains("peration not permitte")
					|| message.contains("EPERM"))
					&& (core.networkType() != 2)
					&& (core.networkRestrictionKnown() == false)) {
				AppSettings.permissionBlocked = true;
			} 
			// Unless core is closing, all connections are closed and a reconnect to the current
			// host and port is queued for the run loop.
			try {
				// not connected
				if (core.closing == false) {
					core.log(4, "WARNING, tls" + " need reconnect because cannot send");
					core.closeAll();
					this.reconnectHost = this.host;
					this.reconnectPort = this.port;
					this.pendingLocalPort = core.defaultLocalPort;
				}
			} catch (Throwable t0c) {
				core.logError(2, "tls reconnect", t0c);
			}
			return false;
		}
		return true;
	}

	// main thread function
	public void run() {
		try {
			if (this.stopped)
				return; // this prevented double
			core.registerThread("TTLS");
			byte[] readBuf = new byte[maxPacketSize + 350];
			int reconnectCount = 0;
			int priorityState = 0;
			core.setNormalPriority("tcp333");
			this.threadedInit();
			while (this.stopped == false) {
				try {
					// Reconnect when init never finished, a read error was recorded, sendPacket
					// asked for another host or port, or the socket is missing or not connected.
					if ((this.initialized != true) 
							|| (errorState > 0) 
						|| ((reconnectPort > 0) 
							&& ((reconnectPort != this.port) 
							|| (reconnectHost.equals(this.host) == false)))
						|| (socket == null) 
						|| (socket.isConnected() == false)) {
						String reason = "";
						if ((this.initialized != true)) {
							reason = "not initialized";
						} else if (errorState > 0) {
							reason = "reconnect required " + AppSettings.intToString(errorState);
						} else if ((reconnectPort > 0) 
								&& ((reconnectPort != this.port) 
								|| (reconnectHost.equals(this.host) == false))) {
							reason = "reconnect requested";
						} else if ((socket == null) 
								|| (socket.isConnected() == false)) {
							reason = "no socket";
						} else {
							reason = "unknown reason";
						}
						core.log(4, "WARNING, tls" + 
								" need (re)reconnect to "
								+ core.hostPort(reconnectHost, reconnectPort)
                        		+ " from " + core.hostPort(this.host, this.port) + " (" 
                        		+ AppSettings.intToString(reconnectCount) + ") because " + reason);
						// Back-off is reconnectCount times 100 ms, capped at count 50, so at most
						// 5000 ms; the first attempt waits nothing and the third waits 300 ms.
						// core can reset the count.
						if (core.resetReconnectCount) {
							core.resetReconnectCount = false;
							reconnectCount = 0;
						}
						reconnectCount++;
						if (reconnectCount > 1) {
							if (reconnectCount > 50)
								reconnectCount = 50;
							sleep(reconnectCount * 100);
						}
						if (this.stopped == true)
							break;
						// With no reconnect target recorded, connectLoop falls back to the current
						// host and port.
						if (connectWithDefaults(
								reconnectHost, reconnectPort, 
								connectFlags) < 1) {
							sleep(100);
						}
						continue;
					} else {
						// priorityState: 1 raised during a call, 3 raised for media traffic on
						// transports 3 to 5 when any address is accepted, 2 lowered again once the
						// call ends after data was sent.
						if ((priorityState != 1) && core.isInCall()) {
							priorityState = 1;
							core.setHighPriority("tcp1");
							sentData = false; //reset
						} else if ((priorityState != 3) && core.hasMediaTraffic()
								&& (sentData == true) && core.acceptAnyAddress
								&& ((core.transport == 3) 
								|| (core.transport == 4)
								|| (core.transport == 5))) {
							//http/htttps
							priorityState = 3;
							core.setHighPriority("tcp2");
						} else if ((priorityState == 1) 
							&& (sentData == true) 
							&& (core.isInCall() == false)) {
							priorityState = 2;
							core.setNormalPriority("tcp3");
						}
					}
					// Blocks for up to the 60000 ms socket timeout; a timeout surfaces as
					// SocketTimeoutException below.
					int readLength = this.input.read(
						readBuf, 
						0, 
						maxPacketSize);
					// blocking route here
					if (readLength == -1) {
						// EOF
						errorState = 1; //exit for reconnect
						core.log(4, 
								"EVENT, tls" + " tcp read eof c");
						continue;
					} else if (readLength < 1) {
						this.sleep(0, 1); //very short
						continue;
					}
					this.wroteData = true;
					core.lastReceiveTime = AppSettings.now();
					core.networkUnreachable = 0;
					if ((readLength > maxPacketSize) && (readLength < maxPacketSize + 400)) {
						readLength = maxPacketSize - 20;
					}
					if (readLength > maxPacketSize) {
						this.sleep(0, 1); //very short
						continue; //read again
					}
					this.readTimeouts = 0;
					// First message seen on transport 4 or 5 without a known key: the key is taken
					// from its first byte, plus AppSettings.keyOffset (or 7 when that is at most
					// 1) for message type 3. Our key packet is written back over readBuf, and the
					// message itself is not parsed. For example, a first byte of 72 with type 3
					// and keyOffset 1 gives 79.
					if ((readLength > 6) && (recvKey < 1) && ((core.transport == 4) || (core.transport == 5))
					    && (core.httpMessageType(readBuf, readLength) > 0)) { 
						// not yet known key (plain HTTP)
						if ((core.transport == 4) || (core.transport == 5)) {
							if (core.httpMessageType(readBuf, readLength) == 3) {
								if (AppSettings.keyOffset <= 1) {
									recvKey = (byte) (readBuf[0] + 7);
								} else {
									recvKey = (byte) (readBuf[0] + AppSettings.keyOffset);
								}
							} else {
								recvKey = readBuf[0];
							}
							core.log(5,
									"EVENT,reckk = " + AppSettings.intToString(recvKey));
						}
						// send our own key
						if (xorKey < 1) {
							xorKey = core.sendKey;
							core.log(5, "EVENT,sendk2 " + AppSettings.intToString(xorKey));
						}
						int keyPacketLength = core.buildKeyPacket(readBuf, 
								core.sendKey, 
								false, false, true);
						this.output.write(readBuf, 
							0 /* offset */, keyPacketLength);
						continue;
					} else {
						// With a known key, every received byte is XORed before the keep-alive
						// checks below.
						if ((recvKey > 0) 
								&& ((core.transport == 4)
							|| (core.transport == 5))) {
							for (int i = 0; i < readLength; i++) {
								readBuf[i] ^= recvKey;
							}
						}
						// Three leading zero bytes mark a ping or padding and are ignored.
						if ((readBuf[0] == 0)
								&& (readBuf[1] == 0)
								&& (readBuf[2] == 0)) {
							// ping or padded 
						} else if ((readLength > 6) && (recvKey < 1) && ((core.transport == 4) || (core.transport == 5))
								&& (core.httpMessageType(readBuf, readLength) > 0)) {
							if ((core.transport == 4) || (core.transport == 5)) {
								if (core.httpMessageType(readBuf, readLength) == 3) {
									if (AppSettings.keyOffset <= 1) {
										recvKey = (byte) (readBuf[0] + 7);
									} else {
										recvKey = (byte) (readBuf[0] + AppSettings.keyOffset);
									}
								} else {
									recvKey = readBuf[0];
								}
								core.log(5,
										"EVENT,reckk2 = " + AppSettings.intToString(recvKey));
							}
							// send our own key
							if (xorKey < 1) {
								xorKey = core.sendKey;
								core.log(5, "EVENT,sendk3 " + AppSettings.intToString(xorKey));
							}
							int keyPacketLength = core.buildKeyPacket(readBuf, 
									core.sendKey, 
									false, false, true);
							this.output.write(readBuf, 
								0 /* offset */, keyPacketLength);
						} else if ((readLength == 11) 
								&& (readBuf[4] == ' ') && (readBuf[5] == 13) 
								&& (readBuf[6] == 10) 
								&& (readBuf[0] == 'D') && (readBuf[1] == 'a')
								&& (readBuf[2] == '6') && (readBuf[3] == 'A')
								&& (readBuf[7] == 'D') && (readBuf[8] == 'a')
								&& (readBuf[9] == '6') && (readBuf[10] == 'A')) { 
							byte[] reply = AppSettings.toBytes("  \r\n");
							this.output.write(reply, 
								0 /* offset */, reply.length);
						} else if ((readLength == 3) 
								&& ((core.transport == 4) 
								|| (core.transport == 5))
								&& (readBuf[0] == ' ')
								&& (readBuf[1] == 13)
								&& (readBuf[2] == 10)
								) { 
							byte[] reply = AppSettings.toBytes("  \r\n");
							this.output.write(reply, 
								0 /* offset */, reply.length);
						} else if ((readLength == 4) 
								&& ((core.transport == 4) 
						|| (core.transport == 5)) 
						&& (readBuf[0] == 13) && (readBuf[1] == 10)
						&& (readBuf[2] == 13) && (readBuf[3] == 10)
						) { 
							byte[] reply = AppSettings.toBytes("\r\n");
							this.output.write(reply, 
								0 /* offset */, reply.length);
						} else if (readLength > 0) {
							// Transports below 3 use Content-Length framing; the others use
							// separator markers.
							if (core.transport < 3) {
								this.parseStream(
									readBuf, 
									readLength);
							} else {
								this.parseReceived(
									readBuf, 
									readLength);
							}
						}
					}
					// Any completed read resets the reconnect back-off.
					reconnectCount = 0;
				} catch (SocketTimeoutException se) {
					// no data in time
					this.readTimeouts++;
					if (this.readTimeouts > 5) {
						core.log(5, 
								"WARNING, tls read timeout");
						errorState = 2; //exit for reconnect
						this.readTimeouts = 0;
					}
				} catch (Throwable t0) {
					// Any other read error forces a reconnect and marks the host failed if nothing
					// was ever exchanged, unless the network was unreachable.
					errorState = 3; //exit for reconnect
					core.lastNetworkErrorTime = AppSettings.now();
					if (core.suppressReceiveErrors == false) {
						core.logError(5, 
								"tls rec ", t0);
					}
					if ((t0 != null) 
							&& (t0.getMessage() != null)
							&& (t0.getMessage().indexOf("etwork is unreachable") > 0)) {
						if (core.networkUnreachable < 1) {
							core.networkUnreachable = 1;
						}
					} else if (wroteData == false)	{
						core.markHostFailed(this.host);
					}
				}
				try {
					if (!this.stopped)
						this.sleep(0, 1); //very short pause, but must run fast
				} catch (Throwable t2) {
					core.logError(2, "tls sleep", t2);
				}
			}// while
			//  stopped .. dead
				this.shutdown();
		} catch (Throwable t1) {
			AppSettings.logFatal("FATALCATCH: jredffdsd");
		}
		try {
			if (core != null)
				core.log(3, "EVENT, tls terminated");
		} catch (Throwable tt) {
		}
	}

	/**
	 * Appends decoded bytes to recvBuffer and cuts it at separators: the four bytes Da6A, or a
	 * 6-byte marker that starts with '.' or core.frameMarker and whose bytes 2 to 5 equal byte 1
	 * XORed with core's four values. Each chunk of 2 to 2999 bytes goes to parseInner, with a
	 * leading 'g' stripped and flagged encrypted. Returns false on drops or errors.
	 */
	public boolean parseReceived(byte[] buffer, int length) {
		int step = 0;
		try {
			step = 1;
			// A single 'T' is a keep-alive and is not buffered.
			if ((length == 1) && (buffer[0] == 'T')) {
				return true; // keep alive
			}
			if (core.traceLevel > 5) {
				String text = AppSettings.bytesToString(buffer, 0, length);
				core.log(6, "EVENT, tls" + " rec " + AppSettings.intToString(length)
						+ " (" + AppSettings.intToString(this.recvLength) + ") bytes\r\n" + text);
			}
			if ((length < 1) || (length >= maxPacketSize)) {
				core.log(4,
						"WARNING, tls" + " dropping 10 "
								+ AppSettings.intToString(length));
				return false;
			}
			// add to the prev buffer
			if (((AppSettings.now() - this.lastRecvTime) > 8000)
					&& (this.lastRecvTime != 0)) {
				this.recvLength = 0;
			}
			this.lastRecvTime = AppSettings.now();
			// If the new data would overflow, the old partial data is dropped rather than the new
			// bytes.
			if ((length + this.recvLength) >= maxPacketSize) {
				core.log(4,
						"WARNING, tls" + " dropping 110 "
								+ AppSettings.intToString(length) + " "
								+ AppSettings.intToString(this.recvLength));
				this.recvLength = 0; // reset or drop
			}
			// add to receive buffer
			this.recvLength = core.decodeInto(this.recvBuffer, 
					this.recvLength, buffer, length);
			if (this.recvLength < 1) {
				return false;
			}
			int chunkStart = 0;
			boolean first = true;
			// split at frame separators and pass each chunk on
			for (int pos = 0; pos <= this.recvLength; pos++) {
				if (((recvBuffer[pos] == 'D') && (recvBuffer[pos + 1] == 'a')
						&& (recvBuffer[pos + 2] == '6') && (recvBuffer[pos + 3] == 'A'))
						|| (((recvBuffer[pos + 0] == '.') 
							|| (recvBuffer[pos + 0] == core.frameMarker)) 
								&& ((recvBuffer[pos + 2] == (recvBuffer[pos + 1] ^ core.frameXor1)) 
							&& (recvBuffer[pos + 3] == (recvBuffer[pos + 1] ^ core.frameXor2)) 
							&& (recvBuffer[pos + 4] == (recvBuffer[pos + 1] ^ core.frameXor3)) 
							&& (recvBuffer[pos + 5] == (recvBuffer[pos + 1] ^ core.frameXor4))))) { 
					int markerKind = 0;
					if (recvBuffer[pos] == 'D') {
						markerKind = 0;
					} else {
						markerKind = 1;
					}
					// Chunks of 1 byte or less, or 3000 or more, are skipped without being
					// delivered.
					if ((pos - chunkStart) < 3000 && (pos - chunkStart) > 1) { 
						// possibly encoded auth wrap 
						if (recvBuffer[chunkStart] == 'g') {
							System.arraycopy(recvBuffer, chunkStart + 1, packetBuffer, 0, (pos - chunkStart - 1));
							this.parseInner(
									packetBuffer, 
									pos - chunkStart - 1, 
									true);
						} else {
							System.arraycopy(recvBuffer, chunkStart, packetBuffer, 0, (pos - chunkStart));
							this.parseInner(
									packetBuffer, 
									pos - chunkStart, 
									false);
						}
					}
					// Skips the marker: a 6-byte marker found at 100 moves chunkStart to 106, and
					// the loop resumes scanning there.
					if (markerKind != 0) {
						chunkStart = pos + 6;
						pos += 5; // next buffer
					} else {
						chunkStart = pos + 4;
						pos += 3; // next buffer
					}
				}
			}
			// Bytes after the last separator move to the front for the next read. With no
			// separator found, chunkStart stays 0 and the buffer is cleared.
			if ((chunkStart > 0) && (this.recvLength >= chunkStart)) {
				System.arraycopy(recvBuffer, chunkStart, recvBuffer, 0, (this.recvLength - chunkStart));
				this.recvLength -= chunkStart;
			} else {
				this.recvLength = 0;
			}
		} catch (Throwable t0) {
			core.logError(2, "tls parse received "
					+ AppSettings.intToString(step), t0);
			return false;
		}
		return true;
	}

	/**
	 * Decodes one chunk and delivers it. Returns 0 on exception, 1 when blocked, 2 when empty or
	 * not processed, 3 when processed or consumed. Encrypted chunks go to rtpSession: a CC: prefix
	 * is dropped, and a JU prefix is cut after its first comma and decoded again. Others go to
	 * callManager with this host, port and local port.
	 */
	public int parseInner(byte[] buffer, int length, boolean encrypted) {
		int step = 0;
		try {
			step = 13;
			boolean result = false;
			// Blocking values other than 2 drop incoming data; 2 only blocks sending, in
			// sendPacket.
			if ((core.blockNetwork > 0) && (core.blockNetwork != 2)) {
				if (core.traceLevel >= 5) {
					core.log(5, 
						"EVENT,dropp incoming TLS packet (blockincoming / test) "
						+ AppSettings.intToString(length));
				}
				return 1;
			}
			// The decoded chunk is copied back over buffer, so the checks below see decoded bytes.
			length = core.decodeInto(this.decryptBuffer, 0, 
					buffer, length);
			System.arraycopy(decryptBuffer, 0, buffer, 0, 
					length);
			if (length < 1) {
				return 2; //not proccessed.. maybe nothing to do
			}
			if (encrypted) {
				// any encrypt packet is RTP
				step = 14;
				if (this.rtpSession != null) {
					// rtp 
					if ((buffer[0] == 'C') && (buffer[1] == 'C')
							&& (buffer[2] == ':')) {
						// terminating
						return 3;
					} else if ((buffer[0] == 'J') && ((buffer[1] == 'U'))) {
						// Everything after the first comma is decoded a second time into buffer
						// before delivery; a JU chunk without a comma is consumed without
						// delivery.
						for (int i = 2; i < length; i++) {
							if (buffer[i] == ',') {
								if (core.traceLevel > 5)
									core.log(6, "EVENT, tls"
										+ " rtp rec8 " + AppSettings.intToString(length) + " bytes");
								i++;
								int innerLength = length - i;
								System.arraycopy(buffer, 
										i, 
										decryptBuffer, 
										0, innerLength);
								int decodedLength = core.decodeInto(buffer, 0, 
									decryptBuffer, innerLength);
								if ((buffer[0] == 'C') 
										&& (buffer[1] == 'C')
										&& (buffer[2] == ':')) {
									// terminate
									return 3;
								}
								result = rtpSession.receivePacket(this.host, this.port, 
									buffer, decodedLength, -1, null, false);
								if (result == false)
									return 2; //not proccessed
								return 3; //allready proccessed
							}
						} // loop for ,
						return 3;
					}
					step = 15;
					if (core.traceLevel > 5)
						core.log(6, "EVENT, tls"
							+ " rtp rec3 " + AppSettings.intToString(length) + " bytes");
					result = rtpSession.receivePacket(this.host, this.port, buffer, length, -1, null, false);
				} else {
					step = 16;
					if (core.traceLevel >= 4)
						core.log(4, "ERROR, no lastrtpep found5");
				}
			} else {
				if (callManager != null) {
					step = 17;
					// A value of 1 records that something was received, as opposed to 0 for never
					// connected.
					core.firstConnectTime = 1; //on first recv
					result = callManager.processPacket(this.host, this.port, buffer, 
						length, 
							this.localPort, 
							2);
					this.sentData = true;
				}
			}
			if (result == false)
				return 2; //not proccessed
			return 3; //allready proccessed
		} catch (Throwable t0) {
			core.logError(2, "tls parse received innerseconf " + AppSettings.intToString(step), t0);
		}
		return 0; //exception
	}

	/*
	 * Appends stream data to the receive buffer and extracts the
	 * Content-Length framed packets found in it.
	 */
	public boolean parseStream(byte[] buffer, int length) {
		int step = 0;
		try {
			step = 1;
			if ((length < 1) || (length >= maxPacketSize))
				return false;
			// add to the prev buffer
			if ((AppSettings.now() - this.lastRecvTime) > 8000) {
				this.recvLength = 0;
			}
			this.lastRecvTime = AppSettings.now();
			if ((length + this.recvLength) >= maxPacketSize)
				this.recvLength = 0; // reset or drop
			// add to receive buffer
			System.arraycopy(buffer, 0, 
					this.recvBuffer, this.recvLength, length);
			this.recvLength += length;
			// Zero terminator after the data; recvLength stays below maxPacketSize here, so it
			// fits.
			this.recvBuffer[this.recvLength] = 0;
			if (this.recvLength < 20)
				return true;
			long startTestTime = 0;
			if (core.traceLevel > 4) {
				startTestTime = AppSettings.now();
			}
			int extractCalls = 0;
			int extractResult = 0;
			step = 6;
			// At most 60 extractions per call. If more than 50 ran, the leftover buffer is
			// cleared, so a read holding 55 complete messages loses whatever follows them.
			for (int i = 0; (i < 60) && (++extractCalls <= 80); i++) {
				// CRLF keep-alives (RFC 5626) between messages are not part of the next one
				int crlfCount = 0;
				// Leading CR and LF bytes are removed before each extraction, so the header scan
				// starts at a message's first line.
				while ((crlfCount < this.recvLength) && ((this.recvBuffer[crlfCount] == 13) || (this.recvBuffer[crlfCount] == 10)))
					crlfCount++;
				System.arraycopy(this.recvBuffer, crlfCount, this.recvBuffer, 0, this.recvLength - crlfCount);
				this.recvLength -= crlfCount;
				extractResult = this.extractPacket();
				// extractPacket returns 0 on error (buffer cleared), 1 when waiting for more data,
				// 2 or 3 after taking one message; only 2 and 3 continue the loop.
				if (extractResult == 0) {
					// error
					this.recvLength = 0;
				}
				if (extractResult < 2)
					break;
			}
			if (extractCalls > 50) {
				core.log(4,
						"WARNING, (tls)" + " recv too many loops");
				this.recvLength = 0;
			}
			if ((core.traceLevel > 4) && ((AppSettings.now() - startTestTime) > 180)) {
				core.log(4, 
						"WARNING, (tls)" + " parsing time was "
								+ AppSettings.longStr(AppSettings.now() - startTestTime)
								+ " msec for " + AppSettings.intToString(length) + " bytes"
								+ " in " + AppSettings.intToString(extractCalls) + " loops" + ", ret: "
								+ AppSettings.intToString(extractResult));
			}
		} catch (Throwable t0) {
			core.logError(2, "tls parse received" + AppSettings.intToString(step), t0);
			return false;
		}
		return false;
	}

	// use parse buffer..
	public int extractPacket() {
		int step = 0;
		try {
			this.parsedLength = 0;
			step = 1;
			// Transports 4 and 5, or 0 when core prefers HTTP, are switched to 3 in the shared
			// core setting. This also makes run use parseReceived for later reads.
			if ((this.core.transport == 0 && this.core.httpPreferred()) 
					|| (this.core.transport == 4) || (this.core.transport == 5)) {
				this.core.log(3, "EVENT,tls" + " transport set to http from "
								+ AppSettings.intToString(this.core.transport));
				this.core.transport = 3;
			}
			if ((this.core.blockNetwork > 0) 
					&& (this.core.blockNetwork != 2)) {
				if (this.core.traceLevel >= 5) {
					core.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)");
				}
				return 1;
			}
			// this function is streamless and must
			// know its final length before using
			step = 3;
			int contentLength = -1;
			int lengthLineEnd = -1;
			// The full header name needs 15 bytes, so it is only matched below recvLength minus
			// 17; the compact form only below recvLength minus 4.
			for (int i = 1; i < this.recvLength - 4; i++) {
				if (((this.recvBuffer[i] == 'l') 
					&& (this.recvBuffer[i - 1] == '\n') 
					&& (this.recvBuffer[i + 1] == ':')) 
					|| ((i < this.recvLength - 17)
					&& ((this.recvBuffer[i] == 'c') 
					|| (this.recvBuffer[i] == 'C'))
					&& ((this.recvBuffer[i + 1] == 'o')
					|| (this.recvBuffer[i + 1] == 'O'))
					&& ((this.recvBuffer[i + 2] == 'n') 
					|| (this.recvBuffer[i + 2] == 'N'))
					&& ((this.recvBuffer[i + 3] == 't') 
					|| (this.recvBuffer[i + 3] == 'T'))
					&& ((this.recvBuffer[i + 4] == 'e') 
					|| (this.recvBuffer[i + 4] == 'E'))
					&& ((this.recvBuffer[i + 5] == 'n') 
					|| (this.recvBuffer[i + 5] == 'N'))
					&& ((this.recvBuffer[i + 6] == 't') 
					|| (this.recvBuffer[i + 6] == 'T'))
					&& (this.recvBuffer[i + 7] == '-')
					&& ((this.recvBuffer[i + 8] == 'l')
					|| (this.recvBuffer[i + 8] == 'L')) 
					&& ((this.recvBuffer[i + 9] == 'e')
					|| (this.recvBuffer[i + 9] == 'E'))
					&& ((this.recvBuffer[i + 10] == 'n')
					|| (this.recvBuffer[i + 10] == 'N'))
					&& ((this.recvBuffer[i + 11] == 'g')
					|| (this.recvBuffer[i + 11] == 'G'))
					&& ((this.recvBuffer[i + 12] == 't') 
					|| (this.recvBuffer[i + 12] == 'T'))
					&& ((this.recvBuffer[i + 13] == 'h') 
					|| (this.recvBuffer[i + 13] == 'H'))
					&& (this.recvBuffer[i + 14] == ':'))) { 
					step = 4;
					int valueLength = 0;
					// The value starts 15 bytes after the 'C', the length of "Content-Length:", or
					// 2 after the 'l', and is at most 6 characters. For example, "Content-Length:
					// 120" followed by CR gives " 120", trimmed to 120.
					int valueStart = 15;
					if (this.recvBuffer[i] == 'l') { 
						// compact "l:" header
						valueStart = 2;
					}
					for (int j = i + valueStart; j < this.recvLength; j++) {
						valueLength++;
						if ((this.recvBuffer[j] == 13) || (this.recvBuffer[j] == 10) || (valueLength > 6)) {
							step = 5;
							String value = 
									AppSettings.bytesToString(this.recvBuffer, i + valueStart, 
											j - (i + valueStart)).trim();
							if (value.length() > 0) {
								contentLength = AppSettings.parseInt(value, -1);
							}
							// A missing, negative or oversized length clears the whole buffer.
							if ((contentLength < 0) || (contentLength >= maxPacketSize)) {
								this.recvLength = 0;
								// clear all
								contentLength = -1;
							}
							lengthLineEnd = j;
							break;
						}
					}
					break;
				}
			}
			// A zero length is only accepted below transport 3; transport 3 needs a body.
			if ((contentLength > 0) || ((contentLength == 0) && (this.core.transport < 3))) {
				step = 6;
				if (lengthLineEnd < 0)
					lengthLineEnd = 0;
				int scanned = 0;
				for (int i = lengthLineEnd; i < this.recvLength - 3; i++) {
					scanned++;
					// The blank line must occur within 1500 bytes after the length header, or the
					// message is treated as not yet complete.
					if (scanned > 1500) {
						// max 1500 bytes parsing
						break;
					}
					if ((this.recvBuffer[i] == 13) 
							&& (this.recvBuffer[i + 1] == 10) 
							&& (this.recvBuffer[i + 2] == 13)
							&& (this.recvBuffer[i + 3] == 10)) { 
						// CRLFCRLF
						step = 7;
						// Body not fully received yet; the buffer is kept and extraction waits for
						// the next read.
						if ((this.recvLength - (i + 4)) < contentLength) {
							break;// not completed yet
						}
						if (this.core.transport == 3) {
							// http: body only
							System.arraycopy(this.recvBuffer,
									i + 4, this.parseBuffer, 0,
									contentLength);
							this.parsedLength = contentLength;
						} else {
							// header and body
							System.arraycopy(this.recvBuffer,
									0, this.parseBuffer, 0, i + 4
											+ contentLength);
							this.parsedLength = i + 4 + contentLength;
						}
						// Bytes beyond this message are moved to the front for the next
						// extraction.
						int remaining = this.recvLength
								- (i + 4 + contentLength);
						if (remaining < 0) {
							this.core.log(3,
									"ERROR, tls minus remainings (" + AppSettings.intToString(remaining) + ")");
							remaining = 0;
						}
						// all remainings moved to beginning
						if (remaining > 0) {
							System.arraycopy(this.recvBuffer,
									i + 4 + contentLength,
									this.recvBuffer, 0,
									remaining);
						}
						this.recvLength = remaining;
						break;
					}
				}
			} //plslength 
			// Nothing extracted: more than 1500 buffered bytes without a complete message means
			// the data cannot be framed and it is cleared; otherwise wait.
			if (this.parsedLength < 1) {
				if (this.recvLength > 1500) {
					if (this.core.traceLevel >= 3)
						this.core.log(3, 
								"ERROR, tls no valid packet found (" 
								+ AppSettings.intToString(this.recvLength) 
								+ " " + AppSettings.intToString(this.parsedLength)
								+ " " + AppSettings.intToString(contentLength) + " " 
								+ AppSettings.intToString(this.core.transport) +  ")");
					this.recvLength = 0;
					return 0;
				}
				if (this.core.traceLevel >= 9) {
					this.core.log(9, 
						"EVENT,tls wait for more data (" 
						+ AppSettings.intToString(this.recvLength) 
						+ " " + AppSettings.intToString(this.parsedLength)
						+ " " + AppSettings.intToString(contentLength) + " " 
						+ AppSettings.intToString(this.core.transport) +  ")");
				}
				return 1;
			}
			// On transport 3 the body is decoded by core, and an empty decode counts as not
			// processed.
			if (this.core.transport == 3) {
				step = 9;
				this.parsedLength = core.decodeInto(
					this.decryptBuffer, 
					0, this.parseBuffer, this.parsedLength);
				System.arraycopy(
					this.decryptBuffer, 0, this.parseBuffer, 
						0,
						this.parsedLength);
				if (this.parsedLength < 1) {
					return 2;
				}
			}
			step = 11;
			// copy to current
			int packetLength = this.parsedLength;
			if (this.parsedLength < 1) {
				this.recvLength = 0; // clear all
				this.core.log(3, "ERROR, tls no currbufflen");
				return 0;
			}
			// remove encryption header and set encrypted to true
			boolean encrypted = false;
			// A leading 'g' on transport 3 marks media: it is stripped and the rest goes to
			// rtpSession instead of callManager.
			if ((this.core.transport == 3) 
					&& (this.parseBuffer[0] == 'g')) {
				step = 12;
				encrypted = true;
				System.arraycopy(this.parseBuffer, 1, 
					this.parseBuffer, 0,
					packetLength - 1);
				this.parsedLength--;
				packetLength = this.parsedLength;
			}
			step = 13;
			boolean result = false;
			if (encrypted) {
				if (this.rtpSession != null) {
					result = this.rtpSession.receivePacket(this.host, this.port, 
						this.parseBuffer, packetLength, -1, null, false);
				}
			} else {
				if (callManager != null) {
					core.firstConnectTime = 1; //on first recv
					result = callManager.processPacket(this.host, this.port, 
						this.parseBuffer, packetLength, 
							this.localPort, 
							2);
					this.sentData = true;
				}
			}
			if (result == false)
				return 2; //not proccessed
			return 3; //allready proccessed
		} catch (Throwable t0) {
			core.logError(2, "tls parse received inner" + AppSettings.intToString(step), t0);
		}
		return 0; //exception
	}

	int currentAddressType() {
		return this.addressTypeFor(0, false);
	}

	/**
	 * Returns the cached type if it is 1 or 2, otherwise looks up reconnectHost, then host, then
	 * lastHost unless onlyResolved is set, and finally defaultType.
	 */
	int addressTypeFor(int defaultType, boolean onlyResolved) {
		if ((this.addrType == 1) 
				|| (this.addrType == 2)) {
			return this.addrType;
		}
		if (this.reconnectHost.length() > 0) {
			return this.core.addressType(this.reconnectHost, defaultType);
		}
		if (this.host.length() > 0) {
			return this.core.addressType(this.host, defaultType);
		}
		if ((onlyResolved == false) 
				&& (this.lastHost.length() > 0)) {
			return this.core.addressType(this.lastHost, defaultType);
		}
		return defaultType;
	}
}
