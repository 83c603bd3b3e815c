/*
 * Checks the query-time security filter that the example host builds for a Google Drive data
 * source, using the shared test server and host. An expected filter is a Lucene OR query of user,
 * domain and group clauses, and null means no filter. The cache test edits the served data to tell
 * a cached filter from a freshly built one.
 */
package com.ixsadex.connectors.anda;

import static host.TestDrive.dataSource;
import static host.TestDrive.host;
import static host.TestDrive.useData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsadex.connectors.models.DataSource;

import host.TestDrive;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoogleDriveSecurityFilterTest {
  /**
   * host() builds the server and host only on its first call, and useData copies drive.json over
   * the served file, so the cache test's group edit does not reach the other tests.
   */
  @BeforeEach
  void originalData() throws Exception {
    host();
    useData("drive.json");
  }

  @Test
  void filterHasUserDomainAndGroupClauses() throws Exception {
    DataSource ds = dataSource("service-account.json", "filter-sa");
    // The clauses come in the order user, domain, group, and each ends with a space, so the query
    // ends with one too.
    assertEquals("{!lucene q.op=OR} acl_user_ss:\"alice@example.com\" acl_domain_ss:\"example.com\" acl_group_ss:\"Engineering\" ",
        host().filter(ds, "alice@example.com").getFilterQuery());
    // a bare user name takes the default domain
    assertEquals("{!lucene q.op=OR} acl_user_ss:\"bob@example.com\" acl_domain_ss:\"example.com\" acl_group_ss:\"Engineering\" ",
        host().filter(dataSource("oauth.json", "filter-oauth"), "bob").getFilterQuery());
  }

  @Test
  void noFilterWithoutTrimmingOrDomain() throws Exception {
    // dataSource puts this map in place of the example's whole enable_security_trimming value,
    // with trimming switched off, and the host then returns null.
    assertNull(host().filter(dataSource("oauth.json", "filter-off",
        "enable_security_trimming", Map.of("f.fs.enableSecurityTrimming", false, "security_filter_cache", true,
            "cache_expiration_time", 60)), "alice@example.com"));
    // A bare name on the service-account example gets no domain, and so no filter either.
    assertNull(host().filter(dataSource("service-account.json", "filter-no-domain"), "alice"));
  }

  @Test
  void secondCallIsServedFromTheCache() throws Exception {
    DataSource ds = dataSource("service-account.json", "filter-cached");
    String first = host().filter(ds, "carol@example.com").getFilterQuery();
    // Adds carol to the first group's members in the served file, after her filter has been built
    // once.
    JsonObject data = JsonParser.parseString(Files.readString(TestDrive.DATA)).getAsJsonObject();
    data.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("members").add("carol@example.com");
    Files.writeString(TestDrive.DATA, data.toString());

    // The same data source and user give the query built before the edit, so it comes from the
    // cache.
    assertEquals(first, host().filter(ds, "carol@example.com").getFilterQuery());
    // With security_filter_cache false the edit is seen: the earlier query plus one Engineering
    // group clause.
    assertEquals(first + "acl_group_ss:\"Engineering\" ",
        host().filter(dataSource("service-account.json", "filter-uncached", "enable_security_trimming",
            Map.of("f.fs.enableSecurityTrimming", true, "f.fs.applyGroupSecurityFiltering", true,
                "security_filter_cache", false)), "carol@example.com").getFilterQuery());
  }
}
