/*
 * Extends the inherited default field mapping rules with one Google Drive rule that moves
 * driveMimeType into driveMimeType_s.
 */
package com.ixsadex.connectors.anda.type.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.connectors.anda.config.supplier.FieldMappingsAndaDefaultSupplier;

import java.util.List;

/**
 * The Google Drive connector has a default field mapping for driveMimeType
 */
public class FieldMappingsGoogleDriveDefaultSupplier extends FieldMappingsAndaDefaultSupplier {

  @Override
  public List<FieldMappingRule> getDefaultFieldMappingRules() {

    List<FieldMappingRule> fieldMappings = super.getDefaultFieldMappingRules();
    // The rule is appended to the list returned by the parent, so it comes after every inherited
    // rule.
    fieldMappings.add(new FieldMappingRule("driveMimeType","driveMimeType_s",FieldMappingRule.Operation.MOVE));
    return fieldMappings;
  }
}
