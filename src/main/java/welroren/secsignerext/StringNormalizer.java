/*
 * Maps a string to a normalized form that each implementation picks.
 */
package welroren.secsignerext;

public interface StringNormalizer {

  public String normalize(String s);
}
