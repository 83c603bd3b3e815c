/*
 * Covers GoogleDriveUtil's static helpers: the Drive query fragments for mime-type includes and
 * excludes, the split of the user search query, and which API errors doExponentialBackoff absorbs
 * and which it rethrows.
 */
package crawler.common.filesystem.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GoogleDriveUtilTest {
  @Test
  void mimeTypeQueryStrings() {
    // A LinkedHashSet keeps insertion order, so the fragment's order is fixed. Includes are
    // or-joined equalities and excludes are and-joined inequalities, each in parentheses.
    Set<String> types = new LinkedHashSet<>(List.of("text/plain", "application/pdf"));
    assertEquals("(mimeType='text/plain' or mimeType='application/pdf')", GoogleDriveUtil.createMimeTypeIncludesString(types));
    assertEquals("(mimeType!='text/plain' and mimeType!='application/pdf')", GoogleDriveUtil.createMimeTypeExcludesString(types));
    // An empty set gives an empty string, not empty parentheses.
    assertEquals("", GoogleDriveUtil.createMimeTypeIncludesString(Set.of()));
  }

  @Test
  void userSearchQueryList() {
    // No query gives a list of one empty string. Otherwise the terms are split at commas and
    // trimmed.
    assertEquals(List.of(""), GoogleDriveUtil.getSearchQueryList(null));
    assertEquals(List.of("email:a*", "name:Bob"), GoogleDriveUtil.getSearchQueryList(" email:a* , name:Bob "));
  }

  /**
   * Builds an error with the given HTTP status and one entry whose reason is the given string,
   * since the backoff looks at both.
   */
  private static GoogleJsonResponseException error(int code, String reason) {
    GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
    info.setReason(reason);
    GoogleJsonError details = new GoogleJsonError();
    details.setErrors(List.of(info));
    return new GoogleJsonResponseException(new HttpResponseException.Builder(code, reason, new HttpHeaders()), details);
  }

  @Test
  void exponentialBackoffRetriesServerErrorsAndRateLimitsOnly() throws Exception {
    // At attempt 0, a 500 backendError and a 403 userRateLimitExceeded return normally.
    GoogleDriveUtil.doExponentialBackoff(0, "file", error(500, "backendError"));
    GoogleDriveUtil.doExponentialBackoff(0, "file", error(403, "userRateLimitExceeded"));
    // A 403 with reason forbidden and a 404 are rethrown as the very same instance.
    GoogleJsonResponseException forbidden = error(403, "forbidden");
    assertSame(forbidden, assertThrows(GoogleJsonResponseException.class,
        () -> GoogleDriveUtil.doExponentialBackoff(0, "file", forbidden)));
    GoogleJsonResponseException notFound = error(404, "notFound");
    assertSame(notFound, assertThrows(GoogleJsonResponseException.class,
        () -> GoogleDriveUtil.doExponentialBackoff(0, "file", notFound)));
  }
}
