/*
 * Wraps a native library, reached through JNI, that handles audio capture, playback and echo
 * processing, UPnP port mapping and window control, and loads that library at runtime. A
 * background thread runs loadLib, which finds the library in system, local or web locations, then
 * calls GInit and GetVersion and raises state step by step from 1 to 5. Most wrappers check state
 * (and, where needed, a minimum library version) before calling native code, catch Throwable and
 * return a sentinel value. Recording and playback wrappers update the shared recErrors/playErrors
 * counters in settings, which isNativeAllowed later reads. shutdown sets stopped, drops state and
 * destroys the native side.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The thread's only work is one loadLib call, after which it idles until shutdown sets stopped.
 */
public class Mediaench extends Thread {
		AppSettings settings=null;
        /**
         * Volatile because shutdown sets it from another thread while run's sleep loop and
         * loadFromWeb read it.
         */
        volatile boolean stopped=false;
        /**
         * Highest state reached by any instance; setState only ever raises it, so shutdown's drop
         * to 1 leaves it unchanged. The constructor starts a loader thread only while it is below
         * 1.
         */
        public static int highestLevel=0;
        /**
         * Levels set by loadLib: 0 not tried, 1 loading, 2 failed or disabled, 3 GInit done, 4
         * GetVersion returned at least 2, 5 UPnP step run (version 5 or more). Most wrappers need
         * 4; the speex ones need only 3.
         */
        int state=0;  
        /**
         * Set true when a record or playback init or open returns zero or less, and false when one
         * returns a positive value.
         */
        boolean audioError=false;
        /**
         * Kept non-negative by the constructor; it shows up in the log suffix and in the
         * per-instance name of the cached library copy.
         */
        int instance=0;
        public Object lock=null;
        /**
         * Value from GetVersion. Each feature gate compares against it: 5 for UPnP, device lists
         * and comm device; 7 for headset and idle; 8 for log level; 10 for writes of 3000 bytes or
         * more; 24 jitter; 26 and 27 speedup; 30 window calls.
         */
        public int version=0;
        public static int libVersion=0;
  /**
   * Holds the start time of a record-side native call in progress, and 0 otherwise. A nonzero
   * value is not overwritten. If the call throws, the reset after it is skipped and the old start
   * stays.
   */
  public static long recTimer=0;
  /**
   * The playback counterpart of recTimer, set and cleared the same way around each playback native
   * call.
   */
  public static long playTimer=0;
  /**
   * Static: -1 means never attempted, 0 means attempted or failed, 1 means the base port was
   * mapped. checkUPnP runs only while this is negative, so it runs at most once per process.
   */
  public static int upnpState=-1;
        /**
         * Cleared when a write reports a full queue (-105), so the full-queue event is logged once
         * until a later write succeeds.
         */
        boolean playReady=true;
    long lastStamp=0;
    /**
     * Time loadLib began. The two allow-checks give up on a load that is still at level 1 after
     * 10000 ms.
     */
    static long loadTime=0;
    /**
     * Static, so after the first check later instances skip the volume check unless
     * volumeCheckMode is 2 or more.
     */
    static boolean volumeChecked=false;
    /**
     * Static cache of the headset query; -2 means not yet queried.
     */
    static int headsetCache=-2;
  
  /**
   * These natives are bound only after loadLib has loaded the library, and calling one earlier
   * throws a link error. This is why the wrappers test state first and catch Throwable. Calls that
   * concern the library as a whole pass 0 as the instance.
   */
  public static native int GInit(int instance,int aLogLevel);
        public static native int GDestroy(int instance);  
        public static native int GetVersion(int instance);
        public static native int GDisableCommDevice(int instance);    
      public static native int GUPNP(int instance,int tport,int oldtport);    
  public static native int GSetLoglevel(int instance,int lev);   
        public static native int GSetJittersize(int instance,int aLevel);   
        public static native int GSetSpeedup(int instance,int aLevel);   
        public static native int GGetUPNPExtIp(int instance,byte[] buffer);      

      /**
       * The parameter order differs from speexInit's. The wrapper maps its delay, spdevice and
       * avoidTyping arguments onto the native delay, agc and tuning slots.
       */
      public static native int GMizuSpeexInit(int instance,int frmsize,int tailsize,int delay, int device,int agc, float agc_level,int tuning, int stereo);
      public static native int GMizuSpeexDestroy(int instance);
      public static native int GMizuSpeexProcess(int instance,byte[] inbytes, int inlen, byte[] outbytes, int outlen);
  public static native int GAudioCheckVolume(int instance);      
               public static native int GAudioRecInit(int instance,byte[] buffer,int instrlen,int frequency,int channel);
            public static native int GAudioRecOpen(int instance);
            public static native int GAudioRecClose(int instance);
            public static native int GAudioRecRead(int instance,byte[] buffer,int outlen,int dooffset);

      public static native int GAudioRecDevList(int instance,byte[] buffer,int instrlen);

            public static native int GAudioPlayInit(int instance,byte[] buffer,int instrlen,int frequency,int channel);
            public static native int GAudioPlayOpen(int instance);
            public static native int GAudioPlayClose(int instance);
            public static native int GAudioPlayWrite(int instance,byte[] buffer,int instrlen); 
            public static native int GAudioPlayGetQueue(int instance);
            public static native int GAudioPlayGetSpeedup(int instance);

      public static native int GAudioPlayDevList(int instance,byte[] buffer,int instrlen);   
      public static native int GDefDevIsHeadset(int instance);      
      public static native int GGetIfIdle(int instance,int aState);
	  
    /**
     * Fills the buffer and returns the number of bytes written; utfTest reads it back.
     */
    public static native int GUTFTest(int aLf,byte[] buffer);    

    /**
     * Every window native takes the title as bytes plus its length. The wrappers reject titles
     * longer than 1026 bytes before calling.
     */
    public static native long GFindWindow(int aLf,byte[] title,int len);    
    public static native int GShowWindow(int aLf,byte[] title,int len,int vis);    
    public static native int GSetParent(int aLf,byte[] title,int len,byte[] parenttitle,int parentLen);
    public static native int GSetWindowLong(int aLf,byte[] title,int len,int index,int value);    
    public static native int GSetWindowPos(int aLf,byte[] title,int len,int x1,int x2,int a12,int x32,int x4);
    public static native int GMoveWindow(int aLf,byte[] title,int len,int x,int y,int width,int height);    
		
		/**
		 * Returns 0 when the library is not at level 4 or is older than version 5. Otherwise it
		 * returns the native result, and on a Throwable it logs and returns 0.
		 */
		public int disableCommDevice(int aInstance) {
		 int retv=0;
		 try {
		  if (state<4) return 0;
		  if (version<5) return 0;
		  if (state<4) return 0;
		  retv=GDisableCommDevice(aInstance);   
		 }catch (Throwable e) {
		  settings.logError(3,"mediaench.DisableCommDevice",e);
		 }
		 return retv;
	  }   
		
