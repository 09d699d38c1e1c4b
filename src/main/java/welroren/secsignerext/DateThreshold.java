/*
 * Holds a minimum key length and hash length together with a date; compareTo orders instances by
 * the date alone, ignoring both lengths.
 */
package welroren.secsignerext;

import java.util.Date;

class DateThreshold implements Comparable<DateThreshold> {
  private int minKeyLength, minHashLength;
  private Date date;
  
  
  public int compareTo(DateThreshold lhs) {
    return date.compareTo(lhs.date);
  }


  public int getMinKeyLength() {
    return minKeyLength;
  }


  public int getMinHashLength() {
    return minHashLength;
  }


  public Date getDate() {
    return date;
  }

}
