/*
 * Generates row ids on the client as random UUID text, so no database object or setting is needed;
 * its factory hands out FixedOptions and ignores the platform and properties it is given.
 */
package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.DatabasePlatform;

import java.util.Map;
import java.util.UUID;

import org.openide.util.NbBundle;

/**
 * A new GUID text for each row.
 */
public final class GuidValueGenerator implements DFValueGenerator {

    public static final String TYPE = "Guid";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object createValue() {
        // Each call gives a fresh random UUID in its 36-character hyphenated form, so ids do not
        // follow insertion order.
        return UUID.randomUUID().toString();
    }

    /**
     * Creates GuidValueGenerators.
     */
    public static final class Factory implements DFValueGenerator.Factory {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getDisplayName() {
            return NbBundle.getMessage(GuidValueGenerator.class, "NAME_" + TYPE);
        }

        @Override
        public DFValueGenerator.Options createOptions() {
            return new FixedOptions(TYPE);
        }

        @Override
        public DFValueGenerator create(DatabasePlatform platform, Map<String, String> properties) {
            return new GuidValueGenerator();
        }
    }
}
