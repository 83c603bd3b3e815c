// Stand-in for the Ixsadex Fusion platform: a search collection.
package com.ixsadex.apollo.common.models;

import java.util.Date;
import java.util.Map;

public class Collection {
  private final String id;

  public Collection(String id, Date createdAt, String searchClusterId, int replicationFactor,
      Map<String, Object> properties, String description) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
