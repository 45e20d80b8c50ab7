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
	public void windowClosing(WindowEvent ev) 
	{ 
		quarivia_2.stopfromapi=2;
		try
		{
			try
			{
				if (quarivia_2.mainframe!=null)
					quarivia_2.mainframe.setVisible(false);
			}
			catch (Throwable e) 
			{
			}
			if (quarivia_2.appletx!=null)
			{
				try
				{
					listener.applet.setVisible(false);
				}
				catch (Throwable e2) 
				{
				}
				if (listener.applet.common!=null)
				{
					try
					{
						listener.applet.common.stopRequested=true;
						if (listener.applet.common!=null)
							listener.applet.common.exitRequested=true;
					}
					catch (Throwable e2) 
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
				catch (Throwable e2) 
				{
				}
			}
		}
		catch (Throwable e1) 
		{
		}
		try
		{
			if (quarivia_2.mainframe!=null)
				quarivia_2.mainframe.dispose();
		}
		catch (Throwable e) 
		{
		}
		try
		{
			quarivia_2.appletx=null;
			quarivia_2.mainframe=null;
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
