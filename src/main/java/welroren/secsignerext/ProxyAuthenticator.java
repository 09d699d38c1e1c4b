/*
 * Looks up the proxies for a host and reads or stores their credentials per realm.
 */
package welroren.secsignerext;

public interface ProxyAuthenticator {

  HostPort[] lookupProxies(String host);

  String[] getCredentials(HostPort proxy, String realm) throws SignerStatusException;

  void setCredentials(HostPort proxy, String realm) throws SignerStatusException;
}
