package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;

/**
 * This class holds the parameters of an elliptic curve.
 */
public class EcCurveParameters {

  private BigInteger prime; // the p for this curve; mod operation on all
                            // points
  private BigInteger curveA; // curve definition param A
  private BigInteger curveB; // curve definition param B
  private EcPoint basePoint; // base point G
  private BigInteger order; // the order of the base point G
  private BigInteger cofactor;

  /**
   * Builds an EC/DSA parameter descriptor from the given ASN.1 data.
   * @param ecParamAsn
   *          The DER data describing an EC parameter
   * @return Corrresponding EC parameter descriptor
   * @throws ParseException
   */
  public static EcCurveParameters fromAsn1(ASNElement ecParamAsn)
      throws ParseException {
    // Explicit ECParameters are read by position: version, fieldID, curve, base point, order and
    // an optional cofactor.
    if (ecParamAsn instanceof Sequence) { // have ECParameters case
      Sequence ecParam = (Sequence) ecParamAsn;
      BigInteger version = ((ASNInteger) ecParam.get(0)).getBigInteger();
      if (version.intValue() != 1) {
        throw new ParseException("ECParameters.version has to be 1, not " +
            version.intValue(), 0);
      }
      // get fieldID
      Sequence fieldID = (Sequence) ecParam.get(1);
      AlgorithmId fieldType = (AlgorithmId) fieldID.get(0);
      if (!fieldType.isEqualTo(AlgorithmId.PRIME_FIELD)) {
        throw new ParseException("ECParameters.fieldID.fieldType " + fieldType +
            " not supported.", 0);
      }
      BigInteger primeP = ((ASNInteger) fieldID.get(1)).getBigInteger();
      // get curve def
      Sequence curveDef = (Sequence) ecParam.get(2);
      BigInteger a;
      BigInteger b;
      try {
        // Coefficients are read as unsigned big-endian octets, so a set top bit does not make them
        // negative.
        a = new BigInteger(1, ((OctetString) curveDef.get(0)).getContents());
        b = new BigInteger(1, ((OctetString) curveDef.get(1)).getContents());
      } catch (IOException ioex) {
        throw new ParseException("Could not get curve def params from ECParameters: " +
            ioex.getMessage(), 0);
      }
      // The optional seed is read but not used for anything.
      if (curveDef.size() > 2) {
        BitString curveSeed = (BitString) curveDef.get(2);
        Log.info("Ignoring the seed found in the EC domain parameters.");
      }
      // get base point
      byte[] baseBytes;
      try {
        baseBytes = ((OctetString) ecParam.get(3)).getContents();
      } catch (IOException ioex) {
        throw new ParseException("Could not get base point from ECParameters: " +
            ioex.getMessage(), 0);
      }
      BigInteger basePointOrderN = ((ASNInteger) ecParam.get(4)).getBigInteger();
      BigInteger cofactorH = null;
      if (ecParam.size() > 5) {
        cofactorH = ((ASNInteger) ecParam.get(5)).getBigInteger();
      }
      // The curve is built first because the base point is decoded against it; it can be set only
      // once.
      EcCurveParameters curve = new EcCurveParameters(primeP, a, b,
          basePointOrderN, cofactorH);
      curve.setBasePoint(new EcPoint(curve, baseBytes));
      return curve;
    } else if (ecParamAsn instanceof AlgorithmId) {
      // A named-curve OID maps to a built-in curve class. Any other OID is rejected.
      if (((AlgorithmId) ecParamAsn).isEqualTo(AlgorithmId.SECP224R1)) {
        return new Secp224r1();
      }
      if (((AlgorithmId) ecParamAsn).isEqualTo(AlgorithmId.SECP256R1)) {
        return new Secp256r1();
      }
      if (((AlgorithmId) ecParamAsn).isEqualTo(AlgorithmId.SECP384R1)) {
        return new Secp384r1();
      }
      if (((AlgorithmId) ecParamAsn).isEqualTo(AlgorithmId.SECP521R1)) {
        return new Secp521r1();
      }
      if (((AlgorithmId) ecParamAsn).isEqualTo(AlgorithmId.BRAINPOOL_P256R1)) {
        return new BrainpoolP256r1();
      }
      if (((AlgorithmId) ecParamAsn).isEqualTo(AlgorithmId.BRAINPOOL_P384R1)) {
        return new BrainpoolP384r1();
      }
      if (((AlgorithmId) ecParamAsn).isEqualTo(AlgorithmId.BRAINPOOL_P512R1)) {
        return new BrainpoolP512r1();
      }
      throw new ParseException("Unsupported elliptic curve " + ecParamAsn, 0);
    } else {
      throw new ParseException("Invalid EC param class", 0);
    }
  }

  
  
