/*
 * Declares the Google Drive operations behind GoogleDriveFS, which forwards its file-system calls
 * here. It also declares the signature, page-token, change and incremental-crawl steps that
 * GoogleDriveFsFetcher chooses between by task.
 */
package crawler.common.filesystem;

import com.google.inject.Injector;
import com.ixsadex.connectors.anda.type.GoogleDriveDirectoryResponse;

import crawler.common.Content;
import crawler.common.filesystem.signature.GoogleDriveSignature;
import crawler.common.filesystem.util.GoogleDriveContext;

import java.io.InputStream;
import java.util.Map;

public interface GoogleDriveDelegate {
  /**
   * A true result routes a fetch to the per-user crawl, which strips USER_PREFIX from the ID to
   * get the user.
   */
  boolean isUser(String origID);

  String idToOwner(String origID);

  void open() throws FSException;

  String getAbsolutePath(String filePath) throws FSException;

  boolean exists(String filePath) throws FSException;

  String getParent(String filePath) throws FSException;

  long getLastModified(String filePath) throws FSException;

  int getLength(String filePath) throws FSException;

  boolean isDirectory(String directoryPath) throws FSException;

  /**
   * GoogleDriveFS passes a null page token, a null limit and onlyDirs false, and keeps only the
   * directories of the response.
   */
  GoogleDriveDirectoryResponse getDirectoryListing(String directoryPath, String pageToken, Integer limit, boolean onlyDirs) throws FSException;

  Map<String, FS.Metadata> getMetadata(String path) throws FSException;

  byte[] read(String path) throws FSException;

  InputStream getInputStream(String filePath) throws FSException;

  void close() throws Exception;

  GoogleDriveContext getContext();

  Content doIncrementalCrawling(Content content, String dsId) throws Exception;

  void doResolvePagination(Content content, String signature) throws Exception;

  void doGetChange(Content content, String signature) throws Exception;

  /**
   * Signature strings built here are parsed back by getSignature, and the fetcher saves a RE_CRAWL
   * one as its checkpoint when a crawl finishes.
   */
  String buildSignature(String task);

  /**
   * A null result makes the fetcher treat the item as an ordinary crawl.
   */
  GoogleDriveSignature getSignature(String signature);

  String buildUserAccountSignature(String task, String user);

  void init(Injector injector);

  GoogleDriveDirectoryResponse getAllUsersFromGoogleDirectory() throws FSException;

  boolean hasServiceAccount();

  void createOrUpdateSolrRecord(String userEmail, boolean hasServiceAccount, String dsId, String startPageToken) throws Exception;

  void resolvePageToken(String dsId, String signature);
}
