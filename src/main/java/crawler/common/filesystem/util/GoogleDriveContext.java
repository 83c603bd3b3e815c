/*
 * Mutable holder of one connector's settings: service-account or OAuth credentials, timeouts,
 * security-trimming and filter-cache options, MIME and item filters, excluded users, start links
 * and crawl options. GoogleDriveUtil.createDelegate fills its public fields from configuration
 * before handing it to GoogleDriveDelegateImpl.
 */
package crawler.common.filesystem.util;

import java.util.List;
import java.util.Set;

/**
 * Context object for Google Drive.
 *
 */
public class GoogleDriveContext {
  public String serviceAccountEmail;
  public String userSearchQuery;
  public boolean diagnosticMode;
  public Set<String> extraFileFieldsToIndex;
  public String mimeTypeIncludesString;
  public String mimeTypeExcludesString;
  public String serviceAccountId;
  public String serviceAccountPrivateKeyFile;
  public String serviceAccountPrivateKeyFilePassword;
  public String clientID;
  public String clientSecret;
  public String refreshToken;
  /**
   * Null unless configured; createDelegate always adds the folder type to includes and removes it
   * from excludes.
   */
  public Set<String> mimeTypeIncludes;
  public Set<String> mimeTypeExcludes;

  public List<String> startLinks;

  public boolean securityTrimmingEnabled;
  //security trimming
  public String defaultDomain;

  public long securityFilterCacheMaxSize;
  public long securityFilterCacheExpirationTime;
  public boolean enableSecurityFilterCache;
  public Set<String> userExcludes;

  public int readTimeout;
  public int connectTimeout;


  public boolean indexTrash;
  public String additionalItemFilters;
  public int batchPageSize;
  public String recrawlCollectionName;
}
