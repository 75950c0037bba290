package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.DatabasePlatform;

import java.util.Map;
import java.util.UUID;

import org.openide.util.NbBundle;

/**
 * No value: the id (CD_ID) of a JChem base table is assigned by the chemistry toolkit when
 * it inserts the row.
 */
public final class JChemBaseValueGenerator implements DFValueGenerator {

    public static final String TYPE = "JChemBase";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object createValue() {
        return null;
    }

    /**
     * Creates JChemBaseValueGenerators.
     */
    public static final class Factory implements DFValueGenerator.Factory {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getDisplayName() {
            return NbBundle.getMessage(JChemBaseValueGenerator.class, "NAME_" + TYPE);
        }

        @Override
        public DFValueGenerator.Options createOptions() {
            return new FixedOptions(TYPE);
        }

        @Override
        public DFValueGenerator create(DatabasePlatform platform, Map<String, String> properties) {
            return new JChemBaseValueGenerator();
        }
    }
}
