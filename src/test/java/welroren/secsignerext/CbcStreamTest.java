/*
 * Encrypts and decrypts through CbcEncryptStream and CbcDecryptStream with a BlockCipher that runs
 * one JDK AES block, so chaining and padding come from the streams under test. The simple padding
 * is compared byte for byte with the JDK's AES/CBC/PKCS5Padding, and the ISO padding is checked by
 * a round trip. A wrong IV length and a truncated ciphertext must be refused.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * CbcEncryptStream and CbcDecryptStream with AES as the block cipher.
 */
class CbcStreamTest {

	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");

	private static final byte[] IV = "0123456789abcdef".getBytes();

	/** AES of one block by the JDK. */
	private static final BlockCipher AES = new BlockCipher() {
		public int getBlockSize() {
			return 16;
		}

		public byte[] encrypt(byte[] data) {
			return aes(Cipher.ENCRYPT_MODE, data);
		}

		public byte[] decrypt(byte[] data) {
			return aes(Cipher.DECRYPT_MODE, data);
		}

		private byte[] aes(int mode, byte[] data) {
			try {
				// ECB without padding on one 16-byte block is plain AES, which leaves CBC to the
				// stream.
				Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
				c.init(mode, KEY);
				return c.doFinal(data);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	};

	private static byte[] encrypt(byte[] plain, boolean isoPadding) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CbcEncryptStream enc = new CbcEncryptStream(out, AES, IV, true, isoPadding);
		// The first byte goes through write(int) and the rest through write(byte[], int, int), so
		// both paths are used; plain must not be empty.
		enc.write(plain[0]);
		enc.write(plain, 1, plain.length - 1);
		// Padding can only be added once the end is known, so the final block is written at close.
		enc.close();
		return out.toByteArray();
	}

	private static byte[] decrypt(byte[] cipher, boolean isoPadding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CbcDecryptStream dec = new CbcDecryptStream(out, AES, true, isoPadding);
		dec.write(cipher, 0, cipher.length);
		// The last block can only be unpadded at close, when it is known to be the last.
		dec.close();
		return out.toByteArray();
	}

	@Test
	void simplePaddingIsThatOfPkcs5AndDecrypts() throws Exception {
		byte[] plain = "twenty bytes of text".getBytes();
		byte[] cipher = encrypt(plain, false);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(IV));
		// The stream's output is the IV followed by the ciphertext: 16 bytes of IV plus 20 bytes
		// padded to 32, 48 in all.
		byte[] expected = new byte[48];
		System.arraycopy(IV, 0, expected, 0, 16);
		System.arraycopy(jdk.doFinal(plain), 0, expected, 16, 32);
		assertArrayEquals(expected, cipher);
		assertArrayEquals(plain, decrypt(cipher, false));
	}

	@Test
	void isoPaddingOfFullBlockDecrypts() throws Exception {
		byte[] plain = "thirty-two bytes, two AES blocks".getBytes();
		byte[] cipher = encrypt(plain, true);
		assertArrayEquals(plain, decrypt(cipher, true));
	}

	@Test
	void rejectsWrongIvAndPartialBlock() throws Exception {
		// An 8-byte IV does not match the 16-byte block size.
		assertThrows(CipherParameterException.class, () -> new CbcEncryptStream(new ByteArrayOutputStream(), AES, new byte[8], true, false));
		byte[] cipher = encrypt("text".getBytes(), false);
		// Four bytes of text give 16 bytes of IV and 16 of ciphertext; copyOf to 40 appends 8 zero
		// bytes, which leaves a partial block.
		assertThrows(IOException.class, () -> decrypt(java.util.Arrays.copyOf(cipher, 40), false));
	}
}
