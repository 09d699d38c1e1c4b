package welroren.secsignerext;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.TreeSet;

/**
 * Binds Java objects to XML elements for SOAP, as the WSDL of
 * {@link WsdlBuilder} describes them: a bean by its properties (an element
 * per getter, named as the getter without get or is), an array by an element
 * per entry named after the array with "Elem" appended, byte[] as Base64.
 * Elements are unqualified, i.e. in the default namespace around them.
 */
public class XmlBinder {

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** Return the properties of a bean class that are bound: those with a getter of a
	 * type the binder knows (String, boolean, int, long, their wrappers, byte[], beans, arrays of them).
	 * 
	 * @param type the bean class.
	 * @return the property names as the getters spell them after get or is, e.g. SignatureRecord; sorted.
	 */
	public static String[] getPropertyNames(Class type) {
		// The TreeSet sorts the names and merges a getX and isX pair into one. Elements therefore
		// appear in String order, upper case before lower case.
		TreeSet<String> names = new TreeSet<String>();
		for (Method m : type.getMethods()) {
			String name = propertyName(m);
			if (null != name && isBound(m.getReturnType())) {
				names.add(name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** @return whether a method name is the getter (get... or is...) of one of the properties */
	public static boolean matchesAny(String methodName, String[] names) {
		for (String name : names) {
			// Names are used as the getters spell them, with no change of case.
			if (methodName.equals("get" + name) || methodName.equals("is" + name)) {
				return true;
			}
		}
		return false;
	}

	/** Marshal an object into an element.
	 * 
	 * @param type the declared type of the object.
	 * @param value the object.
	 * @param name the name of the element.
	 * @return the element.
	 * @throws SignerStatusException if a getter fails.
	 */
	public static XmlElement marshal(Class type, Object value, String name) throws SignerStatusException {
		XmlElement element = new XmlElement(null, name);
		// byte[] is tested before isArray, so it becomes Base64 text and not an element per byte.
		if (type == byte[].class) {
			element.addContent(new TextNode(new String(Base64.encode((byte[]) value, false), StandardCharsets.US_ASCII)));
		} else if (type.isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				Object entry = Array.get(value, i);
				XmlElement child;
				if (null == entry) {
					child = new XmlElement(null, name + "Elem");
					// Each nil entry declares xsi itself, so the attribute resolves wherever the
					// element ends up. unmarshal reads xsi:nil="true" back as null.
					child.declareNamespace("xsi", XSI);
					child.setAttribute("xsi:nil", "true");
				} else {
					// The declared component type decides the properties written, not the entry's
					// runtime class.
					child = marshal(type.getComponentType(), entry, name + "Elem");
				}
				element.addElement(child);
			}
		} else if (isSimple(type)) {
			element.addContent(new TextNode(String.valueOf(value), true));
		} else {
			for (String property : getPropertyNames(type)) {
				Method getter = getter(type, property);
				Object propertyValue;
				try {
					propertyValue = getter.invoke(value);
				} catch (Exception ex) {
					throw new SignerStatusException("Could not read the property " + property + " of " + type.getName() + ": " + ex);
				}
				// Null properties are left out. On unmarshal their setter is not called, so the
				// bean keeps its default.
				if (null != propertyValue) {
					element.addElement(marshal(getter.getReturnType(), propertyValue, property));
				}
			}
		}
		return element;
	}

	/** Unmarshal an element into an object.
	 * 
	 * @param type the type of the object: a bean, an array or a simple type.
	 * @param element the element.
	 * @return the object, null for an element with xsi:nil="true".
	 * @throws ParseException if a value does not fit its type, or a property element is repeated.
	 * @throws ReflectiveOperationException if a bean can't be made or set.
	 */
	public static Object unmarshal(Class type, XmlElement element) throws ParseException, ReflectiveOperationException {
		// Nil is checked before the type, so it gives null even where a primitive is expected.
		if ("true".equals(element.getAttribute("xsi:nil"))) {
			return null;
		}
		// byte[] is excluded here because it is Base64 text, not one element per entry.
		if (type.isArray() && type != byte[].class) {
			XmlElement[] entries = element.getChildren(null, null);
			// A missing child list gives an empty array, never null.
			int n = null == entries ? 0 : entries.length;
			Object array = Array.newInstance(type.getComponentType(), n);
			for (int i = 0; i < n; i++) {
				Array.set(array, i, unmarshal(type.getComponentType(), entries[i]));
			}
			return array;
		}
		if (type == byte[].class || isSimple(type)) {
			return parseValue(type, element.getText());
		}
		// The bean class needs a no-argument constructor that is accessible here.
		Object bean = type.getDeclaredConstructor().newInstance();
		for (String property : getPropertyNames(type)) {
			// A property without a child element keeps the value the constructor gave it.
			XmlElement child = element.getChild(null, property);
			if (null != child) {
				Class propertyType = getter(type, property).getReturnType();
				try {
					// The setter must take exactly the getter's return type. A missing setter is
					// skipped, so read-only properties are ignored on input.
					type.getMethod("set" + property, propertyType).invoke(bean, unmarshal(propertyType, child));
				} catch (NoSuchMethodException ex) {
					// a read-only property, e.g. a value the bean derives
				}
			}
		}
		return bean;
	}

	private static Object parseValue(Class type, String text) throws ParseException {
		if (type == String.class) {
			// Empty text gives "" for String and an empty array for byte[]. For the other types it
			// gives a ParseException on ''.
			return null == text ? "" : text;
		}
		if (type == byte[].class) {
			return null == text ? new byte[0] : Base64.decode(text);
		}
		String value = null == text ? "" : text.trim();
		try {
			if (type == Boolean.class || type == boolean.class) {
				// Only these four spellings are accepted, case-sensitive, after trimming; anything
				// else falls through to the ParseException.
				if (value.equals("true") || value.equals("1")) {
					return Boolean.TRUE;
				}
				if (value.equals("false") || value.equals("0")) {
					return Boolean.FALSE;
				}
			} else if (type == Integer.class || type == int.class) {
				// Overflow, e.g. "2147483648", raises NumberFormatException and ends as a
				// ParseException.
				return Integer.valueOf(value);
			} else if (type == Long.class || type == long.class) {
				return Long.valueOf(value);
			}
		} catch (NumberFormatException ex) {
			// reported below
		}
		throw new ParseException("'" + value + "' is no value of type " + type.getName(), 0);
	}

	private static String propertyName(Method m) {
		String name = m.getName();
		// Object's getClass is excluded, so no bean gets a "Class" property.
		if (0 != m.getParameterTypes().length || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
			return null;
		}
		// "get" alone names nothing. E.g. getSignatureRecord gives SignatureRecord.
		if (name.startsWith("get") && name.length() > 3) {
			return name.substring(3);
		}
		Class type = m.getReturnType();
		// The is prefix counts only for boolean and Boolean results.
		if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
			return name.substring(2);
		}
		return null;
	}

	private static Method getter(Class type, String property) {
		// The first match wins. If a getX and an isX both exist, the unspecified order of
		// getMethods decides which one.
		for (Method m : type.getMethods()) {
			if (property.equals(propertyName(m))) {
				return m;
			}
		}
		return null;
	}

	private static boolean isSimple(Class type) {
		return type == String.class || type == Boolean.class || type == boolean.class || type == Integer.class
			|| type == int.class || type == Long.class || type == long.class;
	}

	private static boolean isBound(Class type) {
		if (type == byte[].class || isSimple(type)) {
			return true;
		}
		if (type.isArray()) {
			// An array is bound when its component type is, e.g. int[] through int.
			return isBound(type.getComponentType());
		}
		// Any other class outside java.* that is not an interface is taken as a bean. java.* types
		// not listed in isSimple, e.g. Double or Date, are not bound.
		return !type.isPrimitive() && !type.isInterface() && !type.getName().startsWith("java.");
	}
}
