// Stand-in for the Ixsadex Fusion platform (Anda crawler): the fetcher contract.
package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;

public interface Fetcher {
  void init(CrawlConfig.View config) throws ComponentInitException;

  Content fetch(String id, long lastFetchTime, String signature) throws Exception;

  /** True when the host should skip this id. */
  boolean filter(String path);

  void shutdown();
}
