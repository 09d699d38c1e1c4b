package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 *  This represents the result of a signing operation.
 *  <br><br>
 */
public class SignResult extends SecSignerSoapResult {
    
    
    /**
     * Adds no state; the records are stored by the base class unchanged.
     */
    public SignResult (SignatureRecord[] recs) {
    	
    	super (recs);
    }
}
