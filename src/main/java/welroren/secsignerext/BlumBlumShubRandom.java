package welroren.secsignerext;

import java.math.BigInteger;
import java.util.Random;

/**
 * Random whose bits come from repeated cubing modulo n; each cubing step refills a 42-byte output
 * buffer.
 */
public final class BlumBlumShubRandom extends Random {

  final static BigInteger ONE = BigInteger.valueOf(1);
  final static BigInteger TWO = BigInteger.valueOf(2);
  final static BigInteger THREE = BigInteger.valueOf(3);
  private static BigInteger mask;
  private byte[] buf = new byte[42];
  private int bufPtr = buf.length;
  private BigInteger x;
  private BigInteger n;
  private boolean debug = false;

  static {
    // A top byte of 0x1F gives 5 bits, plus 42 full bytes: 5 + 336 = 341 bits, the low part of
    // each step that is output.
    byte[] b = new byte[43];
    for (int i = 1; i < 43; ++i) {
      b[i] = (byte) 0xFF;
    }
    b[0] = 0x1F;
    mask = new BigInteger(1, b);
    if (mask.bitLength() != 341) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * n is the product of two 512-bit probable primes; x starts as a random 683-bit value.
   */
  public BlumBlumShubRandom(Random random) throws SignerStatusException {
    int keylength = 683; // required bit length of the seed x
    int biglength = 512; // bit length of each prime factor of n
    
    byte[] b = new byte[86];
    try {
      this.n = new BigInteger(biglength, 100, random);
      BigInteger m = new BigInteger(biglength, 100, random);
      if (debug) {
        BigInteger d2 = n.subtract(m);
        System.out.println("diff bit length = " + d2.bitLength());
      }
      this.n = n.multiply(m);
      // bit 2 of the top byte must be set so that x has exactly keylength bits
      do {
        random.nextBytes(b);
      } while ((b[0] & 0x04) == 0);
    } catch (ThreadDeath td) {
      // ThreadDeath is rethrown as it is; any other Error becomes a SignerStatusException.
      throw td;
    } catch (Error err) {
      Log.exception(err);
      throw new SignerStatusException(err.getMessage());
    }
    // Keeps 3 bits of the first byte: 3 + 85 * 8 = 683 bits.
    b[0] &= 0x07;
    this.x = new BigInteger(1, b);
    if (x.bitLength() != keylength) {
      throw new IllegalArgumentException();
    }
  }

  protected synchronized int next(int bits) {
    int ret = 0;
    // Example: bits = 12 reads 2 bytes and then shifts right by 4.
    int min = (bits + 7) / 8; // ceil to full 8-bit
    int step = 0;
    for (int i = 0; i < min; ++i) {
      if (bufPtr == buf.length) {
        // The bits of x^3 mod n above bit 341 become the next x; only the low 341 bits are output.
        BigInteger x3 = x.modPow(THREE, n);
        x = x3.shiftRight(341);
        if (debug) {
          System.out.println("x len = " + x.bitLength());
        }
        BigInteger z = x3.and(mask);
        if (debug) {
          System.out.println("z len = " + z.bitLength());
        }
        byte[] b = z.toByteArray();
        // the low 42 bytes of z, zeros in front when its encoding is shorter
        int len = Math.min(b.length, buf.length);
        java.util.Arrays.fill(buf, 0, buf.length - len, (byte) 0);
        System.arraycopy(b, b.length - len, buf, buf.length - len, len);
        bufPtr = 0;
      }
      // Bytes are packed little-endian, so the first buffered byte lands in the lowest bits.
      ret |= (buf[bufPtr++] & 0xFF) << (8 * step++);
    }
    if (bits % 8 != 0) {
      // remove excessive bits from highest byte
      ret = ret >>> ((8 - (bits % 8)));
    }
    return ret;
  }
}
