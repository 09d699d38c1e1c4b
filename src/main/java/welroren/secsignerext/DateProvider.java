package welroren.secsignerext;

import java.util.Date;

/**
 * Defines a range of dates for an appropriate key length.
 */
public abstract class DateProvider {

  /**
   * Determines an appropriate date for the given key and hash lengths.
   * @param keyLen Length of the key in bits
   * @param hashLen Length of the hash in bits
   * @return Date for default life span
   */
  public abstract Date estimateDate(int keyLen, int hashLen);
  
}
