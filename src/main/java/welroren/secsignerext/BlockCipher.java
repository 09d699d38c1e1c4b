package welroren.secsignerext;

/**
 * This abstract class serves as interface for all block cipher implementations.
 */

public abstract class BlockCipher {
  
  /**
   * Returns the block size in bytes
   * @return Block size in bytes
   */
  public abstract int getBlockSize();

  /**
   * Encrypts the given data block and returns a new ciphertext block.
   * @param data The input data block
   * @return The ciphertext block of the same size
   * @pre data.len == blockSize
   */
  public abstract byte[] encrypt(byte[] data);
  
  /**
   * Decrypts the given ciphertext data block and returns a new plaintext block.
   * @param data The cipher text block
   * @return The decrypted plain block of the same size
   * @pre data.len == blockSize
   */
  public abstract byte[] decrypt(byte[] data);

}
