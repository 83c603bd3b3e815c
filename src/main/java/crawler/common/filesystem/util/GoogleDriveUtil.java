/*
 * Static helpers for a Drive connector. The two doExponentialBackoff methods sleep for a jittered,
 * exponentially growing delay based on the caller's attempt index. The first one rethrows errors
 * that are neither server nor rate-limit failures, and retrying is left to the caller.
 * getGoogleCredentials builds a service-account or OAuth credential on the shared transport and
 * JSON factory. The two createDelegate overloads read settings from a CrawlConfig view or a
 * DataSource into a GoogleDriveContext, using the list parsers and MIME query builders here. They
 * then construct and initialize a GoogleDriveDelegateImpl.
 */
package crawler.common.filesystem.util;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.SecurityUtils;
import com.google.common.collect.Sets;
import com.google.inject.Injector;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.impl.GoogleDriveDelegateImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google utilities.
 *
 */
public class GoogleDriveUtil {
  //scopes to be used for google services.
  //when a service account is used all permissions and scopes have to be set in the admin console
  private static final List<String> GOOGLE_SCOPE_LIST = Arrays.asList(
          "https://www.googleapis.com/auth/drive.readonly",
          "https://www.googleapis.com/auth/admin.directory.group.readonly",
          "https://www.googleapis.com/auth/admin.directory.user.alias.readonly",
          "https://www.googleapis.com/auth/admin.directory.group",
          "https://www.googleapis.com/auth/admin.directory.user",
          "https://www.googleapis.com/auth/drive"
  );

  /**
   * Shared by every credential built in this class; both are created once when the class loads.
   */
  public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
  public static final JsonFactory JSON_FACTORY = new JacksonFactory();

  /**
   * Used here only to log how many backoffs remain, as this count minus the attempt index.
   */
  public static final int EXPO_BACKOFF_COUNT = 5;

  /**
   * Supplies the random jitter added to each backoff delay.
   */
  private static final Random RANDOM = new Random();
  private static final Logger LOG = LoggerFactory.getLogger(GoogleDriveUtil.class);


  /**
   * Google REST client exponential back-off
   *
   * @param i
   * @param googleItemId
   */
  public static void doExponentialBackoff(int i, String googleItemId, GoogleJsonResponseException e) throws GoogleJsonResponseException {

    // Only HTTP 500, or a 403 whose first error reason is rateLimitExceeded or
    // userRateLimitExceeded, leads to a sleep; any other status goes to the rethrow.
    if (e.getStatusCode() == 500 || (e.getStatusCode() == 403 && (e.getDetails().getErrors().get(0).getReason().equals("rateLimitExceeded") || e.getDetails().getErrors().get(0).getReason().equals("userRateLimitExceeded")))) {
      // The delay is 2^i seconds plus 0 to 1000 ms of jitter, since nextInt(1001) excludes 1001;
      // for i = 3 that is 8000 to 9000 ms. The product fits in an int only for i up to 21.
      int expoBackoff = (1 << i) * 1000 + RANDOM.nextInt(1000 + 1);
      logBackoff(i, googleItemId, e.getStatusCode(), expoBackoff);
      try {
        Thread.sleep(expoBackoff);
      } catch (InterruptedException e1) {
      }
    } else {
      // The original exception propagates unchanged, so the caller can stop retrying on a
      // non-retryable error.
      throw e;
    }
  }

  static void logBackoff(int i, String googleItemId, int statusCode, int expoBackoff) {
    // For i = 2 the message reports 3 backoffs remaining.
    LOG.info(String.format("Google API returned status code %d for google item ID %s. Doing exponential backoff of %d ms. Backoffs remaining: %d",
            statusCode, googleItemId, expoBackoff, EXPO_BACKOFF_COUNT - i));
  }

