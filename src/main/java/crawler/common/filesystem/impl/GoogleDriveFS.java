/*
 * Exposes Google Drive as a read-only streamable file system that tracks its own open state and
 * hands each operation to a GoogleDriveDelegate built from the crawl config. init creates the
 * delegate once, and open must succeed before any call that checks the open state. close and
 * shutdown release the delegate. validateConfig checks the authentication and extra-field
 * settings, and getDelegate lets the fetcher reach the same delegate for crawl tasks.
 */
package crawler.common.filesystem.impl;

import com.ixsadex.connectors.anda.type.GoogleDriveDirectoryResponse;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.StreamableFS;
import crawler.common.filesystem.util.GoogleDriveUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveFS implements StreamableFS {
  public static final Logger LOG = LoggerFactory.getLogger(GoogleDriveFS.class);

  /**
   * Volatile so isOpen reads the flag without taking the lock that open and close hold while they
   * change it.
   */
  private volatile boolean opened;
  private GoogleDriveDelegate delegate;

  @Override
  public void init(CrawlConfig.View<FS> config) throws ComponentInitException {
    // A delegate that is already set is kept, so repeated init calls reuse one delegate.
    if (delegate == null) {
      delegate = GoogleDriveUtil.createDelegate(config);
    }
  }

  @Override
  public synchronized void open() throws FSException {
    FSUtils.checkOpen(this, false);
    delegate.open();
    // Set only after delegate.open returns, so a failing open leaves the file system reported as
    // closed.
    opened = true;
  }

  @Override
  public boolean isOpen() {
    return opened;
  }

  @Override
  public String getFileSeparator() {
    // The separator is empty, and getName likewise returns the path unchanged instead of splitting
    // it.
    return "";
  }

  @Override
  public String getScheme() {
    return "googledrive";
  }

  @Override
  public String getAbsolutePath(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    return delegate.getAbsolutePath(filePath);
  }

  @Override
  public boolean exists(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    return delegate.exists(filePath);
  }

  @Override
  public String getName(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    return filePath;
  }

  @Override
  public String getParent(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    return delegate.getParent(filePath);
  }

  @Override
  public long getLastModified(String filePath) throws FSException {
    return delegate.getLastModified(filePath);
  }

  @Override
  public int getLength(String filePath) throws FSException {
    return delegate.getLength(filePath);
  }

  @Override
  public boolean isDirectory(String directoryPath) throws FSException {
    FSUtils.checkOpen(this, true);
    return delegate.isDirectory(directoryPath);
  }

  @Override
  public String[] getDirectoryListing(String directoryPath) throws FSException {
    FSUtils.checkOpen(this, true);
    // With no page token and no limit, the listing is a single delegate call, and only its
    // directory entries are returned as an array.
    GoogleDriveDirectoryResponse response = delegate.getDirectoryListing(directoryPath, null, null, false);
    return response.getDirectories().toArray(new String[0]);
  }

  @Override
  public synchronized void close() throws FSException {
    // Closing a closed file system does nothing. If delegate.close throws, the error is wrapped
    // and opened stays true.
    if (isOpen()) {
      try {
        delegate.close();
      } catch (Exception e) {
        LOG.error("Error when closing delegate", e);
        throw new FSException(e.getMessage(), e);
      }
      opened = false;
    }
  }

  @Override
  public void shutdown() {
    // Unlike close, this logs failures as warnings and does not rethrow them.
    if (isOpen()) {
      try {
        close();
      } catch (FSException e) {
        LOG.warn("Failed to close the filesystem", e);
      }
    }
  }

  @Override
  public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    return delegate.getMetadata(path);
  }

  @Override
  public byte[] read(String path) throws FSException {
    return delegate.read(path);
  }

  @Override
  public void read(String path, byte[] bytes) throws FSException {
    // Enterprise Google Drive service may return `getLength() = 0` for certain Google Docs file which actually
    // have content.
    throw new NotImplementedException("Cannot use the read(String id, byte[] bytes) " +
        "because enterprise google drive may return getLength() = 0 for certain google docs that actually have content.");
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    // Without a service account key file, for example, a config with clientID and clientSecret but
    // no refreshToken is rejected.
    if (config.getString("serviceAccountPrivateKeyFile") == null) {
      // Any field used for OAuth authorization needs to be non-null if going to use a non-service account.
      if (config.getString("clientID") == null || config.getString("clientSecret") == null ||
        config.getString("refreshToken") == null) {
        throw new CrawlConfigException("privateKeyFile", "Private key file required if clientID, clientSecret or " +
          "refreshToken not specified.");
      }
    }

    String extraFields = config.getString("extraFileFieldsToIndex");
    // An empty or absent value skips the check, while any parenthesis, as in files(name), is
    // rejected.
    if (!StringUtils.isEmpty(extraFields)) {
      if (extraFields.contains("(") || extraFields.contains(")")) {
        throw new CrawlConfigException("extraFileFieldsToIndex", "Nested field names are not allowed.");
      }
    }
  }

  @Override
  public InputStream getInputStream(String id) throws FSException {
    FSUtils.checkOpen(this, true);
    return delegate.getInputStream(id);
  }

  @Override
  public OutputStream getOutputStream(String filePath) throws FSException {
    // Writing is unsupported, so every call fails with FSException.
    throw new FSException("getOutputStream not implemented");
  }

  /**
   * Returns the delegate created in init, or null before init; GoogleDriveFsFetcher casts its file
   * system to reach it.
   */
  public GoogleDriveDelegate getDelegate() {
    return delegate;
  }
}
