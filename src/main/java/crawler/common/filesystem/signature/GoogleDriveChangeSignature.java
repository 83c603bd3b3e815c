package crawler.common.filesystem.signature;

import java.util.List;

/**
 * Google Drive signature for Change.
 *
 */
public class GoogleDriveChangeSignature extends GoogleDriveSignature {
  public String fileId;
  public String userEmail;
  public List<String> parents;
}
