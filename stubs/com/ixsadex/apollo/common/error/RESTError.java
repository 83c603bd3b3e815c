// Stand-in for the Ixsadex Fusion platform.
package com.ixsadex.apollo.common.error;

public class RESTError extends Exception {
  public RESTError(String message, Throwable cause) {
    super(message, cause);
  }
}
