package welroren.secsignerext;

/** 
 * A class to hold a typed name, i.e. a Java class together with a name.
 */
public class TypedName {
	/** Java class of this parameter */
	private Class type;
	/** Name of this parameter */
	private String name;

	/** Creates this instance.
	 * @param type for this parameter
	 * @param name for this parameter
	 */
	public TypedName(Class type, String name) {
		// Both values are stored as given; neither argument is checked for null.
		this.type = type;
		this.name = name;
	}
	public Class getType() {
		return type;
	}
	public String getName() {
		return name;
	}
}