		/**
		 * Pushes settings.logLevel to the library as instance 0. It does nothing below level 4 or
		 * version 8, and errors are only logged.
		 */
		public void setLogLevel() {
		 try {
		  if (state<4) return;
		  if (version<8) return;
		  GSetLoglevel(0,settings.logLevel);
		 }catch (Throwable e) {
		  settings.logError(4,"mediaench.SetLoglevel",e);
		 }
	  }   
		
		/**
		 * Forwards the jitter size as given, with no range check. Below level 4 or version 24 it
		 * does nothing.
		 */
		public void setJitterSize(int aSize) {
		 try {
		  if (state<4) return;
		  if (version<24) return;
		  GSetJittersize(0,aSize);
		 }catch (Throwable e) {
		  settings.logError(4,"mediaench.SetJittersize",e);
		 }
	  }   
		
		/**
		 * Forwards the speedup value as given; it needs level 4 and version 26.
		 */
		public void setSpeedup(int aSize) {
		 try {
		  if (state<4) return;
		  if (version<26) return;
		  GSetSpeedup(0,aSize);
		 }catch (Throwable e) {
		  settings.logError(4,"mediaench.SetSpeedup",e);
		 }
	  }   
		
		/**
		 * Returns -1 when it skips: already attempted, upnpNat below 1, library not ready, version
		 * below 5 or local port too small. Otherwise it returns upnpState, 1 or 0. After the
		 * attempt it records the external IP the router reports.
		 */
		public int checkUPnP() {
		 try {
		  if (upnpState>=0) return -1;
		  if (AppSettings.upnpNat<1) return -1;  
		  if (state<4) return -1;
		  if (version<5) return -1;
		  int localPort=settings.getLocalPort();
	   // Any local port below 7, including 0 or a negative value, ends the attempt before
	   // upnpState changes, so a later call can still try.
	   int minPort=7;
		  if (localPort<minPort) return -1;
		  // Set before mapping so that a throwing or failing attempt is not repeated.
		  upnpState=0;
		  int res=mapUpnpPort(0,localPort,0);
		  if (res>0) {
		   upnpState=1;
		   if (settings.logLevel>=4) {
		    settings.log(4,"EVENT,upnp port assigment succeed "+AppSettings.intToString(res));
		   }
		   // Only the base port's result decides upnpState; the results of these three extra
		   // mappings are ignored. Example: base port 5060 also maps 5062, 5064 and 5066.
		   mapUpnpPort(0,localPort+2,0);
		   mapUpnpPort(0,localPort+4,0);              
		   mapUpnpPort(0,localPort+6,0);              
		  } else {
		   if (settings.logLevel>=4) {
		    settings.log(4,"EVENT,upnp port assigment failed "+AppSettings.intToString(res));
		   }
		  }       
	   // Runs whether or not mapping worked. An address is accepted only if it is longer than 3
	   // characters, is a valid IP and is not a LAN address. It replaces extAddress only when it
	   // was not already known, and it is then added to the known set.
	   String extIp=getUpnpExtIp(0);       
	   if (extIp!=null) if (extIp.length()>3 && settings.isIpAddress(extIp)) if (!settings.isLanAddress(extIp)) if (!settings.isLanAddress(extIp)) {
		    if (!settings.isKnownAddress(extIp)) settings.extAddress=extIp;
		    settings.addKnownAddress(extIp);
		  }
		 }catch (Throwable e) {
		  settings.logError(3,"mediaench.CheckUPNP",e);
		 }
		 return upnpState;
	  }   
		
		/**
		 * Passes aPort and the third argument straight to GUPNP (whose native name for it is
		 * oldtport). Returns 0 when not ready and on any error.
		 */
		public int mapUpnpPort(int aInstance,int aPort,int increment) {
		 int retv=0;
		 try {
		  if (state<4) return 0;
		  if (version<5) return 0;
		  if (state<4) return 0;
		  retv=GUPNP(aInstance,aPort,increment);
		 }catch (Throwable e) {
		  settings.logError(3,"mediaench.GUPNP",e);
		 }
		 return retv;
	  }   
		
		/**
		 * Returns an empty string, never null, on every failure path: not ready, version below 5,
		 * a native result of 0 or less, or an exception.
		 */
		public String getUpnpExtIp(int aInstance) {
		 try {
		  if (state<4) return "";
		  if (version<5) return "";
		  byte[] buffer=new byte[90];
		  if (state<4) return "";
		  int res=GGetUPNPExtIp(aInstance,buffer);
		  if (res<=0) return "";
		  // The native result is the byte count, so only buffer[0..res) is converted.
		  String s= AppSettings.bytesToString(buffer,0,res);
		  if (s==null) s="";
		  return s;
		 }catch (Throwable e) {
		  settings.logError(3,"mediaench.GetUPNPExtIp",e);
		 }
		 return "";
	  }   
   
     /**
      * Needs only level 3, so it works once GInit has run even if the version check did not reach
      * 4. A Throwable is logged and 0 is returned.
      */
     public int speexInit(int instance,int frmsize,int tailsize,int device,int stereo,int spdevice,float agc_level ,int delay,int avoidTyping) {
      int retv=0;
      try {
       if (state<3) return 0;
       if (state<3) return 0;
       retv=GMizuSpeexInit(instance,frmsize,tailsize,delay,device,spdevice,agc_level,avoidTyping,stereo);
      }catch (Throwable e) {
       settings.logError(3,"mediaench.SpeexInit",e);
      }
      return retv;
     }
   
     /**
      * Has no try block, so a Throwable from the native call reaches the caller. It returns 0 only
      * when state is below 3.
      */
     public int speexDestroy(int instance) {
      if (state<3) return 0;
      if (state<3) return 0;
      return GMizuSpeexDestroy(instance);
     }
   
     /**
      * Like speexDestroy, it passes exceptions to the caller. Otherwise it returns the native
      * result: 0 when not ready, or whatever GMizuSpeexProcess reports for the outlen-sized
      * output.
      */
     public int speexProcess(int instance,byte[] inbytes, int inlen, byte[] outbytes, int outlen) {
      if (state<3) return 0;
      if (state<3) return 0;
      return GMizuSpeexProcess(instance,inbytes,inlen,outbytes,outlen);
     }
   
