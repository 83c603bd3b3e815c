// Stand-in for the Ixsadex Fusion platform (Anda crawler).
package crawler.common.filesystem;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamableFS extends FS {
  InputStream getInputStream(String filePath) throws FSException;

  OutputStream getOutputStream(String filePath) throws FSException;
}
