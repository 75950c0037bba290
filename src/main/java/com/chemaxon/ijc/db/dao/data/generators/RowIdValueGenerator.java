package com.chemaxon.ijc.db.dao.data.generators;

/**
 * No value: the database assigns the id as an identity (auto-increment) column.
 */
public final class RowIdValueGenerator extends NoValueGenerator {

    public static final String TYPE = "RowId";

    public RowIdValueGenerator() {
        super(TYPE);
    }

    /**
     * Creates RowIdValueGenerators.
     */
    public static final class Factory extends NoValueFactory {

        public Factory() {
            // "RowId" is both the stored generator type and the suffix of its bundle key
            // NAME_RowId.
            super(TYPE, RowIdValueGenerator::new);
        }
    }
}
