/*
 * Uploads one local file to an HTTP or HTTPS address as a multipart/form-data POST, on its own
 * thread. A constructor records the file, the target and optional call details, and when retry
 * mode is on it adds a "name,path," entry to the shared pending list. run() builds the target URL
 * by expanding markers, then tries up to five connections, switching the TLS version and then
 * cleaning the URL path between tries. Once the body is sent, the response code decides success.
 * Afterwards the local file is deleted, or kept and re-queued, based on keepMode, the retry mode
 * and whether this run was itself a retry.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A Thread subclass, so the upload starts with start(), and each instance carries the state for
 * one file.
 */
public class HttpFileUpload extends Thread 
{   

     /**
      * AppSettings holds shared state. pendingUploads is a flat "name,path," list that is saved
      * through asynccfgsave and edited here without locking; an upload takes out or re-adds the
      * entry its constructor queued, whatever run makes of the name.
      */
     AppSettings core = null;

     /**
      * Set true only by the first two constructors. It allows falling back to the configured
      * addresses when url is empty, and it is required before the local file may be deleted after
      * the upload.
      */
     boolean fromConfig = false;

     String filePath = "";
     String fileName = "";
     /**
      * Only the value 2 leads to deleting the local file at the end of run(). The default of 3 is
      * kept by the two constructors that do not set it.
      */
     int keepMode = 3;
     /**
      * True when this object re-sends an entry from the pending list, so it does not queue itself
      * again. Only the first constructor sets it.
      */
     boolean retryFlag = false;
     
     /**
      * Explicit target, set only by the URL constructor. If it is empty and fromConfig is false,
      * targetUrl stays empty.
      */
     String url = "";
     
     /**
      * The call details are used both to fill the CALLID, USER, CALLER and CALLED markers and as
      * X- request headers. When a constructor leaves one empty, the header is sent with an empty
      * value.
      */
     String callId = "";
     String user = "";
     String caller = "";
     String called = "";

     /**
      * Static, so every upload shares it. It is set after a successful upload and then takes
      * priority over the configured TLS version, which also stops later uploads from toggling it.
      */
     static String lastTlsVersion = "";
     /**
      * Static, like lastTlsVersion. It holds the value last written to the JVM-wide
      * https.protocols property.
      */
     static String tlsVersion = "";
     
  
     /**
      * Constructor for configured uploads. If uploadRetryMode is positive and this is not a retry,
      * it appends "fileName,filePath," to core.pendingUploads and asks for a deferred save. A
      * failure is logged and leaves the object partly filled.
      */
     public HttpFileUpload(String filePath_a, String fileName_a, AppSettings core_a, int keepMode_a, boolean retryFlag_a) 
     {
        try 
           {
            core = core_a;
            this.setName("HTTPUp");
            fromConfig = true;
            retryFlag = retryFlag_a;
            filePath = filePath_a;
            fileName = fileName_a;
            keepMode = keepMode_a;
            // Records activity time on the shared settings object each time an upload is created.
            core.lastActivity = AppSettings.now();
            if (core.uploadRetryMode > 0 && !retryFlag)
            {
               core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ",";
               // The edit to pendingUploads is only in memory until saveSettingsLater persists it.
               core.saveSettingsLater();
            }
           }
        catch (Throwable e)
           {
            core.logError(2, "HTTPFileUpload ctor", e);
           }
     }
     /**
      * Constructor for configured uploads that carries call details. retryFlag is never set here,
      * so with retry mode on it always queues its entry.
      */
     public HttpFileUpload(String filePath_a, String fileName_a, AppSettings core_a, int keepMode_a, String callId_a, String user_a, String caller_a, String called_a) 
     {
        try 
           {
            core = core_a;
            this.setName("HTTPU4p");
            fromConfig = true;
            filePath = filePath_a;
            fileName = fileName_a;
            keepMode = keepMode_a;
            callId = callId_a;
            user = user_a;
            caller = caller_a;
            called = called_a;
            core.lastActivity = AppSettings.now();
            if (core.uploadRetryMode > 0 && !retryFlag)
            {
               core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ",";
               core.saveSettingsLater();
            }
           }
        catch (Throwable e)
           {
            core.logError(2, "HTTPFileUpload ctor", e);
           }
     }
     
