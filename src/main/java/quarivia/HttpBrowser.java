package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The tunnel's browser transport (type 13): the frames go as HTTP requests made by the JDK's own
 * HTTP client (with its proxies and authentication); a poll is kept waiting for what the server
 * sends, and every answer's body goes to the socket's onHttpData.
 */
public class HttpBrowser extends Thread
{
    final TunnelSocket socket;
    String base = "";
    String cookie = "";
    volatile boolean terminated = false;
    volatile int state = 0;

    HttpBrowser(TunnelSocket socket)
    {
        this.socket = socket;
        // A daemon, so a poll still waiting does not keep the JVM running.
        setDaemon(true);
        setName("TunnelHttpBrowser");
    }

    /** Where the requests go; the local port is the JDK's, so the bind port stands for it. */
    int open(String host, int port, int bindPort)
    {
        base = "http://" + socket.engine.hostPort(host, port) + "/";
        // The session goes to the server as a cookie under the configured name (default "sid").
        cookie = socket.connStats.cookieName + "=" + socket.tunnel.session;
        state = 1;
        // With no bind port given, 8888 is reported.
        return bindPort > 0 ? bindPort : 8888;
    }

    int state()
    {
        return state;
    }

    void close()
    {
        terminated = true;
        state = 0;
        interrupt();
    }

    boolean send(String host, int port, byte[] data, int length, Object unused, boolean noWait)
    {
        if (noWait)
        {
            // Copied because the request runs after this returns and the caller may reuse its
            // buffer; true is returned before the send is done, so its failure is not reported.
            final byte[] copy = java.util.Arrays.copyOf(data, length);
            new Thread(() -> request("send", copy, copy.length)).start();
            return true;
        }
        return request("send", data, length);
    }

    @Override
    public void run()
    {
        while (!terminated)
            if (!request("poll", null, 0)) AppSettings.sleep(1000);
    }

    boolean request(String what, byte[] data, int length)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + what).openConnection();
            connection.setRequestProperty("Cookie", cookie);
            // A poll waits at most 30 s for the answer; a timeout counts as a failed request.
            connection.setReadTimeout(30000);
            if (data != null)
            {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Sends the exact length as Content-Length and streams the body instead of
                // buffering it.
                connection.setFixedLengthStreamingMode(length);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(data, 0, length);
                }
            }
            byte[] body;
            try (InputStream in = connection.getInputStream())
            {
                body = in.readAllBytes();
            }
            // State 2 marks that at least one request has got an answer.
            state = 2;
            if (body.length > 0) socket.onHttpData(body, body.length);
            return true;
        }
        catch (Exception e)
        {
            // Errors after close are expected, since close interrupts the thread, and are not
            // logged.
            if (!terminated) socket.engine.logError(5, "http browser " + what, e);
            // A failure before any answer stops the browser; after one, the poll loop keeps
            // retrying.
            if (state < 2) terminated = true;
            return false;
        }
    }
}
