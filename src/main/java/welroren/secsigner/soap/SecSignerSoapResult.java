package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 *  Helper base class for {@link VerifyResult}, {@link SignResult}.<br><br>
 *
 *  This class (including subclasses) is used for wrapping data
 *	 for the SecSigner SOAP interface.
 *   <br><br>
 */
public abstract class SecSignerSoapResult {
	
	
    private SignatureRecord[] signatureRecords;
    
    
    /**
     * The array is stored as passed, without copying or a null check.
     */
    public SecSignerSoapResult (SignatureRecord[] signatureRecords) {
    	this.signatureRecords = signatureRecords;
    }
    
    
    /**
     * The signature meta data records of this result.
     * 
     * @return The signature meta data.
     */
    public SignatureRecord[] getSignatureRecord() {
    	// Returns the stored array itself, so changes made by callers are visible here.
    	return signatureRecords;
    }
}
