/*
 * Builds a per-user Solr filter query that admits documents whose ACL fields match the user's
 * address, the user's domain or, optionally, the user's Google groups. The principal is split into
 * a name and a domain, with a default domain from the trimming settings when there is no '@'. Next
 * comes the trimming check, then a cache lookup keyed by the full principal. After that the OR
 * query is assembled, groups are optionally fetched from the Directory API with retries, and the
 * result is cached. Group lookup failures are only logged, so a filter without group clauses is
 * still returned and cached.
 */
package com.ixsadex.connectors.anda;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Group;
import com.google.api.services.admin.directory.model.Groups;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.filesystem.util.GoogleDriveUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import javax.cache.Cache;

import lombok.SneakyThrows;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveSecurityFilter implements AndaSecurityFilter {
  private transient Logger LOG = LoggerFactory.getLogger(GoogleDriveSecurityFilter.class);

  private static final String APPLICATION_NAME = "Ixsadex Fusion Google API";

  /**
   * Each clause quotes the escaped value and ends with a space, so appended clauses become
   * separate alternatives under the OR operator.
   */
  private String getStringForAcl(String user) {
    return String.format("%s:\"%s\" ", "acl_user_ss", ClientUtils.escapeQueryChars(user));
  }

  private String getStringForAclGroup(String groupname) {
    return String.format("%s:\"%s\" ", "acl_group_ss", ClientUtils.escapeQueryChars(groupname));
  }

  private String getStringForAclDomain(String domain) {
    return String.format("%s:\"%s\" ", "acl_domain_ss", ClientUtils.escapeQueryChars(domain));
  }

  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject, Cache<String, SecurityFilter> cache) {
    String user = subject.getPrincipal();
    int idxOfAtSign = user.indexOf('@');
    String usernameWithoutDomain = user;
    String domain;
    Map<String, Object> trimProps = (Map<String, Object>) ds
      .getProperty("enable_security_trimming");
    String defaultDomainProp = "f.fs." + GoogleDriveSecurityTrimmingProps.DEFAULT_DOMAIN_PROP;

    // Without an '@' the domain must come from the default-domain entry of the trimming settings
    // map; if that is missing or empty, null is returned and no filter is built.
    if (idxOfAtSign == -1) {
      domain = trimProps != null && trimProps.containsKey(defaultDomainProp) ?
          trimProps.get(defaultDomainProp).toString() : null;
      if (StringUtils.isEmpty(domain)) {
        LOG.error("For googledrive security trimming to work, username passed in must be of " +
            "form username@domain such as jane.doe@corp.example or you must specify" +
            " a default domain.");
        return null;
      }
    } else {
      domain = user.substring(idxOfAtSign + 1);
      usernameWithoutDomain = user.substring(0, idxOfAtSign);
    }

    if (!ds.isSecurityTrimmingEnabled()) {
      return null;
    }

    SecurityFilter securityFilter = cache.get(user);
    if (securityFilter != null) {
      LOG.debug("Found cached filter for user {} = {}", user, securityFilter);
      return securityFilter;
    }

    StringBuilder filter = new StringBuilder();

    // q.op=OR means a document matching any one clause passes.
    filter.append("{!lucene q.op=OR} ");
    filter.append(getStringForAcl(usernameWithoutDomain + "@" + domain));
    filter.append(getStringForAclDomain(domain));

    String applyGroupSecurityFilteringProperty = "f.fs." +
        GoogleDriveSecurityTrimmingProps.APPLY_GROUP_SECURITY_FILTERING_PROP;

    // Groups are fetched only when the setting is present and holds a Boolean true; the cast
    // requires the stored value to be a Boolean.
    if (trimProps != null &&
        trimProps.containsKey(applyGroupSecurityFilteringProperty) &&
        trimProps.get(applyGroupSecurityFilteringProperty) != null &&
        ((Boolean) trimProps.get(applyGroupSecurityFilteringProperty))) {
      // Add the groups.
      try {
        GoogleCredential credential = GoogleDriveUtil.getGoogleCredentials(ds.getString("f.fs.serviceAccountId"),
            ds.getString("f.fs.serviceAccountEmail"),
            ds.getString("f.fs.serviceAccountPrivateKeyFile"),
            ds.getString("f.fs.serviceAccountPrivateKeyFilePassword"),
            ds.getString("f.fs.clientID"),
            ds.getString("f.fs.clientSecret"),
            ds.getString("f.fs.refreshToken"));
        Directory directory = new Directory.Builder(GoogleDriveUtil.HTTP_TRANSPORT,
            GoogleDriveUtil.JSON_FACTORY,
            credential)
            .setApplicationName(GoogleDriveSecurityFilter.APPLICATION_NAME)
            .build();
        // Looks up groups for the full address; a null result or group list leaves only the user
        // and domain clauses.
        Groups userGroups = getUserGroups(usernameWithoutDomain, domain, directory);
        if (userGroups != null && userGroups.getGroups() != null) {
          for (Group group : userGroups.getGroups()) {
            // Groups are matched by display name, and groups with empty names are skipped.
            if (StringUtils.isNotEmpty(group.getName())) {
              filter.append(getStringForAclGroup(group.getName()));
            }
          }
        }
      } catch (GoogleJsonResponseException e) {
        // Permission (403) and unknown-user (404) errors are expected cases and logged at info;
        // like other failures, they leave the filter without group clauses.
        if (e.getStatusCode() == 403) {
          LOG.info("Not able to get groups because this Google account does not have permission.");
        } else if (e.getStatusCode() == 404) {
          LOG.info(String.format("User %s does not exist in domain %s.", user, domain));
        } else {
          LOG.error("Could not get groups from google", e);
        }
      } catch (IOException e) {
        LOG.error("Could not get groups from google", e);
      }
    }

    LOG.info(String.format("Google Drive Security filter for user: %s = %s", user, filter));

    SecurityFilter response = new SecurityFilter(filter.toString());
    // The filter is cached even when the group lookup failed, so later calls for this user reuse
    // the group-less version.
    cache.put(user, response);
    LOG.info(String.format("Google Drive Security filter for user: %s = %s", user, filter));
    return response;
  }

  // Retries up to 5 times with exponential backoff, then rethrows the last failure.
  @SneakyThrows
  protected Groups getUserGroups(final String usernameWithoutDomain, final String domain, final Directory directory) throws IOException {
    // Holds the last failure so it can be rethrown after the loop; @SneakyThrows lets this
    // Exception-typed variable escape a method declaring only IOException.
    Exception e = null;
    for (int i = 0; i < GoogleDriveUtil.EXPO_BACKOFF_COUNT; i++) {
      try {
        // Any exception other than the caught types ends the loop at once without retrying.
        return directory.groups().list().setUserKey(usernameWithoutDomain + "@" + domain).setDomain(domain).execute();
      } catch (GoogleJsonResponseException e1) {
        e = e1;
        GoogleDriveUtil.doExponentialBackoff(i, "listDirectoryUsers", e1);
      } catch (SocketException | SocketTimeoutException e1) {
        e = e1;
        GoogleDriveUtil.doExponentialBackoff(i, "listDirectoryUsers", e1);
      }
    }
    // The rethrown GoogleJsonResponseException reaches the caller's status-code checks.
    throw e;
  }

  @Override
  public String getTypeName() {
    return "googledrive";
  }
}
