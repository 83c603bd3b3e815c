// Stand-in for the Ixsadex Fusion platform: a query-time security filter.
package com.ixsadex.fusion.connector.plugin.api.security;

import java.io.Serializable;

public class SecurityFilter implements Serializable {
  private final String filterQuery;

  public SecurityFilter(String filterQuery) {
    this.filterQuery = filterQuery;
  }

  public String getFilterQuery() {
    return filterQuery;
  }
}
