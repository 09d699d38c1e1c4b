package welroren.secsignerext;

import java.util.Date;
import java.util.GregorianCalendar;

public final class Sha3384Digest extends KeccakDigest {

  private static Date overrideDate = null;

  public Sha3384Digest() {
    super(768, 384);
  }

  public AbstractHashFunction newInstance() {
    return new Sha3384Digest();
  }

  public AlgorithmId getPrimaryOid() {
    return new AlgorithmId(AlgorithmId.SHA3_384_PRIMARY);
  }

  public AlgorithmId getSecondaryOid() {
    return new AlgorithmId(AlgorithmId.SHA3_384_SECONDARY);
  }

  public AlgorithmId getTertiaryOid() {
    return new AlgorithmId(AlgorithmId.SHA3_384_TERTIARY);
  }

  public String getName() {
    return "SHA3-384";
  }

  public Date getDate() {
    if (null != overrideDate) {
      return overrideDate;
    } else {
      return new GregorianCalendar(2023, 0, 1).getTime();
    }
  }
}
