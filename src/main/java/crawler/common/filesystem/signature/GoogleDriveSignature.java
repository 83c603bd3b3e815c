package crawler.common.filesystem.signature;

/**
 * Basic Google Drive Signature.
 *
 */
public class GoogleDriveSignature {
  /**
   * Every signature subclass inherits this task field alongside its own fields.
   */
  public String task;
}
