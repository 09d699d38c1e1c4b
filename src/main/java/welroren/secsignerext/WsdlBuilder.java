package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.TreeSet;

/**
 * A builder class that produces XML schema tags, in order to create WSDL definitions
 * as well as SOAP Fault responses.
 * 
 * <p>This class has functions to produce SOAP Fault responses.
 * In addition, it knows about differences between simple and complex data types in the
 * WSDL definition. It can also yield exceptions if the type is not supported in XML schema.
 */
public class WsdlBuilder {
	/**
	 * Package prefixes of business object types.
	 */
	private static final String[] packagePrefixes = {
		"welroren.secpki.bo.",
		"welroren.bo.", 
		"welroren.pintan.bo.", 
		"welroren.user.bo.", 
		"welroren.log.bo.",
		"welroren.secmessage.bo.",
		"welroren.trustcenter.bo.",
		"welroren.mobile.bo."
	};
	
	/**
	 * Builds envelope which is used for SOAP Fault reponse.
	 * This function creates the soap fault envelope and returns it encoded.
	 * @param code the fault code.
	 * @param string an English description of the soap fault.
	 * @param detail An optional sub tag to provide more detail. Can be null.
	 * @return the encoded envelope
	 */
	public static byte[] buildFaultEnvelope(int code, String string, XmlElement detail) 
	throws UnsupportedEncodingException, SignerStatusException {
	    XmlElement env = new XmlElement ("soap", "Envelope");
	    // The soap, xsi and xsd prefixes are declared on the envelope so that the child elements
	    // below can use them.
	    env.setAttribute("xmlns:soap",   "http://schemas.xmlsoap.org/soap/envelope/");
	    env.setAttribute("xmlns:xsi",    "http://www.w3.org/2001/XMLSchema-instance");
	    env.setAttribute("xmlns:xsd",    "http://www.w3.org/2001/XMLSchema");
	    
	    XmlElement body =  new XmlElement("soap", "Body");
	    env.addElement(body);
	    XmlElement fault = new XmlElement("soap", "Fault");
	    body.addElement(fault);
	    
	    // faultcode and faultstring carry no prefix, as SOAP 1.1 defines them unqualified. The
	    // code is written as decimal text.
	    XmlElement faultcode = new XmlElement(null, "faultcode");
	    faultcode.addContent(new TextNode(Integer.toString(code, 10)));
	    fault.addElement(faultcode);

	    XmlElement faultstring = new XmlElement(null, "faultstring");
	    faultstring.addContent(new TextNode(string, true));
	    fault.addElement(faultstring);
	    
	    // The caller's detail element is wrapped in a detail tag; with null, no detail tag is
	    // written.
	    if (null != detail) {
	    	XmlElement detailTag = new XmlElement(null, "detail");
	    	detailTag.addElement(detail);
		    fault.addElement(detailTag);
	    }
	    
	    byte[] ret;
		try {
			// An encoding failure is logged and rethrown as SignerStatusException.
			ret = env.toBytes();
		} catch (ParseException ex) {
			Log.error(ex);
			throw new SignerStatusException("Could not encode fault SOAP envelope: " + ex);
		}
	    return ret;
	}
	
