/*
 * Adds a user email to the task that the base signature holds.
 */
package crawler.common.filesystem.signature;

public class GoogleDriveUserAccountSignature extends GoogleDriveSignature {
  public String userEmail;
}
