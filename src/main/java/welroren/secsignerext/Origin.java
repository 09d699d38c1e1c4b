package welroren.secsignerext;

/**
 * The header of signed payload data, telling where it comes from.
 */
public class Origin {
}
