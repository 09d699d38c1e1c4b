package welroren.secsignerext;

/**
 * A filtering output stream for CBC encrypting data.
 */
public class CbcEncryptStream extends java.io.OutputStream {

	private int blockSize;  // block size in bytes
	private byte[] block; // the original data
	private byte[] chainBlock; // either the IV or prev. cipher output
	private int blockPos = 0;  // valid content in input buffer
	private java.io.OutputStream out;  // the real output stream
	private BlockCipher cipher;
	private boolean ivWritten = false;
	private boolean isoPadding;
 	private byte[] randomPadding;
  private int padLength;

  /**
   * Wraps the given output stream for encrypting blocks of data. When
   * closed, padding bytes are appended to the final ciphertext data.
   * 
   * @param out
   *          The underlying ciphertext stream
   * @param cipher
   *          The (already initialized) block cipher
   * @param iv
   *          The initialization vector
   * @param prependIV
   *          The flag signalling whether the IV should be written as first
   *          block of the output
   * @param isoPadding
   *          If true, then ISO padding is used, otherwise simple padding (pad
   *          char = number of pad bytes)
   * @throws CipherParameterException 
   */
  public CbcEncryptStream(java.io.OutputStream out, BlockCipher cipher, byte[] iv,
      boolean prependIV, boolean isoPadding) throws CipherParameterException {
    this(out, cipher, iv, prependIV, isoPadding, (byte[])null);
  }

	protected CbcEncryptStream(java.io.OutputStream out, BlockCipher cipher, byte[] iv,
      boolean prependIV, boolean isoPadding, byte[] randomPadding)
      throws CipherParameterException {
		this.out = out;
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.isoPadding = isoPadding;
		block = new byte[blockSize];
		if (iv.length != blockSize) {
		  throw new CipherParameterException("Wrong init vector len: " + iv.length +
		      ". Use " + blockSize + ".");
		}
		this.chainBlock = iv;
		// When the IV is not to be prepended, it counts as already written, so only the ciphertext
		// blocks reach out.
		ivWritten = !prependIV; // don't write if we should prepend
		// Random padding must cover a whole block, the most that close() can need.
		if (null != randomPadding && randomPadding.length < blockSize) {
      throw new CipherParameterException("Not enough random padding bytes given: " +
          randomPadding.length + ". Need " + blockSize + ".");
		}
		this.randomPadding = randomPadding;
	}



	/* Writes a single byte and encrypts the block once it is full. */
	@Override
	public void write(int b) throws java.io.IOException {
		// The IV goes out lazily before the first data byte, or in close() when nothing was
		// written.
		if (!ivWritten) {  // write cipher IV
			ivWritten = true;
			out.write(chainBlock);
		}
		block[blockPos] = (byte)(b & 0xff);
		++blockPos;
		// encrypt block
		if (blockPos >= blockSize) {
			// The ciphertext becomes the chain value that the next block is XORed with.
			chainBlock = encryptBlock(block);
			out.write(chainBlock);
			blockPos = 0;
		}
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws java.io.IOException {
		if (!ivWritten) {  // write cipher IV
			ivWritten = true;
			out.write(chainBlock);
		}
		int remain = len;
		int write;
		while (remain > 0) {
			write = Math.min(remain, blockSize-blockPos);
			System.arraycopy(b, off, block, blockPos, write);
			off += write;
			blockPos += write;
			remain -= write;
			if (blockPos >= blockSize) {
				chainBlock = encryptBlock(block);
				out.write(chainBlock);
				blockPos = 0;
			}
		}
	}

	/**
	 * Adds padding bytes to the end of the data and encrypts the final block
	 * of data.
	 */
	@Override
	public void close() throws java.io.IOException {
		if (!ivWritten) {  // write cipher IV
			ivWritten = true;
			out.write(chainBlock);
		}
		if (isoPadding) {  // write ISO padding
			// blockPos is always below blockSize here, since full blocks are encrypted as soon as
			// they fill, so the 0x80 marker always fits. With nothing held, a whole block of
			// padding is added.
			block[blockPos] = (byte)0x80;
			++blockPos;
			while (blockPos < blockSize) {
				block[blockPos] = (byte)0;
				++blockPos;
			}
		} else { // write simple padding with n bytes with value n
		  // Example: a 16-byte block with 5 bytes held gives 11 pad bytes of value 11. With no
		  // bytes held, 16 bytes of value 16 are added. A byte can count at most 255.
		  padLength = blockSize-blockPos; // pad character & # of pad bytes
		  if (padLength > 255) {
		    throw new RuntimeException("This padding method works only up to 255 padding bytes");
		  }
		  if (null != randomPadding) {
        // Only the first blockSize-blockPos random bytes are used. The last byte then does not
        // hold the pad count.
        System.arraycopy(randomPadding, 0, block, blockPos, blockSize-blockPos);
		  } else {
        while (blockPos < blockSize) {
          block[blockPos] = (byte)padLength;
          ++blockPos;
        }
		  }
		}
		// encrypt last block
		out.write(encryptBlock(block));
	}


	// XORs the block with the chain block and encrypts the result. This method
	//	does not modify the buffers.
	private final byte[] encryptBlock(byte[] plainBlock) {
		// A new array is built, so neither block nor chainBlock is altered by the XOR.
		byte[] plainInput = new byte[blockSize];
		for (int i=0; i<blockSize; ++i) {
			plainInput[i] = (byte)(chainBlock[i] ^ plainBlock[i]);
		}
		return cipher.encrypt(plainInput);
	}

}
