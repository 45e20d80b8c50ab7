/*
 * Tears the program down when its window is closing. It hides the main frame and applet, raises
 * the applet's stop and exit flags, stops and destroys it, disposes the frame, clears the static
 * references and shuts the settings down. Each step has its own catch, so one failure does not
 * skip the later steps.
 */
package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AppletWindowCloser extends WindowAdapter 
{
	final AppletWindowListener listener;

	AppletWindowCloser(AppletWindowListener listener) 
	{
		this.listener = listener;
	}
	@Override
	public void windowClosing(WindowEvent event) 
	{ 
		// Set before any teardown step, so it is in place even if everything after it throws.
		QuariVia.stopfromapi=2;
		try
		{
			try
			{
				if (QuariVia.mainframe!=null)
					QuariVia.mainframe.setVisible(false);
			}
			catch (Throwable e) 
			{
			}
			// The guard tests the static applet reference, but the calls below go through the
			// listener's applet.
			if (QuariVia.appletx!=null)
			{
				try
				{
					listener.applet.setVisible(false);
				}
				catch (Throwable e) 
				{
				}
				if (listener.applet.common!=null)
				{
					try
					{
						// The stop flag is raised before the exit flag.
						listener.applet.common.stopRequested=true;
						if (listener.applet.common!=null)
							listener.applet.common.exitRequested=true;
					}
					catch (Throwable e) 
					{
					}
				}
				try
				{
					listener.applet.stop();
				}
				catch (Throwable e) 
				{
				}
				try
				{
					listener.applet.destroy();
				}
				catch (Throwable e) 
				{
				}
			}
		}
		catch (Throwable e) 
		{
		}
		// Sits outside the applet block, so the frame is disposed even when there is no applet.
		try
		{
			if (QuariVia.mainframe!=null)
				QuariVia.mainframe.dispose();
		}
		catch (Throwable e) 
		{
		}
		try
		{
			// Cleared after disposal, so later null checks on these statics skip the torn-down
			// objects.
			QuariVia.appletx=null;
			QuariVia.mainframe=null;
		}
		catch (Throwable e) 
		{
		}
		try
		{
			AppSettings.shutdown();
		}
		catch (Throwable e) 
		{
		}
	}
}
