package welroren.secsignerext;

/**
 * The context of a signer, holding its status. Handles are created in it.
 */
public interface Context {
}
