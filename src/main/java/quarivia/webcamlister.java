/*
 * Loads a native library and lists webcam devices on its own thread. The library is loaded from a
 * rotating cache copy, the cached file, or a download, or else from the system library path. The
 * device names come back as line-separated bytes and are stored in the engine's name list. Loading
 * and listing run under the engine's webcam lock. Any run that does not reach state 4 marks the
 * engine's webcam as failed, so later runs skip it.
 */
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
	/**
	 * 1 means constructed, 2 running, 3 library loaded, 4 names listed, -1 load failed, 5
	 * destroyed.
	 */
	private int state=0;
	public boolean finished=false;
	public webcamlister(AppSettings eng)
	{
		engine=eng;
		state=1;
	}
	/**
	 * The return value is used both as the logged device count and as the number of bytes decoded
	 * from the buffer.
	 */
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
				// Only a zero start time is replaced. The reset below keeps the value 1 and clears
				// every other value.
				if (engine.webcamStartTime==0)
					engine.webcamStartTime=AppSettings.now();
				// Held across both loading and listing, so runs sharing this engine do not
				// interleave their work.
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
						// A negative result leaves the name list untouched and still reaches state
						// 4, so it is not counted as a failure.
						if (count<0)
						{
							//error
						}
						else
						if (count==0)
						{
							// Zero devices gives a list with the single entry "NoWebcamFound".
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
							String names=AppSettings.bytesToString(camnames,0,count);					
							String camname="";
							//device names are separated by line breaks
							for (int idx=0;idx<names.length();idx++)
							{
								if ((names.charAt(idx)=='\r')||(names.charAt(idx)=='\n'))
								{
									// Empty pieces between the CR and LF of a pair are skipped.
									// For example, "Cam A\r\nCam B" adds "Cam A" at the CR, skips
									// the LF, and adds "Cam B" after the loop.
									if (camname.length()>0)
									{
										String trimmed=camname.trim();
										engine.log(5,"EVENT,webcam name "+trimmed);
										engine.webcamNames.add(trimmed);
										camname="";
									}
									continue;
								}
								camname+=names.charAt(idx);
							}
							//the last name may end without a line break
							if (camname.trim().length()>0)
								engine.webcamNames.add(camname.trim());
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
			
			// Covers a load failure, an exception, and the skip path, none of which set state 4.
			if (state!=4)
				engine.webcamFailed=true;
			
			engine.log(5,"EVENT,webcam thread init finished");

			try
			{
				setPriority(Thread.MIN_PRIORITY);
			}
			catch (Throwable e) {}
			
			engine.log(5,"EVENT,webcam thread autoterminated");
			// Only logs, sets state 5 and sets finished; the library stays loaded. On a normal run
			// this is called again below, so the destroy event is logged twice.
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
		String cacheDir="";
		int laststep=0;
		try
		{
			engine.log(5,"EVENT,webcam load from web starting...");
			laststep=1;

			String libName=basefile;
			// basefile becomes the file name with its extension, while libName keeps the bare name
			// for building the copy names.
			basefile=basefile+"."+engine.getLibExtension();
			String cacheFileName=libName+"."+engine.getLibExtension();

			cacheDir=engine.cacheDir; 
			if (cacheDir.length()<1)
				cacheDir=engine.ownCacheDir();
			cacheDir=engine.normalizeDir(cacheDir);
			// The counter cycles 1 to 8: at 8 the next call wraps to 1. Each call picks the next
			// slot, such as webcamenum3 with the extension.
			engine.libCopyCounter++;
			if (engine.libCopyCounter>8)
				engine.libCopyCounter=1;
			String copyFileName=libName+AppSettings.intToString(engine.libCopyCounter)+"."+engine.getLibExtension();
			
			//load latest version in direct method first		
			engine.log(5,"EVENT,webcam load from web checking file cache1 "+cacheDir+copyFileName);
			// Order of attempts: this slot's copy, then the cached file copied into the slot, then
			// the cached file itself, then a fresh download.
			if ((engine.fileExists(cacheDir+copyFileName,50000))&&(engine.isFileBlocked(cacheDir+copyFileName)==false))
			{
				try
				{
					engine.log(5,"EVENT,webcam load from web load from file cache1 "+cacheDir+copyFileName);
					System.load(cacheDir+copyFileName);
					engine.log(5,"EVENT,webcam loaded1 from "+cacheDir+copyFileName);
					return true;
				}
				catch (Throwable e)
				{  
					engine.logError(3,"webcamloadlib0 from "+cacheDir+copyFileName,e);				
				}
			}

			engine.log(5,"EVENT,webcam load from web checking file cache2 "+cacheDir+cacheFileName);
			if ((engine.fileExists(cacheDir+cacheFileName,50000))&&(engine.isFileBlocked(cacheDir+cacheFileName)==false))
			{
				engine.log(5,"EVENT,webcam load from web copy file cache2 "+cacheDir+cacheFileName);
				if (engine.copyFile(cacheDir+cacheFileName,cacheDir+copyFileName))
				{
					try
					{
						engine.log(5,"EVENT,webcam load from web load file cache2 "+cacheDir+cacheFileName);
						System.load(cacheDir+copyFileName);
						engine.log(5,"EVENT,webcam loaded2 from "+cacheDir+copyFileName);
						return true;
					}
					catch (Throwable e)
					{  
						engine.logError(3,"loadlib1 from "+cacheDir+copyFileName,e);				
					}
				}
			
				//direct
				try
				{
					engine.log(5,"EVENT,webcam load from web load file cache3 "+cacheDir+cacheFileName);
					System.load(cacheDir+cacheFileName);
					engine.log(5,"EVENT,webcam loaded3 from "+cacheDir+cacheFileName);
					return true;
				}
				catch (Throwable e)
				{  
					engine.logError(3,"loadlib2 from "+cacheDir+cacheFileName,e);				
				}
			}
				
			laststep=2;
			engine.log(5,"EVENT,webcam load from web 3");

			//load fresh (with possible server fallback)					
			laststep=510;
			
			String baseUrl=engine.getCodebase();
			engine.log(5,"EVENT,webcam load from web4  "+baseUrl);
			
			// Falls back to the download server for a codebase under 3 characters, one starting
			// with "file", or one whose second character is a colon. For example, "file:/app/"
			// becomes the download server plus "/".
			if ((baseUrl.length()<3)||(baseUrl.indexOf("file")==0)||(baseUrl.charAt(1)==':'))
				baseUrl=engine.downloadServer+"/";
			if ((baseUrl.length()>0)&&(baseUrl.charAt(baseUrl.length()-1) != '/'))
				baseUrl+="/";
			String url=baseUrl+basefile;
			laststep=511;

			URL libUrl=engine.toUrl(url);
			URLConnection urlConnection=libUrl.openConnection();
			laststep=512;
			
			// Timeouts are 6 s to connect and 14 s between reads.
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
			
			// Retries from the download server unless the first URL contains the marker string
			// past its first character. This second fetch is not caught locally, so an error there
			// goes to the outer catch and returns false.
			if ((is==null)&&(url.indexOf("vendor-site.example")<1))
			{
				engine.log(5,"EVENT,webcam load from web6");
				laststep=516;
				url=null;
				libUrl=null;
				urlConnection=null;
				baseUrl=engine.downloadServer;
				url=baseUrl+"/"+basefile;
				libUrl=engine.toUrl(url);
				laststep=517;
				
				urlConnection=libUrl.openConnection();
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
			
			// Overwrites the cached file, which the cache checks above read on later calls.
			File file=new File(cacheDir+cacheFileName);
			laststep=4;
			FileOutputStream fos = new FileOutputStream(file);
			byte data[]=new byte[1024];
			laststep=5;
			int count=0;
			// read returns -1 at end of stream, which ends the copy.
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

			
			engine.log(5,"EVENT,webcam load from web7 from "+cacheDir+cacheFileName+" to "+cacheDir+copyFileName);
			
			// The fresh file is loaded through the rotating copy first, and the cached file is
			// loaded directly only if that fails.
			if (engine.copyFile(cacheDir+cacheFileName,cacheDir+copyFileName))
			{
				try
				{
					engine.log(5,"EVENT,webcam load from web8");
					System.load(cacheDir+copyFileName);
					engine.log(5,"EVENT,webcam loaded5 from "+cacheDir+copyFileName);
					return true;
				}
				catch (Throwable e)
				{
					engine.logError(3,"loadlib5 from "+cacheDir+copyFileName,e);
				}
			}
			
			try
			{
				engine.log(5,"EVENT,webcam load from web9");
				System.load(cacheDir+cacheFileName);
				engine.log(5,"EVENT,webcam loaded6 from "+cacheDir+cacheFileName);
				return true;
			}
			catch (Throwable e)
			{
				engine.logError(3,"webcamloadlib6 from "+cacheDir+cacheFileName,e);
			}
			
			engine.log(5,"EVENT,webcam load from web ready");
			laststep=77;
		}
		catch (Throwable e)
		{
			// laststep records the last stage reached, which places the failure in the log.
			if (engine.logLevel>3)
				engine.logError(3,"loadlib from "+cacheDir+" ("+AppSettings.intToString(laststep)+")",e);
		}
		return false;
	}

	/**
	 * Returns true only if the library loaded within 10 s. run takes false as a failure and sets
	 * state -1.
	 */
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
			long loadStart=AppSettings.now();
		
			// A non-blank path selects loadNativeLibrary; the path itself is only logged here.
			// Otherwise the library is looked up on the system library path.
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
			if (AppSettings.now()-loadStart>10000)
			{
				laststep=3456;
				engine.log(5,"WARNING,webcam download took too much time to complete "+AppSettings.longStr(AppSettings.now()-loadStart));
				return false;
			}
	
			laststep=3;
			
			engine.log(5,"EVENT,webcam load ready");
			ok=true;
		}
		catch (Throwable e)
		{
			// Exceptions are logged only above level 3, and the method then returns false.
			if (engine.logLevel>3)
				engine.logError(3,"webcam Load "+AppSettings.intToString(laststep),e);
			ok=false;
		}
		return ok;
	}
}