           /**
            * Returns -7 when not ready, the native result otherwise, and -277 on a Throwable.
            * a_state records how far it got and is included in the error log to locate the failing
            * step.
            */
           public int audioRecInit(int instance,String aDevice,int frequency,int channel) {
     int a_state=0;
            try {
    a_state=1;
             if (state<4) return -7;
    a_state=2;
             // A null device becomes an empty name, and a null byte conversion becomes a single
             // zero byte, so the native call always gets a non-null buffer.
             if (aDevice==null) aDevice="";                
    a_state=3;
             byte[] buffer= AppSettings.toBytes(aDevice);
    a_state=33;
             int instrlen=0;
             if (buffer==null) {
                 buffer=new byte[1];
                 buffer[0]=0;
             } else instrlen=buffer.length;          
    a_state=4;
             if (instrlen<0 || instrlen>5000) instrlen=0;
    a_state=5;
       int retv=-241;
             if (state<4) return -7;
    a_state=6;
     if (recTimer==0) recTimer= AppSettings.now();
    a_state=7;
             // The native call receives the full buffer.length, including the one-byte buffer used
             // when conversion failed.
             retv=GAudioRecInit(instance,buffer,buffer.length,frequency,channel);
    a_state=8;
    // After a successful init the comm device is disabled again unless settings ask to keep it;
    // this needs version 5 and level 4.
    if (!settings.keepCommDevice()) {
      if (retv>0 && version>=5 && state>=4) {
    a_state=9;
       GDisableCommDevice(instance);    
    a_state=10;
      }
    }
    // Cleared only after the optional GDisableCommDevice as well, so recTimer covers both native
    // calls.
    recTimer=0;
   a_state=11;
             if (retv<=0) {
    a_state=12;
              audioError=true;
           // Each failed init adds 100 only while the counter is below 500, so it peaks at 599.
           // Example: 450 becomes 550, after which no more is added.
           if (settings.recErrors<500) settings.recErrors=settings.recErrors+100;  
             } else {
              audioError=false;
             }
      return retv;
            } catch (Throwable e)   {
             settings.logError(3,"mediaench.AudioRec_Init ("+ AppSettings.intToString(a_state)+")",e);
             return -277;
            }
        }
        
        /**
         * Returns -391 when not ready and -392 on a Throwable. Any positive result is success; 2
         * is also success but is logged as an open that used fallback.
         */
        public int audioRecOpen(int instance) {
         try {
          if (state<4) return -391;
    if (settings.logLevel>=5) log(5,"EVENT, mediaench open record "+ AppSettings.intToString(instance));  
          if (state<4) return 0;  
    if (recTimer==0) recTimer= AppSettings.now();        
    int retv=GAudioRecOpen(instance); 
    recTimer=0;
    if (settings.logLevel>=5) log(5,"EVENT, mediaench open record done "+ AppSettings.intToString(instance));
          // A failed open counts like a failed init: audioError is set and 100 is added while
          // recErrors is below 500.
          if (retv<=0) {
           audioError=true;  
        if (settings.recErrors<500) settings.recErrors=settings.recErrors+100;           
        if (settings.logLevel>=5) settings.log(5,"WARNING,audiorec open error: "+ AppSettings.intToString(retv));     
          } else {
              if (retv==2)  {
               audioError=false;
         if (settings.logLevel>=5) settings.log(5,"EVENT,audiorec opened with failback");                    
              } else {                  
               audioError=false;  
              }
          }     
          return retv;
         } catch (Throwable e)   {
          settings.logError(3,"mediaench.AudioRec_Open",e);
          return -392;
         }
        }
        
        /**
         * Returns 0 when not ready or on error, and otherwise the native result.
         */
        public int audioRecClose(int instance) {
         try {
          if (state<4) return 0;
          if (state<4) return 0;
          if (settings.logLevel>=9) log(9,"EVENT, close winaudio rec "+ AppSettings.intToString(instance));
          if (recTimer==0) recTimer= AppSettings.now();
          int retv=GAudioRecClose(instance); 
          recTimer=0;
          // The shared active-recorder reference is cleared only when both this object and this
          // instance id match. Closing a different instance of the same object leaves it set.
          if (this==settings.activeRecorder) {
              if (instance==settings.activeRecorderInstance) {
                  settings.activeRecorder=null;
              }
          }
          return retv;
         } catch (Throwable e)   {
             settings.logError(3,"mediaench.AudioRec_Close",e);
             return 0;
         }
        }
        
        /**
         * Returns -301 when not ready, -302 for a null buffer, -303 if state drops just before the
         * call, and -304 on a Throwable; otherwise it returns the native byte result.
         */
        public int audioRecRead(int instance,byte[] buffer,int outlen,int dooffset) {
      try {
       int retv;
          if (state<4) return -301;
          if (buffer==null) return -302;
          if (state<4) return -303;
          if (recTimer==0) recTimer= AppSettings.now();
          retv=GAudioRecRead(instance,buffer,outlen,dooffset);
          if (retv>0) {
              // A successful read pulls a positive counter down to -3, then subtracts 6 on each
              // later success. Example: 10, then -3, -9, -15.
              if (settings.recErrors>-3) settings.recErrors=-3; else settings.recErrors=settings.recErrors-6;
          } else {
              // A failure resets any value below -3 to -3 and otherwise adds 1. From -3 it takes
              // 34 failures in a row to pass 30, the point where isNativeAllowed vetoes native
              // audio.
              if (settings.recErrors<-3) settings.recErrors=-3; else settings.recErrors++;               
              // The last field is the time elapsed since recTimer was set, which shows how long
              // the failed read took.
              if (settings.logLevel>8) settings.log(9,"WARNING, winaudio read failed "+ AppSettings.intToString(retv)+" "+ AppSettings.intToString(outlen)+" "+ AppSettings.intToString(dooffset)+" "+ AppSettings.longStr(AppSettings.now()-recTimer));
          }
          recTimer=0;
          return retv;
      } catch (Throwable e)   {
         settings.logError(3,"mediaench.AudioRec_Read",e);
         return -304;
      }
        }
        
        /**
         * Returns an empty string on every failure. Otherwise it converts the byte count the
         * native call reports.
         */
        public String audioRecDevList(int instance) {
         try {
          if (state<4) return "";
          if (version<5) return "";
          byte[] buffer=new byte[9000];
          if (state<4) return "";
          // The buffer is 9000 bytes, but the native call is told 0x2000 (8192), which leaves
          // spare room past the stated size.
          int res=GAudioRecDevList(instance,buffer,0x2000);
          if (res<=0) return "";
          String s= AppSettings.bytesToString(buffer,0,res);
          if (s==null) s="";
          return s;
         }catch (Throwable e) {
          settings.logError(3,"mediaench.AudioRecDevList",e);
         }

         return "";
        }   
 
 // returns a fixed sample of accented characters
 public String buildLabel() {
  char[] ach=new char[128];
     ach[0]='x';
     ach[1]='á';
     ach[2]='ó';
     ach[3]='é';
     ach[4]='í';
     ach[5]='ó';
     ach[6]='ú';
     ach[7]='Ñ';
     ach[8]='¿';
     ach[9]='º';
     ach[10]=0;
     ach[11]=0;
     ach[12]=0;
     // Only indexes 0 to 9 go into the string, so the zero characters at 10 to 12 and the rest of
     // the 128-slot array are left out. The result is 'x' followed by nine accented or punctuation
     // characters.
     int utlen=10;
  String retv="";
     String text=new String(ach,0,utlen);
     if (text!=null) retv=text;
     return retv;
 }
    
   /**
    * Returns an empty string when not ready, below version 5, when the native returns 0 or less,
    * or on error.
    */
   public String utfTest() {
    try {
     if (state<4) return "";
     if (version<5) return "";
     byte[] buffer=new byte[128];
     if (state<4) return "";
     int res=GUTFTest(0,buffer); 
     if (res<=0) return "";
     // ISO-8859-1 maps each byte to exactly one char with the same value from 0 to 255, so res
     // bytes give res chars with no multi-byte decoding.
     String s=new String(buffer,0,res,"ISO_8859_1");
     if (s==null) s="";
     return s;
    }catch (Throwable e) {
     settings.logError(3,"mediaench.UTFTest",e);
    }

    return "";
   }   
   
