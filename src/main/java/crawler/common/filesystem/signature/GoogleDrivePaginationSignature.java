/*
 * Adds an id, next-page token, user-account flag and dsId to the base signature.
 */
package crawler.common.filesystem.signature;

public class GoogleDrivePaginationSignature extends GoogleDriveSignature {
  public String id;


  public String nextPageToken;
  public Boolean hasUserAccount;
  public String dsId;
  
}
