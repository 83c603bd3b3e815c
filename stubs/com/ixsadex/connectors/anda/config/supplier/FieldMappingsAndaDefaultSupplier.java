// Stand-in for the Ixsadex Fusion platform: the default field mapping rules of a connector.
package com.ixsadex.connectors.anda.config.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;

import java.util.ArrayList;
import java.util.List;

public class FieldMappingsAndaDefaultSupplier {
  public List<FieldMappingRule> getDefaultFieldMappingRules() {
    return new ArrayList<>();
  }
}