  /**
   * Constructs a new parameter description.
   * 
   * @param primeP
   * @param curveA
   * @param curveB
   * @param basePointOrderN
   * @param cofactorH
   *          nullable field, only useful for integrity checking
   * @throws ParseException
   */
  public EcCurveParameters(BigInteger primeP, BigInteger curveA,
      BigInteger curveB, BigInteger basePointOrderN,
      BigInteger cofactorH)
      throws ParseException {
    this.prime = primeP;
    this.curveA = curveA;
    this.curveB = curveB;
    this.order = basePointOrderN;
    this.cofactor = cofactorH;
    // h = floor((sqrt(p) + 1)^2 / n) (SEC 1, 3.1.1.2.1), as p + 1 + floor(2 sqrt(p))
    BigInteger expectedH = primeP.add(BigInteger.ONE)
        .add(primeP.shiftLeft(2).sqrt()).divide(basePointOrderN);
    // Example: p = 23 and n = 11 give floor(sqrt(92)) = 9 and (23 + 1 + 9) / 11 = 3. A missing
    // cofactor takes this value, and a given one must equal it.
    if (null == cofactorH) {
      this.cofactor = expectedH;
    } else if (!cofactorH.equals(expectedH)) {
      throw new ParseException("Wrong cofactor given: " +
          cofactorH + " != " + expectedH, 0);
    }
  }


  
  public BigInteger getPrime() {
    return this.prime;
  }

  public BigInteger getCurveA() {
    return this.curveA;
  }

  public BigInteger getCurveB() {
    return this.curveB;
  }

  public EcPoint getBasePoint() {
    return this.basePoint;
  }

  public void setBasePoint(EcPoint g) throws ParseException {
    // The base point can be set only once. withCurve binds it to this instance.
    if (this.basePoint != null) {
      throw new IllegalStateException("A base point was set already");
    }
    this.basePoint = g.withCurve(this);
  }

  public BigInteger getOrder() {
    return this.order;
  }


  /**
   * Generates a new private/public key pair. No new curve is created, but the
   * existing is used.
   * 
   * @return A new key pair for the curve.
   * @throws ParseException
   */
  public EcKeyPair generateKeyPair() throws ParseException {
    SecureRandom r = new SecureRandom();
    // The private key has one bit fewer than p, so it is always below 2^(bitLength-1); it is not
    // reduced modulo the order.
    BigInteger KA = new BigInteger(this.prime.bitLength() - 1, r);
    EcPoint WA = this.basePoint.multiply(KA);
    return new EcKeyPair(KA, WA);
  }

  /**
   * Computes a "shared point" based on the given private key of the signer and
   * the public key of the verifier. The shared point's x-value is the shared
   * secret (others can be derived, too).
   * 
   * @param ownKey
   *          The private key of this signer
   * @param pubKey
   *          The public key of a verifier
   * @return Full x,y pair of a "shared point"
   * @throws ParseException
   */
  public EcPoint computeSharedPoint(BigInteger ownKey, EcPoint pubKey)
      throws ParseException {
    BigInteger coF = this.cofactor;
    // Multiplying by h and then by k·h^-1 mod n yields k times the public key for a point of order
    // n, while the h step removes any component outside that subgroup. modInverse throws
    // ArithmeticException if h and n share a factor.
    BigInteger coofModN = coF.modInverse(this.order);
    BigInteger coofMOMN = ownKey.multiply(coofModN).mod(this.order);
    // multiply the cofactor to the public key
    EcPoint wB = pubKey.multiply(coF);
    // multiply wB with ownKey * coofMOMN
    EcPoint ecPoint = wB.multiply(coofMOMN);
    // A null x coordinate marks the point at infinity.
    if (ecPoint.getX() != null) {
      return ecPoint;
    }
    throw new ParseException("ECKA produced the point at infinity.", 0);
  }

  @Override
  public int hashCode() {
    // This hashes the prime only, which stays consistent with equals, since equal curves share
    // their prime.
    return this.prime.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EcCurveParameters)) {
      return false;
    }
    EcCurveParameters c = (EcCurveParameters) o;
    // Order and cofactor are not part of equality.
    return (c.prime.equals(this.prime)) && (c.curveA.equals(this.curveA))
        && (c.curveB.equals(this.curveB)) &&
        (c.basePoint.getX().equals(this.basePoint.getX()))
        && (c.basePoint.getY().equals(this.basePoint.getY()));
  }

  @Override
  public String toString() {
    return "primeP=" + this.prime.toString(16) + ", curveDefParamA=" +
        this.curveA.toString(16) + ", " + "curveDefParamB= " +
        this.curveB.toString(16) + ", " + "basePointG=" +
        this.basePoint + ", orderNOfBasePoint=" +
        this.order.toString(16) + ", cofactorH=" + this.cofactor.toString(16);
  }
}
