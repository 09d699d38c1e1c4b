package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * This class is used for wrapping data for the SecSigner SOAP interface.<br><br>
 *
 * Abstraction of a verification result.<br><br>
 *
 */
public class VerifyResult extends SecSignerSoapResult {
	
	private int resultCode;
	
	/**
	 * The result code is stored without any range check; its meaning comes from the caller.
	 */
	public VerifyResult (int resultCode, SignatureRecord[] recs) {
		
		super (recs);
		this.resultCode = resultCode;
	}
	
	/**
	 * Result code of the verification.
	 *
	 * @return The result code.
	 */
    public int getResultCode() {
    	
    	return resultCode;
    }
}
