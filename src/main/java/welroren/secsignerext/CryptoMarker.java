/*
 * Empty marker interface: it declares no methods, so implementing it only adds a type.
 */
package welroren.secsignerext;

public interface CryptoMarker {
}
