package quarivia;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** Answers the JDK's proxy (HTTP and SOCKS) authentication requests with the proxyusername and proxypassword settings. */
public class ProxyAuthenticator extends Authenticator
{
    final AppSettings settings;

    ProxyAuthenticator(AppSettings settings)
    {
        this.settings = settings;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // SOCKS requests are answered even when the requestor type is not PROXY.
        boolean socks = getRequestingProtocol() != null && getRequestingProtocol().startsWith("SOCKS");
        // && binds before ||: null when the request is neither a proxy nor SOCKS, or when no
        // username is set; null leaves the request without credentials.
        if (getRequestorType() != RequestorType.PROXY && !socks || settings.proxyUsername.length() < 1) return null;
        return new PasswordAuthentication(settings.proxyUsername, settings.proxyPassword.toCharArray());
    }
}
