/*
 * Computes MD5 digests in pure Java. updateByte stores each byte in a 64-byte buffer, and when a
 * block is full, transformBlock mixes its sixteen little-endian words into four 32-bit state
 * words. digestBytes calls finish, which adds the padding and the bit length through update and
 * writes the state words into the 16-byte result. reset restores the initial state; digestBytes
 * does not call it, so reset must run before the same instance hashes a new message.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * MD5 message digest.
 */
public final class Md5Digest extends AbstractHashFunction {
	/**
	 * Holds the four chaining words A to D, which every block updates.
	 */
	private int [] state = new int [4];
	/**
	 * Working copy of the current block as sixteen 32-bit words, reused for each block.
	 */
	private int [] words;
	/**
	 * The total length hashed so far, in bits. Shifted right by 3 and masked with 63, it also
	 * gives the next buffer position.
	 */
	private long bitCount = 0; // in bits
	private byte [] buffer;
	private byte [] digest;

	public Md5Digest () {
		if ( words == null) { words = new int[16]; }
		buffer = new byte[64];
		digest = new byte[16];
		reset ();
	}

	@Override
	public AbstractHashFunction copy () { return new Md5Digest (); }

	@Override
	public synchronized void update(byte a[]) {
		update (a, 0, a.length);
	}

	public synchronized void update (byte[] input, int offset, int length) {
		for (int i = 0; i < length; i++) {
			updateByte (input[i + offset]);
		}
	}

	@Override
	public byte[] digestBytes () {
		finish ();
		return digest;
	}

	private final int choose (int x, int y, int z) {
		// For each bit, where x is 1 the result takes y's bit, and where x is 0 it takes z's bit.
		return x & y | ~x & z;
	}

	private final int chooseByZ (int x, int y, int z) {
		// For each bit, z chooses: a 1 bit takes x and a 0 bit takes y.
		return x & z | y & ~z;
	}

	private final int parity (int x, int y, int z) {
		return x ^ y ^ z;
	}

	private final int complementXor (int x, int y, int z) {
		return y ^ ( x | ~z );
	}

	private final int rotateLeft (int x, int n) {
		// A 32-bit rotation; the shifts used here are from 4 to 23, so neither shift reaches 32.
		return (x << n) | (x >>> (32 - n));
	}

	private final int roundF (int a, int b, int c, int d, int x, int s, int t) {
		// Each step adds the mixing function, the message word and the step constant to a, rotates
		// the sum, then adds b. Overflow wraps modulo 2^32, as the algorithm requires.
		return rotateLeft (a + choose (b, c, d) + x + t, s) + b;
	}

	private final int roundG (int a, int b, int c, int d, int x, int s, int t) {
		return rotateLeft (a + chooseByZ (b, c, d) + x + t, s) + b;
	}

	private final int roundH (int a, int b, int c, int d, int x, int s, int t) {
		return rotateLeft (a + parity (b, c, d) + x + t, s) + b;
	}

	private final int roundI (int a, int b, int c, int d, int x, int s, int t) {
		return rotateLeft (a + complementXor (b, c, d) + x + t, s) + b;
	}

