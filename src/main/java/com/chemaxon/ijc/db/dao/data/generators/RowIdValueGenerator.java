package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.DatabasePlatform;

import java.util.Map;
import java.util.UUID;

import org.openide.util.NbBundle;

/**
 * No value: the database assigns the id as an identity (auto-increment) column.
 */
public final class RowIdValueGenerator implements DFValueGenerator {

    public static final String TYPE = "RowId";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object createValue() {
        return null;
    }

    /**
     * Creates RowIdValueGenerators.
     */
    public static final class Factory implements DFValueGenerator.Factory {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getDisplayName() {
            return NbBundle.getMessage(RowIdValueGenerator.class, "NAME_" + TYPE);
        }

        @Override
        public DFValueGenerator.Options createOptions() {
            return new FixedOptions(TYPE);
        }

        @Override
        public DFValueGenerator create(DatabasePlatform platform, Map<String, String> properties) {
            return new RowIdValueGenerator();
        }
    }
}