    /**
     * Returns the native value for a window title, or 0 when not ready, below version 30, for a
     * null or empty title, for an oversized title or on error.
     */
    public long findWindow(String atitle) {
     try {
      if (state<4) return 0;
      if (version<30) return 0;  
      if (atitle==null) return 0;
      if (atitle.length()<1) return 0;
      byte[] buffer= AppSettings.toBytes(atitle);
      int len=buffer.length; 
      // The encoded title length, not the character count, is tested against 1026. Multi-byte
      // characters can therefore exceed the limit with fewer than 1026 characters.
      if (len<0 || len>1026) return 0;
      long res=GFindWindow(0,buffer,len); 
      return res;
     }catch (Throwable e) {
      settings.logError(3,"mediaench.FindWindow",e);
     }

     return 0;
    }   
   
  /**
   * avis is passed through unchanged. The result is true only when the native call returns a
   * positive value.
   */
  public boolean showWindow(String atitle,int avis) {
   try {
    if (state<4) return false;
    if (version<30) return false;  
    if (atitle==null) return false;
    if (atitle.length()<1) return false;
    byte[] buffer= AppSettings.toBytes(atitle);
    int len=buffer.length; 
    if (len<0 || len>1026) return false;
    int res=GShowWindow(0,buffer,len,avis); 
    if (res<=0) return false;
    return true;
   }catch (Throwable e) {
    settings.logError(3,"mediaench.ShowWindow",e);
   }

   return false;
  }   
  
 /**
  * The child title must be non-empty, while a null parent title becomes an empty string and is
  * still sent. Both encoded lengths must stay within 1026 bytes.
  */
 public boolean setParent(String atitle,String aptitle) {
  try {
   if (state<4) return false;
   if (version<30) return false;  
   if (atitle==null) return false;
   if (atitle.length()<1) return false;
   byte[] buffer= AppSettings.toBytes(atitle);
   int len=buffer.length; 
   if (len<0 || len>1026) return false;
   if (aptitle==null) aptitle="";
   byte[] buffer2= AppSettings.toBytes(aptitle);
   int parentLen=buffer2.length; 
   if (parentLen>1026) return false;
   int res=GSetParent(0,buffer,len,buffer2,parentLen); 
   if (res<=0) return false;
   return true;
  }catch (Throwable e) {
   settings.logError(3,"mediaench.SetParent",e);
  }

  return false;
 }   
 
 /**
  * aIndex and aValue go to the native call unchecked; only the title is validated, the same way as
  * in findWindow.
  */
 public boolean setWindowLong(String atitle,int aIndex,int aValue) {
  try {
   if (state<4) return false;
   if (version<30) return false;  
   if (atitle==null) return false;
   if (atitle.length()<1) return false;
   byte[] buffer= AppSettings.toBytes(atitle);
   int len=buffer.length; 
   if (len<0 || len>1026) return false;
   int res=GSetWindowLong(0,buffer,len,aIndex,aValue); 
   if (res<=0) return false;
   return true;
  }catch (Throwable e) {
   settings.logError(3,"mediaench.SetWindowLong",e);
  }

  return false;
 }   
 
 /**
  * All five coordinates are forwarded unchanged in the order given; true means a positive native
  * result.
  */
 public boolean setWindowPos(String atitle,int ax1,int ax2,int ax3,int ax4,int ax5) {
  try {
   if (state<4) return false;
   if (version<30) return false;  
   if (atitle==null) return false;
   if (atitle.length()<1) return false;
   byte[] buffer= AppSettings.toBytes(atitle);
   int len=buffer.length; 
   if (len<0 || len>1026) return false;
   int res=GSetWindowPos(0,buffer,len,ax1,ax2,ax3,ax4,ax5); 
   if (res<=0) return false;
   return true;
  }catch (Throwable e) {
   settings.logError(3,"mediaench.SetWindowPos",e);
  }

  return false;
 }   
 
 /**
  * Position and size are forwarded unchanged with no range checks; true means a positive native
  * result.
  */
 public boolean moveWindow(String atitle,int aX,int aY,int aWidth,int aHeight) {
  try {
   if (state<4) return false;
   if (version<30) return false;  
   if (atitle==null) return false;
   if (atitle.length()<1) return false;
   byte[] buffer= AppSettings.toBytes(atitle);
   int len=buffer.length; 
   if (len<0 || len>1026) return false;
   int res=GMoveWindow(0,buffer,len,aX,aY,aWidth,aHeight); 
   if (res<=0) return false;
   return true;
  }catch (Throwable e) {
   settings.logError(3,"mediaench.MoveWindow",e);
  }

  return false;
 }   
   
        /**
         * The playback counterpart of audioRecInit, without the comm-device step. It returns -211
         * or -213 when not ready, -214 on a Throwable, and otherwise the native result.
         */
        public int audioPlayInit(int instance,String aDevice,int frequency,int channel) {
            try {
                if (state<4) return -211;
                if (aDevice==null) aDevice="";        
                byte[] buffer= AppSettings.toBytes(aDevice);
                int instrlen=0;
                if (buffer==null) {
                    buffer=new byte[1];
                    buffer[0]=0;
                } else instrlen=buffer.length;          
                if (instrlen<0 || instrlen>5000) instrlen=0;
                int retv=-212;
                if (state<4) return -213;
                if (playTimer==0) playTimer= AppSettings.now();
                retv=GAudioPlayInit(instance,buffer,buffer.length,frequency,channel);    
                playTimer=0;  
                if (retv<=0) {
                    // A failed init adds 100 to playErrors only while it is below 500, so the
                    // counter peaks at 599.
                    if (settings.playErrors<500) settings.playErrors=settings.playErrors+100;
                    audioError=true;
                } else {               
                    audioError=false;
                }
                return retv;       
            } catch (Throwable e)   {
                settings.logError(3,"mediaench.AudioPlay_Init",e);
                return -214;
            }
        }

        /**
         * Returns -813 when not ready, 0 if state drops between the two checks, -814 on a
         * Throwable, and otherwise the native result. A result of zero or less counts as a
         * failure.
         */
        public int audioPlayOpen(int instance)        {
         try {

          if (state<4) return -813;
          if (settings.logLevel>=5) log(5,"EVENT, mediaench open playback "+ AppSettings.intToString(instance));  
          if (state<4) return 0;
          if (playTimer==0) playTimer= AppSettings.now();    
          int retv=GAudioPlayOpen(instance); 
          playTimer=0;
          if (settings.logLevel>=5) log(5,"EVENT, mediaench open playback done "+ AppSettings.intToString(instance)+" "+ AppSettings.intToString(retv));    
          if (retv<=0) {
              if (settings.playErrors<500) settings.playErrors=settings.playErrors+100;
              audioError=true;
          } else {
              audioError=false;
          }
          return retv; 
         } catch (Throwable e) {
          settings.logError(3,"mediaench.AudioPlay_Open",e);
          return -814;
         }
        }
        
