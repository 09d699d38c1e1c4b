/*
 * A growable LIFO stack of XmlElement backed by an array that doubles when nearly full; release()
 * drops every reference and leaves the stack unusable.
 */
package welroren.secsignerext;

import java.util.Arrays;

public class ElementStack {
	XmlElement[] elements = new XmlElement[16];
	int count = 0;
	
	public ElementStack() {}
	
	public void push(XmlElement element) {
		// This grows one slot early. With 16 slots, the 16th push (count 15) doubles the array to
		// 32.
		if (count + 1 >= elements.length) {
			elements = Arrays.copyOf(elements, elements.length * 2);
		}
		elements[count++] = element;
	}
	
	/**
	 * The caller must ensure size() > 0.
	 */
	public XmlElement pop() {
		count--;
		return elements[count];
	}
	
	public XmlElement peek() {
		return elements[count-1];
	}
	
	public int size() {
		return count;
	}
	
	public void release() {
		for (int i=0; i<elements.length; i++) {
			elements[i] = null;
		}
		elements = null;
		count = -1;
	}
}
