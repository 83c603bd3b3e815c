// Stand-in for the Ixsadex Fusion platform: what a finished crawl left for the next one.
package com.ixsadex.connectors.common.models;

import java.util.Map;

public class Checkpoint {
  private final Map<String, Object> params;

  public Checkpoint(Map<String, Object> params) {
    this.params = params;
  }

  public Map<String, Object> getParams() {
    return params;
  }
}
