/*
 * Singleton mapping MIME types to a description and a file extension, loaded from the classpath
 * resource /mimes.csv when getInstance is first called. Each line is split on commas: column 0 is
 * the type, column 1 its description, column 2 its extension.
 */
package crawler.common.filesystem.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class GoogleMimeMap {
  private Map<String, String> mimeTypeToDescriptionMap;
  private Map<String, String> mimeTypeToExtMap;

  private GoogleMimeMap() {
    mimeTypeToDescriptionMap = new HashMap<>();
    mimeTypeToExtMap = new HashMap<>();
    try (InputStream is = this.getClass().getResourceAsStream("/mimes.csv")) {
      for (String mimeLine : IOUtils.readLines(is)) {
        String[] mimeLineSplit = mimeLine.split(",");
        // A one-column line adds nothing, and a repeated type keeps the values from its last line.
        if (mimeLineSplit.length >= 2) {
          mimeTypeToDescriptionMap.put(mimeLineSplit[0], mimeLineSplit[1]);
        }
        if (mimeLineSplit.length >= 3) {
          mimeTypeToExtMap.put(mimeLineSplit[0], mimeLineSplit[2]);
        }
      }
    } catch (IOException e) {
      // the maps keep whatever was read before the failure
    }
  }

  /**
   * The holder is initialized only on first access to INSTANCE, so loading is lazy and runs once
   * under the JVM's class-initialization lock.
   */
  private static class LazyHolder {
    private static final GoogleMimeMap INSTANCE = new GoogleMimeMap();
  }

  public static GoogleMimeMap getInstance() {
    return LazyHolder.INSTANCE;
  }

  public Map<String, String> getMimeTypeToDescriptionMap() {
    return mimeTypeToDescriptionMap;
  }

  public void setMimeTypeToDescriptionMap(Map<String, String> mimeTypeToDescriptionMap) {
    this.mimeTypeToDescriptionMap = mimeTypeToDescriptionMap;
  }

  public Map<String, String> getMimeTypeToExtMap() {
    return mimeTypeToExtMap;
  }

  public void setMimeTypeToExtMap(Map<String, String> mimeTypeToExtMap) {
    this.mimeTypeToExtMap = mimeTypeToExtMap;
  }
}
