/*
 * Holds a host name and port, given directly or parsed from a "host:port" string, with equality on
 * both parts so instances can be used as keys.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;

public class HostPort {

  private String host;
  private int port;
  private int cachedHash;

  public HostPort(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * The ':' search starts at the ']', so colons inside a bracketed IPv6 literal are skipped; with
   * no ']' the start is -1, which searches from the beginning. For example, "[::1]:8080" gives
   * host "[::1]" and port 8080, while "proxy" keeps the default port. A colon at index 0 also
   * counts as no port, and a non-numeric port throws NumberFormatException.
   */
  public HostPort(String value, int defaultPort, boolean ipv6) throws NumberFormatException {
    int colon = value.indexOf(':', value.indexOf(']'));
    if (ipv6 && value.indexOf(']') < 0 && colon != value.lastIndexOf(':')) {
      colon = -1; // an IPv6 address without brackets has no port
    }
    if (0 < colon) {
      host = value.substring(0, colon);
      port = Integer.parseInt(value.substring(colon + 1));
    } else {
      host = value;
      port = defaultPort;
    }
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof HostPort)) {
      return false;
    }
    HostPort hp2 = (HostPort) obj;
    if (!hp2.host.equals(host)) {
      return false;
    }
    if (hp2.port != port) {
      return false;
    }
    return true;
  }

  /**
   * XORs the host's UTF-8 bytes with the port and caches the result. A hash of 0 cannot be told
   * apart from "not computed", so it is recomputed on every call.
   */
  public int hashCode() {
    if (0 == cachedHash) {
      byte[] b;
      try {
        b = host.getBytes("UTF-8");
      } catch (UnsupportedEncodingException ex) {
        throw new IllegalStateException("JVM does not know UTF-8: " + ex.getMessage());
      }
      for (int i = 0, len = b.length; i < len; ++i) {
        cachedHash ^= b[i];
      }
      cachedHash ^= port;
    }
    return cachedHash;
  }

  public String toString() {
    return host + ":" + port;
  }
}
