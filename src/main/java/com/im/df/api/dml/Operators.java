package com.im.df.api.dml;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The operators of query expressions.
 */
public final class Operators {

    private Operators() {
    }

    private static final class Op implements DFOperator {

        private final String persistName;

        private Op(String persistName) {
            this.persistName = persistName;
        }

        @Override
        public String getPersistName() {
            return persistName;
        }

        @Override
        public String toString() {
            return persistName;
        }
    }

    public static final DFOperator ALL_DATA = new Op("ALL_DATA");
    public static final DFOperator AND = new Op("AND");
    public static final DFOperator OR = new Op("OR");
    public static final DFOperator EQUALS = new Op("EQUALS");
    public static final DFOperator IN_LIST = new Op("IN_LIST");
    public static final DFOperator NOT_NULL = new Op("NOT_NULL");
    public static final DFOperator IS_NULL = new Op("IS_NULL");
    public static final DFOperator LESS_THAN = new Op("LESS_THAN");
    public static final DFOperator GREATER_THAN = new Op("GREATER_THAN");
    public static final DFOperator CONTAINS = new Op("CONTAINS");
    /** The negation of its one operand, an expression. */
    public static final DFOperator NOT = new Op("NOT");

    private static final List<DFOperator> ALL = Collections.unmodifiableList(Arrays.asList(
            ALL_DATA, AND, OR, EQUALS, IN_LIST, NOT_NULL, IS_NULL, LESS_THAN, GREATER_THAN, CONTAINS, NOT));

    public static Iterable<DFOperator> getAll() {
        return ALL;
    }

    public static boolean isAndOr(DFOperator operator) {
        return operator == AND || operator == OR;
    }
}
