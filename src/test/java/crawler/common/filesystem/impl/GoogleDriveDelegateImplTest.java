package crawler.common.filesystem.impl;

import static host.TestDrive.addFiles;
import static host.TestDrive.dataSource;
import static host.TestDrive.host;
import static host.TestDrive.useData;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

  private static GoogleDriveDelegate delegate(Object... properties) throws Exception {
    GoogleDriveDelegate delegate = GoogleDriveUtil.createDelegate(dataSource("oauth.json", "delegate", properties), host().getInjector());
    delegate.open();
    return delegate;
  }

  @Test
  void delegateFromDataSourceListsAndReadsWithItsSettings() throws Exception {
    GoogleDriveDelegate delegate = delegate("f.fs.mime_type_excludes", "text/plain", "f.fs.indexTrash", true,
        "f.fs.additional_item_filters", "not name contains 'Survey'");
    assertEquals(Set.of("f-projects|alice@example.com", "f-old|alice@example.com"),
        delegate.getDirectoryListing("root", null, null, false).getDirectories());
    assertEquals("Old report", new String(delegate.read("f-old|alice@example.com"), StandardCharsets.UTF_8));
  }

  @Test
  void listingReadsEveryPageWhenThereIsNoLimit() throws Exception {
    String[] reports = IntStream.range(0, 105).mapToObj(i -> "f-report-" + i).toArray(String[]::new);
    addFiles("f-projects", "alice@example.com", reports);
    assertEquals(107, delegate().getDirectoryListing("f-projects|alice@example.com", null, null, false).getDirectories().size());
  }

  @Test
  void extraFileFieldsAreIndexed() throws Exception {
    Map<String, FS.Metadata> metadata = delegate("f.fs.extraFileFieldsToIndex", "capabilities, lastModifyingUser, starred")
        .getMetadata("f-plan|alice@example.com");
    assertEquals(true, metadata.get("capabilities.canEdit").getValue());
    assertEquals(false, metadata.get("capabilities.canListChildren").getValue());
    assertEquals("alice@example.com", metadata.get("lastModifyingUser.emailAddress").getValue());
    assertEquals(true, metadata.get("starred").getValue());
  }

  @Test
  void downloadsHonourTheMimeTypeFilters() throws Exception {
    GoogleDriveDelegate excluding = delegate("f.fs.mime_type_excludes", "text/plain");
    assertEquals("-- No Data --", new String(excluding.getInputStream("f-notes|alice@example.com").readAllBytes(), StandardCharsets.UTF_8));
    assertTrue(excluding.read("f-plan|alice@example.com").length > 0);

    GoogleDriveDelegate including = delegate("f.fs.mime_type_excludes", null, "f.fs.mime_type_includes", "application/vnd.google-apps.document");
    assertArrayEquals(new byte[0], including.read("f-budget|alice@example.com"));
    assertFalse(including.getDirectoryListing("root", null, null, false).getDirectories().contains("f-notes|alice@example.com"));
  }
}