        /**
         * Mirrors audioRecClose: the shared active-player reference is cleared only when both this
         * object and the instance id match.
         */
        public int audioPlayClose(int instance) {
         try {
          if (state<4) return 0;
          if (state<4) return 0;
          if (settings.logLevel>=9) log(9,"EVENT, close winaudio playback "+ AppSettings.intToString(instance));
          if (playTimer==0) playTimer= AppSettings.now();
          int retv=GAudioPlayClose(instance);
          playTimer=0;
          if (this==settings.activePlayer) {
              if (instance==settings.activePlayerInstance) {
                  settings.activePlayer=null;
              }
          }
          return retv; 
         } catch (Throwable e) {
           settings.logError(3,"mediaench.AudioPlay_Close",e);
           return 0;
         }
        }
        
        /**
         * Accepts lengths from 1 to 3840. Lengths of 3000 or more also need version 10, so 3200
         * bytes on version 9 returns 0 without a native call. Invalid sizes are logged at level 5.
         */
        public int audioPlayWrite(int instance,byte[] buffer,int instrlen) {
         try {
          int retv;
          if (state<4) return 0;
          if (instrlen>3840 || instrlen<1) {
           if (settings.logLevel>=5) log(5,"ERROR, audio write buffer size is "+ AppSettings.intToString(instrlen));
           return 0;
          }
          if (instrlen>=3000) {
           if (version<10) {
            if (settings.logLevel>=5) log(5,"ERROR, audio write buffer size is "+ AppSettings.intToString(instrlen));
            return 0;
           }
          } 
          if (state<4) return 0; 
          if (playTimer==0) playTimer= AppSettings.now();
          retv=GAudioPlayWrite(instance,buffer,instrlen); 
          playTimer=0;
          // -105 marks a full output queue. It does not change playErrors and is logged only on
          // the first occurrence after a success.
          if (retv==-105) {
           if (playReady) {
            playReady=false;
            if (settings.logLevel>=5) settings.log(5,"EVENT,(warn) audio out is full");
           }
          } else {
              if (retv>0) {
               playReady=true;
               // Success pulls a positive counter down to -3, then subtracts 6 only while the
               // value is above -500, so it bottoms out at -501 (from -495 to -501).
               if (settings.playErrors>-3) settings.playErrors=-3; else if (settings.playErrors>-500) settings.playErrors=settings.playErrors-6;                    
              } else {
               // Failure resets values below -3 to -3 and otherwise adds 1 while below 500. From
               // -3, nine failures in a row reach 6, above the threshold of 5 in isNativeAllowed.
               if (settings.playErrors<-3) settings.playErrors=-3; else if (settings.playErrors<500) settings.playErrors=settings.playErrors+1;                    
               if (settings.logLevel>8) settings.log(9,"WARNING, winaudio write failed "+ AppSettings.intToString(retv));  
              }
          }
          return retv;  
         } catch (Throwable e) {
             settings.logError(3,"mediaench.AudioPlay_Write",e);   
             return 0;
         }
        }
        
        /**
         * Returns -1 both when the library is not ready and on error, so callers cannot tell these
         * apart from a native -1.
         */
        public int audioPlayGetQueue(int instance) {            
            try {
                if (state<4) return -1;
                if (state<4) return -1;
                return GAudioPlayGetQueue(instance);
            } catch (Throwable e) {
                settings.logError(3,"mediaench.AudioPlay_GetQueue",e);   
                return -1;
            }
        }
        
      /**
       * Its own codes, -2 for version below 27, -3 for not ready and -4 for error, are the ones
       * speedupName names. -1 is left to the native side.
       */
      public int audioPlayGetSpeedup(int instance) {            
          try {
              if (state<4) return -3;
              if (version<27) return -2;
              if (state<4) return -3;
              return GAudioPlayGetSpeedup(instance);
          } catch (Throwable e) {
              settings.logError(3,"mediaench.AudioPlayGetSpeedup",e);   
              return -4;
          }
      }
      
   /**
    * Turns the speedup code into a label. Any other code gives "unknown" followed by the number,
    * so 2 gives "unknown2".
    */
   public String speedupName(int a_instance) {
       int a_mode=audioPlayGetSpeedup(a_instance); 
       switch (a_mode) {
           case -1: return "notsupported";
           case -2: return "novers";
           case -3: return "noinit";
           case -4: return "err";
           case 0: return "normal";
           case 1: return "fast";
           default: return "unknown"+ AppSettings.intToString(a_mode);
       }
   }
   
      /**
       * Works like audioRecDevList: a 9000-byte buffer with 0x2000 given as capacity, and an empty
       * string on any failure.
       */
      public String audioPlayDevList(int instance) {
       try {
        if (state<4) return "";
        if (version<5) return "";
        byte[] buffer=new byte[9000];
        if (state<4) return "";
        int res=GAudioPlayDevList(instance,buffer,0x2000);
        if (res<=0) return "";
        String s= AppSettings.bytesToString(buffer,0,res);
        if (s==null) s="";
        return s;
       }catch (Throwable e) {
        settings.logError(3,"mediaench.AudioPlayDevList",e);
       }

       return "";
      }
        
        /**
         * Levels 0 and 1 pass regardless of settings.logLevel; higher levels are dropped above it.
         * The instance tag is added for levels of 2 or more, or whenever logLevel exceeds 5.
         * Example: level 5 with logLevel 4 is dropped, and level 1 with logLevel 3 is logged
         * without the tag.
         */
        private void log(int level,String msg) {
          if (settings==null) return;
          if (level>1) if (level>settings.logLevel) return;
          if (level>=2 || settings.logLevel>5) {
           settings.log(level,msg+" [mediaench "+ AppSettings.intToString(instance)+"]");
          } else {
           settings.log(level,msg);
          }         
        }
        
        /**
         * Starts the loader thread only when aForce is set and no instance has reached level 1.
         * Settings are stored first so the catch block can log with them.
         */
        public Mediaench(AppSettings appSettings,int aInstance,boolean aForce) {
            try {
                settings=appSettings;
                instance=aInstance;
                if (instance<0) instance=0;
                lock=new Object();
                if (highestLevel<1 && aForce) start();
            } catch (Throwable e) {
                settings.logError(3,"mediaench.ctor",e);      
            }
        }    
        
        /**
         * state can go down (shutdown sets 1), but highestLevel only rises. Static checks
         * therefore reflect the best level ever reached.
         */
        void setState(int aVal) {
            state=aVal;
            if (state>highestLevel) highestLevel=state;
        }
        
   /**
    * Disabled gives false. Level 3 or more gives true, level 2 gives false, and level 1 with
    * loading started over 10000 ms ago gives false. Level 0, or level 1 within that window, gives
    * true.
    */
   static boolean isEarlyLoadAllowed() {
    if (AppSettings.enableMediaEnc==0) return false;
       if (highestLevel>=3) return true;                  
          if (highestLevel==2) return false;
          if (highestLevel==1 && loadTime!=0 &&  AppSettings.now()-loadTime>10000) return false;
       return true;
      }
      
