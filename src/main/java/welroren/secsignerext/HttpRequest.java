/*
 * Reads an HTTP request from a stream. The constructor parses the request line into a method code,
 * path and version, takes query parameters from a GET path, and then optionally runs the inherited
 * header parse and, for POST and PUT, the body parse. The body is decoded on a ParamDecoderThread:
 * the calling thread writes it into a pipe through readBody while the decoder reads the other end
 * and fills params or formBody according to the media type. parsePostParams waits for the decoder
 * and rethrows its failure on the calling thread. Query parsing and body parsing share the params
 * map.
 */
package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class HttpRequest
    extends HttpMessage
{
    private String requestLine;

    // 1=GET, 2=HEAD, 3=POST, 4=PUT, 5=DELETE, 6=OPTIONS
    private int method;

    private String path;

    private boolean http11;

    /**
     * parseQuery replaces this map entirely, while multipart parsing adds to it. File parts map to
     * a List of BodyContent, and text parts map to a String, with repeated names joined by commas.
     */
    private Map<String,Object> params = new LimitedMap<String,Object>(40, 100);
    
    /**
     * Raw UTF-8 text of a urlencoded, JSON or XML body; the guard in parseBody uses it to reject a
     * second urlencoded parse.
     */
    private String formBody;
    

    public HttpRequest(InputStream inputStream, boolean withBody)
        throws SignerStatusException, IOException
    {
        this(inputStream, true, withBody);
    }

    /**
     * With readHeaders false, the header and body parses are left to the caller; withBody matters
     * only when readHeaders is true.
     */
    public HttpRequest(InputStream inputStream, boolean readHeaders, boolean withBody)
        throws SignerStatusException, IOException
    {
        requestLine = readLine(inputStream);
        if ( null == requestLine )
        {
            throw new SignerStatusException(
                423,
                "The client has closed the socket before sending (another) HTTP request.");
        }
        
        // "GET /sign?x=1 HTTP/1.1" gives startPos 4 and endPos 13, so the path is "/sign?x=1", the
        // version is "HTTP/1.1" and the method is "GET". A line without a second space is
        // rejected.
        int startPos = requestLine.indexOf(' ') + 1;
        if ( startPos < 0 )
        {
            throw new SignerStatusException("Received wrong request line: '" + requestLine + "'");
        }
        int endPos = requestLine.indexOf(' ', startPos);
        if ( endPos >= 0 )
        {
            // Added before parseHeaders runs, so the request line is always the first entry in
            // headers.
            headers.addElement(requestLine);
        }
        else
        {
            throw new SignerStatusException("Received wrong request line: '" + requestLine + "'");
        }
        path = requestLine.substring(startPos, endPos);
        // The version is everything after the second space, so only "HTTP/1.0" or "HTTP/1.1" (any
        // case) is accepted.
        String version = requestLine.substring(endPos).trim();
        if ( "http/1.0".equalsIgnoreCase(version) )
        {
            http11 = false;
        }
        else if ( "http/1.1".equalsIgnoreCase(version) )
        {
            http11 = true;
        }
        else
        {
            throw new SignerStatusException(
                "Unsupported HTTP version \"" + version + "\" in " + requestLine);
        }

        String method = requestLine.substring(0, startPos - 1);
        if ( method.equalsIgnoreCase("GET") )
        {
            this.method = 1;
            if ( path != null )
            {
                // The query is split off only for GET; other methods keep any '?' part in path.
                int paramStart = path.indexOf('?');
                if ( paramStart >= 0 )
                {
                    parseQuery(path.substring(paramStart + 1));
                    path = path.substring(0, paramStart);
                }
            }
        }
        else if ( method.equalsIgnoreCase("POST") )
        {
            this.method = 3;
            // The body is expected for POST and PUT whatever the headers say.
            this.hasBody = true;
        }
        else if ( method.equalsIgnoreCase("PUT") )
        {
            this.method = 4;
            this.hasBody = true;
        }
        else if ( method.equalsIgnoreCase("DELETE") )
        {
            this.method = 5;
        }
        else if ( method.equalsIgnoreCase("HEAD") )
        {
            this.method = 2;
        }
        else if ( method.equalsIgnoreCase("OPTIONS") )
        {
            this.method = 6;
        }
        else
        {
            throw new SignerStatusException(
                "Unsupported HTTP method \"" + method + "\" in " + requestLine);
        }

        if ( readHeaders )
        {
            parseHeaders(inputStream);
            if ( withBody )
            {
                parsePostParams(inputStream);
            }
        }
    }

    public int getMethod()
    {
        return method;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Returns the request line and the header lines as read, each ended by CRLF,
     * with the empty line that ends the header.
     */
    public byte[] getRawRequest()
    {
        StringBuilder raw = new StringBuilder();
        for ( String line : headers )
        {
            // Lines are those stored by parseHeaders, so Host appears as rewriteHeader returned it
            // and any Connection line as "Connection: close"; after a chunked body, trailer lines
            // follow.
            raw.append(line).append("\r\n");
        }
        return raw.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns the charset the Content-Type header names, or null if it names
     * none: then an XML body tells its encoding itself.
     */
    public String getEncoding()
    {
        String contentType = getContentType();
        if ( null == contentType || contentType.toLowerCase().indexOf("charset") < 0 )
        {
            return null;
        }
        return getCharset();
    }


    private final void parseQuery(String query)
    {
        if ( query != null )
        {
            // The split result replaces params rather than merging into it; a null result is
            // logged and stored.
            params = StringUtil.<Object>splitParameters(query, '&', '=');
            if ( null == params )
            {
                Log.warn("HTTP server could not split the parameter string.");
            }
        }
    }


    /**
     * The decoder thread starts before readBody so that the bounded pipe keeps draining; a body
     * larger than the pipe buffer would otherwise block the writer. Closing the writer gives the
     * reader its end of input, and join makes the decoder's error field visible here. A
     * SignerStatusException is rethrown as is; any other failure is wrapped in an IOException. If
     * readBody itself throws, that exception propagates without the join.
     */
    public void parsePostParams(InputStream inputStream)
        throws IOException, SignerStatusException
    {
        if ( hasPostBody() )
        {
            int outputBlockSize = 10024;
            PipedOutputStream pipeWriter = new PipedOutputStream();
            PipedInputStream pipeReader = PipedStreams.createPipe(outputBlockSize);
            pipeReader.connect(pipeWriter);
            ParamDecoderThread postParamDecoder = new ParamDecoderThread(pipeReader);
            postParamDecoder.start();
            try
            {
                readBody(inputStream, pipeWriter);
            }
            finally
            {
                // the decoder ends at the end of the pipe, also when the body is cut short
                pipeWriter.close();
            }
            try
            {
                postParamDecoder.join();
            }
            catch ( InterruptedException e )
            {
                Log.error("postParamDecoder interrupted: " + e.getMessage());
                Log.exception(e);
            }
            Exception error = postParamDecoder.error;
            if ( error instanceof SignerStatusException )
                throw (SignerStatusException)error;
            if ( null != error )
                throw new IOException("Could not process the HTTP post parameters: " + error.getMessage(), error);
        }
    }


    /**
     * Only method codes 3 (POST) and 4 (PUT) carry a body here.
     */
    public boolean hasPostBody()
    {
        return method == 3 || method == 4;
    }
    
    
    /**
     * Runs on the decoder thread and dispatches on an exact, case-sensitive main media type, so
     * "application/json; charset=utf-8" counts as structured. With no Content-Type,
     * stripParameters returns null and the equals call throws NullPointerException, which run
     * records as the error.
     */
    private final void parseBody(BufferedInputStream bufferedStream)
        throws IOException, SignerStatusException
    {
        String mediaType = getContentType();
        String contentType = mediaType;
        mediaType = stripParameters(mediaType);
        boolean isMultiPart = mediaType.equals("multipart/form-data");
        final boolean isUrlEncoded = mediaType.equals("application/x-www-form-urlencoded");
        final boolean isStructured =
            mediaType.equals("application/json")
            || mediaType.equals("application/xml");

        if ( isUrlEncoded )
        {
            Log.debug("Processing a HTTP POST of type application/x-www-form-urlencoded");
            ByteArrayOutputStream contentWriter = new ByteArrayOutputStream();
            StreamUtil.copy(bufferedStream, contentWriter);
            byte[] bytes = contentWriter.toByteArray();
            if ( null != formBody )
                throw new IOException("The x-www-form-urlencoded form data had a value already.");
            formBody = new String(bytes, "UTF-8");
            parseQuery(formBody);
        }
        else if ( isStructured )
        {
            Log.debug("Processing a HTTP POST of type " + mediaType);
            ByteArrayOutputStream contentWriter = new ByteArrayOutputStream();
            StreamUtil.copy(bufferedStream, contentWriter);
            byte[] bytes = contentWriter.toByteArray();
            // The structured body is kept only as UTF-8 text, whatever charset was declared;
            // params is not touched.
            formBody = new String(bytes, "UTF-8");
        }
        else if ( isMultiPart )
        {
            long start = System.currentTimeMillis();
            Log.debug("Processing a HTTP POST of type multipart/form-data");
            // Passing the full Content-Type line gives the parser the boundary parameter; the
            // postorder enumeration visits nested parts, and parts without a name are skipped.
            Enumeration mimePartEnum =
                MimeBodyPart.parse(
                    null, bufferedStream,
                    "Content-Type: " + contentType,
                    this).postorderEnumeration();
            while( mimePartEnum.hasMoreElements() )
            {
                MimePart smPart = (MimeBodyPart)mimePartEnum.nextElement();
                String partName = smPart.getName();
                String fileName = smPart.getFileName();
                if ( partName != null )
                {
                    if ( null != fileName )
                    {
                        BodyContent source;
                        // AbstractMimeBodyPart parts hand over their existing body source; other
                        // parts have their decoded content wrapped in a new BodyContent carrying
                        // the file name.
                        if ( smPart instanceof AbstractMimeBodyPart )
                        {
                            source = ((AbstractMimeBodyPart)smPart).getBodySource();
                        }
                        else
                        {
                            source =
                                new BodyContent(smPart.getDecodedContent(), null, fileName);
                        }

                        if ( params.containsKey(partName) )
                        {
                            ((List<Object>)params.get(partName)).add(source);
                        }
                        else
                        {
                            List<Object> postParamValueList = new ArrayList<Object>();
                            postParamValueList.add(source);
                            params.put(partName, postParamValueList);
                        }
                    }
                    else
                    {
                        // a multipart text field is not URL-encoded
                        String textContent =
                            smPart.getContentAsString("UTF-8");
        
                        if ( textContent == null )
                            textContent = "";
            
                        String key = partName;
                        // Two text parts named tag with values "a" and "b" end up as "a,b".
                        if ( params.containsKey(key) )
                            textContent = params.get(key) + "," + textContent;
    
                        params.put(key, textContent);
                    }
                }
            }
            long stop = System.currentTimeMillis();
            long length = getContentLength();
            // Rate is bytes per millisecond times 1000 divided by 1024: 2048 bytes in 1000 ms logs
            // 2.0 KB/s. A chunked upload logs a negative length, and float division by a zero
            // duration gives Infinity or NaN rather than an exception.
            Log.debug("Uploaded " + length + " bytes of multipart/form-data in "
                  + (stop - start) + " milliseconds at "
                  + ((float)length / (stop - start) * 1000)/1024 + "KB/s.");
        }
        else throw new SignerStatusException("Unsupported media type \"" +
             mediaType + "\" in HTTP POST.");
    }


    /**
     * Inner thread that calls the enclosing request's parseBody on the pipe's read end; error is
     * written here and read by parsePostParams only after join.
     */
    class ParamDecoderThread
        extends Thread
    {
        private InputStream input;

        private Exception error;

        ParamDecoderThread(InputStream input)
        {
            this.setName("HTTPPostParamDecoder-" + ObjectIds.idOf(this)
                         + ">" + ObjectIds.current());
            this.input = input;
        }

        public void run()
        {
            BufferedInputStream bufInput = new BufferedInputStream(input, 10024);
            try
            {
                parseBody(bufInput);
                bufInput.close();
            }
            catch ( Exception e )
            {
                Log.error("Could not process the HTTP post parameters: "
                      + e.getMessage());
                Log.exception(e);
                error = e;
                try
                {
                    // read the rest, so that the writer is not left waiting for room in the pipe
                    StreamUtil.copy(bufInput, OutputStream.nullOutputStream());
                }
                catch ( IOException x )
                {
                    Log.exception(x);
                }
            }
        }

    }

}
