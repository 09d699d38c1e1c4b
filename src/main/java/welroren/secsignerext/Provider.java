package welroren.secsignerext;

/**
 * A provider that handles are allocated from.
 */
public interface Provider {
}
