/*
 * Runs as a thread that downloads one file from an FTP URL and either saves it to a local path or
 * only counts its bytes into shared settings. A constructor stores the source, file name, target
 * and mode. run() fills in whatever was left empty, builds the final URL, streams the data in 1 KB
 * blocks, logs the outcome and may open the saved file. The stage counter records how far run()
 * got so that error logs show where it failed. A received byte count of zero marks the download as
 * failed and triggers an error report.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
* FTP download thread
*/
public class FtpDownloader extends Thread {

	// Action
	public static final int MODE_STORE = 0;
	/**
	 * With this mode, run opens the target file after a download that received at least one byte.
	 */
	public static final int MODE_OPEN = 1;
	
	// Application
	AppSettings core = null;
	String sourceUrl = "";
	String fileName = "";
	String targetPath = "";
	int mode = MODE_STORE;

	/**
	* Constructor
	*/
	public FtpDownloader( AppSettings appC, String theUrl, String fileOnly, String destFile, int act ) {
		core = appC;
		sourceUrl = theUrl;
		fileName = fileOnly;
		targetPath = destFile;
		mode = act;
	}

	/**
	* Constructor for quick download
	*/
	public FtpDownloader( String url, String destFile ) {
		// The URL goes into fileName and sourceUrl stays empty, so run builds the URL from the
		// settings. The mode stays MODE_STORE.
		core = AppSettings.getInstance();
		fileName = url;
		targetPath = destFile;
	}

	/**
	* Hides the user info part of an url for logging
	*/
	static String maskCredentials( String url ) {
		int start = url.indexOf( "://" );
		if ( start < 0 ) return url;
		start += 3;
		int end = url.indexOf( '/', start );
		if ( end < 0 ) end = url.length();
		int at = url.lastIndexOf( '@', end - 1 );
		if ( at < start ) return url;
		return url.substring( 0, start ) + "***" + url.substring( at );
	}

	/**
	* Download
	*/
	@Override
	public void run() {
		try {
			int receivedBytes = 0;
			int stage = 0;
			try {
				stage = 1;
				core.registerThread("FTPDownload");
				core.markStep( "ftp8" );

				// Target
				stage = 2;
				// Without an explicit file name, the text after the last core.pathSep of the
				// source URL is used, or the whole URL if there is no separator.
				if ( fileName.length() < 1 ) {
					if ( sourceUrl.length() > 0 && sourceUrl.lastIndexOf(core.pathSep) >= 0 ) {
						fileName = sourceUrl.substring( sourceUrl.lastIndexOf(core.pathSep) + 1 );
					} else {
						fileName = sourceUrl;
					}
				}

				// Target
				if ( targetPath.length() < 1 ) {
					if ( fileName.length() > 0 && fileName.lastIndexOf(core.pathSep) >= 0 ) {
						targetPath = fileName.substring( fileName.lastIndexOf(core.pathSep) + 1 );
					} else {
						targetPath = fileName;
					}
				}

				// Url
				if ( sourceUrl.length() < 1 ) {
					// The source falls back to core.ftpAddr, and then to a URL built from decoded
					// settings with a FILENAME placeholder.
					sourceUrl = core.ftpAddr;
				}
				if ( sourceUrl.length() < 1 ) {
					if ( core.accessLevel >= 2 ) {

						// Accesslevel must be at least 2
						String getUser = core.decodeString( "encrypted__3__FiIQWVgCExRoAw8MVFYA" );
						sourceUrl = core.decodeString( "encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==" ) + getUser + "@" + core.addPort(core.serverAddress,27) + "/FILENAME";
					}
				}

				// Replace filename
				int fpos = sourceUrl.indexOf("FILENAME");
				if ( fpos > 0 ) {
					stage = 5;
					sourceUrl = sourceUrl.substring(0, fpos) + fileName + sourceUrl.substring(fpos + 8);
				} else {
					if ( sourceUrl.length() > 0 ) {
						sourceUrl = sourceUrl + "/" + fileName;
					} else {
						sourceUrl = fileName;
					}
				}
				// ";type=i" is the FTP URL typecode that requests a binary transfer.
				if ( sourceUrl.indexOf("type=") < 1 ) {
					sourceUrl = sourceUrl + ";type=i";
				}

				// logging
				core.log( core.eventLogLevel, "EVENT, ftp download from: " + maskCredentials(sourceUrl) + " to file: " + targetPath );

				// Download it here
				stage = 6;
				BufferedInputStream input = null;
				FileOutputStream output = null;
				try {
					stage = 7;
					URL url = new URL( sourceUrl );
					stage = 8;
					final URLConnection connection = url.openConnection();
					stage = 9;
					// The timeouts stop a silent server from blocking this thread forever.
					connection.setConnectTimeout( 10000 );
					connection.setReadTimeout( 10000 );
					connection.setAllowUserInteraction( false );
					stage = 10;
					input = new BufferedInputStream( connection.getInputStream() );
					stage = 11;
					// In count mode no file is created. The bytes are only added to
					// core.countedBytes.
					if ( core.countOnly == 0 ) {
						output = new FileOutputStream( targetPath );
					}
					stage = 12;
					int read = 0;
					byte[] buf= new byte[1024];
					while ( (read=input.read(buf)) >= 0 ) {
						if ( core.countOnly != 0 ) {
							core.countedBytes += AppSettings.countBytes( buf, 0, read );
						} else if ( output != null ) {
							output.write(buf,0,read);
						}
						receivedBytes += read; // Received length
					}
					stage = 13;
				} catch ( Throwable ie ) {
					core.logError( 2, "ftp dowload error A (" + AppSettings.intToString(stage) + ")", ie );
					receivedBytes = 0; // a download cut short has failed, whatever it received
				}
				try {
					if ( output != null ) {
						output.close();
					}
					if ( input != null ) {
						input.close();
					}
				} catch ( Throwable ex ) {}
				// Count mode applies to one download only. It is reset here, and again at 182 in
				// case an exception skipped this line.
				core.countOnly = 0;

				// Zero bytes, including an empty remote file, is logged as a failure and is not
				// opened.
				if ( receivedBytes > 0 ) {
					core.log( core.eventLogLevel, "EVENT, ftp download finished successfully " + AppSettings.intToString(receivedBytes) + " bytes from " + maskCredentials(sourceUrl) + " to file: " + targetPath );
				} else {
					core.log( 2, "WARNING, ftp download failed from " + maskCredentials(sourceUrl) + " to file: " + targetPath );
				}

				// Open if ok
				if ( receivedBytes > 0 && mode == MODE_OPEN ) {
					core.openDownloaded( false, targetPath );
				}
			} catch ( Throwable ex ) {
				core.logError( 2, "ftp dowload error B (" + AppSettings.intToString(stage) + ")", ex );
			}
			try {
				core.countOnly = 0;
				if ( receivedBytes < 1 ) core.reportError( "ERROR: download failed", targetPath );
			} catch ( Throwable ex ) {
				core.logError( 2, "ftp dowload error BB (" + AppSettings.intToString(stage) + ")", ex );
			}
		} catch ( Throwable t ) {
			// Anything thrown from the logging or reporting code ends up here, so the thread never
			// dies with an uncaught exception.
			AppSettings.logFatal( "FATALCATCH: hv99955aadsd" );
		}
	}

	
}