  /**
   * Unless useNativeAudio is 2 or more, any native failure, recErrors above 30 or playErrors above
   * 5 vetoes native audio. Values below 1 and non-Windows systems give false, and values above 2
   * force true. After that, level 4 allows, levels 2 and 3 refuse, and level 1 after 10000 ms
   * refuses.
   */
  static boolean isNativeAllowed(AppSettings settings) {
   if (AppSettings.enableMediaEnc==0) return false;
      if (settings.useNativeAudio<2)
            if (settings.nativeFailures>0 || settings.recErrors>30 || settings.playErrors>5) {
            return false;  
            }
      if (settings.useNativeAudio<1) return false;
      if (!AppSettings.isWindows()) return false; 
      if (settings.useNativeAudio>2) return true;   
                  if (highestLevel>=4) return true;                  
                     if (highestLevel==2) return false;
                     if (highestLevel==3) return false;
                     if (highestLevel==1 && loadTime!=0 &&  AppSettings.now()-loadTime>10000) return false;
      return true;
     }  	 

             
      /**
       * volumeChecked is set before the state test, so a call made before the library is ready
       * still uses up the single check when volumeCheckMode is below 2. Mode 0 never calls native
       * code, and errors are swallowed.
       */
      public void checkVolume() {
          try {
           if (volumeChecked) if (AppSettings.volumeCheckMode<2) return;  
           volumeChecked=true;
           if (state<4) return;
           if (AppSettings.volumeCheckMode<1) return;
           GAudioCheckVolume(0);
          } catch (Throwable e)  {           
          }
      }        
      
    /**
     * Returns -1 below version 7 or level 4. Otherwise it queries once and then serves the static
     * cache. If the query throws, the cache stays -2 and -2 is returned, so a later call tries
     * again.
     */
    public int getHeadsetState() {
        try {
            if (version<7) return -1;
            if (state<4) return -1;
            if (headsetCache>-2) return headsetCache;
            headsetCache=GDefDevIsHeadset(0);
        } catch (Throwable e) {       
        }
        return headsetCache;
    }
    
    /**
     * Passes aState to the native idle query. Version below 7, not ready or a Throwable all return
     * -1.
     */
    public int getIfIdle(int aState) {
        try {
            if (version<7) return -1;
            if (state<4) return -1;      
            return GGetIfIdle(0,aState);
        } catch (Throwable e)   {
            return -1;
        }     
    }      
      
        /**
         * System.loadLibrary searches the JVM's library path and maps the name to the platform's
         * file naming. Failures are logged only above level 3.
         */
        boolean loadLocalLib(String libName) {
         try {
          System.loadLibrary(libName);              
          return true;
         } catch (Throwable e)  {    
          if (settings.logLevel>3) settings.logError(3,"loadlib from local m",e);
          return false;
         }
        }
        
        /**
         * Tries, in order: the codebase directory and its native subfolder, settings.appDir, the
         * user.dir property, and finally System.load of the bare file name. The first load that
         * succeeds returns true.
         */
        boolean loadLocalPath(String libName) {
            try {
                String wpath=settings.getCodebase();                
                if (wpath.length()>1) {
                    if (wpath.indexOf("file:")==0) {
                        // substring(6) removes "file:" and one more character, then up to six
                        // leading slashes or backslashes are stripped. Example: "file:/C:/app/"
                        // becomes "C:/app/".
                        wpath=wpath.substring(6);
                        int stripped=0;
                        while (stripped<6) {                         
                            if (wpath.length()>0) {
                                if (wpath.charAt(0)=='/' || wpath.charAt(0)=='\\') {
                                    wpath=wpath.substring(1);
                                } else break;
                            } else break;
                            stripped++;
                        }
                    } else if (wpath.indexOf("http")==0) {
                        // An HTTP codebase is not a local directory, so this source is skipped and
                        // the other locations are tried.
                        wpath="";
                    } else {
                        // Safe to read index 1 because the length is above 1. On Windows a path
                        // without a drive colon at index 1 is skipped.
                        if (wpath.charAt(1)!=':') {
                            if (AppSettings.isWindows()) wpath="";
                        }
                    }
                } else wpath="";
                if (wpath.length()>0) {
                    // The codebase path uses '/' separators, which are converted to the platform
                    // separator before file names are built.
                    String dirPath= settings.replaceText(wpath,"/", settings.fileSeparator,true);
                    if (settings.logLevel>=5) log(5,"EVENT,checking exact file path "+dirPath);
                    String libfile=dirPath+libName+"."+settings.getLibExtension();
                    if (settings.fileExists(libfile,50000)) {                       
                        try {
                            System.load(libfile);                     
                            if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded from file b5 "+libName);
                            return true;
                        } catch (Throwable e)   {      

                        }                        
                     }     
                    libfile=dirPath+"native"+ settings.fileSeparator+libName+"."+settings.getLibExtension();
                    if (settings.fileExists(libfile,50000)) {                       
                        try {
                            System.load(libfile);                     
                            if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded from file b6 "+libName);
                            return true;
                        } catch (Throwable e)   {      

                        }                        
                     }   
                 }  
                 
                 // Used whether or not the codebase attempts ran, so a codebase miss falls through
                 // to the application directory.
                 wpath=settings.appDir;      
                 if (wpath.length()>0) {
                     String dir=settings.normalizeDir(wpath);
                     String libfile=dir+libName+"."+settings.getLibExtension();
                     if (dir.length()>0) if (settings.fileExists(libfile,50000)) {
                         if (settings.logLevel>=6) log(6,"EVENT,checking exact file path bb "+libfile);
                         try {
                             System.load(libfile);                     
                             if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded from file b7b "+libfile);
                             return true;
                         } catch (Throwable e)   {      
                             
                         }                          
                     }                          
                 }

                 wpath= AppSettings.getSystemProperty("user.dir");
                 if (wpath.length()>0) {
                     String dir=settings.normalizeDir(wpath);
                     String libfile=dir+libName+"."+settings.getLibExtension();
                     if (dir.length()>0) if (settings.fileExists(libfile,50000)) {
                         if (settings.logLevel>=6) log(6,"EVENT,checking exact file path b "+libfile);
                         try {
                             System.load(libfile);                     
                             if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded from file b7 "+libfile);
                             return true;
                         } catch (Throwable e)   {      
                             
                         }                          
                     }                          
                 }
                 if (settings.logLevel>=6) log(6,"EVENT,checking exact system file path b");
                 try {
                     System.load(libName+"."+settings.getLibExtension());                     
                     if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded from file b8 "+libName);
                     return true;
                 } catch (Throwable e)   {      
                     return false;
                 }                                     
            } catch (Throwable e)  {    
             if (settings.logLevel>3) settings.logError(3,"loadlib from local exact path m",e);
             return false;
            }
        }
        
