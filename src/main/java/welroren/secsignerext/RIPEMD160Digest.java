/*
 * Computes a 20-byte RIPEMD-160 digest over bytes fed in any chunking. updateRange gathers input
 * into 64-byte blocks and passes each full block to compress, which runs two parallel
 * five-register lines for 80 steps and folds them into the five state words. digestBytes feeds the
 * padding and the 64-bit message length through that same path, writes the state out little-endian
 * and then resets. clone continues from the current state, while copy starts a fresh instance.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * RIPEMD-160 is a 160-bit cryptographic hash function.
 */
public class RIPEMD160Digest extends AbstractHashFunction {

  /**
   * Static and shared by every instance; when non-null, getTimestamp returns it in place of the
   * built-in date.
   */
  private static Date fixedDate = null;
  
  /**
   * Five 32-bit chaining words, set by reset and rewritten by each compress call.
   */
  private int[] state;

  /**
   * Total bytes fed since the last reset; modulo 64 it gives the fill level of buffer, and times 8
   * it gives the bit length written into the padding.
   */
  private long byteCount;

  /**
   * Holds the bytes of an incomplete 64-byte block between updateRange calls.
   */
  private byte[] buffer;

  /**
   * Scratch space for the 16 words of the block being compressed; compress fills all 16 before
   * reading any.
   */
  private int[] wordBuffer;


  // the order in which to access the word buffer when compressing

  private static final int leftWordOrder[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
      11, 12, 13, 14, 15, 7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14, 11, 8,
      3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12, 1, 9, 11, 10, 0, 8,
      12, 4, 13, 3, 7, 15, 14, 5, 6, 2, 4, 0, 5, 9, 7, 12, 2, 10, 14, 1, 3, 8,
      11, 6, 15, 13 };

  private static final int rightWordOrder[] = { 5, 14, 7, 0, 9, 2, 11, 4, 13, 6,
      15, 8, 1, 10, 3, 12, 6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4, 9, 1, 2,
      15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13, 8, 6, 4, 1, 3, 11,
      15, 0, 5, 12, 2, 13, 9, 7, 10, 14, 12, 15, 10, 4, 1, 5, 8, 7, 6, 2, 13,
      14, 0, 3, 9, 11 };

  // the number of bits to rotate when compressing

  private static final int leftRotations[] = { 11, 14, 15, 12, 5, 8, 7, 9, 11,
      13, 14, 15, 6, 7, 9, 8, 7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11, 7, 13,
      12, 11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5, 11, 12, 14, 15,
      14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12, 9, 15, 5, 11, 6, 8, 13, 12, 5,
      12, 13, 14, 11, 8, 5, 6 };

  private static final int rightRotations[] = { 8, 9, 9, 11, 13, 15, 15, 5,
      7, 7, 8, 11, 14, 14, 12, 6, 9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6, 15, 13,
      11, 9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5, 15, 5, 8, 11,
      14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8, 8, 5, 12, 9, 12, 5, 14, 6, 8, 13, 6, 5,
      15, 13, 11, 11 };

  /**
   * Standard constructor
   */
  public RIPEMD160Digest() {
    state = new int[5];
    buffer = new byte[64];
    wordBuffer = new int[16];
    this.reset();
  }

  /**
   * this() allocates fresh arrays and resets; state and buffer are then cloned so the copy and the
   * original never share them. wordBuffer need not be copied because compress overwrites it
   * completely.
   */
  private RIPEMD160Digest(RIPEMD160Digest lhs) {
	this();
	this.state = lhs.state.clone();
	this.buffer = lhs.buffer.clone();
	this.byteCount = lhs.byteCount;
  }

  /**
   * Returns a new instance of the implementing class.
   * 
   * @return A new AbstractHashFunction of the right type.
   */
  @Override
  public AbstractHashFunction copy() {
    // Returns a fresh instance with no data fed, unlike clone, which keeps the current progress.
    return new RIPEMD160Digest();
  }

  /**
   * Returns a copy that continues from the current state.
   */
  @Override
  public Object clone() {
	  return new RIPEMD160Digest(this);
  }
  
  /**
   * Resets all data so that the instance can be used for a new message.
   */
  @Override
  public void reset() {
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    state[4] = 0xc3d2e1f0;

    byteCount = 0;

    // Zeroes any partial block left from a previous message.
    for (int i = 0; i < 64; i++) {
      buffer[i] = (byte) 0;
    }
  }

  /**
   * Adds the bytes to the message digest calculation.
   * 
   * @param data
   *          The bytes to add
   */
  @Override
  public void update(byte[] data) {
    updateRange(data, 0, data.length);
  }

