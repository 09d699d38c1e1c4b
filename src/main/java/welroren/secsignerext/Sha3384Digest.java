/*
 * Keccak hash named SHA3-384, built with 768 (twice the 384-bit output) and 384, which reports the
 * OIDs for its digest, for RSA signatures and for ECDSA keys. copy builds a fresh instance through
 * the constructor, so data already absorbed is not carried over.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.GregorianCalendar;

public final class Sha3384Digest extends KeccakDigest {

  private static Date overrideDate = null;

  public Sha3384Digest() {
    super(768, 384);
  }

  public AbstractHashFunction copy() {
    return new Sha3384Digest();
  }

  public AlgorithmId getHashOid() {
    return new AlgorithmId(AlgorithmId.ID_SHA3_384);
  }

  public AlgorithmId getSignatureOid() {
    return new AlgorithmId(AlgorithmId.SHA3_384_WITH_RSA);
  }

  public AlgorithmId getKeyOid() {
    return new AlgorithmId(AlgorithmId.ECDSA_WITH_SHA3_384);
  }

  public String getName() {
    return "SHA3-384";
  }

  /**
   * overrideDate wins when set; otherwise GregorianCalendar, whose months start at 0, gives
   * midnight in the JVM's default time zone.
   */
  public Date getTimestamp() {
    if (null != overrideDate) {
      return overrideDate;
    } else {
      return new GregorianCalendar(2023, 0, 1).getTime();
    }
  }
}
