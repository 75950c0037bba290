package com.chemaxon.ijc.db.dao.data.generators;

/**
 * No value: the id column is filled by the database, e.g. by a trigger.
 */
public final class NullValueGenerator extends NoValueGenerator {

    public static final String TYPE = "Null";

    public NullValueGenerator() {
        super(TYPE);
    }

    /**
     * Creates NullValueGenerators.
     */
    public static final class Factory extends NoValueFactory {

        public Factory() {
            // "Null" is both the stored generator type and the suffix of its bundle key NAME_Null.
            super(TYPE, NullValueGenerator::new);
        }
    }
}
