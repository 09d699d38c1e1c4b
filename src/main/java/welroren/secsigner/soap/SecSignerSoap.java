package welroren.secsigner.soap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JFrame;

import welroren.secsignerext.ConfigBSelector;
import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.Log;
import welroren.secsignerext.OperationException;
import welroren.secsignerext.SignerStatusException;
import welroren.secsignerext.SoapRequestHandler;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;

/**
 * SecSigner SOAP server. Listens on a certain port for incoming SOAP
 * requests, passes them over to a working instance of SecSigner and
 * returns the resulting SOAP response to the client.
 *
 */
public class SecSignerSoap extends Thread {
	
	private SoapRequestHandler soapHandler = null;
	private SecSigner signer;
	private ServerSocket serverSocket;
	
	private String debugFolder = null;
	private boolean debugSoap = false;
	
	
	/**
	 * Main method.
	 * -port <SOAP server port number> : Server port part of the URL.
	 * -bindaddr <SOAP server port binding address> : Address to bind
	 *	  the SOAP server port to. Defaults to 'localhost'.
	 * -debugfolder <debug folder> : Folder into which the SOAP
	 *    request and response are written if -debugsoap is set.
	 * -debugsoap : Enables the SOAP debug dump; requires -debugfolder.
	 * 
	 * @param args Command line parameters.
	 */
	public static void main (String[] args) {
		
		String sUsage = "Usage: SecSignerSoap -port <SOAP server port number> [-bindaddr <SOAP server port binding address>] [-debugfolder <debug folder>] [-debugsoap]";
		// At least two arguments are required because -port always needs a value, so an empty or
		// single-argument call stops here with exit code 1.
		if (2 > args.length) {
			System.out.println (sUsage);
			System.exit (1);
		}
		
		// -1 marks "no port given". A negative port such as -5 parses but is then reported as
		// missing; 0 passes and, with ServerSocket, binds an ephemeral port.
		int iPort = -1;
		String sBindAddr = null;
		String sDebugFolder = null;
		boolean bDebugSoap = false;
		
		// Each option that takes a value consumes it with i++, so a value is never parsed as an
		// option. A repeated option overwrites the earlier one.
		for (int i=0; i<args.length; i++) {
			String sArg = args[i];
			// Null only for the last argument, which is how a value-taking option at the end is
			// detected.
			String sNextArg = (i<args.length-1 ? args[i+1] : null);
			if ("-port".equals (sArg)) {
				if (null == sNextArg) {
					System.out.println ("Command line parameter -port requires an argument (the port number).");
					System.exit (2);
				}
				try {
					iPort = Integer.parseInt (sNextArg);
				} catch (Exception e) {
					System.out.println ("Command line parameter <SOAP server port number> has to be an integer.");
					System.exit (3);
				}
				i++;
			} else if ("-bindaddr".equals (sArg)) {
				if (null == sNextArg) {
					System.out.println ("Command line parameter -bindaddr requires an argument (the IP address to bind the SOAP server port to).");
					System.exit (8);
				}
				sBindAddr = sNextArg;
				i++;
			} else if ("-debugfolder".equals (sArg)) {
				if (null == sNextArg) {
					System.out.println ("Command line parameter -debugfolder requires an argument (the folder's name).");
					System.exit (4);
				}
				sDebugFolder = sNextArg;
				i++;
			} else if ("-debugsoap".equals (sArg)) {
				bDebugSoap = true;
			} else {
				System.out.println ("Unsupported parameter '" + sArg + "'. " + sUsage );
				System.exit (5);
			}
		}
		if (0 > iPort) {
			System.out.println ("Command line parameter -port missing.");
			System.exit (6);			
		}
		if (bDebugSoap && sDebugFolder==null) {
			System.out.println ("If parameter -debugsoap is set then the parameter -debugfolder needs to be set too.");
			System.exit (7);				
		}
		
		try {
			(new SecSignerSoap (iPort, sBindAddr, sDebugFolder, bDebugSoap)).run();
		} catch (SecSignerException sse) {
			Log.error ("Could not create the SecSigner: " + sse.getMessage());
			Log.exception (sse);
			System.exit (19);				
		}
	}
	
	
	public SecSignerSoap (int iPort, String sBindAddr,
						  String sDebugFolder, boolean bDebugSoap) throws SecSignerException {
		
		// if no debug folder is set then the dump of the SOAP
		// request and response to the debug folder is off
		this.debugFolder = sDebugFolder;
		this.debugSoap = bDebugSoap;
		
		// init with IP address to bind the server port to
		String sEffectiveBindAddr = sBindAddr;
		// Without -bindaddr only local clients can connect.
		if (null == sBindAddr) {
			sEffectiveBindAddr = "localhost";
		}
		
		// init web server
		try {
			InetAddress addr = InetAddress.getByName (sEffectiveBindAddr);
			Log.info ("Binding SecSigner's SOAP server to " + addr + " port " + iPort + ".");
			// A backlog of 0 makes ServerSocket use its default queue length.
			serverSocket = new ServerSocket (iPort, 0, addr);
		} catch (IOException ioe) {
			Log.error ("Could not bind the SOAP server socket to port " + iPort + ": " + ioe.getMessage());
			Log.exception (ioe);
			// A bind failure ends the process, so the constructor never returns without a socket.
			System.exit (20);
		}

		// determine properties file to load
		String sPropFile = (ConfigBSelector.isUseConfigB() ? "secsignerB.properties" : "secsigner.properties");
		
		// determine where the SecSigner.jar is located
		String sJarLocation = null;
		try {
			FileAndUrlIo fui = new FileAndUrlIo();
			sJarLocation = fui.findClassPathDir ("SecSigner.jar").getAbsolutePath();
		} catch (IOException ioe) {
			Log.exception (ioe);
			throw new SecSignerException ("SecSigner's program archive not found: " + ioe.getMessage());
		}
		
		// read the properties file from the same location
		String sPropsLocation = sJarLocation + "/" + sPropFile;
		Log.info ("Loading SecSigner properties from " + sPropsLocation);		
		Properties props = new Properties(); 
		// try-with-resources closes the stream even if load fails.
		try (FileInputStream in = new FileInputStream (sPropsLocation)) {
			props.load (in);
		} catch (Exception e) {
			System.out.println ("Could not load SecSigner's properties file: " + e.toString());
			System.exit (21);
		}
		
		// create a SecSigner object without a parent frame,
		// using the program JAR path
		signer = new SecSigner ((JFrame) null, props, sJarLocation);
	}
	
	
	/**
	 * main calls run() directly, so this loop runs on the calling thread. Requests are served one
	 * at a time, and the loop never returns normally.
	 */
	@Override
	public void run() {
		
		while (true) {
			// wait for client connections, then service them
			Socket socket = null;
			// Stays 0 if accept() fails, which suppresses the timing log below.
			long lStartMillis = 0;
			try {
				socket = serverSocket.accept();
				
				lStartMillis = System.currentTimeMillis();
				
				handleRequest (socket);
	
			} catch (SocketException se) {
				
				// client canceled the request
				if (-1 != se.getMessage().indexOf ("Connection reset by peer")) {
					Log.warn ("SOAP client canceled the request for SecSigner: " + se);
				} else {
					Log.error ("Socket error with SecSigner SOAP client: " + se);
				}
				Log.exception (se);
				
			} catch (Exception e) {
				Log.error ("Communication error with SecSigner SOAP client: " + e);
				Log.exception (e);
			} catch (ThreadDeath td) {
				throw (td);
			} catch (Throwable th) {
				Log.error ("SecSigner SOAP system error: " + th);
				Log.exception (th);
			} finally {
				// The socket is closed on every path, including handler failures.
				if (null != socket) {
					try {
						socket.close(); socket = null;
					} catch (Exception e) {
						Log.warn ("Socket to SecSigner SOAP client could not be closed: " + e);
						Log.exception (e);
					}
				}
			}
			
			long lElapsed = (System.currentTimeMillis() - lStartMillis);
			if (0 != lStartMillis)
				Log.info ("SOAP request in " + lElapsed + " milliseconds processed.");
		}	
	}
	
	
	private final void handleRequest (Socket client) 
			throws SignerStatusException, IOException, OperationException {
				
		// in case the debug folder is specified then also the debug file names need to be set
		File oDebugRequestFile = null;
		File oDebugResponseFile = null;
		// Both the folder and the flag are required; main already rejects -debugsoap without
		// -debugfolder.
		if (null != debugFolder && debugSoap) {
			try {
				// Each name has millisecond precision. The two new Date() calls may differ by a
				// millisecond, so request and response names need not match.
				SimpleDateFormat dateFmt = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss-SSS");
				oDebugRequestFile = new File (new File (debugFolder), "SOAP-" + dateFmt.format (new Date()) + "-Request.xml");
				oDebugResponseFile = new File (new File (debugFolder), "SOAP-" + dateFmt.format (new Date()) + "-Response.xml");
			} catch (Exception e) {
				Log.error ("Could not write SOAP response to the debug folder '" + debugFolder + "': " + e.getMessage());
			}
		}
		
		// read the incoming SOAP request and hand it over to
		// the request handler together with the signer
		soapHandler = new SoapRequestHandler (debugSoap);
		soapHandler.handle (client.getInputStream(),
							client.getOutputStream(),
							"http://localhost:" + client.getLocalPort() + "/",
							oDebugRequestFile, oDebugResponseFile,
						    signer);
	}
}
