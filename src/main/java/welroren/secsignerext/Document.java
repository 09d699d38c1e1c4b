package welroren.secsignerext;

import java.util.TreeMap;

/**
 * The document node above the root element of an XML tree. It declares no
 * namespaces, so a namespace lookup of its root element ends there.
 */
public class Document extends NamespaceScope {

	@Override
	public TreeMap<String, String> getNamespaces() {
		return new TreeMap<String, String>();
	}
}