	private final void transformBlock (byte[] input, int inPos)
	{
		int a, b, c, d;
		int[] w = words;
		a = state[0];
		b = state[1];
		c = state[2];
		d = state[3];

		// little-endian words of the 64 byte block
		for (int i = 0; i < 16; i++) {
			// Builds each word little-endian: the bytes 01 02 03 04 become 0x04030201.
			w[i] = input[(i << 2) + inPos] & 0xff;
			for (int j = 1; j < 4; j++) {
				w[i] += (input[(i << 2) + j + inPos] & 0xff) << (j << 3) ;
			}
		}
		// Sixty-four steps in four groups of sixteen. Each step rotates which variable it writes,
		// in the order a, d, c, b, and each group uses its own mixing function, word order and
		// shift amounts.
		a = roundF (a, b, c, d, w[0], 7, 0xd76aa478);
		d = roundF (d, a, b, c, w[1], 12, 0xe8c7b756);
		c = roundF (c, d, a, b, w[2], 17, 0x242070db);
		b = roundF (b, c, d, a, w[3], 22, 0xc1bdceee);

		a = roundF (a, b, c, d, w[4], 7, 0xf57c0faf);
		d = roundF (d, a, b, c, w[5], 12, 0x4787c62a);
		c = roundF (c, d, a, b, w[6], 17, 0xa8304613);
		b = roundF (b, c, d, a, w[7], 22, 0xfd469501);

		a = roundF (a, b, c, d, w[8], 7, 0x698098d8);
		d = roundF (d, a, b, c, w[9], 12, 0x8b44f7af);
		c = roundF (c, d, a, b, w[10], 17, 0xffff5bb1);
		b = roundF (b, c, d, a, w[11], 22, 0x895cd7be);

		a = roundF (a, b, c, d, w[12], 7, 0x6b901122);
		d = roundF (d, a, b, c, w[13], 12, 0xfd987193);
		c = roundF (c, d, a, b, w[14], 17, 0xa679438e);
		b = roundF (b, c, d, a, w[15], 22, 0x49b40821);

		a = roundG (a, b, c, d, w[1], 5, 0xf61e2562);
		d = roundG (d, a, b, c, w[6], 9, 0xc040b340);
		c = roundG (c, d, a, b, w[11], 14, 0x265e5a51);
		b = roundG (b, c, d, a, w[0], 20, 0xe9b6c7aa);

		a = roundG (a, b, c, d, w[5], 5, 0xd62f105d);
		d = roundG (d, a, b, c, w[10], 9, 0x02441453);
		c = roundG (c, d, a, b, w[15], 14, 0xd8a1e681);
		b = roundG (b, c, d, a, w[4], 20, 0xe7d3fbc8);

		a = roundG (a, b, c, d, w[9], 5, 0x21e1cde6);
		d = roundG (d, a, b, c, w[14], 9, 0xc33707d6);
		c = roundG (c, d, a, b, w[3], 14, 0xf4d50d87);
		b = roundG (b, c, d, a, w[8], 20, 0x455a14ed);

		a = roundG (a, b, c, d, w[13], 5, 0xa9e3e905);
		d = roundG (d, a, b, c, w[2], 9, 0xfcefa3f8);
		c = roundG (c, d, a, b, w[7], 14, 0x676f02d9);
		b = roundG (b, c, d, a, w[12], 20, 0x8d2a4c8a);

		a = roundH (a, b, c, d, w[5], 4, 0xfffa3942);
		d = roundH (d, a, b, c, w[8], 11, 0x8771f681);
		c = roundH (c, d, a, b, w[11], 16, 0x6d9d6122);
		b = roundH (b, c, d, a, w[14], 23, 0xfde5380c);

		a = roundH (a, b, c, d, w[1], 4, 0xa4beea44);
		d = roundH (d, a, b, c, w[4], 11, 0x4bdecfa9);
		c = roundH (c, d, a, b, w[7], 16, 0xf6bb4b60);
		b = roundH (b, c, d, a, w[10], 23, 0xbebfbc70);

		a = roundH (a, b, c, d, w[13], 4, 0x289b7ec6);
		d = roundH (d, a, b, c, w[0], 11, 0xeaa127fa);
		c = roundH (c, d, a, b, w[3], 16, 0xd4ef3085);
		b = roundH (b, c, d, a, w[6], 23, 0x04881d05);

		a = roundH (a, b, c, d, w[9], 4, 0xd9d4d039);
		d = roundH (d, a, b, c, w[12], 11, 0xe6db99e5);
		c = roundH (c, d, a, b, w[15], 16, 0x1fa27cf8);
		b = roundH (b, c, d, a, w[2], 23, 0xc4ac5665);

		a = roundI (a, b, c, d, w[0], 6, 0xf4292244);
		d = roundI (d, a, b, c, w[7], 10, 0x432aff97);
		c = roundI (c, d, a, b, w[14], 15, 0xab9423a7);
		b = roundI (b, c, d, a, w[5], 21, 0xfc93a039);

		a = roundI (a, b, c, d, w[12], 6, 0x655b59c3);
		d = roundI (d, a, b, c, w[3], 10, 0x8f0ccc92);
		c = roundI (c, d, a, b, w[10], 15, 0xffeff47d);
		b = roundI (b, c, d, a, w[1], 21, 0x85845dd1);

		a = roundI (a, b, c, d, w[8], 6, 0x6fa87e4f);
		d = roundI (d, a, b, c, w[15], 10, 0xfe2ce6e0);
		c = roundI (c, d, a, b, w[6], 15, 0xa3014314);
		b = roundI (b, c, d, a, w[13], 21, 0x4e0811a1);

		a = roundI (a, b, c, d, w[4], 6, 0xf7537e82);
		d = roundI (d, a, b, c, w[11], 10, 0xbd3af235);
		c = roundI (c, d, a, b, w[2], 15, 0x2ad7d2bb);
		b = roundI (b, c, d, a, w[9], 21, 0xeb86d391);

		// The block's result is added to the previous state instead of replacing it.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	@Override
	public void reset ()
	{
		digest = new byte[16];
		bitCount = 0;
		/* initial values  -- 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 */
		state[0] = -((int) (0xFFFFFFFF - 0x67452301) + 1);
		state[1] = -((int) (0xFFFFFFFF - 0xEFCDAB89) + 1);
		state[2] = -((int) (0xFFFFFFFF - 0x98BADCFE) + 1);
		state[3] = 0x10325476;
		for (int i = 0; i < digest.length; i++)
		digest[i] = 0;
	}

	public synchronized void updateByte(byte b) {
		// The next position in the block buffer: after 130 bytes, bitCount is 1040 and pos is 2.
		int pos = (int) (bitCount >>> 3 & 63);
		bitCount += 8;
		buffer[pos] = b;
		// Position 63 holds the block's last byte, so the full buffer is hashed and the next byte
		// starts again at 0.
		if (pos >= 63) {
			transformBlock(buffer, 0);
		}
	}

	private final void finish() {
		byte last[] = new byte[8];
		for (int i = 0; i < 8; i++) {
			// The message length is read before padding, because the update calls below increase
			// bitCount.
			last[i] = (byte) (bitCount >>> (i << 3) & 0xffL);
		}
		int pos = (int) (bitCount >> 3) & 63;
		// The padding ends at position 56 modulo 64, which leaves room for the 8 length bytes. A
		// 3-byte message gets 53 pad bytes, giving 64 bytes in all; with pos 60 it gets 60 pad
		// bytes, giving 128.
		byte b[] = new byte[pos < 56 ? 56 - pos : 120 - pos];
		// The first pad byte is 0x80, a single set bit; the rest stay zero.
		b[0] = -128;
		update(b);
		update(last);
		for (int i = 0; i < 4; i++) {
			for (int i1 = 0; i1 < 4; i1++) {
				// Each state word is written low byte first, which gives the 16 digest bytes.
				digest[(i << 2) + i1] = (byte) (state[i] >>> (i1 << 3) & 0xff);
			}
		}
	}



	@Override
	public AlgorithmId getHashOid () { return new AlgorithmId (AlgorithmId.ID_MD5); }

	@Override
	public AlgorithmId getSignatureOid () { return new AlgorithmId (AlgorithmId.MD5_WITH_RSA); }

	/**
	 * MD5 has no EC or DSA key identifier, so this call always throws.
	 */
	@Override
	public AlgorithmId getKeyOid () { throw new IllegalStateException ("MD5 cannot be combined with EC/DSA"); }

	@Override
	public String getName () { return "MD5"; }

	@Override
	public int getDigestLength () { return 16; }

	@Override
	public Date getTimestamp () { return new GregorianCalendar (1700, 0, 1).getTime (); }
}
