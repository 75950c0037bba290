package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The operators of query expressions.
 */
public final class Operators {

    private Operators() {
    }

    /**
     * Op has no equals, so operators compare by identity. Each constant is the only Op with its
     * name.
     */
    private static final class Op implements DFOperator {

        private final String persistName;

        private Op(String persistName) {
            this.persistName = persistName;
        }

        /**
         * The persist name matches the constant's field name, for example "IN_LIST".
         */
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
    /** The structure field holds the query structure as a substructure. */
    public static final DFOperator SUBSTRUCTURE = new Op("SUBSTRUCTURE");
    /**
     * The structure field holds a structure similar to the query structure, by the search options
     * of the expression (option "jchemSearchOptions").
     */
    public static final DFOperator SIMILARITY = new Op("SIMILARITY");

    /**
     * All built-in operators in a fixed order. The list is read-only, so changes through getAll()
     * throw.
     */
    private static final List<DFOperator> ALL = Collections.unmodifiableList(Arrays.asList(
            ALL_DATA, AND, OR, EQUALS, IN_LIST, NOT_NULL, IS_NULL, LESS_THAN, GREATER_THAN, CONTAINS, NOT,
            SUBSTRUCTURE, SIMILARITY));

    /**
     * One shared read-only list is returned to every caller.
     */
    private static final List<DFOperator> STRUCTURAL = Collections.unmodifiableList(Arrays.asList(
            SUBSTRUCTURE, SIMILARITY));

    public static Iterable<DFOperator> getAll() {
        return ALL;
    }

    /**
     * @return the structure search operators of a structure field; none for other fields
     */
    public static List<DFOperator> getAllStructural(DFField field) {
        // Every structure field gets the same shared list. Other fields get an empty immutable
        // list.
        return DFFields.isStructure(field) ? STRUCTURAL : Collections.<DFOperator>emptyList();
    }

    public static boolean isAndOr(DFOperator operator) {
        // Identity check, which works because each constant is the only Op instance of its name.
        return operator == AND || operator == OR;
    }
}
