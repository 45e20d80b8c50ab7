/*
 * Uploads one local file to an FTP-style URL on its own thread, using the shared AppSettings for
 * addresses, logging, status events and the pending-upload list. Each constructor stores the file,
 * the remote name and the options. When uploadRetryMode is above 0 and the upload is not a retry,
 * the constructor also appends a "remote,local," entry to settings.pendingUploads. run() chooses a
 * target URL, fills in its placeholders, streams the file through URLConnection and reports the
 * outcome with sendStatusEvent and log. It then either deletes the local file and its sibling
 * formats or keeps the file listed for another attempt, so callers create the object and then
 * start() it.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpUploadThread
extends Thread
{
  AppSettings settings = null;
  String localFile = "";
  String remoteName = "";
  /**
   * Upload mode; run() replaces a value below 1, and mode 2 lets run() delete the local file
   * afterwards under the conditions checked at the end of run().
   */
  int mode = 3;
  /**
   * True only for the constructors without a URL argument; this enables the voiceRecFtpAddr
   * fallback and allows the local file to be deleted after the upload.
   */
  boolean useDefaults = false;
  /**
   * Explicit target, empty unless a constructor gives one; it may contain FILENAME or THEFILE and
   * the other placeholders that run() replaces.
   */
  String url = "";
  
  /**
   * Call details set only by the call-detail constructor; run() puts each one into CALLID, USER,
   * CALLER or CALLED only when it is non-empty.
   */
  String callId = "";
  String userName = "";
  String callerId = "";
  String calledId = "";
  /**
   * Only chooses the USER or AUTO tag at the end of every status event.
   */
  boolean userTriggered = false;
  /**
   * Marks a re-run of an upload that is already queued. The constructors then add no pending
   * entry, and run() does not re-queue on failure; with uploadRetryMode 1 it also does not keep
   * the file.
   */
  boolean retryFlag = false;
  
  /**
   * Constructor for a queued or retried upload; when retryFlag is true, the entry already in
   * pendingUploads is left as it is.
   */
  public FtpUploadThread(String localFile, String remoteName, AppSettings settings, int mode, boolean userTriggered, boolean retryFlag)
  {
    try
    {
      setName("FTPUp7");
      this.useDefaults = true;
      this.userTriggered = userTriggered;
      this.retryFlag = retryFlag;
      this.settings = settings;
      this.localFile = localFile;
      this.remoteName = remoteName;
      this.mode = mode;
      
      this.settings.lastActivity = AppSettings.now();
      if ((this.settings.uploadRetryMode > 0) && (!this.retryFlag))
      {
        // Entries are appended as "remote,local," pairs, with the file name run() uploads to; run()
        // removes them on success and re-adds them on failure.
        this.remoteName = this.settings.getFileName(this.remoteName.length() < 1 ? this.localFile : this.remoteName);
        this.settings.pendingUploads = (this.settings.pendingUploads + this.remoteName + "," + this.localFile + ",");
        this.settings.saveSettingsLater();
      }
    }
    catch (Throwable exception)
    {
      this.settings.logError(2, "FTPUpload ctor", exception);
    }
  }
  
  /**
   * Same as the constructor above but without the retry and user flags, so both stay false.
   */
  public FtpUploadThread(String localFile, String remoteName, AppSettings settings, int mode)
  {
    try
    {
      setName("FTPUp");
      this.useDefaults = true;
      this.settings = settings;
      this.localFile = localFile;
      this.remoteName = remoteName;
      this.mode = mode;
      
      this.settings.lastActivity = AppSettings.now();
      // retryFlag is always false here, since this constructor never sets it.
      if ((this.settings.uploadRetryMode > 0) && (!this.retryFlag))
      {
        this.remoteName = this.settings.getFileName(this.remoteName.length() < 1 ? this.localFile : this.remoteName);
        this.settings.pendingUploads = (this.settings.pendingUploads + this.remoteName + "," + this.localFile + ",");
        this.settings.saveSettingsLater();
      }
    }
    catch (Throwable exception)
    {
      this.settings.logError(2, "FTPUpload ctor", exception);
    }
  }
  
  /**
   * Also takes call details for the CALLID, USER, CALLER and CALLED placeholders; the caller and
   * called values come from the from and to arguments.
   */
  public FtpUploadThread(String localFile, String remoteName, AppSettings settings, int mode, String callId, String userName, String from, String to)
  {
    try
    {
      setName("FTPUp4");
      this.useDefaults = true;
      this.settings = settings;
      this.localFile = localFile;
      this.remoteName = remoteName;
      this.mode = mode;
      
      this.settings.lastActivity = AppSettings.now();
      
      this.callId = callId;
      this.userName = userName;
      this.callerId = from;
      this.calledId = to;
      if ((this.settings.uploadRetryMode > 0) && (!this.retryFlag))
      {
        if (this.remoteName.length() < 1) {
          this.remoteName = this.settings.getFileName(this.localFile);
        } else {
          this.remoteName = this.settings.getFileName(this.remoteName);
        }
        this.settings.pendingUploads = (this.settings.pendingUploads + this.remoteName + "," + this.localFile + ",");
        this.settings.saveSettingsLater();
      }
    }
    catch (Throwable exception)
    {
      this.settings.logError(2, "FTPUpload ctor", exception);
    }
  }
  
  /**
   * Uploads to the given URL instead of the configured addresses. Because useDefaults is false,
   * run() never deletes the local file, and mode keeps its default of 3.
   */
  public FtpUploadThread(String url, String localFile, String remoteName, AppSettings settings)
  {
    try
    {
      setName("FTPUp2");
      this.useDefaults = false;
      this.url = url;
      this.settings = settings;
      this.localFile = localFile;
      this.remoteName = remoteName;
      
      this.settings.lastActivity = AppSettings.now();
      if ((this.settings.uploadRetryMode > 0) && (!this.retryFlag))
      {
        if (this.remoteName.length() < 1) {
          this.remoteName = this.settings.getFileName(this.localFile);
        } else {
          this.remoteName = this.settings.getFileName(this.remoteName);
        }
        this.settings.pendingUploads = (this.settings.pendingUploads + this.remoteName + "," + this.localFile + ",");
        this.settings.saveSettingsLater();
      }
    }
    catch (Throwable exception)
    {
      this.settings.logError(2, "FTPUpload ctor2", exception);
    }
  }
  
  /**
   * As the previous constructor, but also records whether a user started the upload.
   */
  public FtpUploadThread(String url, String localFile, String remoteName, AppSettings settings, boolean userTriggered)
  {
    try
    {
      setName("FTPUp27");
      this.userTriggered = userTriggered;
      this.useDefaults = false;
      this.url = url;
      this.settings = settings;
      this.localFile = localFile;
      this.remoteName = remoteName;
      
      this.settings.lastActivity = AppSettings.now();
      if ((this.settings.uploadRetryMode > 0) && (!this.retryFlag))
      {
        if (this.remoteName.length() < 1) {
          this.remoteName = this.settings.getFileName(this.localFile);
        } else {
          this.remoteName = this.settings.getFileName(this.remoteName);
        }
        this.settings.pendingUploads = (this.settings.pendingUploads + this.remoteName + "," + this.localFile + ",");
        this.settings.saveSettingsLater();
      }
    }
    catch (Throwable exception)
    {
      this.settings.logError(2, "FTPUpload ctor2", exception);
    }
  }
  
  /**
   * Takes its settings from AppSettings.getInstance(); with no URL and useDefaults false, run()
   * uses ftpAddr or the built-in target.
   */
  public FtpUploadThread(String localFile, String remoteName)
  {
    try
    {
      setName("FTPUp2");
      this.useDefaults = false;
      this.settings = AppSettings.getInstance();
      this.localFile = localFile;
      this.remoteName = remoteName;
      
      this.settings.lastActivity = AppSettings.now();
      if ((this.settings.uploadRetryMode > 0) && (!this.retryFlag))
      {
        if (this.remoteName.length() < 1) {
          this.remoteName = this.settings.getFileName(this.localFile);
        } else {
          this.remoteName = this.settings.getFileName(this.remoteName);
        }
        this.settings.pendingUploads = (this.settings.pendingUploads + this.remoteName + "," + this.localFile + ",");
        this.settings.saveSettingsLater();
      }
    }
    catch (Throwable exception)
    {
      this.settings.logError(2, "FTPUpload ctor3", exception);
    }
  }
  
  /**
   * Nested catch blocks let a failure while building or sending still reach stream closing and the
   * delete-or-requeue step; an early return skips both when no file name is known.
   */
  public void run()
  {
    try
    {
      boolean success = false;
      String sdest = "";
      try
      {
        this.settings.registerThread("FTPUpload");
        // With no local file, the remote name is used as the path; if both are empty, run()
        // returns at once with no status event and no delete-or-requeue step.
        if (this.localFile.length() < 1) {
          this.localFile = this.remoteName;
        }
        if (this.localFile.length() < 1) {
          return;
        }
        this.settings.markStep("ftp9");
        BufferedInputStream in = null;
        
        OutputStream out = null;
        
        // errorcode records the last step reached and is written into the error log, which places
        // a failure within this block.
        int errorcode = 2;
        
        this.settings.lastActivity = AppSettings.now();
        try
        {
          errorcode = 3;
          // A mode below 1 falls back first to the settings upload mode, then to its default; only
          // mode 2 later leads to deleting the local file.
          if (this.mode < 1) {
            this.mode = this.settings.keepRecFiles;
          }
          if (this.mode < 1) {
            this.mode = this.settings.keepRecFiles;
          }
          // The target is chosen in order: the explicit url, then voiceRecFtpAddr for default
          // uploads, then ftpAddr, then a built-in address when accessLevel is at least 2;
          // otherwise it stays empty.
          String targetUrl = this.url;
          if ((targetUrl.length() < 1) && (this.useDefaults)) {
            targetUrl = this.settings.voiceRecFtpAddr;
          }
          if (targetUrl.length() < 1) {
            targetUrl = this.settings.ftpAddr;
          }
          sdest = targetUrl;
          if (targetUrl.length() < 1) {
            if (this.settings.accessLevel >= 2)
            {
              // The built-in target joins decoded parts, an '@', the server address passed through
              // addPort and a /FILENAME path, so the remote name is inserted below.
              String newversion3cryptString = "";
              if (this.useDefaults) {
                newversion3cryptString = this.settings.decodeString("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
              } else {
                newversion3cryptString = this.settings.decodeString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
              }
              targetUrl = this.settings.decodeString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + newversion3cryptString + "@" + this.settings.addPort(this.settings.serverAddress, 27) + "/FILENAME";
            }
          }
          // The remote name is normalised again here; when getFileName yields nothing,
          // getSafeFileName on the local path is used instead.
          if (this.remoteName.length() < 1) {
            this.remoteName = this.settings.getFileName(this.localFile);
          } else {
            this.remoteName = this.settings.getFileName(this.remoteName);
          }
          if (this.remoteName.length() < 1) {
            this.remoteName = this.settings.getSafeFileName(this.localFile);
          }
          errorcode = 4;
          int placeholderPos = targetUrl.indexOf("FILENAME");
          int placeholderLength = 8;
          if (placeholderPos < 0) {
            placeholderPos = targetUrl.indexOf("THEFILE");
            placeholderLength = 7;
          }
          if (placeholderPos >= 0)
          {
            errorcode = 5;
            targetUrl = targetUrl.substring(0, placeholderPos) + this.remoteName + targetUrl.substring(placeholderPos + placeholderLength);
          }
          else if (targetUrl.length() > 0)
          {
            targetUrl = targetUrl + "/" + this.remoteName;
          }
          else if (targetUrl.length() < 1)
          {
            targetUrl = this.remoteName;
          }
          // DATETIME and DATE_TIME are replaced before DATE and TIME, so each is filled from
          // getDateTimeString rather than split into separate date and time replacements.
          if (targetUrl.indexOf("DATETIME") >= 0) {
            targetUrl = this.settings.replaceText(targetUrl, "DATETIME", AppSettings.getDateTimeString());
          }
          if (targetUrl.indexOf("DATE_TIME") >= 0) {
            targetUrl = this.settings.replaceText(targetUrl, "DATE_TIME", AppSettings.getDateTimeString());
          }
          if (targetUrl.indexOf("DATE") >= 0) {
            targetUrl = this.settings.replaceText(targetUrl, "DATE", AppSettings.getDateString());
          }
          if (targetUrl.indexOf("TIME") >= 0) {
            targetUrl = this.settings.replaceText(targetUrl, "TIME", AppSettings.getTimeString());
          }
          if (targetUrl.indexOf("SERVER") >= 0) {
            targetUrl = this.settings.replaceText(targetUrl, "SERVER", this.settings.getHostPart(this.settings.stringFromCode(5343)));
          }
          // The counter rises on every upload and replaces COUNTER in the URL, where remoteName was
          // already placed; remoteName keeps it, as the pending entry has it.
          AppSettings.uploadCounter += 1;
          if (targetUrl.indexOf("COUNTER") >= 0) {
            targetUrl = this.settings.replaceText(targetUrl, "COUNTER", AppSettings.intToString(AppSettings.uploadCounter));
          }
          if ((this.callId.length() > 0) && (targetUrl.indexOf("CALLID") >= 0)) {
            targetUrl = this.settings.replaceText(targetUrl, "CALLID", this.callId);
          }
          if ((this.userName.length() > 0) && (targetUrl.indexOf("USER") >= 0)) {
            targetUrl = this.settings.replaceText(targetUrl, "USER", this.userName);
          }
          if ((this.callerId.length() > 0) && (targetUrl.indexOf("CALLER") >= 0)) {
            targetUrl = this.settings.replaceText(targetUrl, "CALLER", this.callerId);
          }
          if ((this.calledId.length() > 0) && (targetUrl.indexOf("CALLED") >= 0)) {
            targetUrl = this.settings.replaceText(targetUrl, "CALLED", this.calledId);
          }
          // Unless type= appears past the first character, ";type=i" is appended; in FTP URL
          // syntax this asks for a binary (image) transfer.
          if (targetUrl.indexOf("type=") < 1) {
            targetUrl = targetUrl + ";type=i";
          }
          sdest = targetUrl;
          // hide the credentials part of the url unless logging in detail
          if ((sdest.indexOf('@') > 0) && (this.settings.logLevel < 5)) {
            sdest = sdest.substring(sdest.indexOf('@'));
          }
          
          this.settings.log(this.settings.eventLogLevel, "EVENT, ftp upload to: " + sdest + " from file: " + this.localFile + " (" + this.remoteName + ")");
          errorcode = 6;
          
          this.settings.waitForFileReady(this.localFile, 40000L);
          
          in = new BufferedInputStream(new FileInputStream(this.localFile));
          byte[] buf = new byte[2048];
          
          errorcode = 7;
          URL url2 = new URL(targetUrl);
          errorcode = 8;
          if (url2 == null)
          {
            this.settings.sendStatusEvent("VREC,-1,4,2," + this.settings.escape(sdest) + ",cannot create url," + (this.userTriggered ? "USER" : "AUTO"), 221);
            this.settings.log(2, "ERROR, cannot create ftp url " + this.remoteName);
          }
          else
          {
            errorcode = 88;
            // openConnection does not connect yet, so the timeouts set next apply to the
            // connection that getOutputStream makes.
            URLConnection urlc = url2.openConnection();
            errorcode = 9;
            if (urlc == null)
            {
              this.settings.sendStatusEvent("VREC,-1,4,2," + this.settings.escape(sdest) + ",cannot open connection," + (this.userTriggered ? "USER" : "AUTO"), 222);
              this.settings.log(2, "ERROR, cannot open ftp connection for " + " ftp upload to: " + sdest + " from file: " + this.localFile + " (" + this.remoteName + ")");
            }
            else
            {
              errorcode = 99;
              
              this.settings.lastActivity = AppSettings.now();
              errorcode = 99001;
              urlc.setConnectTimeout(10000);
              urlc.setReadTimeout(30000);
              urlc.setAllowUserInteraction(false);
              errorcode = 99002;
              
              out = urlc.getOutputStream();
              errorcode = 99003;
              if (out == null)
              {
                this.settings.sendStatusEvent("VREC,-1,4,2," + sdest + ",cannot open stream," + (this.userTriggered ? "USER" : "AUTO"), 223);
                this.settings.log(2, "ERROR, cannot open ftp stream for  ftp upload to: " + sdest + " from file: " + this.localFile + " (" + this.remoteName + ")");
              }
              else
              {
                errorcode = 10;
                this.settings.lastActivity = AppSettings.now();
                int totalread = 0;
                errorcode = 11;
                
                int read = 0;
                // Copies in 2048-byte chunks and refreshes lastActivity after each chunk, so a
                // long transfer keeps showing activity.
                while ((read = in.read(buf)) != -1)
                {
                  errorcode = 111;
                  
                  out.write(buf, 0, read);
                  errorcode = 112;
                  
                  totalread += read;
                  this.settings.lastActivity = AppSettings.now();
                  errorcode = 113;
                }
                errorcode = 12;
                try
                {
                  // A failing flush is ignored; only the byte count decides success.
                  out.flush();
                }
                catch (Throwable ex) {}
                // Only a non-empty transfer counts as success. An empty file ends with a "no
                // upload data" event and stays unsuccessful, so the step below can re-queue it.
                if (totalread > 0)
                {
                  success = true;
                  
                  if ((this.settings.uploadRetryMode > 0) && (this.settings.pendingUploads.length() > 0))
                  {
                    // Removes the pending entry, its remote and local parts, as a whole.
                    this.settings.removePendingUpload(this.remoteName + "," + this.localFile + ",");
                  }
                  this.settings.sendStatusEvent("VREC,-1,3,2," + this.settings.escape(sdest) + ",uploaded " + AppSettings.intToString(totalread) + " bytes," + (this.userTriggered ? "USER" : "AUTO"), 224);
                  this.settings.log(this.settings.eventLogLevel, "EVENT, ftp upload finished successfully " + AppSettings.intToString(totalread) + " bytes for ftp upload to: " + sdest + " from xfile: " + this.localFile + " (" + this.remoteName + ")");
                }
                else
                {
                  this.settings.sendStatusEvent("VREC,-1,4,2," + this.settings.escape(sdest) + ",no upload data," + (this.userTriggered ? "USER" : "AUTO"), 225);
                  this.settings.log(this.settings.eventLogLevel, "WARNING, ftp upload error no data uploaded " + AppSettings.intToString(totalread) + " bytes for ftp upload to: " + sdest + " from xfile: " + this.localFile + " (" + this.remoteName + ")");
                }
              }
            }
          }
        }
        catch (Throwable ex)
        {
          // sdest still holds the unfilled target if the failure came before the placeholders were
          // replaced; the full target goes into the error log only at logLevel 5 or above.
          if (ex != null) {
            this.settings.sendStatusEvent("VREC,-1,4,2," + this.settings.escape(sdest) + "," + this.settings.escape("upload error " + ex.getMessage()) + "," + (this.userTriggered ? "USER" : "AUTO"), 226);
          } else {
            this.settings.sendStatusEvent("VREC,-1,4,2," + this.settings.escape(sdest) + ",upload error," + (this.userTriggered ? "USER" : "AUTO"), 227);
          }
          if (this.settings.logLevel >= 5) {
            this.settings.logError(2, "ftp upload error1 (" + this.remoteName + " " + AppSettings.intToString(errorcode) + ") to " + sdest, ex);
          } else {
            this.settings.logError(2, "ftp upload error1 (" + this.remoteName + " " + AppSettings.intToString(errorcode) + ")", ex);
          }
        }
        try
        {
          this.settings.lastActivity = AppSettings.now();
          if (in != null) {
            in.close();
          }
          if (out != null) {
            out.close();
          }
        }
        catch (Throwable ex)
        {
          // A failure while closing is logged at level 4 and leaves success unchanged.
          this.settings.logError(4, "ftp upload error3 " + this.remoteName, ex);
        }
      }
      catch (Throwable ex)
      {
        if (ex != null) {
          this.settings.sendStatusEvent("VREC,-1,4,2," + this.settings.escape(sdest) + "," + this.settings.escape("upload error x " + ex.getMessage()) + "," + (this.userTriggered ? "USER" : "AUTO"), 228);
        } else {
          this.settings.sendStatusEvent("VREC,-1,4,2," + this.settings.escape(sdest) + ",upload error x," + (this.userTriggered ? "USER" : "AUTO"), 229);
        }
        this.settings.logError(2, "ftp upload error4 " + this.remoteName, ex);
      }
      try
      {
        // For a default upload with mode 2, the local file and its wav, mp3, ogg and gsm siblings
        // are deleted when the upload succeeded, when retries are off, or on a retry run with
        // uploadRetryMode 1. For example, a failed retry with uploadRetryMode 2 keeps the file.
        if ((this.useDefaults) && (this.mode == 2) && ((success) || (this.settings.uploadRetryMode < 1) || ((this.retryFlag) && (this.settings.uploadRetryMode < 2))))
        {
          this.settings.log(5, "EVENT, removing local file " + this.localFile);
          this.settings.deleteFile(this.localFile);
          
          this.settings.deleteFile(this.settings.replaceExtension(this.localFile, "wav"));
          this.settings.deleteFile(this.settings.replaceExtension(this.localFile, "mp3"));
          this.settings.deleteFile(this.settings.replaceExtension(this.localFile, "ogg"));
          this.settings.deleteFile(this.settings.replaceExtension(this.localFile, "gsm"));
          
          this.settings.lastRecordingFile = "";
        }
        else if ((success == false) && (this.settings.uploadRetryMode > 0) && (!this.retryFlag))
        {
          this.settings.log(5, "EVENT, not removing local file a " + this.localFile);
          // A failed first attempt keeps its entry in pendingUploads; the contains check avoids a
          // second copy of the entry the constructor already appended.
          if (!this.settings.pendingUploads.contains(this.remoteName + "," + this.localFile + ","))
          {
            this.settings.pendingUploads = (this.settings.pendingUploads + this.remoteName + "," + this.localFile + ",");
            this.settings.saveSettingsLater();
          }
        }
        else
        {
          this.settings.log(5, "EVENT, not removing local file b " + this.localFile);
        }
        this.settings.lastActivity = AppSettings.now();
      }
      catch (Throwable ex)
      {
        this.settings.logError(2, "ftp upload error5 " + this.remoteName, ex);
      }
    }
    catch (Throwable ex)
    {
      // Last-resort catch for anything thrown by the inner handlers themselves; only a fixed
      // marker is logged.
      AppSettings.logFatal("FATALCATCH: hv564ddsd");
    }
  }
}