        /**
         * Synchronized, so concurrent callers and shutdown wait for it. Returns -11 when disabled,
         * 1 if already at level 3 or more, -1 while another attempt is running or has failed, -2
         * when native loading is not permitted, -3 when loading or init failed below level 3, and
         * 2 on a fresh load.
         */
        public synchronized int loadLib() {
         int a_state=0;  
         try {
          a_state=1;
    if (AppSettings.enableMediaEnc==0) {
     setState(2);
     return -11;
    }
          if (state>=3) return 1;
          if (state>=1) return -1;
          loadTime= AppSettings.now();
          setState(1);
          if (!settings.canLoadNative()) {
           a_state=2;
           setState(2);   
           // The turn-off reason is stored and persisted only if none was set before, so the first
           // cause (5 here, 6 and 7 below) is kept.
           if (settings.useNativeAudioTurnedOffAt==0) {
               settings.useNativeAudioTurnedOffAt=5;
      settings.putInt("usenativeaudioturnedoffat",settings.useNativeAudioTurnedOffAt);
           }       
           settings.useNativeAudio=0;
           return -2;
          }

    a_state=3; 
          String libName="mediaench";
          // On non-32-bit JVMs the name becomes "mediaench2x64".
          if (!AppSettings.is32Bit()) libName=libName+"2x64";
          boolean loaded=false;
          String soundlib=settings.webSoundLib;
          // With a web sound library configured, the web comes first and loadLibrary is the
          // fallback, and the local path search is skipped. Otherwise the order is system, local
          // paths, then web.
          if (settings.isTrue(soundlib)) {
           loaded=false;
           a_state=4;            
           if (settings.logLevel>=5) log(5,"EVENT,mediaench and aec load from web "+soundlib);
           if (!loadFromWeb(libName)) {
            if (settings.logLevel>=5) log(5,"EVENT,mediaench and aec load from web failed. load from local...");
            if (!loadLocalLib(libName)) {
             if (settings.logLevel>=5) log(5,"EVENT,mediaench and aec load from local failed");
             setState(2);
            } else {
             loaded=true;
            }                                    
           } else {
            loaded=true;
           }          
          } else {      
           a_state=5;
           if (settings.logLevel>=5) log(5,"EVENT,mediaench and aec load from system "+libName);
           if (!loadLocalLib(libName)) {
            if (settings.logLevel>=5) log(5,"EVENT,mediaench and aec load from system failed. load from local path...");
            if (!loadLocalPath(libName)) {
             if (settings.logLevel>=5) log(5,"EVENT,mediaench and aec load from local failed. load from web...");
             if (!loadFromWeb(libName)) {
              if (settings.logLevel>=5) log(5,"EVENT,mediaench and aec load from web failed");
              setState(2); 
             } else {
              loaded=true;
             }            
            } else {
                loaded=true;
             }                                    
           } else {
            loaded=true;
            if (settings.logLevel>=5) log(5,"EVENT,mediaench and aec load from system finished");
           }          
          }
          a_state=6;
          if (loaded) {
           try {
            int retv;
                	   a_state=7;
            retv=GInit(0,settings.logLevel);
            // Level 3 is set once GInit returns, whatever its result; only a Throwable keeps the
            // state at 1.
            setState(3);
            a_state=8;
            version=GetVersion(0);
            libVersion=version;
            // The library counts as usable only when it reports version 2 or more. Otherwise state
            // stays 3 and loadLib still returns 2.
            if (version>=2) {
             a_state=9;
             setState(4);
             if (settings.logLevel>=5) log(5,"EVENT,mediaench vx found "+ AppSettings.intToString(version));
  if (version>=8) {
   a_state=999;
   setLogLevel();  
  }
  a_state=97;
  if (!settings.keepCommDevice()) {
   a_state=98;
   disableCommDevice(0); 
  } 
  // UPnP is attempted here during load. Level 5 is set whatever the UPnP outcome.
  if (version>=5) {
   a_state=99;
   checkUPnP();     
   setState(5);
  }  
 }
            
           } catch (Throwable e)   {
            settings.logError(3,"mediaench.initlib "+ AppSettings.intToString(a_state),e);
           } 
          } else {
           if (settings.useNativeAudioTurnedOffAt==0) {
               settings.useNativeAudioTurnedOffAt=6;
      settings.putInt("usenativeaudioturnedoffat",settings.useNativeAudioTurnedOffAt);
           }       
           settings.useNativeAudio=0;
          }
          // States 1 and 2 both map to -3 here. State 1 remains when GInit threw before
          // setState(3).
          if (state<=2) return -3;
          return 2;
         } catch (Throwable e)   {
              settings.logError(3,"mediaench.loadlib "+ AppSettings.intToString(a_state),e);   
              setState(2);
              if (settings.useNativeAudioTurnedOffAt==0) {
                  settings.useNativeAudioTurnedOffAt=7;
            settings.putInt("usenativeaudioturnedoffat",settings.useNativeAudioTurnedOffAt);
              }              
              settings.useNativeAudio=0;
              return -3;
         }
        }
        
