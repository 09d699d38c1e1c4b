package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * A TLS connection made by javax.net.ssl, through a proxy if one is set up.
 * Its streams, timeout and close go to the TLS socket.
 */
public class TlsSocket extends Socket {

	private final SSLSocket ssl;

	/**
	 * Connects and does the TLS handshake.
	 * @param handler makes the TLS socket
	 * @param connectTimeout timeout of connecting in milliseconds
	 * @param readTimeout timeout of reading in milliseconds
	 * @param host the host to connect to
	 * @param port the port
	 * @param validateCertificates kept for the callers: the certificate and name of the server are checked either way
	 * @param serverName the name the server is asked for and checked against
	 * @throws TlsException if the handshake fails
	 */
	public TlsSocket(RetrievalHandler handler, int connectTimeout, int readTimeout, String host, int port,
			boolean validateCertificates, String serverName) throws IOException, SignerStatusException, TlsException {
		// The TCP connection, possibly through a proxy, comes first; TLS is layered on it. Because
		// autoClose is true, closing ssl also closes plain.
		Socket plain = ProxySocket.connect(host, port, true, connectTimeout);
		// serverName, not host, is sent as SNI and checked against the certificate; with a proxy
		// the two can differ.
		ssl = (SSLSocket) handler.getSocketFactory(validateCertificates).createSocket(plain, serverName, port, true);
		SSLParameters params = ssl.getSSLParameters();
		// Without endpoint identification the handshake would check only the certificate chain,
		// not that it names serverName.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(params);
		// The read timeout is set before the handshake, so a stalled handshake times out too.
		ssl.setSoTimeout(readTimeout);
		try {
			ssl.startHandshake();
		} catch (SSLException e) {
			// Closing on failure also closes the proxy connection underneath.
			ssl.close();
			throw new TlsException("TLS handshake with " + serverName + ":" + port + " failed: " + e.getMessage());
		}
	}

	/**
	 * Only streams, timeout and close are routed to ssl. Other Socket methods act on the
	 * unconnected socket this class extends.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return ssl.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return ssl.getOutputStream();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		ssl.setSoTimeout(timeout);
	}

	@Override
	public void close() throws IOException {
		ssl.close();
	}
}
