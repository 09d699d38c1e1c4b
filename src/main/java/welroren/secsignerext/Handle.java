package welroren.secsignerext;

/**
 * A named handle that a signer hands out, bound to a provider and a context.
 */
public interface Handle {
}
