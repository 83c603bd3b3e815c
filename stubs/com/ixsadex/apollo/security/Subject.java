// Stand-in for the Ixsadex Fusion platform: the user a query runs for.
package com.ixsadex.apollo.security;

public class Subject {
  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  public String getPrincipal() {
    return principal;
  }
}
