// Stand-in for the Ixsadex Fusion platform: a data source, its id and its flat properties.
package com.ixsadex.connectors.models;

import java.util.Map;

/**
 * Holds an id and a flat property map; each getter reads that map, parsing strings into numbers or
 * booleans on request.
 */
public class DataSource {
  private final String id;
  private final Map<String, Object> properties;

  public DataSource(String id, Map<String, Object> properties) {
    this.id = id;
    this.properties = properties;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public String getString(String key) {
    Object value = properties.get(key);
    return value == null ? null : value.toString();
  }

  public int getInt(String key, int defaultValue) {
    Object value = properties.get(key);
    return value instanceof Number ? ((Number) value).intValue() : value == null ? defaultValue : Integer.parseInt(value.toString());
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = properties.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
  }

  public boolean isSecurityTrimmingEnabled() {
    Object group = properties.get("enable_security_trimming");
    return group instanceof Map && Boolean.parseBoolean(String.valueOf(((Map<?, ?>) group).get("f.fs.enableSecurityTrimming")));
  }
}
