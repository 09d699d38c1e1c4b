package welroren.secsignerext;

import java.io.IOException;

/**
 * A filtering output stream for decrypting CBC data.
 */
public class CbcDecryptStream extends java.io.OutputStream {

	/**
	 * Holds ciphertext until a whole block is present. Between calls, a full block stays here
	 * until more input or close() arrives.
	 */
	private int blockSize;  // block size in bytes
	private byte[] outBlock;  // output block
	private byte[] cipherBlock;  // current ciphertext block
	private byte[] prevCipher;  // ciphertext block before that
	private int bufPos = 0;  // valid content in input buffer
	private java.io.OutputStream out;  // the real output stream
	private BlockCipher cipher;
	private boolean ivReceived = false;
	private Accumulator accumulator;  // optional accumulator of the plain data
	private boolean isoPadding;  // the padding type (false is default)
	private int fixedPadLength;  // only relevant when using default padding
	
	/**
	 * Creates a CBC decrypting filter output stream. When closed, the padding
	 * bytes are not written to the final stream.
	 * @param out  The stream to use for writing the decrypted data
	 * @param cipher  The (already initialized) block cipher
	 * @param accum If true, the decrypted data is also passed to an accumulator.
	 * @param isoPadding  If true, then ISO padding is assumed, otherwise
	 *                    simple padding (pad char = number of pad bytes).
	 */
	public CbcDecryptStream(java.io.OutputStream out, BlockCipher cipher, boolean accum, boolean isoPadding) {
		// -1 means the pad count is read from the last decrypted byte rather than fixed in
		// advance.
		this(out, cipher, accum, isoPadding, -1);
	}
	
	protected CbcDecryptStream(java.io.OutputStream out, BlockCipher cipher, boolean accum, boolean isoPadding, int fixedPadLength) {
		this.out = out;
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.isoPadding = isoPadding;
		this.fixedPadLength = fixedPadLength;
		outBlock = new byte[blockSize];
		cipherBlock = new byte[blockSize];
		prevCipher = new byte[blockSize];
		bufPos = 0;
		// optionally store a copy of the plain data for calculating a hash value
		if (accum) {
		  accumulator = new Accumulator();
		}
	}


	/**
	 * Writes a single byte to the stream.
	 */
	@Override
	public void write(int b) throws java.io.IOException {
		// Flushing before storing, not after, keeps a full block buffered until another byte
		// arrives, so the final block is still held when close() strips its padding.
		flush();
		cipherBlock[bufPos] = (byte)(b & 0xff);
		++bufPos;
	}


	/**
	 * Writes len bytes from the specified byte array starting at offset
	 * off to this output stream.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws java.io.IOException {
		int remain = len;
		int write;
		while (remain > 0) {
			// Same order as in write(int): a block that this call fills is decrypted only once
			// more data or close() follows.
			flush();
			write = Math.min(remain, blockSize-bufPos);
			System.arraycopy(b, off, cipherBlock, bufPos, write);
			off += write;
			bufPos += write;
			remain -= write;
		}
	}

  // helper method to process and write the last bytes
  private final void finish(boolean removePadding) throws java.io.IOException  {
    // Only whole blocks can be decrypted, so any partial tail left at close is an error.
    if (bufPos != blockSize) {
      throw new IOException("CBCDecrytOutputStream can only be closed "+
        "after a multiple of blockSize has been written.");
    }
    outBlock = decryptBlock(cipherBlock);
    int len = blockSize;
    if (removePadding) {
      if (isoPadding) { // ISO padding
        for (int p=blockSize-1; p>=0; --p) {
          // -128 is 0x80 as a signed byte, the marker that starts ISO padding. Scanning from the
          // end, only zero bytes may come after it.
          if (outBlock[p] == -128) { // first byte of padding
            len = p;
            break;
          }
          if (outBlock[p] != 0) { 
            throw new IOException("Illegal byte in ISO padding = "+outBlock[p]+
                ". Incorrect key/password?");
          }
        }
      } else { // simple padding
        // Example: with a 16-byte block and last byte 0x04, padLen is 4 and 12 bytes are written.
        // The & 0xFF keeps counts above 127 positive.
        int padLen = (fixedPadLength >= 0) ? fixedPadLength : outBlock[blockSize-1] & 0xFF;
        if (padLen > blockSize) { // must not be bigger than a block
          throw new IOException("Illegal CBC pad count = "+padLen+
              ". Incorrect key/password?");
        }
        len -= padLen;
      }
    }
    // write data without padding
    out.write(outBlock, 0, len);
    if (accumulator != null) {
      accumulator.update(outBlock, 0, len);
    }
  }
   
  /**
   * Processes remaining buffered data and closes the output stream. In
   * particular, the padding bytes are stripped off before the data is written
   * to the output stream given in the constructor.
   * @throws java.io.IOException 
   * @see java.io.OutputStream#close()
   */
  @Override
  public void close() throws java.io.IOException {
	finish(true);
  }


	// Decrypts the cipher block and remembers it as the chain block for the
	//  next one.
	private final byte[] decryptBlock(byte[] cipherBlock) {
		byte[] plainBlock = new byte[blockSize];
		byte[] intermediate = cipher.decrypt(cipherBlock);
		for (int i=0; i<blockSize; ++i) {
			plainBlock[i] = (byte)(intermediate[i] ^ prevCipher[i]);
		}
		// remember cipher block
		System.arraycopy(cipherBlock, 0, prevCipher, 0, blockSize);
		return plainBlock;
	}


	/* Called whenever the buffer was written to. */
	@Override
	public void flush() throws java.io.IOException  {
		if (bufPos >= blockSize) {  // buffer full
			// The first full block is not output. It only seeds the chain as the IV.
			if (!ivReceived) {  // the first block is the IV
				System.arraycopy(cipherBlock, 0, prevCipher, 0, blockSize);
				ivReceived = true;
			} else {
				outBlock = decryptBlock(cipherBlock);
				out.write(outBlock);
				if (accumulator != null) {  // store also the plain content
					accumulator.update(outBlock);
				}
			}
			bufPos = 0;
		}
	}

}
