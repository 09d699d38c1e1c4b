package welroren.secsignerext;

/** 
 * Marker interface for the signer context.
 */
public interface SignerContext {
}
