/*
 * Runs whole crawls on the example host against the shared test server, then checks the JSON lines
 * emitted and the recrawl records left in Solr. Lines with an id are documents and lines with a
 * delete carry a delete query. The tests cover OAuth and service-account crawls, a start-link
 * folder, incremental crawls after the data is swapped for drive-edited.json, and a reset.
 */
package host;

import static host.TestDrive.addFiles;
import static host.TestDrive.dataSource;
import static host.TestDrive.deletes;
import static host.TestDrive.documents;
import static host.TestDrive.host;
import static host.TestDrive.recrawlRecords;
import static host.TestDrive.useData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.ixsadex.connectors.models.DataSource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CrawlJobsTest {
  @BeforeEach
  void originalData() throws Exception {
    host();
    useData("drive.json");
  }

  /**
   * Ids of the emitted documents only, without delete lines.
   */
  private static Set<String> ids(List<JsonObject> lines) {
    return documents(lines).keySet();
  }

  @Test
  void fullCrawlWithOAuthAccount() throws Exception {
    DataSource ds = dataSource("oauth.json", "full-oauth");
    Map<String, JsonObject> docs = documents(host().crawl(ds));

    // the form is excluded by mime type, the trashed file by the listing; folders are not indexed
    assertEquals(Set.of("f-notes|alice@example.com", "f-plan|alice@example.com", "f-budget|alice@example.com"), docs.keySet());
    JsonObject plan = docs.get("f-plan|alice@example.com");
    assertEquals("Plan: ship the Google Drive connector in March.", plan.get("content").getAsString());
    JsonObject fields = plan.getAsJsonObject("fields");
    // The Drive mime type is emitted only as driveMimeType_s, not under the bare name.
    assertEquals("application/vnd.google-apps.document", fields.get("driveMimeType_s").getAsString());
    assertFalse(fields.has("driveMimeType"));
    assertEquals("Google Docs", fields.get("mime_type_description").getAsString());
    assertEquals("Project Plan", fields.get("title").getAsString());
    // The Drive id is the item id without the owner part after the bar.
    assertEquals("f-plan", fields.get("_lw_google_drive_id").getAsString());
    // ACL fields are JSON arrays, and the user list keeps bob ahead of alice.
    assertEquals("[\"Engineering\"]", fields.get("acl_group_ss").toString());
    assertEquals("[\"example.com\"]", docs.get("f-budget|alice@example.com").getAsJsonObject("fields").get("acl_domain_ss").toString());
    assertEquals("[\"bob@example.com\",\"alice@example.com\"]",
        docs.get("f-notes|alice@example.com").getAsJsonObject("fields").get("acl_user_ss").toString());

    // a security-trimming group without its switch: no ACLs
    DataSource untrimmed = dataSource("oauth.json", "full-oauth-untrimmed", "enable_security_trimming", Map.of("f.fs.defaultDomain", "example.com"));
    // The map replaces the example's whole enable_security_trimming value, so the trimming switch
    // is absent even though a default domain is set.
    assertFalse(documents(host().crawl(untrimmed)).get("f-plan|alice@example.com").getAsJsonObject("fields").has("acl_group_ss"));

    // An OAuth crawl leaves one record, keyed by the data source id, with a start page token and
    // no service account.
    SolrDocument record = recrawlRecords(ds).get(0);
    assertEquals(ds.getId(), record.get("id"));
    assertNotNull(record.get("start_page_token_s"));
    assertEquals(false, record.get("has_service_account_b"));
    assertTrue(host().getInjector().getInstance(HostState.class).load(ds.getId()).get("checkpoint")
        .get("content_signature").toString().contains("recrawl"));
  }

  @Test
  void fullCrawlWithServiceAccount() throws Exception {
    DataSource ds = dataSource("service-account.json", "full-sa");
    // erin is outside the search query, dave and temp.worker on the exclude list
    assertEquals(Set.of("f-notes|alice@example.com", "f-plan|alice@example.com", "f-budget|alice@example.com",
        "f-survey|alice@example.com", "f-readme|bob@example.com", "f-photo|carol@example.com"), ids(host().crawl(ds)));
    // A service-account crawl keeps one record per crawled user, keyed by email.
    assertEquals(Set.of("alice@example.com", "bob@example.com", "carol@example.com"),
        recrawlRecords(ds).stream().map(d -> (String) d.get("id")).collect(Collectors.toSet()));

    // A start link limits the crawl to the folder's children, and the single record is keyed by
    // the folder's owner.
    DataSource folder = dataSource("service-account.json", "full-sa-folder", "startLinks", List.of("f-projects|alice@example.com"));
    assertEquals(Set.of("f-plan|alice@example.com", "f-budget|alice@example.com"), ids(host().crawl(folder)));
    assertEquals("alice@example.com", recrawlRecords(folder).get(0).get("id"));
  }

  @Test
  void incrementalCrawlAfterTheDataChanges() throws Exception {
    DataSource oauth = dataSource("oauth.json", "incremental-oauth");
    DataSource account = dataSource("service-account.json", "incremental-sa");
    DataSource folder = dataSource("service-account.json", "incremental-sa-folder", "startLinks", List.of("f-projects|alice@example.com"));
    // Each source first crawls the original data so that its next crawl is incremental. useData
    // then swaps the served file, whose differences the server reports as changes.
    host().crawl(oauth);
    host().crawl(account);
    host().crawl(folder);
    useData("drive-edited.json");

    List<JsonObject> lines = host().crawl(oauth);
    // Only the changed notes file is sent again. Plan and budget come back as sorted delete
    // queries on the bare Drive id.
    assertEquals(Set.of("f-notes|alice@example.com"), ids(lines));
    assertEquals("Meeting notes: kick-off moved to Tuesday.", documents(lines).get("f-notes|alice@example.com").get("content").getAsString());
    assertEquals(List.of("_lw_google_drive_id:f-budget", "_lw_google_drive_id:f-plan"), deletes(lines));

    // carl is new in the domain; bob has left it
    assertEquals(Set.of("f-notes|alice@example.com", "f-carl|carl@example.com"), ids(host().crawl(account)));
    assertEquals(Set.of("alice@example.com", "carol@example.com", "carl@example.com"),
        recrawlRecords(account).stream().map(d -> (String) d.get("id")).collect(Collectors.toSet()));

    // notes.txt changed outside the start-link folder, minutes.txt was added inside it; carl is no new user here
    addFiles("f-projects", "alice@example.com", "f-minutes");
    // The folder crawl emits only the added minutes file, plus the same two deletes.
    lines = host().crawl(folder);
    assertEquals(Set.of("f-minutes|alice@example.com"), ids(lines));
    assertEquals(List.of("_lw_google_drive_id:f-budget", "_lw_google_drive_id:f-plan"), deletes(lines));
  }

  @Test
  void resetMakesTheNextCrawlFull() throws Exception {
    DataSource ds = dataSource("oauth.json", "reset-oauth");
    host().crawl(ds);
    // Repeating a crawl on unchanged data emits no lines.
    assertTrue(host().crawl(ds).isEmpty());

    // After reset, no recrawl record is left, and the next crawl emits the three documents of a
    // full crawl again.
    host().reset(ds);
    assertEquals(0, recrawlRecords(ds).getNumFound());
    assertEquals(3, host().crawl(ds).size());
  }
}