        /**
         * Tries the per-build copy in the cache, then the cache file (copied to the per-build name
         * first, then loaded directly). Only after that does it download from the codebase or
         * download server, store the cache file and load it the same way.
         */
        private boolean loadFromWeb(String libName) {
         int a_state=0;
         String cachePath="";
         String url="";
            try {
                if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web starting...");
                a_state=1;  
                String downloadName="";
                if (settings.mediaEncExt.length()>0) {
                 downloadName=libName+"."+settings.mediaEncExt;   
                } else {
                 downloadName=libName+"."+settings.getLibExtension();  
                }             
                // local cache name of the downloaded library
                String cacheName=libName;
                // A name without "64" gets the "x32" suffix. Example: "mediaench.ext" gives cache
                // name "mediaenchx32.ext" and, with build 12 and instance 0, copy name
                // "mediaenchx32120.ext".
                if (downloadName.indexOf("64")<1) {
                 cacheName=cacheName+"x32";   
                }
                cacheName=cacheName+"."+settings.getLibExtension();                
         // Uses settings.cacheDir, or the program's own cache directory when that is empty, and
         // normalizes it so file names can be appended.
         cachePath=settings.cacheDir; 
         if (cachePath.length()<1) cachePath= settings.ownCacheDir();
                cachePath= settings.normalizeDir(cachePath);    
                String copyFileName=libName;
                if (downloadName.indexOf("64")<1) {
                 copyFileName=copyFileName+"x32";   
                }
                copyFileName=copyFileName+ AppSettings.intToString(settings.libBuild)+ AppSettings.intToString(instance)+"."+settings.getLibExtension();  
                if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web checking file cache1 "+cachePath+copyFileName);
                if (settings.fileExists(cachePath+copyFileName,50000)) if (!settings.isFileBlocked(cachePath+copyFileName)) {                 
                 try {
                  log(5,"EVENT,mediaench load from web load from file cache1 "+cachePath+copyFileName);
                  System.load(cachePath+copyFileName);                     
                  log(5,"EVENT,mediaench loaded1 from "+cachePath+copyFileName);
                  return true;
                 } catch (Throwable e)   {
                  settings.logError(3,"loadlib0 from "+cachePath+copyFileName,e);
                 }                        
                }
                if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web checking file cache2 "+cachePath+cacheName);
                if (settings.fileExists(cachePath+cacheName,50000)) if (!settings.isFileBlocked(cachePath+cacheName)) {                 
                 if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web copy file cache2 "+cachePath+cacheName);
         // The copy is loaded first, and the cache file itself is loaded directly only when
         // copying or loading the copy fails.
         if (settings.copyFile(cachePath+cacheName,cachePath+copyFileName)) {   
                  try {
                      if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web load file cache2 "+cachePath+cacheName);
                   System.load(cachePath+copyFileName);                     
                   if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded2 from "+cachePath+copyFileName);
                   return true; 
                  }catch (Throwable e)   {
                   settings.logError(3,"loadlib1 from "+cachePath+copyFileName,e);
                  }     
          }
                 try {
                     if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web load file cache3 "+cachePath+cacheName);
                  System.load(cachePath+cacheName);                     
                  if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded3 from "+cachePath+cacheName);
                  return true; 
                 }catch (Throwable e)   {
                   settings.logError(3,"loadlib2 from "+cachePath+cacheName,e);
                 }                                 
                }
             // The network attempt is skipped once shutdown has set stopped.
             if (stopped) return false;
                a_state=2;
                if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web 3");
                a_state=510;
            url=settings.getCodebase();              
                if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web4  "+url+" ("+downloadName+")");
                // A codebase that is too short, a file URL or a drive-letter path cannot serve
                // downloads, so the download server is used instead.
                if (url.length() < 3 || url.indexOf("file")==0 || url.charAt(1) == ':') {               
                    url=settings.downloadServer+"/";
                }
                if (url.length()>0) {
                    if (url.charAt(url.length()-1)!='/') {
                        // A backslash is appended only when the URL has backslashes and no forward
                        // slashes; otherwise '/' is appended.
                        if (url.indexOf('/')<0 && url.indexOf('\\')>0) {
                             url=url+"\\";
                        } else url=url+"/"; 
                    }
                }
                url=url+downloadName;               
                a_state=511;
                // prepareHttps runs for both "https" and "HTTPS" prefixes before a connection
                // opens.
                if (url.indexOf("https")==0) {
                    settings.prepareHttps();
                } else if (url.indexOf("HTTPS")==0) {
                    settings.prepareHttps();  
                }

                URL theUrl= settings.toUrl(url);
                URLConnection connection=null;                
                InputStream stream=null;                
                if (theUrl!=null) {
                    connection=theUrl.openConnection();
                    a_state=512;
                }
                if (connection!=null) {
                    // The download waits at most 6000 ms to connect and 14000 ms between reads.
                    connection.setAllowUserInteraction(false);
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(14000);                
                    a_state=513;
                    if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web5 "+url);
                    try {
                        a_state=514;
                        stream=connection.getInputStream();
                    } catch (Throwable e)   {
                        settings.logError(3,"loadlib from d "+url,e);
                    }
                }
                a_state=515;
                if (stream==null) {
                    // The first connection gave no stream, so the download server is tried if
                    // allowed and not already used. Exceptions here go to the outer catch, which
                    // returns false.
                    if (settings.useDownloadServer>0 && !stopped) {
                        if (!url.contains(settings.downloadServer)) {
                            if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web61");
                            a_state=516;
                            connection=null;
                            url=settings.downloadServer;
                            url=url+"/"+downloadName;
                            if (url.indexOf("https")==0) {
                                settings.prepareHttps();
                            } else if (url.indexOf("HTTPS")==0) {
                                settings.prepareHttps();  
                            }

                            URL theUrl2= new URL(url);           
                            a_state=517;
                            connection=theUrl2.openConnection();
                            connection.setConnectTimeout(6000);
                            connection.setReadTimeout(14000); 
                            a_state=518;
                            stream=connection.getInputStream();
                        }
                    } 
                }                    
                a_state=519;
                if (stream==null) {
                    if (settings.logLevel>=3) log(3,"WARNING,cannot download "+url);
                    return false;
                }
                if (settings.logLevel>=5) log(5,"EVENT,mediaench download from "+url);
                a_state=520;
                DataInputStream in=  new DataInputStream(new BufferedInputStream(stream));
                if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web62");
                a_state=3;
                // The download overwrites the shared cache file, which the copy then duplicates
                // under the per-build name.
                File cacheFile=new File(cachePath+cacheName);
                a_state=4;                
                OutputStream out=new FileOutputStream(cacheFile);                
                a_state=5;
                byte[] somebytes=new byte[1024];
                int canread;
                // Copies in 1024-byte chunks until read returns 0 or -1.
                while ((canread=in.read(somebytes))>0) {
                    out.write(somebytes,0,canread);
                }
                // Close errors are ignored, so a failed close does not stop the load that follows.
                try {                    
                    a_state=6;
                    in.close();
                    stream.close();
                    a_state=66;
                    out.close();                    
                } catch (Throwable e)   {
                }                
                a_state=7;
                if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web7 from "+cachePath+cacheName+" to "+cachePath+copyFileName);
                if (settings.copyFile(cachePath+cacheName,cachePath+copyFileName)) {
                 try {
                  if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web8");
                  System.load(cachePath+copyFileName);                     
                  if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded5 from "+cachePath+copyFileName);
                  return true;
                 }catch (Throwable e)   {
                  settings.logError(3,"loadlib5 from "+cachePath+copyFileName,e);                      
                 }            
                }
                try {
                    if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web9");
                 System.load(cachePath+cacheName);                     
                 if (settings.logLevel>=5) log(5,"EVENT,mediaench loaded6 from "+cachePath+cacheName);
                 return true;
                }catch (Throwable e)   {
                 settings.logError(3,"loadlib6 from "+cachePath+cacheName,e);                 
                 if (settings.logLevel>=5) log(5,"EVENT,mediaench load from web ready");
                 a_state=77;
                }      
                return false;
            } catch (Throwable e)  {    
             if (settings.logLevel>3) settings.logError(3,"loadlib from e "+cachePath+" ("+ AppSettings.intToString(a_state)+") "+url,e); 
             return false; 
            }
        }
        
        /**
         * Registers itself, runs loadLib once, then sleeps in 100 ms steps until stopped. An
         * interrupt ends the wait through the empty catch.
         */
        @Override
        public void run()        {
            try {
                try {
                    settings.registerThread("mediaench");
                    settings.markStep("mediaench1");
                    if (settings.logLevel>=5) log(5,"EVENT,mediaench thread start");
                    int retv=loadLib();
                    if (retv>0) {
                        if (settings.logLevel>=5) log(5,"EVENT,mediaench thread stop with succ "+ AppSettings.intToString(version));
                    } else {
                        if (settings.logLevel>=5) log(5,"EVENT,mediaench thread stop with fail "+ AppSettings.intToString(retv));
                    }
                } catch (Throwable e)   {
                   settings.logError(3,"mediaench.run",e);
                }
                try {
           settings.markStep("mediaench122");
                 while (!stopped) sleep(100);
                } catch (Throwable e)   {
                }
            } catch (Throwable e)  {
             AppSettings.logFatal("FATALCATCH: gf45t44");  
            }
        }
        
        /**
         * Synchronized with loadLib, so it cannot run during a load. Dropping state to 1 makes
         * later wrapper calls return early. GDestroy runs only if some instance reached level 3,
         * meaning GInit completed.
         */
        public synchronized void shutdown() {
         try {
          stopped=true;
          setState(1);              
          if (highestLevel>=3) GDestroy(0);
         } catch (Throwable e)   {
         }
        }

    }
