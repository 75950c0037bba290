/*
 * Draws each new row id from a named database sequence. The factory builds the generator from the
 * schema and name properties stored by SequenceValueGeneratorOptions, and createValue runs one
 * query per call through the platform's JDBC template.
 */
package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Map;

import org.openide.util.NbBundle;

/**
 * The next value of a database sequence for each row.
 */
public final class SequenceValueGenerator implements DFValueGenerator {

    public static final String TYPE = "Sequence";

    private final DatabasePlatform platform;
    private final SchemaQualifiedName sequenceName;

    public SequenceValueGenerator(DatabasePlatform platform, SchemaQualifiedName sequenceName) {
        this.platform = platform;
        this.sequenceName = sequenceName;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object createValue() {
        String sql;
        // Only Derby has a statement here; on any other database type createValue throws
        // UnsupportedOperationException rather than returning null, so no insert gets an id there.
        switch (platform.getDBInfo().getDBType()) {
            case DERBY:
                sql = "VALUES NEXT VALUE FOR " + sequenceName;
                break;
            default:
                throw new UnsupportedOperationException("No sequences on " + platform.getDBInfo().getDBType());
        }
        // The result is read as a Long, so the id is a Long whatever the type of the id column.
        return platform.getJdbcTemplate().queryForObject(sql, Long.class);
    }

    /**
     * Creates SequenceValueGenerators from the properties of SequenceValueGeneratorOptions.
     */
    public static final class Factory implements DFValueGenerator.Factory {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getDisplayName() {
            return NbBundle.getMessage(SequenceValueGenerator.class, "NAME_" + TYPE);
        }

        @Override
        public DFValueGenerator.Options createOptions() {
            return new SequenceValueGeneratorOptions();
        }

        @Override
        public DFValueGenerator create(DatabasePlatform platform, Map<String, String> properties) {
            // Reads the schema and the name from the stored properties; a key absent from the map
            // yields null for that part of the name.
            return new SequenceValueGenerator(platform, new SchemaQualifiedName(
                    properties.get(SequenceValueGeneratorOptions.SCHEMA_PROPERTY),
                    properties.get(SequenceValueGeneratorOptions.NAME_PROPERTY)));
        }
    }
}
