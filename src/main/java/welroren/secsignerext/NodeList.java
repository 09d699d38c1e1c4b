package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The ordered child nodes of an XML element. A node is in the list at most
 * once unless it was added unchecked.
 */
public class NodeList {

	private final ArrayList<XmlNode> nodes = new ArrayList<XmlNode>();

	/** Append a node unless the list holds it already. */
	public void add(XmlNode node) {
		if (!contains(node)) {
			nodes.add(node);
		}
	}

	/** Append a node without looking whether the list holds it already. */
	public void addUnchecked(XmlNode node) {
		nodes.add(node);
	}

	/** Insert a node at a position unless the list holds it already. */
	public void insert(int index, XmlNode node) {
		if (!contains(node)) {
			nodes.add(index, node);
		}
	}

	/** @return whether the list holds this very node */
	public boolean contains(Object node) {
		for (XmlNode n : nodes) {
			if (n == node) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return nodes.size();
	}

	public Iterator<XmlNode> iterator() {
		return nodes.iterator();
	}

	/** @return the elements of the list, in their order, without the text nodes */
	public XmlElement[] toElementArray() {
		ArrayList<XmlElement> elements = new ArrayList<XmlElement>();
		for (XmlNode n : nodes) {
			if (n instanceof XmlElement) {
				elements.add((XmlElement) n);
			}
		}
		return elements.toArray(new XmlElement[elements.size()]);
	}
}