     /**
      * Constructor with an explicit URL. fromConfig stays false, so the configured addresses are
      * never used, and the local file is never deleted after the upload.
      */
     public HttpFileUpload(String url_a, String filePath_a, String fileName_a, AppSettings core_a) 
     {
        try 
           {
            core = core_a;
            this.setName("HTTPUp2");
            fromConfig = false;
            url = url_a;
            filePath = filePath_a;
            fileName = fileName_a;
            core.lastActivity = AppSettings.now();
            if (core.uploadRetryMode > 0 && !retryFlag)
            {
               core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ",";
               core.saveSettingsLater();
            }
           }
        catch (Throwable e)
           {
            core.logError(2, "HTTPUpload ctor2", e);
           }
     }
     
     /**
      * Constructor that uses the singleton settings and gets no URL. With fromConfig false,
      * targetUrl stays empty in run(). The null check in the catch covers a failure of getInstance
      * itself.
      */
     public HttpFileUpload(String filePath_a, String fileName_a) 
     {
        try 
           {
            core = AppSettings.getInstance();
            this.setName("HTTPUp2");
            fromConfig = false;
            filePath = filePath_a;
            fileName = fileName_a;
            core.lastActivity = AppSettings.now();
            if (core.uploadRetryMode > 0 && !retryFlag)
            {
               core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ",";
               core.saveSettingsLater();
            }
           }
        catch (Throwable e)
           {
            if (core != null) core.logError(2, "HTTPUpload ctor3", e);
           }
     }
     
