/*
 * Reads the status line of an HTTP response from a stream, keeps it in headers and takes the
 * version, status code and reason phrase from it; the header lines after it are handed to
 * parseHeaders.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class HttpResponse extends HttpMessage {
  private String statusLine;
  private int statusCode = -1;
  private String reasonPhrase;

  public HttpResponse(InputStream inputStream) throws SignerStatusException, IOException {

    this.statusLine = readLine(inputStream);
    if (null == this.statusLine) {
      throw new SignerStatusException("Received empty response line.");
    }
    this.headers.addElement(this.statusLine);

    if (!this.statusLine.toUpperCase().startsWith("HTTP")) {
      throw new SignerStatusException("no HTTP-header found.");
    }

    // The line is split on spaces: the version comes first, then the code, and nextToken("")
    // returns the rest, leading space included. For example, "HTTP/1.1 302 Found" gives code 302
    // and phrase " Found"; a non-numeric code leaves the status at -1.
    StringTokenizer stringTokenizer = new StringTokenizer(this.statusLine, " ");
    if (null != stringTokenizer.nextToken()) { // HTTP/1.0, HTTP/1.1

      String statusCode = stringTokenizer.nextToken();
      if (null != statusCode) {
        try {
          this.statusCode = Integer.parseInt(statusCode);
        } catch (NumberFormatException ex) {
          ;
        }

        try {
          this.reasonPhrase = stringTokenizer.nextToken("");
        } catch (NoSuchElementException ex) {
          reasonPhrase = null;
        }
      }

    }

    parseHeaders(inputStream);
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }
}
