/*
 * Parses the header block of an HTTP message from a stream one line at a time. Selected values are
 * stored in fields: host and port, content type and length, transfer encoding, conditional-request
 * headers, credentials, cookies, language and forwarded addresses. Every line is also kept in the
 * headers vector. parseHeaders must run before readBody, because readBody uses the chunked flag
 * and contentLength set by the header pass to choose between chunk decoding and a fixed-length
 * copy. Static helpers split a Content-Type into its main value and charset, and extract a file
 * name from a Content-Disposition value. Subclasses can alter the stored Host line through
 * rewriteHeader.
 */
package welroren.secsignerext;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class HttpMessage
{
    /**
     * Set true by a Content-Length of zero or more or by chunked transfer encoding; protected so
     * that subclasses such as HttpRequest can also set it from the method.
     */
    protected boolean hasBody = false;

    /**
     * Becomes true only when the lowercased Connection line ends in " close"; nothing here resets
     * it.
     */
    private boolean connectionClose = false;

    /**
     * When true, readBody decodes chunks and ignores contentLength.
     */
    private boolean chunked;

    private boolean gzipAccepted;
    
    private String accept;

    private boolean hasIfNoneMatch = false;

    /**
     * Set only when the If-Modified-Since date parses, so ifModifiedSince is meaningful only while
     * this is true.
     */
    private boolean hasIfModifiedSince = false;

    private String host;

    /**
     * Null when HostPort reports a negative port, as with the -1 default passed to it when the
     * Host value has no port.
     */
    private Integer port;

    /**
     * Lines in arrival order, including each terminating empty line; HttpRequest inserts the
     * request line first.
     */
    protected Vector<String> headers = new Vector<String>();

    private String username;

    private String password;

    private String contentType;

    /**
     * -1 means no Content-Length line was seen or its value was empty.
     */
    private long contentLength = -1;

    private String responseType;
    
    private String etag;

    private Date ifModifiedSince;

    private String contentDisposition;

    private String userAgent;
    
    private String subject;

    private String referer;

    private String language;

    /**
     * Maps URL-decoded cookie names to URL-decoded values, filled from every Cookie line.
     */
    private LimitedMap<String,String> cookies = new LimitedMap<String,String>();

    private String authorizeOrg;

    /**
     * Trimmed, non-empty entries of the most recent X-Forwarded-For line, in the order they appear
     * in the header.
     */
    private String[] forwardedFor;

    private String csrfToken;

    /**
     * Stays null if constructing the normalizer throws; parseFileName then skips normalization.
     */
    private static StringNormalizer normalizer;
    static
    {
        try
        {
            normalizer = new UnicodeNormalizer();
        }
        catch ( Throwable t )
        {
            Log.warn("Could not initialize a Unicode normalizer: " + t.getMessage());
        }
    }

    /**
     * Matches by prefix of the lowercased line, so a header whose name merely begins with one of
     * these words takes that branch. The if/else chain picks at most one branch per line, and
     * X-Forwarded-For is tested separately afterwards. Each line, after any rewrite, is appended
     * to headers, and the method returns after appending the empty line. readBody calls this again
     * for chunked trailers, so trailer lines are stored too and can overwrite the fields.
     */
    public void parseHeaders(InputStream inputStream)
    throws SignerStatusException, IOException
    {
        while ( true )
        {
            String line = readLine(inputStream);
            String lCaseLine = line.toLowerCase();
            if ( lCaseLine.startsWith("host") )
            {
                // Everything after the first colon goes to HostPort, so "Host: h:8443" hands it
                // "h:8443"; without a colon the index is -1 and the whole line is passed.
                int hpos = line.indexOf(':');
                HostPort hp;
                try
                {
                    hp = new HostPort(line.substring(hpos + 1).trim(), -1, false);
                }
                catch ( NumberFormatException ex )
                {
                    throw new SignerStatusException("Invalid port in HTTP host header: "
                                                    + line + " " + ex.toString());
                }
                host = hp.getHost();
                int port = hp.getPort();
                this.port = (port < 0 ? null : Integer.valueOf(port));
                // Host and port are stored before the rewrite, so they come from the received line
                // whatever a subclass returns.
                line = rewriteHeader(line);
            }
            else if ( lCaseLine.startsWith("connection") )
            {
                if ( lCaseLine.endsWith(" close") )
                {
                    connectionClose = true;
                }
                // The stored line is always "Connection: close": a received "Connection:
                // keep-alive" is recorded that way while connectionClose stays false.
                line = "Connection: close";
            }
            else if ( lCaseLine.startsWith("referer") )
            {
                int hpos = line.indexOf(':');
                referer = line.substring(hpos + 1).trim();
            }
            else if ( lCaseLine.startsWith("content-type") )
            {
                int hpos = line.indexOf(':');
                contentType = line.substring(hpos + 1).trim();
            }
            else if ( lCaseLine.startsWith("response-type") )
            {
                int hpos = line.indexOf(':');
                responseType = line.substring(hpos + 1).trim();
            }
            else if ( lCaseLine.startsWith("if-none-match") )
            {
                int hpos = line.indexOf(':');
                etag = line.substring(hpos + 1).trim();
                // At most one quote is removed at each end, so "\"abc\"" becomes abc; a
                // comma-separated list of tags stays one string.
                if ( etag.startsWith("\"") )
                    etag = etag.substring(1);
                if ( etag.endsWith("\"") )
                    etag = etag.substring(0, etag.length() -1 );
                hasIfNoneMatch = true;
            }
            else if ( lCaseLine.startsWith("if-modified-since") )
            {
                int hpos = line.indexOf(':');
                String imss = line.substring(hpos + 1).trim();
                if ( imss.startsWith("\"") )
                    imss = imss.substring(1);
                if ( imss.endsWith("\"") )
                    imss = imss.substring(0, imss.length() -1 );
                // A formatter is created per header, so no SimpleDateFormat state is shared
                // between threads.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                try
                {
                    ifModifiedSince = sdf.parse(imss);
                    hasIfModifiedSince = true;
                }
                catch ( ParseException ex )
                {
                    Log.error("Cannot parse 'if-modified-since' from header: " + imss);
                }
            }
            else if ( lCaseLine.startsWith("content-length") )
            {
                // An empty value gives -1 and leaves hasBody false, a negative number also leaves
                // it false, and non-numeric text throws SignerStatusException.
                contentLength = parseContentLength(line);
                this.hasBody = ( 0 <= contentLength );
            }
            else if ( lCaseLine.startsWith("accept:") )
            {
                String acceptVal = line.substring(line.indexOf(':') + 1).trim();
                StringTokenizer st = new StringTokenizer(acceptVal, ",");
                accept = st.nextToken().trim();
            }
            else if ( lCaseLine.startsWith("accept-encoding") )
            {
                String encodingVal = line.substring(line.indexOf(':') + 1).trim();
                StringTokenizer st = new StringTokenizer(encodingVal, ",");
                // A token must equal gzip exactly, ignoring case, so "gzip;q=1.0" does not set the
                // flag.
                while ( st.hasMoreTokens() )
                {
                    String encoding = st.nextToken().trim();
                    if ( "gzip".equalsIgnoreCase(encoding) )
                    {
                        gzipAccepted = true;
                    }
                }
            }
            else if ( lCaseLine.startsWith("accept-language") )
            {
                // Reduced to the primary subtag of the first entry: "de-DE,en;q=0.8" becomes
                // "de-DE" and then "de", and "de;q=0.9,en" becomes "de;q=0.9" and then "de".
                // Because the tests use > 0, a separator in first position leaves the value uncut.
                language = line.substring(line.indexOf(':') + 1).trim();
                int ci = language.indexOf(',');
                if ( ci > 0 )
                {
                    language = language.substring(0, ci);
                }
                int di = language.indexOf('-');
                if ( di > 0 )
                {
                    language = language.substring(0, di);
                }
                int si = language.indexOf(';');
                if ( si > 0 )
                {
                    language = language.substring(0, si);
                }
            }
            else if ( lCaseLine.startsWith("transfer-encoding") )
            {
                String tpVal = line.substring(line.indexOf(':') + 1).trim();
                // Any other value, including a list such as "gzip, chunked", is rejected.
                if ( "chunked".equalsIgnoreCase(tpVal) )
                {
                    chunked = true;
                    hasBody = true;
                }
                else
                {
                    throw new SignerStatusException(
                        "The only supported transfer-encoding is \"chunked\". \""
                        + tpVal + "\" is not supported.");
                }
            }
            else if ( lCaseLine.startsWith("content-disposition") )
            {
                // The whole line is passed, and parseFileName looks only after the first ';', so
                // the header name and disposition type are skipped.
                contentDisposition = parseFileName(line);
            }
            else if ( lCaseLine.startsWith("user-agent") )
            {
                userAgent = line.substring(line.indexOf(':') + 1).trim();
            }
            else if ( lCaseLine.startsWith("subject") )
            {
                subject = line.substring(line.indexOf(':') + 1).trim();
            }
            else if ( lCaseLine.startsWith("authorization") )
            {
                // The scheme word is not checked: the last space-separated token is Base64-decoded
                // as UTF-8 and split at its first colon. "u:p:q" gives username "u" and password
                // "p:q". A colon in first position leaves both fields unset.
                int spos = line.lastIndexOf(' ');
                if ( spos > 0 )
                {
                    String encoded = line.substring(spos + 1, line.length());
                    String credentials = new String(Base64.decode(encoded), "UTF-8");
                    int cpos = credentials.indexOf(':');
                    if ( cpos > 0 )
                    {
                        this.username = credentials.substring(0, cpos);
                        this.password =
                            credentials.substring(cpos + 1, credentials.length());
                    }
                }
            }
            else if ( lCaseLine.startsWith("x-authorizeorg") )
            {
                int spos = line.lastIndexOf(' ');
                if ( spos > 0 )
                {
                    String encoded = line.substring(spos + 1, line.length());
                    authorizeOrg = new String(Base64.decode(encoded), "UTF-8");
                }
            }
            else if ( lCaseLine.startsWith("x-csrf-token") )
            {
                csrfToken = line.substring(line.indexOf(':') + 1).trim();
            }
            else if ( lCaseLine.startsWith("cookie") )
            {
                // The line is split on spaces and semicolons, and the first token ("Cookie:") is
                // dropped. In "Cookie: a=1; b=2" the pairs a/1 and b/2 are stored; tokens without
                // '=' or starting with '=' are ignored.
                StringTokenizer st = new StringTokenizer(line, " ;");
                st.nextToken();
                while ( st.hasMoreTokens() )
                {
                    String c = st.nextToken();
                    int cpos = c.indexOf('=');
                    if ( cpos > 0 )
                    {
                        String cookieName =
                            StringUtil.urlDecode(c.substring(0, cpos));
                        String cookieValue =
                            StringUtil.urlDecode(c.substring(cpos + 1, c.length()));
                        cookies.put(cookieName, cookieValue);
                    }
                }
            }
            // This test stands outside the chain above, and none of the chain's prefixes match
            // this name, so it sees every line; each such line replaces the previous array.
            if ( lCaseLine.startsWith("x-forwarded-for") )
            {
                int hpos = line.indexOf(':');
                if ( hpos > 0 )
                {
                    LinkedList<String> forwards = new LinkedList<String>();
                    String[] f = line.substring(hpos + 1).split(",");
                    for ( String s : f )
                    { 
                        s = s.trim();
                        if ( ! s.isEmpty() )
                        {
                            forwards.add(s);
                        }
                    }
                    forwardedFor = forwards.toArray(new String[forwards.size()]);
                }
            }
            if ( null != line )
            {
                // The empty line is stored as well, so the raw request can be rebuilt with its
                // terminating blank line.
                headers.add(line);
                // an empty line ends the header block
                if ( line.length() == 0 )
                {
                    return;
                }
            }
        }
    }


    /**
     * Hook applied only to Host lines; whatever it returns is the line stored in headers. The
     * default keeps the line unchanged.
     */
    protected String rewriteHeader(String headerLine) throws SignerStatusException
    {
        return headerLine;
    }



    public String[] getHeaders()
    {
        return ( null == headers ? null : headers.toArray(new String[0]) );
    }


    /**
     * Matching is case-sensitive on the name followed directly by a colon, so "Host" does not find
     * a stored "host: x". Returns null, not an empty array, when nothing matches.
     */
    public String[] getHeaderValues(String headerName)
    {
        Iterator<String> it = headers.iterator();
        LinkedList<String> values = new LinkedList<String>();
        while ( it.hasNext() )
        {
            String header = it.next();
            if ( header.startsWith(headerName + ":") )
            {
                String val = header.substring(header.indexOf(':') + 1).trim();
                values.add(val);
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }


    public String getContentType()
    {
        return contentType;
    }


    public long getContentLength()
    {
        return contentLength;
    }


    public String getContentDisposition()
    {
        return contentDisposition;
    }


    public static String readLine(InputStream inputStream)
    throws IOException
    {
        return readLine(inputStream, false, false);
    }

    /**
     * Both flags are passed through unchanged; the short form above passes false for allowLF and
     * allowEOF.
     */
    public static String readLine(InputStream inputStream, boolean allowLF, boolean allowEOF)
    throws IOException, EOFException
    {
        return StreamUtil.readLine(inputStream, allowLF, allowEOF);
    }


    /**
     * "Content-Length: 42" gives 42, a missing colon throws, and an empty value returns -1 instead
     * of throwing.
     */
    private final long parseContentLength(String contentLengthHeader)
    throws SignerStatusException
    {
        int pos = contentLengthHeader.indexOf(':');
        if ( pos < 0 )
        {
            throw new SignerStatusException(
                "Invalid content-length header: " + contentLengthHeader);
        }
        String value = contentLengthHeader.substring(
            pos + 1, contentLengthHeader.length()).trim();
        if ( value.length() == 0 )
            return -1;
        try
        {
            return Long.parseLong(value);
        }
        catch ( NumberFormatException e )
        {
            throw new SignerStatusException(
                "Invalid content-length header: "
                + contentLengthHeader + " " + e.toString());
        }
    }

    /**
     * "text/plain; charset=UTF-8" becomes "text/plain"; null is returned unchanged.
     */
    public static String stripParameters(String contentType)
    {
        String mainValue = contentType;
        if ( null != contentType )
        {
            int p = contentType.indexOf(';');
            if ( 0 <= p )
            {
                mainValue = contentType.substring(0, p);
            }
            mainValue = mainValue.trim();
        }
        return mainValue;
    }

    public String getCharset()
    {
        return parseCharset(contentType);
    }
    
    
    /**
     * Finds "charset" anywhere in the lowercased value, then the first '=' after its 7 letters,
     * and takes the text up to the next ';'. "text/html; charset=\"UTF-8\"" yields utf-8, so
     * explicit charsets come back lowercased. When none is named, a main type of text gives
     * "ISO-8859-1", and anything else, such as "application/json", gives null.
     */
    public static String parseCharset(String contentType)
    {
        String charset = null;
        if ( null != contentType )
        {
            contentType = contentType.toLowerCase();
            int kp = contentType.indexOf("charset");
            if ( 0 <= kp )
            {
                int ep = contentType.indexOf('=', kp + 7);
                if ( 0 <= ep )
                {
                    String charSet = contentType.substring(ep + 1);
                    int p = charSet.indexOf(';');
                    if ( 0 <= p )
                    {
                        charSet = charSet.substring(0, p);
                    }
                    charset = charSet.trim();
                }
            }
        }
        if ( null == charset )
        {
            String type = stripParameters(contentType);
            if ( null != type )
            {
                int slashPos = type.indexOf('/');
                if ( 0 < slashPos )
                {
                    type = type.substring(0, slashPos);
                }
                if ( type.trim().equalsIgnoreCase("text") )
                {
                    charset = "ISO-8859-1";
                }
            }
        }
        
        charset = trimQuotes(charset);
        return charset;
    }
    
    
    /**
     * Removes any number of leading and trailing single or double quotes independently, so
     * "'utf-8\"" becomes utf-8.
     */
    private static String trimQuotes(String charset)
    {
        if ( null == charset )
        {
            return null;
        }
        while ( charset.startsWith("\"") || charset.startsWith("\'") )
        {
            charset = charset.substring(1);
        }
        while ( charset.endsWith("\"") || charset.endsWith("\'") )
        {
            charset = charset.substring(0, charset.length()-1);
        }
        return charset;
    }


    /**
     * Re-encodes the text as ISO-8859-1 and decodes the bytes as UTF-8, which restores multi-byte
     * characters that arrived one char per byte; characters above U+00FF become '?' first. Only
     * the first parameter after ';' is examined. "attachment; filename=\"a b.pdf\"" gives "a
     * b.pdf", "attachment; filename=x.txt; size=3" gives "x.txt", and "attachment; name=f;
     * filename=x" gives null.
     */
    public static String parseFileName(String contentDisposition)
    {
        if ( contentDisposition != null )
        {
            try
            {
                byte[] bytes = contentDisposition.getBytes("ISO-8859-1");
                contentDisposition = new String(bytes, "UTF-8");
            }
            catch ( Exception e )
            {
                Log.error("Could not change the decoding of the attached file name " +
                      "from ISO-8859-1 to UTF-8. Special characters in the " +
                      "filename in \"" + contentDisposition + "\" may be wrong.");
                Log.exception(e);
            }
            
            if ( null != normalizer )
            {
                contentDisposition = normalizer.normalize(contentDisposition);
            }

            int p1 = contentDisposition.indexOf(';') + 1;
            // Requires a ';' with at least two characters after it.
            if ( p1 > 0 && ( p1 + 1 < contentDisposition.length() ) )
            {
                String filenameExpr = contentDisposition.substring(p1).trim();
                if ( filenameExpr.startsWith("filename") )
                {
                    p1 = filenameExpr.indexOf('=');
                    if ( p1 > 0 && ( p1 + 1 < filenameExpr.length() ) )
                    {
                        String filename = filenameExpr.substring(p1+1).trim();
                        boolean filenameIsQuoted = 
                            filename.startsWith("\"") && filename.endsWith("\"");
                        if ( filenameIsQuoted )
                        {
                            filename = filename.substring(1, filename.length()-1);
                            return filename.trim();
                        }
                        // an unquoted file name is a token, which ends at the next parameter
                        int sc = filename.indexOf(';');
                        // A value that opens with a quote but does not close with one returns
                        // null.
                        if ( !filename.startsWith("\"") )
                            return ( sc < 0 ? filename : filename.substring(0, sc) ).trim();
                    }
                }
            }
        }
        return null;
    }



    /**
     * With chunking, "5\r\nhello\r\n0\r\n\r\n" copies 5 bytes, checks the CRLF after them, and on
     * the zero-size chunk reads the trailer lines up to the empty line; the total logged is 5.
     * Without chunking, exactly contentLength bytes are copied (0 copies nothing), and -1 throws.
     */
    public void readBody(InputStream inputStream, OutputStream outputStream)
    throws IOException, SignerStatusException
    {
        long totalContentLength = 0;

        if ( chunked )
        {
            while ( true )
            {
                String lengthHex = readLine(inputStream);

                // The extension after ';' is dropped, so "1a;name=v" is read as hex 1a, a chunk of
                // 26 bytes.
                int semiPosition = lengthHex.indexOf(';');
                if ( semiPosition >= 0 )
                {
                    Log.debug("Ignored the chunk-extension in HTTP chunk: \"" +
                          lengthHex + "\".");
                    lengthHex = lengthHex.substring(0, semiPosition);
                }
                long contentLength = -1;
                try
                {
                    contentLength = Long.parseLong(lengthHex.trim(), 16);
                }
                catch ( NumberFormatException e )
                {
                    String msg = "HTTP POST request received containing a chunk size of \""
                                  + lengthHex + "\" which is no hexadezimal number.";
                    Log.error(msg + ": " + e.getMessage());
                    throw new SignerStatusException(msg);
                }
                if ( 0 == contentLength )
                {
                    Log.debug("HTTP request body chunks finished.");
                    // the last chunk is followed by optional trailer headers
                    parseHeaders(inputStream);
                    break;
                }
                Log.trace("Reading HTTP request body chunk of " + contentLength + " bytes");
                StreamUtil.copy(inputStream, outputStream, contentLength);
                totalContentLength += contentLength;

                int b = inputStream.read();
                if ( b != '\r' )
                {
                    throw new SignerStatusException("HTTP POST request received without CR after a chunk.");
                }
                b = inputStream.read();
                if ( b != '\n' )
                {
                    throw new SignerStatusException("HTTP POST request received without CRLF after a chunk.");
                }
            }
        }
        else
        {
            totalContentLength = getContentLength();
            if ( 0 <= totalContentLength )
            {
                Log.debug("Reading HTTP request body of " + totalContentLength + " bytes.");
                StreamUtil.copy(inputStream, outputStream, totalContentLength);
            }
            else
            {
                throw new SignerStatusException(
                    "HTTP POST request received, but it does neither contain " +
                    "a chunked-encoding nor a Content-Length header.");
            }
        }
        Log.debug("HTTP request body of " + totalContentLength + " bytes length finished.");
    }

}
