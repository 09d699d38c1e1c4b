/*
 * SHA-512 on the shared long-word SHA-2 engine: the base receives 64, the same byte count
 * getDigestLength reports, and resetState loads this variant's start words. copy returns a fresh
 * instance, so no absorbed data carries over.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.GregorianCalendar;

public final class Sha512Digest extends Sha2LongDigest {

  private static Date overrideDate = null;

  public Sha512Digest() {
    super(64);
  }

  public AbstractHashFunction copy() {
    return new Sha512Digest();
  }

  /**
   * These eight words are the SHA-512 initial hash value from the standard. They are written after
   * the base reset, so every new or reset digest starts from them.
   */
  protected void resetState() {
    super.resetState();

    state[0] = 0x6a09e667f3bcc908L;
    state[1] = 0xbb67ae8584caa73bL;
    state[2] = 0x3c6ef372fe94f82bL;
    state[3] = 0xa54ff53a5f1d36f1L;
    state[4] = 0x510e527fade682d1L;
    state[5] = 0x9b05688c2b3e6c1fL;
    state[6] = 0x1f83d9abfb41bd6bL;
    state[7] = 0x5be0cd19137e2179L;
  }

  public AlgorithmId getHashOid() {
    return new AlgorithmId(AlgorithmId.ID_SHA512);
  }

  public AlgorithmId getSignatureOid() {
    return new AlgorithmId(AlgorithmId.SHA512_WITH_RSA);
  }

  public AlgorithmId getKeyOid() {
    return new AlgorithmId(AlgorithmId.ECDSA_WITH_SHA512);
  }

  public String getName() {
    return "SHA-512";
  }

  public int getDigestLength() {
    return 64;
  }

  /**
   * overrideDate wins when set; otherwise the result is a fixed calendar day, with months counted
   * from 0, at local midnight.
   */
  public Date getTimestamp() {
    if (null != overrideDate) {
      return overrideDate;
    } else {
      return new GregorianCalendar(2023, 0, 1).getTime();
    }
  }
}
