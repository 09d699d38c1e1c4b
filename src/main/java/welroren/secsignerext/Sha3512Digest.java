/*
 * Keccak hash named SHA3-512, built with 1024 (twice the 512-bit output) and 512, which reports
 * the OIDs for its digest, for RSA signatures and for ECDSA keys. copy builds a fresh instance
 * through the constructor, so data already absorbed is not carried over.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.GregorianCalendar;

public final class Sha3512Digest extends KeccakDigest {

  private static Date overrideDate = null;

  public Sha3512Digest() {
    super(1024, 512);
  }

  public AbstractHashFunction copy() {
    return new Sha3512Digest();
  }

  public AlgorithmId getHashOid() {
    return new AlgorithmId(AlgorithmId.ID_SHA3_512);
  }

  public AlgorithmId getSignatureOid() {
    return new AlgorithmId(AlgorithmId.SHA3_512_WITH_RSA);
  }

  public AlgorithmId getKeyOid() {
    return new AlgorithmId(AlgorithmId.ECDSA_WITH_SHA3_512);
  }

  public String getName() {
    return "SHA3-512";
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