     /**
      * Runs the whole upload. Only a Throwable escaping every inner handler reaches the final
      * catch, which logs through the static logFatal.
      */
     @Override
     public void run()
     {
        try
        {
         // The stage number is updated as the code moves along and is written into the error logs
         // to show where a failure happened.
         int stage = 0;
         boolean success = false;
         // the entry a constructor queued in the retry list
         String queued = fileName + "," + filePath + ",";

         try
          {
         core.registerThread("HTTPFileUpload");
      
         // When only a name was given, that name is used as the path. If both are empty, the
         // method returns before anything is sent and also skips the delete/re-queue step at the
         // end.
         if (filePath.length() < 1) filePath = fileName;
         
         if (filePath.length() < 1) return;
         
         core.markStep("http9");

         // Picks the TLS version in priority order: the version that last succeeded, then the
         // configured one, then the current static value, then TLSv1.2. For example, with no past
         // success and core.tlsVersion "TLS", the property is set to "TLS".
         if (lastTlsVersion.length() > 0) tlsVersion = lastTlsVersion;
         else
         if (core.tlsVersion.length() > 0) tlsVersion = core.tlsVersion;
         else
         if (tlsVersion.length() < 1) tlsVersion = "TLSv1.2";
         // https.protocols is a JVM-wide system property read by the JDK's HTTPS connections, so
         // changing it affects every thread in the process.
         AppSettings.setSystemProperty("https.protocols", tlsVersion);
         
         URLConnection connection = null;
         OutputStream out = null;
         PrintWriter writer = null;
         BufferedInputStream in = null;
         String charset = "UTF-8";
         String param = "filename";
         // The boundary is the current time in milliseconds written in hex. For example, 255 ms
         // would give "ff". It is created once per run, so every try uses the same boundary.
         String boundary =  Long.toHexString(System.currentTimeMillis());
         String CRLF = "\r\n";
         
         stage = 2;
         int respCode = -1;
         String targetUrl = "";
         
         try 
            {
             stage = 3;
             targetUrl = url;
             // For configured uploads the voice-recording address is preferred, and httpAddr is
             // used only if that is also empty.
             if (targetUrl.length() < 1 && fromConfig) targetUrl = core.voiceRecHttpAddr;
             if (targetUrl.length() < 1 && fromConfig) targetUrl = core.httpAddr;
        
             // Reduces the given name, or the path if no name was given, to a file name through
             // core.getFileName. getSafeFileName on the path is the fallback when that gives
             // nothing.
             if (fileName.length() < 1)
             {
                fileName = core.getFileName(filePath);
             }
             else
             {
                fileName = core.getFileName(fileName);
             }
        	     
             if (fileName.length() < 1)
             {
                fileName = core.getSafeFileName(filePath);
             }

             stage = 4;
             // Only the first FILENAME or THEFILE marker is replaced, each by its own length.
             int placeholderPos = targetUrl.indexOf("FILENAME");
             int placeholderLength = 8;
             if (placeholderPos < 0) { placeholderPos = targetUrl.indexOf("THEFILE"); placeholderLength = 7; }
             if (placeholderPos >= 0)
             {
                stage = 5;
                targetUrl = targetUrl.substring(0, placeholderPos) + fileName + targetUrl.substring(placeholderPos + placeholderLength);
             }
                 
             // DATETIME and DATE_TIME are replaced before DATE and TIME. Otherwise the DATE and
             // TIME replacements would break those longer markers apart.
             if (targetUrl.indexOf("DATETIME") >= 0) targetUrl = core.replaceText(targetUrl, "DATETIME", AppSettings.getDateTimeString());
             if (targetUrl.indexOf("DATE_TIME") >= 0) targetUrl = core.replaceText(targetUrl, "DATE_TIME", AppSettings.getDateTimeString());
             if (targetUrl.indexOf("DATE") >= 0) targetUrl = core.replaceText(targetUrl, "DATE", AppSettings.getDateString());
             if (targetUrl.indexOf("TIME") >= 0) targetUrl = core.replaceText(targetUrl, "TIME", AppSettings.getTimeString());
             // SERVER is replaced with the same host part that is later sent in the X-server
             // header.
             if (targetUrl.indexOf("SERVER") >= 0) targetUrl = core.replaceText(targetUrl, "SERVER", core.getHostPart(core.stringFromCode(5343)));
             if (targetUrl.indexOf("DATE") >= 0) targetUrl = core.replaceText(targetUrl, "DATE", AppSettings.getDateTimeString());
               
             // A marker is replaced only when its value is non-empty. Otherwise it stays in the
             // URL as literal text, for example "CALLID" remains when callId is "".
             if (callId.length() > 0 && targetUrl.indexOf("CALLID") >= 0) targetUrl = core.replaceText(targetUrl, "CALLID", callId);
             if (user.length() > 0 && targetUrl.indexOf("USER") >= 0) targetUrl = core.replaceText(targetUrl, "USER", user);
             if (caller.length() > 0 && targetUrl.indexOf("CALLER") >= 0) targetUrl = core.replaceText(targetUrl, "CALLER", caller);
             if (called.length() > 0 && targetUrl.indexOf("CALLED") >= 0) targetUrl = core.replaceText(targetUrl, "CALLED", called);
               
             // The counter is static and shared by all uploads. It is incremented once per run,
             // before use, so the URL and the file name get the same number.
             AppSettings.uploadCounter++;  
               
             // The same marker expansion is applied to the file name that goes into the X-filename
             // header and the multipart part.
             if (fileName.indexOf("COUNTER") >= 0)
             {
                fileName = core.replaceText(fileName, "COUNTER" , AppSettings.intToString(AppSettings.uploadCounter));
             }
             if (targetUrl.indexOf("COUNTER") >= 0) targetUrl = core.replaceText(targetUrl, "COUNTER" , AppSettings.intToString(AppSettings.uploadCounter));
             if (fileName.indexOf("DATETIME") >= 0) fileName = core.replaceText(fileName, "DATETIME", AppSettings.getDateTimeString());
             if (fileName.indexOf("DATE_TIME") >= 0) fileName = core.replaceText(fileName, "DATE_TIME", AppSettings.getDateTimeString());
             if (fileName.indexOf("DATE") >= 0) fileName = core.replaceText(fileName, "DATE", AppSettings.getDateString());
             if (fileName.indexOf("TIME") >= 0) fileName = core.replaceText(fileName, "TIME", AppSettings.getTimeString());
             if (fileName.indexOf("SERVER") >= 0) fileName = core.replaceText(fileName, "SERVER", core.getHostPart(core.stringFromCode(5343)));
             if (fileName.indexOf("DATE") >= 0) fileName = core.replaceText(fileName, "DATE", AppSettings.getDateTimeString());
             
             if (callId.length() > 0 && fileName.indexOf("CALLID") >= 0) fileName = core.replaceText(fileName, "CALLID", callId);
             if (user.length() > 0 && fileName.indexOf("USER") >= 0) fileName = core.replaceText(fileName, "USER", user);
             if (caller.length() > 0 && fileName.indexOf("CALLER") >= 0) fileName = core.replaceText(fileName, "CALLER", caller);
             if (called.length() > 0 && fileName.indexOf("CALLED") >= 0) fileName = core.replaceText(fileName, "CALLED", called);

             // Backslashes become slashes and quotes become underscores before the first
             // connection, so a Windows-style path written into the URL stays usable.
             if (targetUrl.contains("\\")) targetUrl = core.replaceText(targetUrl, "\\" , "/");
             if (targetUrl.contains("\'")) targetUrl = core.replaceText(targetUrl, "\'" , "_");
             if (targetUrl.contains("\"")) targetUrl = core.replaceText(targetUrl, "\"" , "_");

             core.log(core.eventLogLevel, "EVENT, http upload to: " + targetUrl + " from file: " + filePath + " (" + fileName + ")");
         
             stage = 6;
             // The HTTPS preparation runs only when the URL starts with "https" or "HTTPS" at
             // position 0. Mixed case such as "Https" does not match.
             if (targetUrl.indexOf("https") == 0 || targetUrl.indexOf("HTTPS") == 0)
             {
                core.prepareHttps();
             }

             // retry stages: 0 = other TLS version, 3 = sanitized path
             int retryStep = 0;
             boolean changedProto = false;
             boolean changedTls = false;
             stage = 64310;
             File uploadFile = new File(filePath);
             String contentType = "";
             // indexOf > 0 matches the extension anywhere after the first character, not just at
             // the end. For example, "x.wav.txt" still gets audio/x-wav.
             if (fileName.indexOf(".wav") > 0) contentType = "audio/x-wav";
             else
             if (fileName.indexOf(".mp3") > 0) contentType = "audio/mpeg";
             else
             if (fileName.indexOf(".gsm") > 0) contentType = "audio/x-gsm";
             else
             if (fileName.indexOf(".ogg") > 0) contentType = "audio/ogg";
             
             if (contentType.length() < 1)
             {
               try
                {
                 // The guess is made from the local file name, not the expanded name. It can
                 // return null, and that case is handled just below.
                 contentType = URLConnection.guessContentTypeFromName(uploadFile.getName());
                }
               catch (Throwable e)
                {
                }
             }
             
             if (contentType == null || contentType.length() < 1) contentType = "application/octet-stream";

             // Only exceptions raised before and during getOutputStream loop back for another try.
             // Once the body is written, any response, or any exception while writing, leaves the
             // loop.
             for(int trycount = 0; trycount <= 4; trycount ++) //retry up to 4 times (5 tries total)
                {
                 try
                   {
                    stage = 64311;
                    // Closes the stream left by a failed earlier try before a new connection is
                    // opened.
                    if (out != null) { try { out.close(); } catch (Throwable e) {} out = null; }
                    connection = null;
                    // Nothing changes on the first pass. On later passes retryStep advances
                    // through 0 (switch the TLS version), then 1 and 2 (no action), then 3
                    // (rewrite the URL path). It is bumped again at the end; the passes after that
                    // try the same URL again.
                    stage = 64000; if (trycount > 0)
                     {
                      // Trace: if the TLS switch succeeds on try 1, retryStep goes from 0 to 1. On
                      // try 2 it moves through 1, 2 and 3, rewrites the path and ends at 4. Tries
                      // 3 and 4 change nothing. If the switch is skipped, the path rewrite already
                      // happens on try 1.
                      if (retryStep == 0)
                      {
                         // A non-empty lastTlsVersion means an earlier upload succeeded with that
                         // version, so the TLS version is not changed.
                         if (lastTlsVersion.length() < 1)
                         {
                            stage = 64001; String tlsVersionOld = tlsVersion;
                            // Toggles the version: empty, "TLS", "TLSv1.1" or "TLSv1.0" become
                            // "TLSv1.2", and anything else, such as "TLSv1.2", becomes "TLS". If
                            // the property cannot be set, the step is skipped.
                            if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.1") || tlsVersion.equalsIgnoreCase("TLSv1.0")) tlsVersion = "TLSv1.2";
                            else tlsVersion = "TLS";
                            if (AppSettings.setSystemProperty("https.protocols", tlsVersion)) 
                            { 
                               core.log(5,"EVENT, retry with TLS version: " + tlsVersion + " (old was: " + tlsVersionOld + ")"); 
                               changedTls = true;
                            } 
                            else retryStep++;
                         }
                         else retryStep++;
                      }
                      if (retryStep == 1) retryStep++;
                      if (retryStep == 2)
                      {
                         stage = 64002; retryStep++;
                      }
                      if (retryStep == 3)
                      {
                         stage = 64004; if (targetUrl.contains("?") 
                               || targetUrl.contains("|") 
                               || targetUrl.contains("{") 
                               || targetUrl.contains("}") 
                               || targetUrl.contains("<") 
                               || targetUrl.contains(">") 
                               || targetUrl.contains("^") 
                               || targetUrl.contains("'") 
                               || targetUrl.contains("\"") 
                               || targetUrl.contains("\\") 
                               || targetUrl.contains("[") 
                               || targetUrl.contains("]") 
                               || targetUrl.endsWith(".wav") 
                               || targetUrl.endsWith(".mp3") 
                               || targetUrl.endsWith(".gsm") 
                               || targetUrl.endsWith(".ogg")) 
                         { 
                            stage = 64005; if (changedProto) 
                            {
                               targetUrl = "https" + targetUrl.substring(4);
                            }
                            // When the TLS version was switched on an earlier try, the same toggle
                            // is applied again. This restores the previous version while the path
                            // is rewritten, so the two changes are tried one at a time.
                            if (changedTls)
                            {
                               if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.1") || tlsVersion.equalsIgnoreCase("TLSv1.0")) tlsVersion = "TLSv1.2";
                               else tlsVersion = "TLS";
                               AppSettings.setSystemProperty("https.protocols", tlsVersion); 
                            }
                            
                            // Keeps the part before "?" as returned by substringBefore. The
                            // characters checked above are then each replaced with an underscore,
                            // and backslash is turned into a slash.
                            if (targetUrl.contains("?")) targetUrl = core.substringBefore(targetUrl, "?", true);
                            if (targetUrl.contains("\\")) targetUrl = core.replaceText(targetUrl, "\\", "/");
                            if (targetUrl.contains("[")) targetUrl = core.replaceText(targetUrl, "[", "_");
                            if (targetUrl.contains("]")) targetUrl = core.replaceText(targetUrl, "]", "_");
                            if (targetUrl.contains("|")) targetUrl = core.replaceText(targetUrl, "|", "_");
                            if (targetUrl.contains("{")) targetUrl = core.replaceText(targetUrl, "{", "_");
                            if (targetUrl.contains("}")) targetUrl = core.replaceText(targetUrl, "}", "_");
                            if (targetUrl.contains("<")) targetUrl = core.replaceText(targetUrl, "<", "_");
                            if (targetUrl.contains(">")) targetUrl = core.replaceText(targetUrl, ">", "_");
                            if (targetUrl.contains("'")) targetUrl = core.replaceText(targetUrl, "'", "_");
                            if (targetUrl.contains("\"")) targetUrl = core.replaceText(targetUrl, "\"", "_");
                            if (targetUrl.contains("^")) targetUrl = core.replaceText(targetUrl, "^", "_");
                            
                            // drop a trailing file name from the path
                            if (targetUrl.endsWith(".wav") || targetUrl.endsWith(".mp3") || targetUrl.endsWith(".gsm") || targetUrl.endsWith(".ogg"))
                            {
                               int lastSlash = targetUrl.lastIndexOf("/");
                               if (lastSlash > 9) targetUrl = targetUrl.substring(0, lastSlash);
                            }
                            core.log(5,"EVENT, retry with changed http path: " + targetUrl); 
                         } 
                      }
                      
                      retryStep++;
                      
                      stage = 64006;
                     }
                    // Each try opens a new connection, so headers and streaming mode are set again
                    // on it.
                    stage = 65000; connection = new URL(targetUrl).openConnection();
                    stage = 65001; connection.setDoOutput(true);
                    // Connect timeout is 10 seconds and read timeout is 20 seconds. A timeout
                    // while connecting falls into the retry catch.
                    stage = 65002; connection.setConnectTimeout(10000);
                    connection.setAllowUserInteraction(false);    
                    connection.setReadTimeout(20000); 
                    connection.setRequestProperty("X-type" , "fileupload");
                    connection.setRequestProperty("X-filename" , fileName);
                    connection.setRequestProperty("X-user" , user);
                    connection.setRequestProperty("X-caller" , caller);
                    connection.setRequestProperty("X-called" , called);
                    connection.setRequestProperty("X-callid" , callId);
                    connection.setRequestProperty("X-server" , core.getHostPart(core.stringFromCode(5343)));
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                 stage = 6007;
              
                 try
                  {
                   // Set before the connection opens (getOutputStream). Modes 1 and 2 set a fixed
                   // length: the file and the multipart parts written around it. Mode 2 always does
                   // this; mode 1 only above 5 MiB (5,242,880 bytes). The upper bound keeps the
                   // (int) cast from overflowing.
                   if (core.httpUploadMode != 0 && core.httpUploadMode < 3)
                   {
                      long uplen = core.fileSize(filePath);
                      if (uplen > 0 && uplen < 2147483646L) 
                      { 
                         boolean fixedLength=false; 
                         // Example in mode 1: a 3 MiB file is streamed without a preset length,
                         // while a 6 MiB file gets a fixed length. In mode 2 any file from 1 byte
                         // to just under 2 GiB gets one.
                         if (core.httpUploadMode == 2) fixedLength=true; else if (uplen > 1024L*1024*5) fixedLength=true; 
                         if (fixedLength)
                         {
                            core.log(5,"EVENT, http set precalculated content length " + AppSettings.longStr(uplen));
                            // These parts must match byte for byte the text written to writer
                            // below, from the first boundary to the closing boundary. If either
                            // side changes alone, the declared length no longer matches what is
                            // sent.
                            String parts = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"param\"" + CRLF + "Content-Type: text/plain; charset=" + charset + CRLF + CRLF + param + CRLF
                               + "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF + "Content-Type: " + contentType + CRLF
                               + "Content-Transfer-Encoding: binary" + CRLF + CRLF + CRLF + "--" + boundary + "--" + CRLF;
                            ((HttpURLConnection) connection).setFixedLengthStreamingMode((int) uplen + parts.getBytes(charset).length);
                         }
                      } 
                      else core.log(5,"EVENT, http (warn) content length was not preset " + AppSettings.longStr(uplen));
                   }
                   else if (core.httpUploadMode == 3 || core.httpUploadMode == 4) 
                   {
                      // Mode 3 uses chunked streaming only for files of 5 MiB or more. Mode 4
                      // always uses it. In mode 4, uplen stays -2 and is only logged. The chunk
                      // size is 1 MiB.
                      boolean chunked = false;
                      long uplen = -2;
                      if (core.httpUploadMode == 3)
                      {
                         uplen = core.fileSize(filePath); if (uplen >= 1024L * 1024 * 5) chunked = true;
                      }
                      else chunked = true;
                      if (chunked)
                      {
                         core.log(5,"EVENT, http set chuned streaming " + AppSettings.longStr(uplen));
                         ((HttpURLConnection) connection).setChunkedStreamingMode(1048576);
                      }
                      else core.log(5,"EVENT, http (warn) not set chuned streaming " + AppSettings.longStr(uplen));
                   }
                  }
                 catch (Throwable e)
                  {
                   // If setting the streaming mode fails, this is logged and the upload goes on
                   // with the connection's default buffering.
                   core.logError(5, "http apply httpuploadmode", e);
                  }
                    // getOutputStream opens the connection. This is the last point inside the
                    // retry catch.
                    stage = 65003; out = connection.getOutputStream();
                   }
                 catch (Throwable e) 
                   {
                    // The log records the stage, the try count, the URL and the name, so each
                    // failed try can be told apart.
                    core.logError(5, "upload error cannot open url oop: " + AppSettings.intToString(stage) + " at trycount: " + AppSettings.intToString(trycount) + " url: " + targetUrl + " short: " + fileName, e);
                    // The retry continues only while passes remain and the application is not shutting down. Otherwise the exception goes to
                    // the outer handler, which writes the VREC error record.
                    if (trycount < 4 
                       && !AppSettings.terminating
                       && !core.stopping
                       ) continue;
                    throw e;
                   }
                 
                 // The writer and the raw file bytes share out. Each flush before the file bytes
                 // are written keeps the header text ahead of the data, and without it the text
                 // would stay buffered and arrive after the file.
                 stage = 6003; writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
                 stage = 6004; writer.append("--" + boundary).append(CRLF);
                 writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                 writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                 writer.append(CRLF).append(param).append(CRLF).flush();  
  
                 stage = 6005;
                 stage = 6006; writer.append("--" + boundary).append(CRLF);
                 writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);
                 
                 writer.append("Content-Type: " + contentType).append(CRLF);
                 writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                 writer.append(CRLF).flush();
  
                 
                 // Called before the file is opened for reading, so data still being written is
                 // waited for first.
                 core.waitForFileReady(filePath, 40000L);
                 
                 in = new BufferedInputStream(new FileInputStream(filePath));
                 // sentBytes counts only file bytes, not the multipart text. It is an int, so it
                 // stays correct only below 2 GiB.
                 stage = 6008; int sentBytes = 0;
                 int read = 0;
                 stage = 11;
                 // The file is copied in 2048-byte blocks straight to the connection stream.
                 final byte[] bytes = new byte[2048];
                 while ((read = in.read(bytes)) != -1) 
                 {
                    out.write(bytes, 0, read);
                    sentBytes += read;
                 }
                 stage = 6009;
                 try { out.flush(); } catch (Throwable e) { core.logError(5, "http upload flush a", e);}
                 // The CRLF and the closing boundary "--boundary--" end the file part and the
                 // whole body.
                 writer.append(CRLF).flush();
                 writer.append("--" + boundary + "--").append(CRLF).flush();
                 stage = 6010;
                 try { writer.flush(); } catch (Throwable e) { core.logError(5, "http upload flush b", e);}
                 try { out.flush(); } catch (Throwable e) { core.logError(5, "http upload flush c", e);}
                 try 
                   { 
                    // Reading the response code completes the request. If this fails, respCode
                    // stays -1 and the upload counts as failed.
                    respCode = ((HttpURLConnection)connection).getResponseCode();
                    core.log(5,"EVENT, http response: " + AppSettings.intToString(respCode)); 
                   } 
                 catch (Throwable e) 
                   { 
                    core.logError(4,"http upload cannot obtain response code", e); 
                   } 
                 stage = 6011;
                 // Codes 400–699 count as failure, as does no response code (-1). The pending entry
                 // and lastTlsVersion are kept, so a retry can happen later.
                 if (respCode < 0 || respCode >= 400 && respCode < 700)
                 {
                    core.sendStatusEvent("VREC,-1,4,3," + targetUrl + ",server response code " + AppSettings.intToString(respCode) +",AUTO", 230);
                    core.log(core.eventLogLevel,"WARNING, http upload server response code is " + AppSettings.intToString(respCode) + " with data uploaded " + AppSettings.intToString(sentBytes) + " bytes for http upload to: " + targetUrl + " from file: " + filePath + " (" + fileName + ")"); 
                    // No further try follows a server response, even a failing one.
                    break;
                 }
                 
                 // Success means bytes were read from the file and the server accepted them. The
                 // entry queued for this upload is removed from the pending list.
                 if (sentBytes > 0) 
                 { 
                    success = true;
                    // Saving the version that worked means later uploads start with it and skip
                    // the TLS toggle.
                    if (tlsVersion.length() > 0) lastTlsVersion = tlsVersion;
                    if (core.uploadRetryMode > 0 && core.pendingUploads.length() > 0)
                    {
                       core.removePendingUpload(queued);
                    }
                    core.sendStatusEvent("VREC,-1,3,3," + targetUrl + ",uploaded " + AppSettings.intToString(sentBytes) + " bytes,AUTO", 231);
                    core.log(core.eventLogLevel,"EVENT, http upload finished successfully " + AppSettings.intToString(sentBytes) + " bytes for http upload to: " + targetUrl + " from file: " + filePath + " (" + fileName + ")"); 
                    break; 
                 }
                 
                 // The server accepted the request but the file gave no bytes, for example when it
                 // is empty. This counts as a failure without a retry.
                 core.sendStatusEvent("VREC,-1,4,3," + targetUrl + ",no upload data,AUTO", 232);
                 core.log(core.eventLogLevel,"WARNING, http no data uploaded " + AppSettings.intToString(sentBytes) + " bytes for http upload to: " + targetUrl + " from file: " + filePath + " (" + fileName + ") to " + targetUrl); 
                 break;
                }
            }
         catch (Throwable e)
            { 
            // The VREC record holds the configured url field, not the expanded targetUrl.
            if (e != null) core.sendStatusEvent("VREC,-1,4,3," + core.escape(url) + "," + core.escape("upload error7 " + e.getMessage()) + ",AUTO", 233); else core.sendStatusEvent("VREC,-1,4,3," + core.escape(url) + ",upload error6,AUTO", 234);
            // The stage value in this log shows which step threw, including a failure while
            // writing the body.
            core.logError(2, "http upload error1 to " + targetUrl + " (" + fileName + " " + AppSettings.intToString(stage) + ")", e);
            }
         finally
          {
           try
            {
             // Each close is guarded on its own, so a failure closing one stream does not stop the
             // others from closing.
             try { if (in != null) in.close(); } catch (Throwable e) {}  
             try { if (out != null) out.close(); } catch (Throwable e) {}  
             try { if (writer != null) writer.close(); } catch (Throwable e) {}  
             out = null;
             in = null;
             writer = null;
             connection = null;
            }
           catch (Throwable e)
            {
             core.logError(5, "http upload close err " + fileName, e);
            }
          }
          }
         catch (Throwable e) 
          {
           // Outer handler for failures outside the connection block, such as registerThread or
           // the TLS setup.
           if (e != null) core.sendStatusEvent("VREC,-1,4,3," + core.escape(url) + "," + core.escape("upload error x " + e.getMessage()) + ",AUTO", 235); else core.sendStatusEvent("VREC,-1,4,3," + core.escape(url) + ",upload error x,AUTO", 236);
           core.logError(2, "http upload error4 " + fileName, e);
          }

         try
          {
           // Deletes only configured uploads with keepMode 2, and only when the upload succeeded,
           // retry mode is off, or this was a retry with retry mode 1. For example, with retry
           // mode 2 a failed retry keeps the file and is not queued again.
           if (fromConfig && keepMode == 2 && (success || core.uploadRetryMode < 1 || (retryFlag && core.uploadRetryMode < 2)))
           {
              core.log(5, "EVENT, removing local file " + filePath);
 
              core.deleteFile(filePath);
              // Copies of the same recording with the other audio extensions are deleted as well,
              // and the last-recording marker is cleared.
              core.deleteFile(core.replaceExtension(filePath, "wav"));
              core.deleteFile(core.replaceExtension(filePath, "mp3"));
              core.deleteFile(core.replaceExtension(filePath, "ogg"));
              core.deleteFile(core.replaceExtension(filePath, "gsm"));
              core.lastRecordingFile = "";
           }
           else
           if (!success && core.uploadRetryMode > 0 && !retryFlag)
           {
              core.log(5, "EVENT, not removing local file h on fail and later retry: " + filePath);
              // The entry is added back only if it is missing, because removePendingUpload ran
              // only on success and the entry normally stays from the constructor. This avoids
              // duplicate entries.
              if (!core.pendingUploads.contains(queued))
              {
                 core.pendingUploads = core.pendingUploads + queued;
                 core.saveSettingsLater();
              }
           }
           else
           {
              // Reached for explicit-URL uploads, for keepMode other than 2, and for failed
              // retries that are not deleted.
              core.log(5, "EVENT, not removing local file i on cfg keep (" + AppSettings.intToString(keepMode) + " / " + AppSettings.intToString(core.keepRecFiles) + ") " + filePath);
           }
          }
         catch (Throwable e) 
          { 
           core.logError(2, "http upload error5 " + fileName, e);
          }
        }
        catch (Throwable e)
         {
           // Last-resort handler. It uses the static logFatal, which does not depend on core.
           AppSettings.logFatal("FATALCATCH: hv564ddsdhhh");
         }
     }
       
}
