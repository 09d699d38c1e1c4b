package welroren.secsignerext;

import java.io.PipedInputStream;

/** Creates PipedInputStream instances of the Java Runtime.
 */

public class PipedStreams {
  public static final PipedInputStream createPipe(int nSize) {
  	return new PipedInputStream(nSize);
  }
}
