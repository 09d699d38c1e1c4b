/*
 * An XML node that can report the prefix-to-URI namespace map in effect for it.
 */
package welroren.secsignerext;

import java.util.TreeMap;

public abstract class NamespaceScope extends XmlNode {
	public abstract TreeMap<String, String> getNamespaces();
}
