/*
 * Declares the configuration schema for Google Drive crawling and security trimming. Each setting
 * has a name constant and a title, description and default, all attached to a field through a
 * SchemaProperty annotation. The fields are never read here; the annotations carry the schema.
 * Schema names add the "f.fs." prefix, which matches the keys the security filter builds, such as
 * "f.fs.defaultDomain" and "f.fs.applyGroupSecurityFiltering". It reads them from the data
 * source's "enable_security_trimming" property map.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class GoogleDriveSecurityTrimmingProps {

  /**
   * The PROP constants are bare names; each use adds "f.fs.", so any code building a key must add
   * the same prefix.
   */
  public static final String ENABLE_GD_SECURITY_TRIMMING_PROP = "enableSecurityTrimming";
  /**
   * Defaults are strings because the annotation attribute takes a string, and they are later
   * interpreted by the field type.
   */
  public static final String ENABLE_GD_SECURITY_TRIMMING_DEFAULT = "true";
  public static final String ENABLE_GD_SECURITY_TRIMMING_TITLE = "Enable Security Trimming";
  public static final String ENABLE_GD_SECURITY_TRIMMING_DESCRIPTION = "Enable indexing and query-time security-trimming of google users)";

  public static final String USER_SEARCH_QUERY_PROP = "userSearchQuery";
  public static final String USER_SEARCH_QUERY_TITLE = "User Search Query";
  public static final String USER_SEARCH_QUERY_DESC = "Google drive crawl works by first getting a list of users, then crawling them. " +
      "The User Search Query property lets you customize the query of users to fetch. " +
      "See this link https://developers.google.com/admin-sdk/directory/v1/guides/search-users#fields for formats. " +
      "Separate each query with a comma. Example: email:a*,email:b*,email:c*";

  public static final String USER_EXCLUDE_LIST_PROP = "userExcludeList";
  public static final String USER_EXCLUDE_LIST_TITLE = "User Exclude List";
  public static final String USER_EXCLUDE_LIST_DESC = "By default, all users' files are crawled. Enter a comma-separated list of usernames (email addresses) to " +
      "exclude from the crawl. If the last character of the email address is an '*', then all email addresses that start with that prefix will be excluded.";

  /**
   * The security filter appends this domain only when the incoming principal contains no '@'.
   */
  public static final String DEFAULT_DOMAIN_PROP = "defaultDomain";
  public static final String DEFAULT_DOMAIN_TITLE = "Default domain for Google Drive";
  public static final String DEFAULT_DOMAIN_DESC = "For Google Drive security trimming to work, the username must be of " +
      "form username@domain. During the security trimming query stage, this default domain will be applied to the security " +
      "trimming user names in the case that they do not have 'username@domain' format.";

  /**
   * The filter applies group clauses only when this value is stored as a Boolean true.
   */
  public static final String APPLY_GROUP_SECURITY_FILTERING_PROP = "applyGroupSecurityFiltering";
  public static final String APPLY_GROUP_SECURITY_FILTERING_TITLE = "Apply Group Security Filtering";
  public static final String APPLY_GROUP_SECURITY_FILTERING_DESC = "Check this box if you want to query the Google Directory API to fetch a users' " +
      "Google groups during security trimming stage. These group names, once indexed, can be used to filter search results by Google Group.";
  public static final String APPLY_GROUP_SECURITY_FILTERING_DEFAULT = "true";

  /**
   * Unlike the other PROP constants, this one names a setting kept only as a hidden leftover.
   */
  public static final String CACHE_MAX_SIZE_PROP = "cache_max_size";

  @Annotations.SchemaProperty(name = "f.fs." + ENABLE_GD_SECURITY_TRIMMING_PROP, title = ENABLE_GD_SECURITY_TRIMMING_TITLE,
      description = ENABLE_GD_SECURITY_TRIMMING_DESCRIPTION, defaultValue = ENABLE_GD_SECURITY_TRIMMING_DEFAULT)
  private Boolean enableSecurityTrimming;

  @Annotations.SchemaProperty(title = USER_SEARCH_QUERY_TITLE, name = "f.fs." + USER_SEARCH_QUERY_PROP,
      description = USER_SEARCH_QUERY_DESC)
  private String userSearchQuery;

  @Annotations.SchemaProperty(title = USER_EXCLUDE_LIST_TITLE, name = "f.fs." + USER_EXCLUDE_LIST_PROP,
      description = USER_EXCLUDE_LIST_DESC)
  private String userExcludeList;

  @Annotations.SchemaProperty(title = DEFAULT_DOMAIN_TITLE, name = "f.fs." + DEFAULT_DOMAIN_PROP,
      description = DEFAULT_DOMAIN_DESC)
  private String defaultDomain;

  @Annotations.SchemaProperty(title = APPLY_GROUP_SECURITY_FILTERING_TITLE, name = "f.fs." + APPLY_GROUP_SECURITY_FILTERING_PROP,
      defaultValue = APPLY_GROUP_SECURITY_FILTERING_DEFAULT, description = APPLY_GROUP_SECURITY_FILTERING_DESC)
  private Boolean applyGroupSecurityFiltering;


  /* Hidden, unused properties */
  @Annotations.SchemaProperty(title = "Unused", name = "f.fs.security_filter_cache",
      description = "Unused", hints = {"hidden"})
  private Boolean oldSecurityFilterCache;

  /**
   * The "f.fs."-prefixed cache settings are declared but marked hidden and unused; the active
   * cache settings below use unprefixed names.
   */
  @Annotations.SchemaProperty(title = "Unused", name = "f.fs.cache_expiration_time",
      description = "Unused", hints = {"hidden"})
  private Integer oldCacheExpirationTime;

  @Annotations.SchemaProperty(title = "No longer in use", name = "f.fs." + CACHE_MAX_SIZE_PROP, defaultValue = "0",
      description = "No longer in use", hints = {"hidden"})
  private Integer oldCacheMaxSize;

  /**
   * This switch and the expiration below govern the cache of built security filters keyed by user.
   */
  @Annotations.SchemaProperty(title = "Enable security filter cache", name = "security_filter_cache",
      defaultValue = "true", description = "Cache of document access control rules.")
  private Boolean securityFilterCache;

  /**
   * The default of 7200 seconds is two hours.
   */
  @Annotations.SchemaProperty(title = "Security cache expiration time", name = "cache_expiration_time",
      defaultValue = "7200", description = "Time in seconds before the security filter cache expires.")
  private Integer cacheExpirationTime;
}
