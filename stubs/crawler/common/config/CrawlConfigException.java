// Stand-in for the Ixsadex Fusion platform (Anda crawler): a data-source setting that the component refuses.
package crawler.common.config;

public class CrawlConfigException extends Exception {
  public CrawlConfigException(String field, String message) {
    super(message);
  }
}
