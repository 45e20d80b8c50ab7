package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SIP over TLS. Unlicensed, the core never picks TLS, so the tests begin behind the licence gate:
 * the core's own startTls, against the test registrar's TLS listener with a self-signed certificate
 * made here (trusted through javax.net.ssl.trustStore).
 */
class TlsTransportTest {
	@TempDir Path dir;
	TestSipPeer peer = new TestSipPeer("quarivia.test");
	SipStackWrapper stack = new SipStackWrapper();

	@AfterEach
	void stop() {
		stack.stopStack(false);
		peer.stop();
		// The trust store properties are process-wide, so each test clears what listen set and the
		// next test starts without them.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	/**
	 * Set by listen; the client-certificate test points the core's settings at this same file.
	 */
	String store;

	/** A TLS listener whose self-signed certificate names san (e.g. ip:127.0.0.1), trusted by the JDK; returns its port. */
	int listen(String san) throws Exception {
		return listen(san, false);
	}

	/** The same, asking for a client certificate: its own, which its trust store holds. */
	int listen(String san, boolean clientCertificate) throws Exception {
		store = dir.resolve("cert.p12").toString();
		SSLContext context = context(store, san);
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		peer.addUser("alice", "secret");
		peer.start();
		return peer.startTls(context, clientCertificate);
	}

	/** A TLS context with a new self-signed certificate naming san, written to the key store file store, that it also trusts. */
	static SSLContext context(String store, String san) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sip", "-keyalg", "EC",
			"-dname", "CN=sip", "-ext", "san=" + san, "-validity", "2", "-storetype", "PKCS12", "-keystore", store,
			"-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start();
		// A non-zero exit fails here, with keytool's merged output as the message.
		assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), "secret1".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret1".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
		// Because this context trusts its own key store, it accepts the peer's certificate when
		// both ends use the same file, as with the client certificate.
		tmf.init(ks);
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/** The core as it starts, then TLS as it would start it past the licence gate. */
	CallManager startBehindTheGate(int port) {
		assertTrue(stack.startApi());
		stack.setCredentials("secret", "alice", "127.0.0.1:" + port);
		assertTrue(stack.core.API_StartStack());
		CallManager cm = stack.core.mainthread;
		// This checks the premise: unlicensed, the core opens no TLS, so every TLS path below
		// comes from the explicit startTls.
		assertNull(cm.tls, "unlicensed, the core chose TLS by itself");
		assertTrue(cm.startTls());
		return cm;
	}

	@Test
	void registersOverTls() throws Exception {
		CallManager cm = startBehindTheGate(listen("ip:127.0.0.1"));
		assertTrue(stack.register());
		SipRegisterTest.waitFor(() -> stack.isRegistered());
		// The Via header names the TLS transport, and the Contact carries transport=tls.
		assertTrue(peer.lastRequest("REGISTER").contains("SIP/2.0/TLS"));
		assertTrue(peer.lastRequest("REGISTER").contains(";transport=tls>"));
		assertTrue(cm.tls.isReady());
	}

	@Test
	void presentsTheClientCertificateOfTheSettings() throws Exception {
		CallManager cm = startBehindTheGate(listen("ip:127.0.0.1", true));
		stack.setParameter("tlsclientcertfile", store);
		stack.setParameter("tlsclientcertpass", "secret1");
		stack.setParameter("tlsclientcerttype", "PKCS12");
		stack.setParameter("tlspolicy", 2);
		assertTrue(stack.register());
		SipRegisterTest.waitFor(() -> stack.isRegistered());
		// Non-null local certificates show that the handshake sent the configured client
		// certificate.
		assertTrue(cm.tls.socket.getSession().getLocalCertificates() != null);
	}

	@Test
	void tlsTakesTheSslContextGiven() throws Exception {
		startBehindTheGate(listen("ip:127.0.0.1"));
		KeyStore none = KeyStore.getInstance("PKCS12");
		// Loading with null gives an empty store, so these trust managers accept no server
		// certificate and the handshake fails before any REGISTER is sent.
		none.load(null, null);
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(none);
		SSLContext trustsNothing = SSLContext.getInstance("TLS");
		trustsNothing.init(null, tmf.getTrustManagers(), null);
		assertTrue(stack.setSslContext(trustsNothing));
		assertFalse(stack.register());
		assertEquals(0, peer.registerCount());
	}

	@Test
	void aCertificateForAnotherNameIsRefusedAtVerifyLevel4() throws Exception {
		CallManager cm = startBehindTheGate(listen("dns:other.invalid"));
		// At the verify level the test name gives, the listener's certificate names other.invalid
		// while the core dials 127.0.0.1.
		stack.core.common.tlsPolicy = 4;
		assertFalse(stack.register());
		assertFalse(cm.tls.isReady());
		assertEquals(0, peer.registerCount());
	}

	@Test
	void unlicensedTheTlsTransportModeOpensNoTls() {
		assertTrue(stack.startApi());
		stack.core.common.transportMode = 2;
		assertTrue(stack.core.API_StartStack());
		assertNull(stack.core.mainthread.tls);
	}
}
