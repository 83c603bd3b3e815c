// Stand-in for the Ixsadex Fusion platform (Anda crawler).
package crawler.common.filesystem;

public class FSUtils {
  private FSUtils() {
  }

  public static void checkOpen(FS fs, boolean expectOpen) throws FSException {
    if (fs.isOpen() != expectOpen) {
      throw new FSException("File system " + fs.getScheme() + " is " + (expectOpen ? "not open" : "already open"));
    }
  }
}
