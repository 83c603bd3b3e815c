// Stand-in for the Ixsadex Fusion platform.
package com.ixsadex.apollo.common.util;

public class StringUtils {
  private StringUtils() {
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
