package welroren.secsignerext;

/**
 * The handle of a signer: a name bound to a provider and a context.
 */
public class HandleImpl implements Handle {
	/** The provider, can be null. */
	private final Provider provider;

	/** The context, can be null. */
	private final Context context;

	/** The name, null for the default handle. */
	private final String name;

	/**
	 * Creates a handle.
	 * @param provider the provider, can be null
	 * @param context the context, can be null
	 * @param name the name, null for the default handle
	 */
	public HandleImpl(Provider provider, Context context, String name) {
		this.provider = provider;
		this.context = context;
		this.name = name;
	}
}
