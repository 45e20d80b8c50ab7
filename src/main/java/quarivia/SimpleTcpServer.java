/*
 * Binds a server socket and, on its own thread, serves one client at a time. It reads lines and
 * joins them into requests that end at a blank line. Each request goes to a RequestHandler, which
 * can answer through sendMessage on the current client's writer. requestStop raises the stop flag
 * and closes both sockets, which unblocks accept or readLine; run then leaves its loop and
 * releases everything through closeSockets. The port, socket and writer fields are shared between
 * the server thread and callers.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleTcpServer extends Thread
{
	AppSettings common=null;
	AppSettings settings=null;
	ServerSocket serverSocket=null;
	Socket clientSocket=null;
	PrintWriter writer=null;
	BufferedReader reader=null;
	
	RequestHandler handler=null;
	
	int port=0;
	volatile boolean stop=false;	
	public static final int INFO_LEVEL=5;
	public static final int ERROR_LEVEL=4;
	/**
	 * Default level value, not read in the code shown.
	 */
	int rc=5;
	
	public SimpleTcpServer(AppSettings commonObject,AppSettings appSettings)
	{
		common=commonObject;
		settings=appSettings;		
	}
	public int listenOnPort(int firstPort)
	{
		try
		{
			// If no port binds, port stays 0 but the thread is still started. run then stops at
			// its port<1 check and closes the sockets, and 0 is returned.
			port=0;
			//try every second port until one can be bound
			for (int tryPort=firstPort;tryPort<firstPort+60;tryPort+=2)
			{
				try
				{
					serverSocket=new ServerSocket(tryPort);
					port=tryPort;
					common.log(INFO_LEVEL,"EVENT,simpletcp listen on "+AppSettings.intToString(port));
					break;
				}
				catch (Throwable e)
				{
					common.logError(ERROR_LEVEL,"(SimpleTCP) listen",e);
				}
			}
			stop=false;
			// A Thread can be started only once. A second call throws, the outer catch closes the
			// sockets, and 0 is returned.
			start();			
		}
		catch (Throwable e)
		{
			common.logError(ERROR_LEVEL,"(SimpleTCP) init",e);
			closeSockets();
			return 0;
		}
		return port;
	}
	public void requestStop()
	{
		stop=true;
		// Zeroing the port also makes sendMessage refuse from now on.
		port=0;
		try
		{
			if (serverSocket!=null)
				serverSocket.close();
			// a client's connection too, so that a read waiting for it ends
			if (clientSocket!=null)
				clientSocket.close();
		}
		catch (Throwable e) {}
	}	
	public void closeSockets()
	{
		common.log(INFO_LEVEL,"EVENT,simpletcp close");
		try
		{
			if (writer!=null)
				try
				{
					writer.close();
				}
				catch (Throwable e) {}
			if (reader!=null)
				try
				{
					reader.close();
				}
				catch (Throwable e) {}
			if (clientSocket!=null)
				try
				{
					clientSocket.close();
				}
				catch (Throwable e) {}
			if (serverSocket!=null)
				try
				{
					serverSocket.close();
				}
				catch (Throwable e) {}
		}
		catch (Throwable e) {}
		try
		{
			writer=null;reader=null;clientSocket=null;serverSocket=null;
			port=0;
		}
		catch (Throwable e) {}
	}
	public boolean sendMessage(String message)
	{
		try
		{
			// Fails before the first client connects and after a stop. The text is written as
			// given, with no line ending added.
			if ((port<1)||(writer==null))
				return false;
			writer.write(message);
			writer.flush();
			return true;
		}
		catch (Throwable e)
		{
			common.logError(ERROR_LEVEL, "(SimpleTCP) send", e);			
		}
		return false;
	}
	@Override
	public void run() 
	{
		try
		{
		try
		{
			if (stop)
				return; 
			common.registerThread("SimpleTCP");
			common.markStep("tcp333");			
			while (stop==false)//global endless loop
			{
				try
				{
					if (port<1)
						break;
					// Blocks until a client connects. If requestStop closes the server socket,
					// this throws, the inner catch logs it, and the loop re-checks stop.
					clientSocket=serverSocket.accept();
					if (clientSocket==null)
					{
						AppSettings.sleep(1000);
						continue;
					}
					// Autoflush is on, but sendMessage still flushes explicitly, because write
					// alone does not trigger autoflush.
					writer=new PrintWriter(clientSocket.getOutputStream(),true);
					reader=new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));				
					if ((writer==null)||(reader==null))
					{
						AppSettings.sleep(1000);
						continue;
					}
					common.log(INFO_LEVEL,"EVENT,simpletcp client connected from "+clientSocket.getRemoteSocketAddress().toString());			
					String line="";
					String request="";
					// readLine returns null when the client closes its side, which ends this
					// client.
					while ((line=reader.readLine())!=null)
					{
						// A blank line ends a request. Lines "A", "B", "" deliver "A\r\nB". Two
						// blank lines in a row deliver an empty request.
						if (line.length()==0)
						{
							if (this.handler==null)
							{
								// Created on the first request and reused for every later request
								// and client.
								this.handler=new RequestHandler(common,null);
							}
							this.handler.handleRequest(this,request);
							request="";
						}
						else
						{
							// CRLF goes between lines only, never before the first one.
							request+=(request.length()>0?"\r\n":"")+line;
						}
						// Stop is checked after each line, so a stop raised during handling ends
						// this client.
						if (stop)
							break;
					}
					// the client is done: its connection is closed before the next one is taken
					clientSocket.close();
				}
				catch (Throwable e)
				{
					common.logError(ERROR_LEVEL, "(SimpleTCP) runInner", e);					
				}
			}
		}
		catch (Throwable e)
		{
			common.logError(ERROR_LEVEL, "(SimpleTCP) runExtern", e);			
		}
		// Reached however the loop ends, so the sockets and streams are always released here.
		closeSockets();
		return;
		}
		catch (Throwable e)
		{
			AppSettings.logFatal("FATALCATCH: SimpleTCP.runex");
			return;
		}
	}
}
