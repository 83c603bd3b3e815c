// Stand-in for the Ixsadex Fusion platform: an index-pipeline rule for one field.
package com.ixsadex.apollo.pipeline.index.config.transform;

public class FieldMappingRule {
  public enum Operation {
    MOVE
  }

  private final String source;
  private final String target;
  private final Operation operation;

  public FieldMappingRule(String source, String target, Operation operation) {
    this.source = source;
    this.target = target;
    this.operation = operation;
  }

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }

  public Operation getOperation() {
    return operation;
  }
}
