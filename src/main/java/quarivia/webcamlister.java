package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class webcamlister extends Thread
{
	AppSettings engine=null;
	private int state=0;
	public boolean finished=false;
	public webcamlister(AppSettings eng)
	{
		engine=eng;
		state=1;
	}
	public static native int getdevices(byte camnames[]);	
	@Override
	public void run() 
	{
		try
		{
		try
		{
		int count=0;
		try
		{
			state=2;
			engine.registerThread("webcamlister");

			engine.log(5,"EVENT,webcam thread started");

			if (engine.webcamFailed)
			{
				engine.log(5,"WARNING,skip webcam because init failed before");
			}
			else
			{
				if (engine.webcamStartTime==0)
					engine.webcamStartTime=AppSettings.now();
				synchronized (engine.webcamLock) 
				{
					if (initWebcam()==false)
					{
						state=-1;
					}
					else
					{
						state=3;
						engine.webcamStatus=2;
						byte camnames[]=new byte[4500];
						count=getdevices(camnames);
						engine.log(5,"EVENT,webcam count found "+AppSettings.intToString(count));
						if (count<0)
						{
							//error
						}
						else
						if (count==0)
						{
							if (engine.webcamNames==null)
								engine.webcamNames=new LinkedList<String>();
							engine.webcamNames.clear();
							engine.webcamNames.add("NoWebcamFound");
						}
						else
						{
							if (engine.webcamNames==null)
								engine.webcamNames=new LinkedList<String>();
							engine.webcamNames.clear();					
							String s=AppSettings.bytesToString(camnames,0,count);					
							String tmpnamex="";
							//device names are separated by line breaks
							for (int idx=0;idx<s.length();idx++)
							{
								if ((s.charAt(idx)=='\r')||(s.charAt(idx)=='\n'))
								{
									if (tmpnamex.length()>0)
									{
										String nx=tmpnamex.trim();
										engine.log(5,"EVENT,webcam name "+nx);
										engine.webcamNames.add(nx);
										tmpnamex="";
									}
									continue;
								}
								tmpnamex+=s.charAt(idx);
							}
							//the last name may end without a line break
							if (tmpnamex.trim().length()>0)
								engine.webcamNames.add(tmpnamex.trim());
						}
						
						state=4;
					}
				}
				if ((engine.webcamStartTime!=0)&&(engine.webcamStartTime!=1)) 
					engine.webcamStartTime=0;
			}
		}
		catch (Throwable e)
		{
			engine.webcamFailed=true;
			engine.logError(3,"webcam.runinner",e);
		}
			
			if (state!=4)
				engine.webcamFailed=true;
			
			engine.log(5,"EVENT,webcam thread init finished");

			try
			{
				setPriority(Thread.MIN_PRIORITY);
			}
			catch (Throwable e) {}
			
			engine.log(5,"EVENT,webcam thread autoterminated");
			destroyWebcam();
			finished=true;
			
			while (finished==false)
				AppSettings.sleep(1000);
			
		}
		catch (Throwable e)
		{
			engine.webcamFailed=true;
			engine.logError(3,"webcam.run",e);
		}
		try
		{
			engine.log(5,"EVENT,webcam thread terminated");
			
			destroyWebcam();
			finished=true;			
		}
		catch (Throwable e) {}
		}
		catch (Throwable e1) 
		{
			AppSettings.logFatal("FATALCATCH: h5vg3e4rcwrfq");
		}
	}
	public void destroyWebcam()
	{
		try
		{
			engine.log(5,"EVENT,webcam destroy");
			state=5;
			finished=true;
		}
		catch (Throwable e)
		{
			engine.logError(5,"webcam.Destroy",e);
		}
	}
	boolean loadNativeLibrary(String basefile)
	{
		String name="";
		int laststep=0;
		try
		{
			engine.log(5,"EVENT,webcam load from web starting...");
			laststep=1;

			String source=basefile;
			basefile=basefile+"."+engine.getLibExtension();
			String basefile2=source+"."+engine.getLibExtension();

			name=engine.cacheDir; 
			if (name.length()<1)
				name=engine.ownCacheDir();
			name=engine.normalizeDir(name);
			engine.libCopyCounter++;
			if (engine.libCopyCounter>8)
				engine.libCopyCounter=1;
			String basefile2b=source+AppSettings.intToString(engine.libCopyCounter)+"."+engine.getLibExtension();
			
			//load latest version in direct method first		
			engine.log(5,"EVENT,webcam load from web checking file cache1 "+name+basefile2b);
			if ((engine.fileExists(name+basefile2b,50000))&&(engine.isFileBlocked(name+basefile2b)==false))
			{
				try
				{
					engine.log(5,"EVENT,webcam load from web load from file cache1 "+name+basefile2b);
					System.load(name+basefile2b);
					engine.log(5,"EVENT,webcam loaded1 from "+name+basefile2b);
					return true;
				}
				catch (Throwable e)
				{  
					engine.logError(3,"webcamloadlib0 from "+name+basefile2b,e);				
				}
			}

			engine.log(5,"EVENT,webcam load from web checking file cache2 "+name+basefile2);
			if ((engine.fileExists(name+basefile2,50000))&&(engine.isFileBlocked(name+basefile2)==false))
			{
				engine.log(5,"EVENT,webcam load from web copy file cache2 "+name+basefile2);
				if (engine.copyFile(name+basefile2,name+basefile2b))
				{
					try
					{
						engine.log(5,"EVENT,webcam load from web load file cache2 "+name+basefile2);
						System.load(name+basefile2b);
						engine.log(5,"EVENT,webcam loaded2 from "+name+basefile2b);
						return true;
					}
					catch (Throwable e)
					{  
						engine.logError(3,"loadlib1 from "+name+basefile2b,e);				
					}
				}
			
				//direct
				try
				{
					engine.log(5,"EVENT,webcam load from web load file cache3 "+name+basefile2);
					System.load(name+basefile2);
					engine.log(5,"EVENT,webcam loaded3 from "+name+basefile2);
					return true;
				}
				catch (Throwable e)
				{  
					engine.logError(3,"loadlib2 from "+name+basefile2,e);				
				}
			}
				
			laststep=2;
			engine.log(5,"EVENT,webcam load from web 3");

			//load fresh (with possible server fallback)					
			laststep=510;
			
			String bt=engine.getCodebase();
			engine.log(5,"EVENT,webcam load from web4  "+bt);
			
			if ((bt.length()<3)||(bt.indexOf("file")==0)||(bt.charAt(1)==':'))
				bt=engine.downloadServer+"/";
			if ((bt.length()>0)&&(bt.charAt(bt.length()-1) != '/'))
				bt+="/";
			String url=bt+basefile;
			laststep=511;

			URL url2=engine.toUrl(url);
			URLConnection urlConnection=url2.openConnection();
			laststep=512;
			
			urlConnection.setConnectTimeout(6000);
			urlConnection.setReadTimeout(14000);			
			laststep=513;
			
			engine.log(5,"EVENT,webcam load from web5");
			InputStream is=null;
			try
			{
				laststep=514;
				is=urlConnection.getInputStream();
			}
			catch (Throwable e)
			{
				engine.logError(3,"loadlib from "+url,e);				
			}
			laststep=515;
			
			if ((is==null)&&(url.indexOf("vendor-site.example")<1))
			{
				engine.log(5,"EVENT,webcam load from web6");
				laststep=516;
				url=null;
				url2=null;
				urlConnection=null;
				bt=engine.downloadServer;
				url=bt+"/"+basefile;
				url2=engine.toUrl(url);
				laststep=517;
				
				urlConnection=url2.openConnection();
				urlConnection.setConnectTimeout(6000);
				urlConnection.setReadTimeout(14000);				
				laststep=518;
				
				is=urlConnection.getInputStream();
			}
			laststep=519;
			
			if (is==null)
			{
				engine.log(3,"WARNING,webcam cannot download "+url);
				return false;
			}
			
			engine.log(5,"EVENT,webcam download from "+url);
				
			laststep=520;
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));

			engine.log(5,"EVENT,webcam load from web6");
			laststep=3;
			
			File file=new File(name+basefile2);
			laststep=4;
			FileOutputStream fos = new FileOutputStream(file);
			byte data[]=new byte[1024];
			laststep=5;
			int count=0;
			while ((count = dis.read(data)) >0)
				fos.write(data, 0, count);
			try
			{
				laststep=6;
				dis.close();
				is.close();
				laststep=66;
				fos.close();
			} 
			catch (Throwable e) {}
			laststep=7;

			
			engine.log(5,"EVENT,webcam load from web7 from "+name+basefile2+" to "+name+basefile2b);
			
			if (engine.copyFile(name+basefile2,name+basefile2b))
			{
				try
				{
					engine.log(5,"EVENT,webcam load from web8");
					System.load(name+basefile2b);
					engine.log(5,"EVENT,webcam loaded5 from "+name+basefile2b);
					return true;
				}
				catch (Throwable e)
				{
					engine.logError(3,"loadlib5 from "+name+basefile2b,e);
				}
			}
			
			try
			{
				engine.log(5,"EVENT,webcam load from web9");
				System.load(name+basefile2);
				engine.log(5,"EVENT,webcam loaded6 from "+name+basefile2);
				return true;
			}
			catch (Throwable e)
			{
				engine.logError(3,"webcamloadlib6 from "+name+basefile2,e);
			}
			
			engine.log(5,"EVENT,webcam load from web ready");
			laststep=77;
		}
		catch (Throwable e)
		{
			if (engine.logLevel>3)
				engine.logError(3,"loadlib from "+name+" ("+AppSettings.intToString(laststep)+")",e);
		}
		return false;
	}

	boolean initWebcam()
	{
		boolean ok=false;
		int laststep=0;
		try
		{
			engine.log(5,"EVENT,webcam instance initx");
			laststep=1;
			if (engine.webcamFailed)
			{
				return false;
			}
			String libfilename="webcamenum";
			
			laststep=2;
			long l0=AppSettings.now();
		
			if (engine.webcamPath.trim().length()>0)
			{ 
				engine.log(5,"EVENT,webcam load from web "+engine.webcamPath);
				if (loadNativeLibrary(libfilename)==false)
				{
					engine.log(5,"EVENT,webcam  load from web failed");
					return false;
				}
			}
			else
			{
				engine.log(5,"EVENT,webcam load from system "+libfilename);
				System.loadLibrary(libfilename);
				engine.log(5,"EVENT,webcam load from system finished");
			}
			
			//time taken to load the library
			if (AppSettings.now()-l0>10000)
			{
				laststep=3456;
				engine.log(5,"WARNING,webcam download took too much time to complete "+AppSettings.longStr(AppSettings.now()-l0));
				return false;
			}
	
			laststep=3;
			
			engine.log(5,"EVENT,webcam load ready");
			ok=true;
		}
		catch (Throwable e)
		{
			if (engine.logLevel>3)
				engine.logError(3,"webcam Load "+AppSettings.intToString(laststep),e);
			ok=false;
		}
		return ok;
	}
}
