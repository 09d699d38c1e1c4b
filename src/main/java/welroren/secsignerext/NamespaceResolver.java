package welroren.secsignerext;

/**
 * Something that maps namespace prefixes to namespace URIs.
 */
public interface NamespaceResolver {

	/** @param prefix the namespace prefix, "" for the default namespace
	 *  @return the namespace URI, null if the prefix is not declared */
	String resolveNamespace(String prefix);
}
