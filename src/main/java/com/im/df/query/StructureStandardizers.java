/*
 * Looks up the standardizer configuration that a schema stores for one query operator type, and
 * turns it into a ChemAxon Standardizer.
 */
package com.im.df.query;

import chemaxon.standardizer.Standardizer;

import com.google.common.base.Strings;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.util.DIFUtilities;

/**
 * Helper class for structure standardization when executing a query.
 */
public final class StructureStandardizers {
    
    private StructureStandardizers() {}
    
    public static Standardizer getQueryStructureStandardizer(DFSchema schema, DFOperator operator) {
        XAttributeCapability schemaXAttrCap = DIFUtilities.findCapability(schema, XAttributeCapability.class);
        String type = operator.getPersistName();
        // For example, an operator whose persist name is "substructure" reads the key
        // "XATTR_SCHEMA_QUERY_STRUCTURE_STANDARDIZER_substructure".
        final String xAttrKey = "XATTR_SCHEMA_QUERY_STRUCTURE_STANDARDIZER_" + type;
        String config = schemaXAttrCap.getXAttribute(xAttrKey);
        // A missing or empty configuration yields null, which callers must handle.
        return Strings.isNullOrEmpty(config) ? null : new Standardizer(config);
    }

}
