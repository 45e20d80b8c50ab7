package quarivia;

/**
 * Holds the applet whose frame AppletWindowCloser closes.
 */
class AppletWindowListener
{
	/**
	 * Set once at construction and never replaced.
	 */
	final QuariVia applet;

	AppletWindowListener(QuariVia applet)
	{
		this.applet = applet;
	}
}
