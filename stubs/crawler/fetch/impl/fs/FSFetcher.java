// Stand-in for the Ixsadex Fusion platform (Anda crawler): the fetcher over a file-system plug-in.
package crawler.fetch.impl.fs;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.StreamableFS;
import crawler.fetch.Fetcher;

import java.io.InputStream;

/**
 * Turns a directory into a status item linking its children and a file into bytes plus metadata;
 * filter skips nothing.
 */
public class FSFetcher implements Fetcher {
  protected FS fs;

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    fs = config.getFullConfig().getFS();
  }

  @Override
  public Content fetch(String id, long lastFetchTime, String signature) throws Exception {
    String path = fs.getAbsolutePath(id);
    if (fs.isDirectory(path)) {
      Content directory = new Content(path, lastFetchTime, "Directory");
      for (String child : fs.getDirectoryListing(path)) {
        directory.addLink(child);
      }
      return directory;
    }
    try (InputStream in = ((StreamableFS) fs).getInputStream(path)) {
      Content file = new Content(path, fs.getLastModified(path), in.readAllBytes());
      file.setMetadata(fs.getMetadata(path));
      return file;
    }
  }

  @Override
  public boolean filter(String path) {
    return false;
  }

  @Override
  public void shutdown() {
  }
}
