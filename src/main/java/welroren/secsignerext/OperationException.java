package welroren.secsignerext;

/**
 * Exception of the signer without a detail message.
 */
public class OperationException extends Exception {
	
}
