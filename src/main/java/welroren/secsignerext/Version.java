package welroren.secsignerext;

/**
 * The version of the program, from the manifest of its archive.
 */
public class Version {

	/**
	 * @return the implementation version of the archive, or "1.0" when run from classes
	 */
	public static String getVersion() {
		String v = Version.class.getPackage().getImplementationVersion();
		return null == v ? "1.0" : v;
	}
}
