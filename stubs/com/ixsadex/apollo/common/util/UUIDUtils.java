// Stand-in for the Ixsadex Fusion platform.
package com.ixsadex.apollo.common.util;

import java.util.UUID;

public class UUIDUtils {
  private UUIDUtils() {
  }

  public static String randomId() {
    return UUID.randomUUID().toString();
  }
}