  /**
   * Adds a range of bytes to the message digest calculation.
   * 
   * @param data
   *          The source array to add bytes from
   * @param offset
   *          The index in data where the bytes to add begin
   * @param length
   *          The length of the range to add
   */
  public void updateRange(byte data[], int offset, int length) {
    // The sum is computed as a long, so a huge offset plus length cannot wrap around to a small
    // int and pass the bounds check.
    if (offset < 0 || length < 0 || ((long) offset) + length > data.length) { 
      throw new ArrayIndexOutOfBoundsException();
    }

    // byteCount is read before it is increased, giving the number of bytes already waiting in
    // buffer.
    int bufferOffset = (int) (byteCount % 64);

    byteCount += length;

    int amountToProcess = 64 - bufferOffset;

    int copyIndex = 0;

    // Example: with 60 bytes buffered and length 10, amountToProcess is 4; those 4 bytes complete
    // the buffer, which is compressed, the loop finds no further full block, and the remaining 6
    // bytes go to buffer position 0, matching byteCount 70 modulo 64.
    if (length >= amountToProcess) {

      System.arraycopy(data, offset, buffer, bufferOffset, amountToProcess);
      compress(buffer, 0);

      copyIndex = amountToProcess;

      // Full 64-byte blocks are compressed straight from data without copying.
      for (; copyIndex + 64 - 1 < length; copyIndex += 64) {
        compress(data, offset + copyIndex);
      }

      bufferOffset = 0;
    }

    // Whatever tail is shorter than a block is kept in buffer for the next call.
    if (copyIndex < length) {
      System.arraycopy(data, offset + copyIndex, buffer, bufferOffset, length
          - copyIndex);
    }
  }

  /**
   * Completes the message digest computation and returns the result.
   * 
   * @return The calculated digest
   */
  @Override
  public byte[] digestBytes() {
    int bufPos = (int) (byteCount % 64);
    // Pads so that the buffered count reaches 56 modulo 64 before the 8 length bytes. Example:
    // bufPos 20 gives 36 pad bytes plus 8, exactly filling the block; bufPos 56 gives 64 pad
    // bytes, which forces an extra block.
    int padLen = (bufPos < 56 ? 56 - bufPos : 120 - bufPos);
    byte[] padWithLen = new byte[padLen + 8];
    padWithLen[0] = (byte)0x80;
	for (int k=0; k<8; ++k) {
	  // Writes the message length in bits, low byte first; it uses byteCount before the padding is
	  // fed.
	  padWithLen[padLen+k] = (byte)(byteCount*8 >>> (8*k));
	}
	// Feeding the padding through updateRange makes the final block or blocks reach compress;
	// byteCount grows here, but reset follows.
	updateRange(padWithLen, 0, padWithLen.length);
	// now get the results
	byte[] digestResult = new byte[20];
	for (int k=0; k<5; ++k) {
      for (int m=0; m<4; ++m) {
    	// Each state word is emitted little-endian, giving 5 times 4 = 20 bytes.
    	digestResult[(k<<2)+m] = (byte)(state[k] >>> 8*m & 0xff); 
      }
    }
    // The instance is reset, so a second call without new data yields the digest of an empty
    // message.
    reset();
    return digestResult;
  }

