/*
 * Keeps one immutable list of the generator factories in a fixed order and finds one by its type
 * string with a linear scan.
 */
package com.chemaxon.ijc.db.dao.data.generators;

import java.util.List;

/**
 * The factories of every generator type.
 */
public final class ValueGeneratorFactories {

    private static final List<DFValueGenerator.Factory> ALL = List.of(
            new SequenceValueGenerator.Factory(),
            new GuidValueGenerator.Factory(),
            new RowIdValueGenerator.Factory(),
            new NullValueGenerator.Factory(),
            new JChemBaseValueGenerator.Factory());

    private ValueGeneratorFactories() {
    }

    public static List<DFValueGenerator.Factory> getAll() {
        return ALL;
    }

    /**
     * The factory of a type (e.g. "JChemBase"), or null.
     */
    public static DFValueGenerator.Factory find(String type) {
        for (DFValueGenerator.Factory f : ALL) {
            // The first factory in list order whose type equals the argument is returned; the
            // match is case-sensitive, and a type with no factory gives null.
            if (f.getType().equals(type)) {
                return f;
            }
        }
        return null;
    }
}
