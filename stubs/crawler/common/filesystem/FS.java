// Stand-in for the Ixsadex Fusion platform (Anda crawler): the file-system plug-in contract.
package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Map;

/**
 * Declares a file-system plug-in's calls, from init and open through path queries and reads to
 * close; Metadata drops its type argument.
 */
public interface FS {
  void init(CrawlConfig.View<FS> config) throws ComponentInitException;

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;

  void open() throws FSException;

  boolean isOpen();

  String getFileSeparator();

  String getScheme();

  String getAbsolutePath(String filePath) throws FSException;

  boolean exists(String filePath) throws FSException;

  String getName(String filePath) throws FSException;

  String getParent(String filePath) throws FSException;

  long getLastModified(String filePath) throws FSException;

  int getLength(String filePath) throws FSException;

  boolean isDirectory(String directoryPath) throws FSException;

  String[] getDirectoryListing(String directoryPath) throws FSException;

  Map<String, Metadata> getMetadata(String path) throws FSException;

  byte[] read(String path) throws FSException;

  void read(String path, byte[] bytes) throws FSException;

  void close() throws FSException;

  void shutdown();

  class Metadata {
    private final Object value;

    public Metadata(Object value, Class type) {
      this.value = value;
    }

    public Object getValue() {
      return value;
    }
  }
}
