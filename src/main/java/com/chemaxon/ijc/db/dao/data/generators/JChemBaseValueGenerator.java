package com.chemaxon.ijc.db.dao.data.generators;

/**
 * No value: the id (CD_ID) of a JChem base table is assigned by the chemistry toolkit when
 * it inserts the row.
 */
public final class JChemBaseValueGenerator extends NoValueGenerator {

    public static final String TYPE = "JChemBase";

    public JChemBaseValueGenerator() {
        super(TYPE);
    }

    /**
     * Creates JChemBaseValueGenerators.
     */
    public static final class Factory extends NoValueFactory {

        public Factory() {
            // The supplier lets the shared factory make a new generator on each create call.
            super(TYPE, JChemBaseValueGenerator::new);
        }
    }
}
