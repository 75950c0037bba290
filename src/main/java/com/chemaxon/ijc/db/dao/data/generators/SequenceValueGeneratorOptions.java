/*
 * Holds the settings of the sequence value generator: a schema-qualified sequence name and a
 * create-new flag that starts as true. While the flag is set, setBaseName derives the name from
 * the table, e.g. table SCH.COMPOUND gives SCH.COMPOUND_SEQ; once the flag is cleared, the name
 * comes only from setSequenceName. getProperties exposes the name as two string entries, and
 * isValid and getErrorMessage report whether a non-blank name is set.
 */
package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.util.SchemaQualifiedName;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * The options of a sequence generator: the sequence, and whether it is created with the entity.
 * A new sequence is named after the table with the suffix "_SEQ".
 */
public final class SequenceValueGeneratorOptions implements DFValueGenerator.Options {

    public static final String SCHEMA_PROPERTY = "sequenceSchema";
    public static final String NAME_PROPERTY = "sequenceName";

    private boolean createNew = true;
    private SchemaQualifiedName sequenceName;

    @Override
    public String getType() {
        return SequenceValueGenerator.TYPE;
    }

    @Override
    public Map<String, String> getProperties() {
        // A LinkedHashMap puts the schema entry before the name entry; with no sequence name the
        // map comes back empty.
        Map<String, String> props = new LinkedHashMap<>();
        if (sequenceName != null) {
            props.put(SCHEMA_PROPERTY, sequenceName.getSchema());
            props.put(NAME_PROPERTY, sequenceName.getTable());
        }
        return props;
    }

    @Override
    public boolean isCreateNew() {
        return createNew;
    }

    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    public SchemaQualifiedName getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(SchemaQualifiedName sequenceName) {
        this.sequenceName = sequenceName;
    }

    @Override
    public boolean isValid() {
        // A missing name fails, and so does a table part of only whitespace such as "  "; the
        // schema part is not checked.
        return sequenceName != null && sequenceName.getTable() != null && !sequenceName.getTable().trim().isEmpty();
    }

    @Override
    public String getErrorMessage() {
        return isValid() ? null : NbBundle.getMessage(SequenceValueGeneratorOptions.class, "ERR_NoSequenceName");
    }

    @Override
    public void setBaseName(SchemaQualifiedName tableName) {
        // With createNew false the name already set is kept as it is, whatever table is passed.
        if (createNew) {
            sequenceName = new SchemaQualifiedName(tableName.getSchema(), tableName.getTable() + "_SEQ");
        }
    }
}
