package crawler.common.filesystem.impl;

import static host.TestDrive.addFile;
import static host.TestDrive.addFiles;
import static host.TestDrive.dataSource;
import static host.TestDrive.host;
import static host.TestDrive.useData;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Sets;
import com.ixsadex.connectors.anda.type.GoogleDriveDirectoryResponse;

import crawler.common.Content;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.util.GoogleDriveUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoogleDriveDelegateImplTest {
  @BeforeEach
  void originalData() throws Exception {
    host();
    useData("drive.json");
  }

  /**
   * Each call gives a new, opened delegate over oauth.json under the id delegate. The properties
   * come as key and value pairs that override the example's, and a null value puts null over a
   * setting.
   */
  private static GoogleDriveDelegate delegate(Object... properties) throws Exception {
    GoogleDriveDelegate delegate = GoogleDriveUtil.createDelegate(dataSource("oauth.json", "delegate", properties), host().getInjector());
    delegate.open();
    return delegate;
  }

  @Test
  void delegateFromDataSourceListsAndReadsWithItsSettings() throws Exception {
    // Besides excluding text/plain, this delegate indexes trash and adds a Drive query clause that
    // leaves out names containing Survey.
    GoogleDriveDelegate delegate = delegate("f.fs.mime_type_excludes", "text/plain", "f.fs.indexTrash", true,
        "f.fs.additional_item_filters", "not name contains 'Survey'");
    assertEquals(Set.of("f-projects|alice@example.com", "f-old|alice@example.com"),
        delegate.getDirectoryListing("root", null, null, false).getDirectories());
    assertEquals("Old report", new String(delegate.read("f-old|alice@example.com"), StandardCharsets.UTF_8));
  }

  @Test
  void listingReadsEveryPageWhenThereIsNoLimit() throws Exception {
    // The 105 added files plus f-plan and f-budget, the folder's two children, make 107 ids, so a
    // null limit must follow the page tokens to the end.
    String[] reports = IntStream.range(0, 105).mapToObj(i -> "f-report-" + i).toArray(String[]::new);
    addFiles("f-projects", "alice@example.com", reports);
    assertEquals(107, delegate().getDirectoryListing("f-projects|alice@example.com", null, null, false).getDirectories().size());
  }

  @Test
  void listingGoesOnFromItsNextPageToken() throws Exception {
    // With a limit of one, the first page holds one child, and passing its token back yields the
    // other.
    GoogleDriveDirectoryResponse first = delegate().getDirectoryListing("f-projects|alice@example.com", null, 1, false);
    GoogleDriveDirectoryResponse second = delegate().getDirectoryListing("f-projects|alice@example.com", first.getNextPageToken(), 1, false);
    assertEquals(Set.of("f-plan|alice@example.com", "f-budget|alice@example.com"), Sets.union(first.getDirectories(), second.getDirectories()));
    assertFalse(first.isUserListing());
    assertTrue(GoogleDriveUtil.createDelegate(dataSource("service-account.json", "delegate-sa"), host().getInjector())
        .getDirectoryListing("root", null, null, false).isUserListing());
  }

  @Test
  void delegateFromDataSourceKeepsItsRecrawlRecords() throws Exception {
    GoogleDriveDelegate delegate = delegate();
    // After close(), an incremental crawl from root for the same data source id still finds the
    // record left by resolvePageToken, as one link.
    delegate.resolvePageToken("delegate", delegate.buildUserAccountSignature("resolve", "oauth_account"));
    delegate.close();
    assertEquals(1, delegate.doIncrementalCrawling(new Content("root", 0L, "incremental"), "delegate").getLinkMap().size());
  }

  @Test
  void extraFileFieldsAreIndexed() throws Exception {
    // Fields are separated by commas with spaces around them. Object fields flatten into dotted
    // keys such as capabilities.canEdit, and starred keeps its name.
    Map<String, FS.Metadata> metadata = delegate("f.fs.extraFileFieldsToIndex", "capabilities, lastModifyingUser, starred")
        .getMetadata("f-plan|alice@example.com");
    assertEquals(true, metadata.get("capabilities.canEdit").getValue());
    assertEquals(false, metadata.get("capabilities.canListChildren").getValue());
    assertEquals("alice@example.com", metadata.get("lastModifyingUser.emailAddress").getValue());
    assertEquals(true, metadata.get("starred").getValue());

    // a shared drive's item has no owners, and so no lastModifyingUser
    addFile("{\"id\": \"f-shared\", \"name\": \"shared.txt\", \"mimeType\": \"text/plain\", \"parents\": [\"f-projects\"], "
        + "\"permissions\": [{\"type\": \"domain\", \"domain\": \"example.com\", \"role\": \"reader\"}], \"content\": \"Shared\"}");
    // The shared-drive item still gets its title from its name, but no owner or lastModifyingUser
    // email key.
    metadata = delegate("f.fs.extraFileFieldsToIndex", "lastModifyingUser").getMetadata("f-shared|alice@example.com");
    assertEquals("shared.txt", metadata.get("title").getValue());
    assertFalse(metadata.containsKey("owners.0.emailAddress") || metadata.containsKey("lastModifyingUser.emailAddress"));
  }

  @Test
  void downloadsHonourTheMimeTypeFilters() throws Exception {
    GoogleDriveDelegate excluding = delegate("f.fs.mime_type_excludes", "text/plain");
    // For an excluded type, getInputStream gives placeholder text instead of the content.
    assertEquals("-- No Data --", new String(excluding.getInputStream("f-notes|alice@example.com").readAllBytes(), StandardCharsets.UTF_8));
    assertTrue(excluding.read("f-plan|alice@example.com").length > 0);

    // With the excludes set to null and only Google Docs included, f-budget reads as zero bytes
    // and f-notes drops out of the listing.
    GoogleDriveDelegate including = delegate("f.fs.mime_type_excludes", null, "f.fs.mime_type_includes", "application/vnd.google-apps.document");
    assertArrayEquals(new byte[0], including.read("f-budget|alice@example.com"));
    assertFalse(including.getDirectoryListing("root", null, null, false).getDirectories().contains("f-notes|alice@example.com"));

    // a file that is no Google Apps file is downloaded, with or without an extension
    addFile("{\"id\": \"f-license\", \"name\": \"LICENSE\", \"mimeType\": \"text/plain\", \"parents\": [\"root\"], "
        + "\"owners\": [{\"emailAddress\": \"alice@example.com\"}], \"content\": \"Licensed to all.\"}");
    assertEquals("Licensed to all.", new String(delegate().read("f-license|alice@example.com"), StandardCharsets.UTF_8));
  }
}
