package com.ixsadex.connectors.anda.type;

import java.util.Set;

/**
 * One page of a Google Drive listing: the ids found (the users of the domain, or a folder's children),
 * the token of the next page and whether the ids are users.
 */
public class GoogleDriveDirectoryResponse {
  private final Set<String> directories;
  private final String nextPageToken;
  /**
   * True for a listing of the domain's users, as a service account's root listing gives, and false
   * for a folder's children.
   */
  private final boolean userListing;

  public GoogleDriveDirectoryResponse(Set<String> directories, String nextPageToken, boolean userListing) {
    this.directories = directories;
    this.nextPageToken = nextPageToken;
    this.userListing = userListing;
  }

  public Set<String> getDirectories() {
    return directories;
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  public boolean isUserListing() {
    return userListing;
  }
}
