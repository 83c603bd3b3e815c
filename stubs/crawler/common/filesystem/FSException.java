// Stand-in for the Ixsadex Fusion platform (Anda crawler).
package crawler.common.filesystem;

import java.io.IOException;

public class FSException extends IOException {
  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
