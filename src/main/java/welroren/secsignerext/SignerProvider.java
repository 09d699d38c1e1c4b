package welroren.secsignerext;

/** 
 * An interface that exposes a Provider, a Context and a default Handle.
 */
public interface SignerProvider {
	/**
	 * Gets the provider
	 * @return the provider that allows to allocate handles
	 */
	public Provider getProvider();
	
	/**
	 * Gets the context 
	 * @return the context 
	 */
	public Context getContext();
	
	/**
	 * Gets the "default" handle
	 * @return the default handle
	 */
	public Handle getDefaultHandle();
}