  /**
   * Unlike the overload above, this one never inspects the exception and always sleeps, using the
   * same delay formula.
   */
  public static void doExponentialBackoff(int i, String googleItemId, Exception e) {
    int expoBackoff = (1 << i) * 1000 + RANDOM.nextInt(1000 + 1);
    logBackoff(i, googleItemId, e, expoBackoff);
    try {
      Thread.sleep(expoBackoff);
    } catch (InterruptedException e1) {
    }
  }

  static void logBackoff(int i, String googleItemId, Exception e, int expoBackoff) {
    LOG.info(String.format("Google API got exception \"%s\" for file ID %s. Doing exponential backoff of %d ms. Backoffs remaining: %d",
            e.getMessage(), googleItemId, expoBackoff, EXPO_BACKOFF_COUNT - i));
  }

  public static GoogleCredential getGoogleCredentials(String serviceAccountId,
                                                      String serviceAccountEmail,
                                                      String serviceAccountPrivateKeyFile, String serviceAccountPrivateKeyFilePassword,
                                                      String clientID, String clientSecret, String refreshToken) throws FSException {
    GoogleCredential credential;

    // The service-account path needs both an ID and a key file path; any other combination builds
    // an OAuth credential from the client ID, secret and refresh token.
    if (serviceAccountId != null && serviceAccountPrivateKeyFile != null) {
      // Service Account Credentials
      try {
        // The key is read from a PKCS12 keystore under the alias privatekey, with the one password
        // used for both the store and the key.
        GoogleCredential.Builder b = new GoogleCredential.Builder()
                .setTransport(HTTP_TRANSPORT)
                .setJsonFactory(JSON_FACTORY)
                .setServiceAccountId(serviceAccountId)
                .setServiceAccountPrivateKey(SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(),
                        new FileInputStream(new File(serviceAccountPrivateKeyFile)),
                        serviceAccountPrivateKeyFilePassword, "privatekey",
                        serviceAccountPrivateKeyFilePassword))
                .setServiceAccountScopes(GOOGLE_SCOPE_LIST);
        // With a user set, the service account acts on that user's behalf through domain-wide
        // delegation; without one it acts as itself.
        if (serviceAccountEmail != null) {
          //impersonate a sudo user
          b = b.setServiceAccountUser(serviceAccountEmail);
        }
        credential = b.build();
      } catch (IOException | GeneralSecurityException e1) {
        // A missing key file or a wrong password surfaces here as FSException.
        throw new FSException("Could not build client secrets", e1);
      }
    } else {
      // OAuth Credentials
      credential = new GoogleCredential.Builder().setTransport(HTTP_TRANSPORT)
              .setJsonFactory(JSON_FACTORY).setClientSecrets(clientID, clientSecret)
              .build();
      // No access token is set; the credential obtains one from this refresh token when it first
      // refreshes.
      credential.setRefreshToken(refreshToken);
    }
    return credential;
  }


  /**
   * Null or empty input yields a list holding one empty string, so callers still loop once. " a, b
   * " yields [a, b], "a,,b" keeps an empty middle entry, and a trailing comma adds nothing because
   * split drops trailing empties.
   */
  public static List<String> getSearchQueryList(String userSearchQuery) {
    String searchQueriesArray[];
    if (userSearchQuery == null || userSearchQuery.isEmpty()) {
      searchQueriesArray = new String[]{""};
    } else {
      searchQueriesArray = userSearchQuery.trim().split(",");
    }
    List<String> searchQueries = new ArrayList<String>();

    for (String searchQuery : searchQueriesArray) {
      searchQueries.add(searchQuery.trim());
    }

    return searchQueries;
  }

   /*
   Force 2-ply grouping of Google Doc filetypes.
   OR = inclusive.
   */
  public static String createMimeTypeIncludesString(Set<String> includeValues) {
    String result = "";
    boolean firstIter = true;
    // For {x, y} the result is (mimeType='x' or mimeType='y'), in the set's iteration order; an
    // empty set gives an empty string with no parentheses.
    for (String s : includeValues) {
      if (firstIter) {
        result += "(mimeType='" +s+"'";
        firstIter = false;
      } else {
        result += " or mimeType='" + s +"'";
      }
    }
    if (result.length() > 0) {
      result += ")";
    }
    LOG.info("MimeTypeIncludesString = \"" + result + "\"");
    return result;
  }


   /*
   Force 1-ply grouping of Google Doc filetypes.
   AND = exclusive
   */
  public static String createMimeTypeExcludesString(Set<String> excludeValues) {
    String result = "";
    boolean firstIter = true;
    // For {x, y} the result is (mimeType!='x' and mimeType!='y'), one group that rejects every
    // listed type; an empty set gives an empty string.
    for (String s : excludeValues) {
      if (firstIter) {
        result += "(mimeType!='" + s + "'";
        firstIter = false;
      } else {
        result += " and mimeType!='" + s + "'";
      }
    }
    if (result.length() > 0) {
      result += ")";
    }
    LOG.info("MimeTypeExcludesString = \"" + result + "\"");
    return result;
  }


  /**
   * Reads unprefixed keys from the crawl config. Defaults are 20000 ms connect and read timeouts,
   * batch size 100 and recrawl collection system_google_drive_recrawl.
   */
  public static GoogleDriveDelegate createDelegate(CrawlConfig.View<FS> config) {
    GoogleDriveContext context = new GoogleDriveContext();
    context.clientID = config.getString("clientID");
    context.clientSecret = config.getString("clientSecret");
    context.serviceAccountId = config.getString("serviceAccountId");
    context.serviceAccountEmail = config.getString("serviceAccountEmail");
    context.serviceAccountPrivateKeyFile = config.getString("serviceAccountPrivateKeyFile");
    context.serviceAccountPrivateKeyFilePassword = config.getString("serviceAccountPrivateKeyFilePassword");
    context.refreshToken = config.getString("refreshToken");
    context.connectTimeout = config.getInteger("connectTimeout", 20000);
    context.readTimeout = config.getInteger("readTimeout", 20000);

    context.indexTrash = config.getBoolean("indexTrash", false);
    context.batchPageSize = config.getInteger("batchPageSize", 100);
    context.recrawlCollectionName = config.getString("RecrawlCollectionName", "system_google_drive_recrawl");

    /*security trimming*/
    boolean securityTrimmingEnabled = false;
    // Security-trimming settings live in a nested map under the global key
    // enable_security_trimming; without it, trimming stays off and the related context fields keep
    // their defaults.
    Map<String, Object> securityTrimmingContainer = (Map) config.getGlobal("enable_security_trimming");
    if (securityTrimmingContainer != null) {
      context.defaultDomain = (String) securityTrimmingContainer.get("f.fs.defaultDomain");
      context.userSearchQuery = (String) securityTrimmingContainer.get("f.fs.userSearchQuery");
      // The filter cache is on when the key is absent; a present value must be a Boolean or the
      // cast throws.
      context.enableSecurityFilterCache = securityTrimmingContainer.get("security_filter_cache") != null ? (Boolean) securityTrimmingContainer.get("security_filter_cache") : true;
      // Boolean.TRUE.equals treats a missing or non-Boolean value as false.
      securityTrimmingEnabled = Boolean.TRUE.equals(securityTrimmingContainer.get("f.fs.enableSecurityTrimming"));
    }
    context.securityTrimmingEnabled = securityTrimmingContainer != null && securityTrimmingEnabled;

    //debugging
    context.diagnosticMode = config.getGlobalBoolean("diagnosticMode");

    //indexing some extra fields
    String extraFields = config.getString("extraFileFieldsToIndex");
    // Always leaves extraFileFieldsToIndex non-null, even when no extra fields are configured.
    getExtraFieldsToIndex(context, extraFields);

       /* google mime types*/
    if (config.getString("mime_type_includes") != null && !config.getString("mime_type_includes").isEmpty()) {
      // Entries are split on commas without trimming, so a space after a comma stays part of the
      // MIME type.
      String[] includeValues = config.getString("mime_type_includes").split(",");
      context.mimeTypeIncludes = new HashSet(Arrays.asList(includeValues));
      // The folder type is always added, so folders match the includes query whatever types are
      // configured.
      context.mimeTypeIncludes.add(GoogleDriveConstants.FOLDER_MIME_TYPE);
      context.mimeTypeIncludesString = createMimeTypeIncludesString(context.mimeTypeIncludes);

    }
    if (config.getString("mime_type_excludes") != null && !config.getString("mime_type_excludes").isEmpty()) {
      String[] excludeValues = config.getString("mime_type_excludes").split(",");
      context.mimeTypeExcludes = new HashSet(Arrays.asList(excludeValues));
      // Folders are likewise taken out of the excludes so the exclude query never rejects them;
      // only an exact, untrimmed match is removed.
      context.mimeTypeExcludes.remove(GoogleDriveConstants.FOLDER_MIME_TYPE);
      context.mimeTypeExcludesString = createMimeTypeExcludesString(context.mimeTypeExcludes);
    }
    if (config.getString("additional_item_filters") != null && !config.getString("additional_item_filters").isEmpty()) {
      context.additionalItemFilters = config.getString("additional_item_filters");
    }

    //security trimming exclude users.
    String userExcludeList = securityTrimmingContainer != null ? (String) securityTrimmingContainer.get("f.fs.userExcludeList") : null;
    if (userExcludeList != null && !userExcludeList.isEmpty()) {
      String[] excludeUsers = userExcludeList.split(",");
      context.userExcludes = new HashSet(Arrays.asList(excludeUsers));
    }

    // Start links come from a global string array rather than the view's own keys.
    context.startLinks = Arrays.asList(config.getGlobalStringArray("startLinks"));

    // The context must be fully filled before the delegate is built and init is given the injector
    // of the full config.
    GoogleDriveDelegate delegate = new GoogleDriveDelegateImpl(context);
    delegate.init(config.getFullConfig().getInjector());
    return delegate;
  }

  /**
   * Trims each comma-separated name and keeps only those not already in FILE_FIELDS_TO_FETCH_SET;
   * "size, foo ,bar" gives {foo, bar}. An empty entry, as from "a,,b", is kept as an empty string.
   */
  private static void getExtraFieldsToIndex(GoogleDriveContext context, String extraFields) {
    context.extraFileFieldsToIndex = Sets.newHashSet();
    if (extraFields != null) {
      String[] fields = extraFields.split(",");
      for (String nextField : fields) {
        String trimmedField = nextField.trim();
        if (!GoogleDriveConstants.FILE_FIELDS_TO_FETCH_SET.contains(trimmedField)) {
          context.extraFileFieldsToIndex.add(trimmedField);
        }
      }
    }
  }

  /**
   * Follows the same steps as the CrawlConfig overload, but keys carry the f.fs. prefix and values
   * come from the DataSource and its property map.
   */
  public static GoogleDriveDelegate createDelegate(DataSource dataSource, Injector injector) {
    GoogleDriveContext context = new GoogleDriveContext();
    Map<String, Object> properties = dataSource.getProperties();

    context.clientID = dataSource.getString("f.fs.clientID");
    context.clientSecret = dataSource.getString("f.fs.clientSecret");
    context.serviceAccountId = dataSource.getString("f.fs.serviceAccountId");
    context.serviceAccountEmail = dataSource.getString("f.fs.serviceAccountEmail");
    context.serviceAccountPrivateKeyFile = dataSource.getString("f.fs.serviceAccountPrivateKeyFile");
    context.serviceAccountPrivateKeyFilePassword = dataSource.getString("f.fs.serviceAccountPrivateKeyFilePassword");
    context.refreshToken = dataSource.getString("f.fs.refreshToken");
    context.connectTimeout = dataSource.getInt("f.fs.connectTimeout", 20000);
    context.readTimeout = dataSource.getInt("f.fs.readTimeout", 20000);

    context.indexTrash = dataSource.getBoolean("f.fs.indexTrash", false);
    context.batchPageSize = dataSource.getInt("f.fs.batchPageSize", 100);
    // Unlike the other overload, no default applies, so this stays null when the property is
    // absent.
    context.recrawlCollectionName = (String) properties.get("f.fs.RecrawlCollectionName");

    //get security trimming details
    boolean securityTrimmingEnabled = false;
    Map<String, Object> securityTrimmingContainer = (Map) properties.get("enable_security_trimming");
    if (securityTrimmingContainer != null) {
      context.defaultDomain = (String) securityTrimmingContainer.get("f.fs.defaultDomain");
      context.userSearchQuery = (String) securityTrimmingContainer.get("f.fs.userSearchQuery");
      context.enableSecurityFilterCache = securityTrimmingContainer.get("security_filter_cache") != null ? (Boolean) securityTrimmingContainer.get("security_filter_cache") : true;
      securityTrimmingEnabled = Boolean.TRUE.equals(securityTrimmingContainer.get("f.fs.enableSecurityTrimming"));
    }
    context.securityTrimmingEnabled = securityTrimmingContainer != null && securityTrimmingEnabled;


    // Read from the data source with a default of false, not from a global setting.
    context.diagnosticMode = dataSource.getBoolean("diagnosticMode", false);

    //indexing some extra fields
    String extraFields = dataSource.getString("f.fs.extraFileFieldsToIndex");
    getExtraFieldsToIndex(context, extraFields);

     /*google mime types*/
    if (properties.get("f.fs.mime_type_includes") != null && !((String) properties.get("f.fs.mime_type_includes")).isEmpty()) {
      // The raw property is cast to String and split without trimming, as in the other overload.
      String[] includeValues = ((String) properties.get("f.fs.mime_type_includes")).split(",");
      context.mimeTypeIncludes = new HashSet(Arrays.asList(includeValues));
      context.mimeTypeIncludes.add(GoogleDriveConstants.FOLDER_MIME_TYPE);

      context.mimeTypeIncludesString = createMimeTypeIncludesString(context.mimeTypeIncludes);
    }
    if (properties.get("f.fs.mime_type_excludes") != null && !((String) properties.get("f.fs.mime_type_excludes")).isEmpty()) {
      String[] excludeValues = ((String) properties.get("f.fs.mime_type_excludes")).split(",");
      context.mimeTypeExcludes = new HashSet(Arrays.asList(excludeValues));
      context.mimeTypeExcludes.remove(GoogleDriveConstants.FOLDER_MIME_TYPE);
      context.mimeTypeExcludesString = createMimeTypeExcludesString(context.mimeTypeExcludes);
    }
    if (properties.get("f.fs.additional_item_filters") != null && !((String) properties.get("f.fs.additional_item_filters")).isEmpty()) {
      context.additionalItemFilters = (String) properties.get("f.fs.additional_item_filters");
    }

    //security trimming exclude users.
    String userExcludeList = securityTrimmingContainer != null ? (String) securityTrimmingContainer.get("f.fs.userExcludeList") : null;
    if (userExcludeList != null && !userExcludeList.isEmpty()) {
      String[] excludeUsers = userExcludeList.split(",");
      context.userExcludes = new HashSet(Arrays.asList(excludeUsers));
    }

    // An unchecked cast of the raw property; the list is null when startLinks is absent.
    context.startLinks = (List) properties.get("startLinks");

    GoogleDriveDelegate delegate = new GoogleDriveDelegateImpl(context);

    // The caller supplies the injector here, instead of taking it from a config.
    delegate.init(injector);
    return delegate;
  }

}
