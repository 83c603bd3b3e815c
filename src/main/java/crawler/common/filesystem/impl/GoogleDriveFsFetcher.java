package crawler.common.filesystem.impl;

import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.IgniteComponent;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.JobStatus;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.signature.GoogleDriveSignature;
import crawler.common.filesystem.util.GoogleDriveConstants;
import crawler.common.filesystem.util.GoogleDriveContext;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.fs.FSFetcher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicLong;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry to fetch Google Drive content.
 * <br>Algorithm:
 * <ul>
 * <li>Initiate the crawler by calling the {@link GoogleDriveFsFetcher#fetch(String, long, String)} method.</li>
 * <li>If crawling is finished, a new checkpoint with the 'recrawl' state is persisted.</li>
 * <li>The signature of each fetched item tells which task to perform.
 * <br>a. For any known state that informs the type of the next processing ('recrawl', 'change', 'delete', etc), proceed accordingly.
 * <br>b. For the 'root' state, proceed with the previous 'recrawl' state (if any checkpoint exists). The
 * {@link GoogleDriveFsFetcher#filter(String)} method discards the paths that were already visited.
 * </li>
 * </ul>
 * The init method does the following steps:
 * <ul>
 * <li>
 * Initialize the incremental crawling request state;
 * </li>
 * <li>
 * Initialize the list of visited inputs;
 * </li>
 * <li>
 * Increment the counter of executing nodes;
 * </li>
 * </ul>
 * Once all nodes are finished, the shutdown() method will clear the list of visited inputs.
 */
public class GoogleDriveFsFetcher extends FSFetcher implements Fetcher {
  public static final Logger LOG = LoggerFactory.getLogger(GoogleDriveFsFetcher.class);

  private GoogleDriveDelegate delegate;
  private GoogleDriveContext context;
  private Ignite ignite;
  private IgniteCache<String, Boolean> visitedInputs;
  private IgniteAtomicLong jobCounter;
  private String dsId;
  private AtomicBoolean incrementalCrawling;
  private Checkpoint checkpoint;
  private CrawlConfig config;

  /**
   * fs must be a GoogleDriveFS, or the cast below throws ClassCastException.
   */
  public void init(CrawlConfig.View config) throws ComponentInitException {
    super.init(config);

    this.config = config.getFullConfig();
    delegate = ((GoogleDriveFS) fs).getDelegate();
    context = delegate.getContext();
    dsId = config.getID();
    incrementalCrawling = new AtomicBoolean(true);
    checkpoint = this.config.getCheckpoint();
    ignite = this.config.getInjector().getInstance(IgniteComponent.class).get();

    // One of clientID or serviceAccountId must be set, or userEntity.hashCode() throws
    // NullPointerException.
    String userEntity = (String) config.getMap("fs").get("clientID");

    // Fall back to the service account id when no client ID is configured.
    if (StringUtils.isEmpty(userEntity)) {
      userEntity = (String) config.getMap("fs").get("serviceAccountId");
    }

    // The connector job is read from the first emitter config key only.
    ConnectorJob connectorJob = (ConnectorJob) this.config.get(this.config.getEmitterConfigKeys().get(0), "connector_job");
    // Nodes with the same collection and user entity share Ignite state, e.g. collection "docs"
    // with hash 12345 gives "connectors.googledrive.docs.12345.node-count".
    String baseName = String.format("connectors.googledrive.%s.%s", connectorJob.getDataSource().getString("collection"),
        userEntity.hashCode());
    // Cluster-wide count of nodes running this crawl, created at 0 if absent; shutdown() uses it
    // to find the last node.
    jobCounter = ignite.atomicLong(baseName + ".node-count", 0, true);
    jobCounter.incrementAndGet();
    visitedInputs = ignite.getOrCreateCache(baseName + ".visited-inputs");
  }

  public void shutdown() {
    // Only a finished crawl stores a 'recrawl' signature, so the next run's 'root' item switches
    // to incremental crawling.
    if (config.getCrawlState().equals(JobStatus.State.FINISHED)) {
      Map<String, Object> checkpointParams = new HashMap<String, Object>() {{
        put(GoogleDriveConstants.CONTENT_SIGNATURE, delegate.buildSignature(GoogleDriveConstants.RE_CRAWL));
      }};

      if (context.diagnosticMode)
        LOG.info("Saving new checkpoint: {}", checkpointParams);

      config.setCheckpointParams(checkpointParams);
    }

    // The last node to shut down destroys the shared visited cache and the counter; earlier nodes
    // leave them for the rest.
    if (jobCounter.decrementAndGet() == 0) {
      visitedInputs.destroy();
      jobCounter.close();
    }

    super.shutdown();
  }

  public Content fetch(String origID, long lastFetchTime, String signature) throws Exception {
    if (context.diagnosticMode) LOG.info("fetch: {}, signature: {}", origID, signature);

    /**
     * We use {@link GoogleDriveSignature} to differentiate accordingly the task to be performed by the crawler.
     * For instance, we want to perform incremental crawling or fetch the next page token.
     */
    GoogleDriveSignature googleDriveSignature = delegate.getSignature(signature);
    // A null signature marks an ordinary item, which goes to fetchCrawl().
    if (googleDriveSignature != null) {

      /**
       * For the 'root' state only, we use the signature of the previous saved state and keep processing
       * using the last 'recrawl' state (if any checkpoint exists)
       */
      if (googleDriveSignature.task.equals(GoogleDriveConstants.ROOT) && checkpoint != null) {
        if (context.diagnosticMode) LOG.info("Getting last checkpoint: {}", checkpoint);

        googleDriveSignature = delegate.getSignature((String) checkpoint.getParams().get(GoogleDriveConstants.CONTENT_SIGNATURE));
      }

      // No default branch: an unknown task falls through to fetchCrawl().
      switch (googleDriveSignature.task) {
        case GoogleDriveConstants.RE_CRAWL:
          // The flag is per fetcher instance, so only the first 'recrawl' item on this node runs
          // incremental crawling; later ones return root-signed content.
          if (incrementalCrawling.get()) {
            incrementalCrawling.set(false);
            return fetchIncrementalCrawling(origID, lastFetchTime);
          }
          return new Content(origID, lastFetchTime, delegate.buildSignature(GoogleDriveConstants.ROOT),
              "Incremental crawling already performed");
        case GoogleDriveConstants.DELETE:
          // Delete marker: no bytes, time 0, and the deletion matches on the Drive id field.
          Content deleteContent = new Content(origID, 0, (byte[]) null);
          deleteContent.setDeleteByField(GoogleDriveConstants.GOOGLE_DRIVE_FIELD_ID);
          return deleteContent;
        case GoogleDriveConstants.PAGINATION:
          Content paginationContent = new Content(origID, lastFetchTime, "Pagination");
          // The raw signature string is passed, not the parsed one.
          delegate.doResolvePagination(paginationContent, signature);
          return paginationContent;
        case GoogleDriveConstants.CHANGE:
          Content changeContent = new Content(origID, lastFetchTime, "Change");
          delegate.doGetChange(changeContent, signature);
          return changeContent;
        case GoogleDriveConstants.GET_PAGE_TOKEN:
          // The page token is resolved as a side effect; the returned content carries no data.
          delegate.resolvePageToken(dsId, signature);
          return new Content(origID, lastFetchTime, "Get page token");
      }
    }

    return fetchCrawl(origID, lastFetchTime, signature);
  }

  private Content fetchCrawl(String origID, long lastFetchTime, String signature) throws Exception {
    // Order matters: user ids first, then service account start links other than ROOT, then other
    // start links, then a plain fetch.
    if (delegate.isUser(origID)) return fetchUserCrawl(origID, lastFetchTime, signature);

    if (delegate.hasServiceAccount() && context.startLinks.contains(origID) && !origID.equals(GoogleDriveConstants.ROOT)) {
      return fetchDirectoryCrawl(origID, lastFetchTime, signature);
    }

    if (context.startLinks.contains(origID)) return fetchRootCrawl(origID, lastFetchTime, signature);

    return super.fetch(origID, lastFetchTime, signature);
  }

  private Content fetchDirectoryCrawl(String origID, long lastFetchTime, String signature) throws Exception {
    Content content = super.fetch(origID, lastFetchTime, signature);
    content.setSignature(delegate.buildSignature(GoogleDriveConstants.ROOT));
    String user = delegate.idToOwner(content.getID());
    // A random key keeps each page token link distinct in the link map.
    content.addLinkMap(UUIDUtils.randomId(), delegate.buildUserAccountSignature(GoogleDriveConstants.GET_PAGE_TOKEN, user));
    return content;
  }

  private Content fetchUserCrawl(String origID, long lastFetchTime, String signature) throws Exception {
    Content content = super.fetch(origID, lastFetchTime, signature);
    String user = origID.replace(GoogleDriveConstants.USER_PREFIX, "");
    content.addLinkMap(UUIDUtils.randomId(), delegate.buildUserAccountSignature(GoogleDriveConstants.GET_PAGE_TOKEN, user));
    return content;
  }

  private Content fetchRootCrawl(String origID, long lastFetchTime, String signature) throws Exception {
    Content content = super.fetch(origID, lastFetchTime, signature);
    content.setSignature(delegate.buildSignature(GoogleDriveConstants.ROOT));
    // Without a service account, add a link to get the page token of the OAuth account.
    if (!delegate.hasServiceAccount()) {
      content.addLinkMap(UUIDUtils.randomId(), delegate.buildUserAccountSignature(GoogleDriveConstants.GET_PAGE_TOKEN,
          GoogleDriveConstants.OAUTH_ACCOUNT));
    }

    return content;
  }

  private Content fetchIncrementalCrawling(String origID, long lastFetchTime) throws Exception {
    Content content = new Content(origID, lastFetchTime, "Directory");
    return delegate.doIncrementalCrawling(content, dsId);
  }

  @Override
  public boolean filter(String path) {
    // putIfAbsent() returns true only when it inserts, so this returns true for a path already
    // seen by any node sharing the cache.
    boolean isVisited = !visitedInputs.putIfAbsent(path, true);
    if (context.diagnosticMode) LOG.info("Is path {} found in the ignite cache? {}", path, isVisited);
    return isVisited;
  }
}
