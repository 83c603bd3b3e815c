/*
 * Checks that GoogleDriveFS.validateConfig turns down a bad fs configuration with a
 * CrawlConfigException whose message names the problem.
 */
package crawler.common.filesystem.impl;

import static host.TestDrive.dataSource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixsadex.connectors.models.DataSource;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import org.junit.jupiter.api.Test;

class GoogleDriveFSTest {
  /**
   * Passes null for every other CrawlConfig argument, validates the fs view and returns the thrown
   * message. The test fails if nothing is thrown.
   */
  private static String refusal(DataSource ds) {
    CrawlConfig config = new CrawlConfig(ds, null, null, null);
    return assertThrows(CrawlConfigException.class, () -> new GoogleDriveFS().validateConfig(config.view("fs"))).getMessage();
  }

  @Test
  void validateConfigRefusesMissingCredentialsAndNestedFields() throws Exception {
    assertEquals("Private key file required if clientID, clientSecret or refreshToken not specified.",
        refusal(dataSource("oauth.json", "no-token", "f.fs.refreshToken", null)));
    // Parenthesised subfields such as capabilities(canEdit) are refused.
    assertEquals("Nested field names are not allowed.",
        refusal(dataSource("oauth.json", "nested", "f.fs.extraFileFieldsToIndex", "capabilities(canEdit)")));
  }
}
