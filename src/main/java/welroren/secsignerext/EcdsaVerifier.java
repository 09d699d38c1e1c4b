package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class implements the verification of EC/DSA signatures. It also
 * manages a set of date records.
 */
public final class EcdsaVerifier extends DateProvider {
  
  // set to null to have normal behaviour
  private static TreeSet<DateThreshold> cutoffs = null; 

  private EcCurveParameters curve;

  /**
   * Creates a new ECDSA verifier for the given curve parameters.
   * 
   * @param curve
   *          The EC parameters
   */
  public EcdsaVerifier(EcCurveParameters curve) {
    this.curve = curve;
  }

  /**
   * Verifies an EC/DSA signature based on the associated elliptic curve and the
   * given signature.
   * 
   * @param sig
   *          A sequence of two numbers representing r and s
   * @param msg
   *          The hashed bytes of the original message
   * @param publicKey
   *          The public key of the signer
   * @return true iff the signature is okay
   * @throws ParseException
   */
  public boolean verifySignature(Sequence sig, byte[] msg, EcPoint publicKey)
      throws ParseException {
    BigInteger r = ((ASNInteger) sig.get(0)).getBigInteger();
    BigInteger s = ((ASNInteger) sig.get(1)).getBigInteger();
    return verifyComponents(r, s, msg, publicKey);
  }


  /**
   * Determines whether the r and s elements of a signature are valid for
   * the given curve and public key. The message is the hash value.
   * @param r the r part of the signature
   * @param s the s part of the signature
   * @param msg the hashed message value
   * @param publicKey the public key of the signer
   * @return true iff the signature is valid
   * @throws ParseException
   */
  public boolean verifyComponents(BigInteger r, BigInteger s, byte[] msg, EcPoint publicKey) throws ParseException {
    BigInteger order = this.curve.getOrder();
    // check r and s
    if (r.compareTo(order) >= 0) { // !(r<n)
      Log.debug("r>n");
      return false;
    }
    if (r.compareTo(BigInteger.valueOf(1)) < 0) { // !(r>=1)
      Log.debug("r<1");
      return false;
    }
    if (s.compareTo(order) >= 0) { // !(s<n)
      Log.debug("s>n");
      return false;
    }
    if (s.compareTo(BigInteger.valueOf(1)) < 0) { // !(s>=1)
      Log.debug("s<1");
      return false;
    }
    // shorten a hash that is longer than the order to its byte length;
    // other bit lengths of the order are not supported in that case
    int bitLengthN = order.bitLength();
    byte[] mdrightmost;
    // Example: a 32-byte hash with a 256-bit order is used as is, while a 64-byte hash with that
    // order is cut to 32 bytes.
    if (bitLengthN >= msg.length * 8) {
      mdrightmost = msg;
    } else {
      mdrightmost = ByteArrays.truncate(msg, bitLengthN / 8);
      if (bitLengthN % 8 != 0) {
        throw new ParseException(
            "The case where the bit length of the order of the base point is not an even multiple of 8 and the hash is longer is not implemented yet.",
            0);
      }
    }
    BigInteger e = new BigInteger(1, mdrightmost);

    // This is checked first because modInverse throws ArithmeticException when s has no inverse
    // mod n.
    if (s.gcd(order).compareTo(BigInteger.valueOf(1)) != 0) {
      Log.debug("gcd(s,n)!=1");
      return false;
    }
    BigInteger sInv = s.modInverse(order);
    // calculate G*(e/s) + publicKey*(r/s)
    BigInteger u = e.multiply(sInv).mod(order);
    BigInteger v = r.multiply(sInv).mod(order);
    EcPoint V = curve.getBasePoint().multiply(u).add(
        publicKey.multiply(v));
    // check V.x == r
    return null != V.getX() && V.getX().mod(order).equals(r);
  }
  
  @Override
  public Date estimateDate(int keyLen, int hashLen) {
    if (null != cutoffs) {
      // first try to find a more detailed date record
      Iterator<DateThreshold> it = cutoffs.descendingIterator();
      while (it.hasNext()) {
        DateThreshold thresh = it.next();
        if (keyLen >= thresh.getMinKeyLength() && hashLen >= thresh.getMinHashLength()) {
          return thresh.getDate();
        }
      }
    }
    // we don't have this particular data in cutoffs
    if (keyLen >= 250)
      return new GregorianCalendar(2023, 0, 1).getTime();
    if (keyLen >= 224)
      return new GregorianCalendar(2016, 0, 1).getTime();
    if (keyLen >= 180 && hashLen >= 192)
      return new GregorianCalendar(2010, 0, 1).getTime();
    if (keyLen >= 160)
      return new GregorianCalendar(2007, 0, 1).getTime();
    // Keys shorter than 160 bits get a date far in the past.
    return new GregorianCalendar(1700, 0, 1).getTime();
  }
  
}
