/*
 * Declares no members, so an implementing class gains only this type.
 */
package welroren.secsignerext;

public interface ASNMarker {
}
