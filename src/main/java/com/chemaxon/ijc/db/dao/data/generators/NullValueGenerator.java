package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.DatabasePlatform;

import java.util.Map;
import java.util.UUID;

import org.openide.util.NbBundle;

/**
 * No value: the id column is filled by the database, e.g. by a trigger.
 */
public final class NullValueGenerator implements DFValueGenerator {

    public static final String TYPE = "Null";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object createValue() {
        return null;
    }

    /**
     * Creates NullValueGenerators.
     */
    public static final class Factory implements DFValueGenerator.Factory {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getDisplayName() {
            return NbBundle.getMessage(NullValueGenerator.class, "NAME_" + TYPE);
        }

        @Override
        public DFValueGenerator.Options createOptions() {
            return new FixedOptions(TYPE);
        }

        @Override
        public DFValueGenerator create(DatabasePlatform platform, Map<String, String> properties) {
            return new NullValueGenerator();
        }
    }
}