  // pre: 0 <= offset <= data.length-64
  private final void compress(byte[] data, int offset) {
    // read 16 little-endian words
    for (int i = 0; i < 16; i++) {
      // Assembles each word from four bytes with the lowest byte first; offset advances locally by
      // 64 in total.
      wordBuffer[i] = (data[offset++] & 0xff)
          | ((data[offset++] & 0xff) << 8) | ((data[offset++] & 0xff) << 16)
          | ((data[offset++] & 0xff) << 24);
    }

    // The left (l) and right (r) lines both start from the same state and run independently until
    // the final combination.
    int ra = state[0];
    int la = ra;
    int rb = state[1];
    int lb = rb;
    int rc = state[2];
    int lc = rc;
    int rd = state[3];
    int ld = rd;
    int re = state[4];
    int le = re;

    for (int i = 0; i < 16; i++) {
      int s = leftRotations[i];
      int t = la + (lb ^ lc ^ ld) + wordBuffer[i];
      la = le;
      le = ld;
      // Rotates lc left by 10 bits before it moves into ld.
      ld = (lc << 10) | (lc >>> 22);
      lc = lb;
      lb = ((t << s) | (t >>> (32 - s))) + la;
      s = rightRotations[i];
      t = ra + (rb ^ (rc | ~rd)) + wordBuffer[rightWordOrder[i]] + 0x50a28be6;
      ra = re;
      re = rd;
      rd = (rc << 10) | (rc >>> 22);
      rc = rb;
      rb = ((t << s) | (t >>> (32 - s))) + ra;
    }

    for (int i = 16; i < 32; i++) {
      int s = leftRotations[i];
      int t = la + ((lb & lc) | (~lb & ld)) + wordBuffer[leftWordOrder[i]]
          + 0x5a827999;
      la = le;
      le = ld;
      ld = (lc << 10) | (lc >>> 22);
      lc = lb;
      lb = ((t << s) | (t >>> (32 - s))) + la;
      s = rightRotations[i];
      t = ra + ((rb & rd) | (rc & ~rd)) + wordBuffer[rightWordOrder[i]]
          + 0x5c4dd124;
      ra = re;
      re = rd;
      rd = (rc << 10) | (rc >>> 22);
      rc = rb;
      rb = ((t << s) | (t >>> (32 - s))) + ra;
    }

    for (int i = 32; i < 48; i++) {
      int s = leftRotations[i];
      int t = la + ((lb | ~lc) ^ ld) + wordBuffer[leftWordOrder[i]]
          + 0x6ed9eba1;
      la = le;
      le = ld;
      ld = (lc << 10) | (lc >>> 22);
      lc = lb;
      lb = ((t << s) | (t >>> (32 - s))) + la;
      s = rightRotations[i];
      t = ra + ((rb | ~rc) ^ rd) + wordBuffer[rightWordOrder[i]] + 0x6d703ef3;
      ra = re;
      re = rd;
      rd = (rc << 10) | (rc >>> 22);
      rc = rb;
      rb = ((t << s) | (t >>> (32 - s))) + ra;
    }

    for (int i = 48; i < 64; i++) {
      int s = leftRotations[i];
      int t = la + ((lb & ld) | (lc & ~ld)) + wordBuffer[leftWordOrder[i]]
          - 0x70e44324;
      la = le;
      le = ld;
      ld = (lc << 10) | (lc >>> 22);
      lc = lb;
      lb = ((t << s) | (t >>> (32 - s))) + la;
      s = rightRotations[i];
      t = ra + ((rb & rc) | (~rb & rd)) + wordBuffer[rightWordOrder[i]]
          + 0x7a6d76e9;
      ra = re;
      re = rd;
      rd = (rc << 10) | (rc >>> 22);
      rc = rb;
      rb = ((t << s) | (t >>> (32 - s))) + ra;
    }

    for (int i = 64; i < 80; i++) {
      int s = leftRotations[i];
      int t = la + (lb ^ (lc | ~ld)) + wordBuffer[leftWordOrder[i]] - 0x56ac02b2;
      la = le;
      le = ld;
      ld = (lc << 10) | (lc >>> 22);
      lc = lb;
      lb = ((t << s) | (t >>> (32 - s))) + la;
      s = rightRotations[i];
      t = ra + (rb ^ rc ^ rd) + wordBuffer[rightWordOrder[i]];
      ra = re;
      re = rd;
      rd = (rc << 10) | (rc >>> 22);
      rc = rb;
      rb = ((t << s) | (t >>> (32 - s))) + ra;
    }

    // Each new state word adds the next old word to one left and one right register; t keeps the
    // new first word until state[1] has been read and overwritten.
    int t = state[1] + lc + rd;
    state[1] = state[2] + ld + re;
    state[2] = state[3] + le + ra;
    state[3] = state[4] + la + rb;
    state[4] = state[0] + lb + rc;
    state[0] = t;
  }

  @Override
  public AlgorithmId getHashOid() {
    return new AlgorithmId(AlgorithmId.RIPEMD160);
  }

  @Override
  public AlgorithmId getSignatureOid() {
    return new AlgorithmId(AlgorithmId.RIPEMD160_SIGNATURE);
  }

  /**
   * Not implemented.
   */
  @Override
  public AlgorithmId getKeyOid() {
    // Always throws, so callers must not ask this digest for a key identifier.
    throw new IllegalStateException(
        "RIPEMD-160 cannot be combined with EC/DSA in X9.62 format");
  }

  @Override
  public String getName() {
    return "RIPEMD-160";
  }

  @Override
  public int getDigestLength() {
    return 20;
  }

  @Override
  public Date getTimestamp() {
    // A set fixedDate overrides the built-in date for every instance.
    if (null != fixedDate) {
      return fixedDate;
    }
    return new GregorianCalendar(2011, 0, 1).getTime();
  }

}