	/**
	 * Creates a new XML schema element tag from an class definiton.
	 * 
	 * <p>The tag can be used below a "choice" or "all" definition.
	 * If the class refers to an internal class, the name will be exactly its name.
	 * Notice that methods that return internal types will return an "xsd:element" type, which
	 * is a pointer to an "xsd:complexType" definition. This name will allways be prefixed with "tns:".
	 * If you just need the name, the prefixes need to be stripped.
	 * 
	 * <p>A side effect is the definition of the types in the WSDL document.
	 * @param basetype the class that maps to the XSD type in WSDL
	 * @param name give a name for the tag
	 * @param definitions the element to which additional type definitions are added.
	 * @param definedElements the names of the types already defined.
	 * @return the xml for the base class.
	 */
	public static XmlElement buildSchemaElement(Class basetype, String name, XmlElement definitions, TreeSet definedElements) throws SignerStatusException {
		String typename = basetype.getName();
		XmlElement e=null;
		if (typename.startsWith("[")) {
	        // byte[] maps to a single base64Binary value, not to an array of bytes.
	        if (typename.equals("[B")) {
	            // this is a simple base64Binary
	            e = new XmlElement ("xsd", "element");
	            e.setAttribute("name", name);
				e.setAttribute("minOccurs", "0");
				e.setAttribute("maxOccurs", "1");				
	            e.setAttribute("type", "xsd:base64Binary");
	        } else {
	        	// Is an array.
	        	// I know arrays of primitives and arrays of objects.
				Class elementtype;
				// Only int and boolean primitive arrays are recognised; every other name is taken
				// as an object array or a nested array.
				if (typename.equals("[I")) {
					elementtype = int.class;
				}
				else if (typename.equals("[Z")) {
					elementtype = boolean.class;
				}
				else {
					// Nested arrays drop one "[", object arrays drop the leading "[L" and the trailing ";"
					if (typename.startsWith("[[")) {
						// Examples: "[[I" becomes "[I", and "[Ljava.lang.String;" becomes
						// "java.lang.String".
						typename = typename.substring(1);
					} else {
						typename = typename.substring(2, typename.length()-1);					
					}
					
					try {
						elementtype = Class.forName(typename);
					} catch(Exception ex) {
						throw new SignerStatusException("Array class " + typename + " not found for WSDL: " + ex);
					}
				}

				e = buildArrayElement(elementtype, name, definitions, definedElements);
	        }
		} else if (typename.equals("java.util.Vector")) {
			// Checked before the "java." branch below, which would otherwise reject Vector with
			// its generic message.
			throw new SignerStatusException("Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
		} else if (typename.startsWith("java.") || typename.indexOf(".")<0) {
			// Names without a dot are primitives such as int. Other java.* classes must appear in
			// the list below or are rejected.
			e = new XmlElement ("xsd", "element");
	        e.setAttribute("name", name);
			e.setAttribute("minOccurs", "0");
			e.setAttribute("maxOccurs", "1");			
            // this is a simple builtin type.
            String xsdtype;
			if (typename.equals("java.lang.Boolean") || typename.equals("boolean")) {
			    xsdtype = "xsd:boolean";
            } else if (typename.equals("java.lang.Byte") || typename.equals("byte")) {
                xsdtype = "xsd:byte";
            } else if (typename.equals("java.lang.Character") || typename.equals("char")) {
                // char has no XML schema counterpart, so it becomes a string.
                xsdtype = "xsd:string";
            } else if (typename.equals("java.lang.Double") || typename.equals("double")) {
                xsdtype = "xsd:double";
            } else if (typename.equals("java.lang.Float") || typename.equals("float")) {
                xsdtype = "xsd:float";
            } else if (typename.equals("java.lang.Integer") || typename.equals("int")) {
                xsdtype = "xsd:int";
            } else if (typename.equals("java.lang.Long") || typename.equals("long")) {
                xsdtype = "xsd:long";
            } else if (typename.equals("java.lang.Short") || typename.equals("short")) {
                xsdtype = "xsd:short";
            } else if (typename.equals("java.lang.String")) {
                xsdtype = "xsd:string";
            } else if (typename.equals("java.math.BigInteger")) {
                xsdtype = "xsd:integer";
            } else if (typename.equals("java.math.BigDecimal")) {
                xsdtype = "xsd:decimal";
            } else if (typename.equals("java.util.Date")) {
                xsdtype = "xsd:dateTime";
            } else {
                throw new SignerStatusException("Class " + typename + "  ::" + name + ":: cannot be represented in WSDL.");
            }
            e.setAttribute("type", xsdtype);
		} else {
			// Any other class becomes a complex type named after the element name, not the class
			// name.
			e=buildComplexType(basetype, name, definitions, definedElements);
		}
		return e;
	}

	/**
	 * Creates the xml data for an array element. 
	 * As a side effect, an additional element is added into the definitions tag.
	 * Note that in WSDL, the name of the internal types are always prefixed with "tns:",
	 * which is the namespace of the server.
	 * @param elementtype the type of the elements in the array
	 * @return the element with the array name. Its type is one of the defined elements.
	 */
	private static XmlElement buildArrayElement(Class elementtype, String name, XmlElement definitions, TreeSet<String> definedElements) throws SignerStatusException {
		String xsdtypename;
		// The element type is built under the array's own name, so a complex element type is
		// defined under that name.
		XmlElement fragment = buildSchemaElement(elementtype, name, definitions, definedElements);
		// A complex type cannot sit inside the sequence, so it is registered as a type and
		// referenced. A simple element contributes only its type attribute.
		if (!fragment.getLocalName().equals("element")) {
			addType(definitions, fragment, definedElements);
			// the fragment was a complex type or an array. Use a reference
			xsdtypename="tns:" + name;				
		}
		else {
			// the fragment was an xsd:element of simple type which is declared
			// as a member of the complex type below.
			xsdtypename = fragment.getAttribute("type");
		}
		
		XmlElement complext = new XmlElement ("xsd", "complexType");
		// Example: a String[] named Names yields type ArrayOfNames, holding a sequence of
		// NamesElem of type xsd:string, and an element Names of type tns:ArrayOfNames.
		complext.setAttribute("name", "ArrayOf" + name);
		addType(definitions, complext, definedElements);
		XmlElement sequence=new XmlElement("xsd", "sequence");
		complext.addElement(sequence);
		// this is the "allowed type element" (for SOAP arrays)
		XmlElement allowedType = new XmlElement ("xsd", "element");
		allowedType.setAttribute("name", name + "Elem");
		allowedType.setAttribute("minOccurs", "0");
		allowedType.setAttribute("maxOccurs", "unbounded");
        allowedType.setAttribute("nillable", "true");
		allowedType.setAttribute("type", xsdtypename);
		sequence.addElement(allowedType);

		XmlElement e = new XmlElement ("xsd", "element");
		e.setAttribute("name", name);
		e.setAttribute("minOccurs", "0");
		e.setAttribute("maxOccurs", "1");
		e.setAttribute("type", "tns:ArrayOf" + name);
		return e;
	}
	
	/**
	 * Builds an XML exprssion of a complex type
	 * @param basetype the class associated with this type
	 * @param name the name of the complex type
	 * @return the xml data for this type.
	 */
	private static XmlElement buildComplexType(Class basetype, String name, XmlElement definitions, TreeSet<String> definedElements) throws SignerStatusException {
		XmlElement type = new XmlElement("xsd", "complexType");
		type.setAttribute("name", name);
		// Types are keyed by name alone, so a different class reached under an already defined
		// name reuses the first definition.
		if (definedElements.contains(name)) {
			// defined already, or being built (a type that contains itself): the caller refers to it by name
			return type;
		}
		// defined before its properties are built, so that a cycle of types ends here
		addType(definitions, type, definedElements);
		XmlElement all = new XmlElement("xsd", "all");
		type.addElement(all);
		String[] names = XmlBinder.getPropertyNames(basetype);
		
		// one element for each getter without parameters that is a bound property
		Method[] methods = basetype.getMethods();
		// getMethods lists public methods, inherited ones included. Only methods starting with get
		// or is that match a bound property name are kept.
		for (int i=0; i<methods.length; i++) {
			String methodName = methods[i].getName();
			int offset=0;
			// Example: getAmount gives element Amount, and isValid gives Valid.
			if (methodName.startsWith("get")) {
				offset=3;				
			} else if (methodName.startsWith("is")) {
				offset=2;
			}
			if (offset>0 && XmlBinder.matchesAny(methodName,  	names)) {
				// Methods with parameters are skipped, since they cannot be read as a plain
				// property.
				if (0 == methods[i].getParameterTypes().length) {
					Class returnType = methods[i].getReturnType();					
					XmlElement e=buildSchemaElement(returnType, methodName.substring(offset), definitions, definedElements) ;
					// A nested complex type is defined at top level and referenced through tns:
					// with the property name, instead of being placed inside xsd:all.
					if (!e.getLocalName().equals("element")) {
						addType(definitions, e, definedElements);
						e = new XmlElement ("xsd", "element");
						e.setAttribute("name", methodName.substring(offset));
						e.setAttribute("minOccurs", "0");
						e.setAttribute("maxOccurs", "1");
						e.setAttribute("type", "tns:" + methodName.substring(offset));
						all.addElement(e);						
					} else {
						all.addElement(e);
					}
				}
			}			
		}		
		return type;
	}

	/**
	 * Adds a type to the definitions, identified by its name attribute.
	 * The type is added only if it is not contained.
	 * If the type is added, its name is also recorded in the provided set.
	 * @param definitions the XML definition tag
	 * @param element the data for this type element
	 * @param definedElements the names of the types that have been defined. It is an parameter that the caller provides.
	 */
	public static void addType(XmlElement definitions, XmlElement element, TreeSet<String> definedElements) throws SignerStatusException {
		String name = element.getAttribute("name");
		// Every type needs a name attribute, since names are the only key for deduplication.
		if (null==name) {
			throw new SignerStatusException("No type name given.");
		}
		// The first type registered under a name wins; later ones with that name are dropped
		// without error.
		if (!definedElements.contains(name)) {
			definedElements.add(name);
			definitions.addElement(element);
		}
	}

	
}
