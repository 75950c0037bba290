/*
 * Options for generator types with nothing to configure: no properties, no database object to
 * create, always valid, and the table's base name is ignored. The generator factories create it
 * with their own type string.
 */
package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Collections;
import java.util.Map;

/**
 * The options of a generator that has no settings.
 */
final class FixedOptions implements DFValueGenerator.Options {

    private final String type;

    FixedOptions(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Map<String, String> getProperties() {
        return Collections.emptyMap();
    }

    @Override
    public boolean isCreateNew() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public void setBaseName(SchemaQualifiedName tableName) {
    }
}
