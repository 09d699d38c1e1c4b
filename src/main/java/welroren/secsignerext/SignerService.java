package welroren.secsignerext;

/**
 * Service interface of the signer.
 */
public interface SignerService extends SignerBase {
	
}
