// Stand-in for the Ixsadex Fusion platform (Anda crawler): one fetched item, as the host loop reads it back.
package crawler.common;

import crawler.common.filesystem.FS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries one fetched item, either a status message or raw bytes, plus links, signatures and
 * metadata; this stub drops the lastModified argument.
 */
public class Content {
  private final String id;
  private String signature;
  private final String message;
  private final byte[] data;
  private final List<String> links = new ArrayList<>();
  private final Map<String, String> linkMap = new LinkedHashMap<>();
  private Map<String, FS.Metadata> metadata = new LinkedHashMap<>();
  private String deleteByField;

  public Content(String id, long lastModified, String message) {
    this(id, lastModified, null, message);
  }

  public Content(String id, long lastModified, String signature, String message) {
    this.id = id;
    this.signature = signature;
    this.message = message;
    this.data = null;
  }

  public Content(String id, long lastModified, byte[] data) {
    this.id = id;
    this.message = null;
    this.data = data;
  }

  public String getID() {
    return id;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  /** A status item (made with a message and no data): its links are followed, nothing is indexed. */
  public boolean isStatus() {
    return message != null && data == null;
  }

  public byte[] getData() {
    return data;
  }

  public void addLink(String id) {
    links.add(id);
  }

  public List<String> getLinks() {
    return links;
  }

  public void addLinkMap(String id, String signature) {
    linkMap.put(id, signature);
  }

  public Map<String, String> getLinkMap() {
    return linkMap;
  }

  public Map<String, FS.Metadata> getMetadata() {
    return metadata;
  }

  public void setMetadata(Map<String, FS.Metadata> metadata) {
    this.metadata = metadata;
  }

  public String getDeleteByField() {
    return deleteByField;
  }

  public void setDeleteByField(String deleteByField) {
    this.deleteByField = deleteByField;
  }
}
