package quarivia;

import java.util.HashMap;
import java.util.Map;

/**
 * What the tunnel keeps for one transport across its sockets: the proxy modes that worked or
 * failed, the socket options once chosen (usesocksproxy, disablenagle, ...), the hosts that
 * answered, and the HTTP request header and cookie name of the HTTP framing.
 */
public class ConnStats
{
    /**
     * Indexed by transport type, so the order must not change: index 13 is "httpbrowser", the
     * HttpBrowser transport.
     */
    static final String[] NAMES = {"udp", "udp2", "tcp0", "tcpdirect", "tcpproxy", "remotetunnel", "proxyconnect", "tls",
        "http", "tcpdirect2", "tcpproxysocks", "remoteproxyconnect", "tcpremoteproxysocks", "httpbrowser"};
    /** The authenticator for the next socket: 1 set, 2 leave, 3 clear, -1 as chosen. */
    int authOverride = -1;
    /** HTTP framing: 0 a request per packet, 2 one long POST body, 3 chunked. */
    int httpMode = 0;
    /**
     * -1 until a proxy mode has failed; goodProxyMode below is likewise -1 until one has worked.
     */
    int failedProxyMode = -1;
    int goodProxyMode = -1;
    String lastServer = "";
    String cookieName = "sid";
    /**
     * Holds both Integer and Boolean values under string keys; each getter reads only its own
     * kind.
     */
    final Map<String, Object> chosen = new HashMap<String, Object>();
    final Map<String, Integer> hostScore = new HashMap<String, Integer>();

    static String transportName(int type)
    {
        // A type outside 0..13, negative ones too, gets a name built from the number instead of an
        // index error.
        return type >= 0 && type < NAMES.length ? NAMES[type] : "type" + AppSettings.intToString(type);
    }

    static String rwModeName(int mode)
    {
        // Any mode other than 1 or 2, 0 included, is "readwrite".
        return mode == 1 ? "read" : mode == 2 ? "send" : "readwrite";
    }

    /** No jump proxy is set up: no setting names one. */
    JumpProxy findJumpProxy(String host)
    {
        return null;
    }

    String jumpProxyAddress(JumpProxy proxy, int type, boolean alternative)
    {
        return proxy.address;
    }

    synchronized int getInt(String key, int def)
    {
        Object value = chosen.get(key);
        // A key that holds a Boolean, or nothing, gives def.
        return value instanceof Integer ? (Integer) value : def;
    }

    synchronized void setInt(String key, int value)
    {
        chosen.put(key, value);
    }

    synchronized boolean getBool(String key, boolean def)
    {
        Object value = chosen.get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    synchronized void setBool(String key, boolean value)
    {
        chosen.put(key, value);
    }

    /** The request line and header lines (each ending in CRLF, no blank line) of the HTTP framing. */
    String httpHeader(TunnelSocket socket, boolean post, int mode)
    {
        return (post ? "POST /send" : "GET /poll") + " HTTP/1.1\r\n"
            + "Host: " + socket.engine.hostPort(socket.remoteHost, socket.remotePort) + "\r\n"
            + "User-Agent: Mozilla/5.0\r\n"
            + (post ? "Content-Type: application/octet-stream\r\n" : "")
            + "Connection: keep-alive\r\n";
    }

    synchronized void markGood(String host)
    {
        // An unseen host starts at 1 here and at -1 in markBad; a score can go below zero.
        hostScore.merge(host, 1, Integer::sum);
        // Only a success moves lastServer; markBad leaves it as it is.
        lastServer = host;
    }

    synchronized void markBad(String host)
    {
        hostScore.merge(host, -1, Integer::sum);
    }
}
