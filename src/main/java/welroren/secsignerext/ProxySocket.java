/*
 * Opens outbound sockets. It goes through an HTTP proxy when the static ProxyAuthenticator returns
 * proxies for the target host and the host is not on the bypass list; otherwise it connects
 * directly. With useConnect, it sends a CONNECT request on a ProxySocket and reads the reply
 * header. On a proxy-authentication status it gets credentials for that proxy and reconnects with
 * a Basic Proxy-authorization header. Proxies are tried in the returned order until one succeeds;
 * if none does, a plain Socket connects with the given timeout. proxyManager and bypassList are
 * static and shared by all callers.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProxySocket
    extends Socket
{
    /**
     * When null, no proxy lookup happens and authenticateProxy throws with status 421.
     */
    private static ProxyAuthenticator proxyManager;

    /**
     * Domain patterns checked with StringUtil.matchesDomain; one match disables every proxy for
     * that host.
     */
    private static Vector bypassList;

    /**
     * Host of the proxy this socket connects to; getProxyCredentials keys credentials by it and
     * the socket's port.
     */
    private String host;

    private ProxySocket(String host, int port)
        throws UnknownHostException, IOException
    {
        super(host, port);
        this.host = host;
    }


    public static HostPort[] getProxies(String host)
    {
        if ( proxyManager != null )
        {
            return filterProxies(proxyManager.lookupProxies(host), host);
        }
        return null;
    }


    /**
     * The timeout applies only to the direct connection; proxy sockets use the blocking host/port
     * constructor. Without useConnect, the socket to the first reachable proxy is returned with
     * nothing sent on it.
     */
    public static Socket connect(String host, int port, boolean useConnect, int timeout)
    throws UnknownHostException, IOException, SignerStatusException
    {
        boolean closed = true;
        Socket socket = null;

        HostPort[] hostPorts = null;
        if ( proxyManager != null )
        {
            hostPorts = proxyManager.lookupProxies(host);
        }
        hostPorts = filterProxies(hostPorts, host);

        if ( null != hostPorts )
        {
            for ( int pairNo = 0 ; closed && pairNo < hostPorts.length; ++pairNo )
            {
                HostPort pair = hostPorts[pairNo];
                String proxyHost = pair.getHost();
                int proxyPort = pair.getPort();
                // Entries without a host or with port -1 are skipped.
                if ( null != proxyHost && proxyPort != -1 )
                {
                    Log.info( (useConnect ? "Connect" : "HTTP") + " via proxy "
                            + proxyHost + ":" + proxyPort + " to "
                            + host + ":" + port);
                    // set to false to reconnect with proxy credentials
                    boolean retry = false;
                    String[] credentials = null;
                    byte[] credHeader = null;
                    try
                    {
                        // Each pass sets retry to true, and only a 407 reply sets it back to
                        // false, so the loop reconnects once the credentials are known. On that
                        // second pass credHeader is non-null, so a further 407 asks
                        // getProxyCredentials to store.
                        while ( ! retry )
                        {
                            retry = true;
                            socket = new ProxySocket(proxyHost, proxyPort);
                            OutputStream rawOut = socket.getOutputStream();
                            InputStream in = socket.getInputStream();

                            if ( useConnect )
                            {
                                rawOut.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n").getBytes("UTF-8"));
                                rawOut.write(("User-Agent: WelroRen " + Version.getVersion() + "\r\n").getBytes("UTF-8"));
                                credHeader = buildProxyAuthHeader(credentials);
                                if ( null != credHeader )
                                {
                                    rawOut.write(credHeader);
                                }
                                rawOut.write("\r\n".getBytes("UTF-8"));

                                // The reply header must end within 2000 bytes: once the buffer is
                                // full, read is asked for 0 bytes and returns 0, which throws the
                                // EOF error.
                                byte[] b = new byte[2000];
                                int len = 0;
                                String result = null;
                                do
                                {
                                    int bytesRead = in.read(b, len, b.length - len);
                                    if ( bytesRead <= 0 )
                                    {
                                        throw new SignerStatusException(
                                            420,
                                            "EOF from proxy after reading: " + result);
                                    }
                                    len += bytesRead;
                                    result = new String(b, 0, len, "UTF-8");
                                }
                                while ( -1 == result.indexOf("\r\n\r\n") );
                                int status = -1;
                                // "HTTP/1.0 200 Connection established" gives status 200; a
                                // non-numeric code leaves -1, which is handled as a refusal.
                                String statusLine =
                                    result.substring(0, result.indexOf("\r\n"));
                                StringTokenizer tok = new StringTokenizer(statusLine, " ");
                                String httpVersion = tok.nextToken();
                                if ( null != httpVersion )
                                {
                                    String statusCode = tok.nextToken();
                                    if ( null != statusCode )
                                    {
                                        try
                                        {
                                            status = Integer.parseInt(statusCode);
                                        } catch ( NumberFormatException e ) { }
                                    }
                                }
                                Log.debug("Connect via proxy " + statusLine);
                                if ( status == HttpURLConnection.HTTP_OK )
                                {
                                    closed = false;
                                }
                                else
                                {
                                    retry = false;
                                    socket.close();
                                    if ( status == HttpURLConnection.HTTP_PROXY_AUTH )
                                    {
                                        credentials = ((ProxySocket)socket).getProxyCredentials(
                                            result, null != credHeader);
                                    }
                                    else
                                    {
                                        throw new SignerStatusException(
                                            422,
                                            "Proxy did not connect: " + result);
                                    }
                                }
                            }
                        }
                        // Reached only when the loop ends without throwing, which marks this
                        // proxy's socket as the result.
                        closed = false;
                    }
                    catch ( Exception e )
                    {
                        // Any failure with this proxy, including a refusal with status 422, is
                        // logged and the next proxy is tried; after the last one, the direct
                        // connection below is used.
                        Log.log("proxy connect failed: " + e.toString(), 10);
                    }
                }
            }
        }

        if ( closed )
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
        }

        return socket;
    }


    private static HostPort[] filterProxies(HostPort[] hostPorts, String host)
    {
        if ( null != hostPorts && null != bypassList )
        {
            for ( int i = 0 ; i < bypassList.size() ; ++i )
            {
                // Matches only when proxies were found; a null list is returned unchanged.
                if ( StringUtil.matchesDomain(host, (String)bypassList.elementAt(i), true) )
                {
                    Log.log("Bypass proxy for " + host, 20);
                    hostPorts = null;
                    break;
                }
            }
        }
        return hostPorts;
    }

    public String[] getProxyCredentials(String proxyResponse, boolean store)
    throws SignerStatusException
    {
        return authenticateProxy(host, getPort(), proxyResponse, store);
    }


    /**
     * The realm is the text between the first two double quotes after "Proxy-Authenticate", so
     * 'Proxy-Authenticate: Basic realm="office"' gives office; without quotes it stays null. When
     * store is true, setCredentials runs for the same host, port and realm before the lookup.
     */
    public static String[] authenticateProxy
        (String host, int port, String proxyResponse, boolean store)
    throws SignerStatusException
    {
        String[] credentials = null;
        if ( proxyManager == null )
        {
            throw new SignerStatusException(421,
                "No proxy password available");
        }
        String realm = null;

        if ( null != proxyResponse )
        {
            int rpos = proxyResponse.indexOf("Proxy-Authenticate");
            if ( rpos >= 0 )
            {
                int r2pos = proxyResponse.indexOf('\"', rpos + 1);
                if ( r2pos > 0 )
                {
                    realm = proxyResponse.substring(
                        r2pos + 1, proxyResponse.indexOf('\"', r2pos + 1));
                }
            }
        }

        if ( store )
        {
            proxyManager.setCredentials(new HostPort(host, port), realm);
        }
        credentials = proxyManager.getCredentials(new HostPort(host, port), realm);
        return credentials;
    }


    /**
     * credentials[0] is the user and [1] the password, joined as "user:password", Base64-encoded
     * and ended with CRLF. A null part is written as the text "null". When both are null the
     * result is an empty array, not null, which connect still counts as having sent credentials.
     */
    public static byte[] buildProxyAuthHeader(String[] credentials)
    throws IOException
    {
        byte[] credHeader = null;
        if ( credentials != null )
        {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            String username = credentials[0];
            String password = credentials[1];
            if ( username != null || password != null )
            {
                String credString = username + ":" + password;
                bs.write("Proxy-authorization: Basic ".getBytes("UTF-8"));
                bs.write(Base64.encode(credString.getBytes("UTF-8"), false));
                bs.write("\r\n".getBytes("UTF-8"));
            }
            credHeader = bs.toByteArray();
        }
        return credHeader;
    }

}
