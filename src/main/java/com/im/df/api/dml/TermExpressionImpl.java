/*
 * Holds the immutable query expression behind DFTermExpression, together with its three leaf
 * operand kinds: field, value and count. The constructor copies operands and options into
 * unmodifiable collections, so later changes to the caller's list or map do not reach the
 * expression. validate walks the operand tree recursively and gathers messages per wrong term into
 * one insertion-ordered map, which an Errors view then exposes. Equality and hash codes go by
 * content across operator, operands and options, so two separately built expressions with the same
 * parts compare equal.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The terms built by {@link DFTermsFactory}.
 */
final class TermExpressionImpl implements DFTermExpression {

    private final DFOperator operator;
    private final List<DFTerm> operands;
    private final Map<String, Object> options;

    TermExpressionImpl(DFOperator operator, List<? extends DFTerm> operands, Map<String, Object> options) {
        this.operator = Objects.requireNonNull(operator, "operator");
        // The copy comes before the wrapping; wrapping alone would let the caller's list still
        // change the operands.
        this.operands = Collections.unmodifiableList(new ArrayList<DFTerm>(operands));
        // Null options become the empty map, so getOptions never returns null. A LinkedHashMap
        // keeps the caller's key order, which shows up in toString.
        this.options = options == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(options));
    }

    @Override
    public DFOperator getOperator() {
        return operator;
    }

    @Override
    public List<DFTerm> getOperands() {
        return operands;
    }

    @Override
    public Map<String, Object> getOptions() {
        return options;
    }

    @Override
    public boolean isAllData() {
        // Only the operator decides this, so an ALL_DATA expression carrying options still counts
        // as all data.
        return Operators.ALL_DATA.equals(operator);
    }

    @Override
    public TermErrors validate(DFDataTree dataTree) {
        // The LinkedHashMap keeps the wrong terms in the order the walk finds them: depth first,
        // in operand order.
        Map<DFTerm, List<String>> errors = new LinkedHashMap<DFTerm, List<String>>();
        collectErrors(this, dataTree, errors);
        return new Errors(errors);
    }

    /**
     * A field must belong to an entity of the data tree; a count must start at the entity of a
     * vertex and follow linked directions.
     */
    private static void collectErrors(DFTermExpression expr, DFDataTree dataTree, Map<DFTerm, List<String>> errors) {
        for (DFTerm t : expr.getOperands()) {
            if (t instanceof DFTermExpression) {
                // Sub-expressions (operands of AND, OR and NOT) are checked into the same map. The
                // sub-expression itself never gets an entry, only its leaf terms do.
                collectErrors((DFTermExpression) t, dataTree, errors);
            } else if (t instanceof DFTermField) {
                DFEntity entity = ((DFTermField) t).getField().getEntity();
                // A field passes when its entity has a vertex anywhere under the root vertex of
                // the tree.
                if (dataTree.getRootVertex().findVertex(entity.getId()) == null) {
                    addError(errors, t, "Field " + ((DFTermField) t).getField().getName()
                            + " is not in data tree " + dataTree.getName());
                }
            } else if (t instanceof DFTermCount) {
                DFRelationship.Direction[] path = ((DFTermCount) t).getPathFromRoot();
                if (path == null || path.length == 0) {
                    addError(errors, t, "Count without relationship");
                    // The remaining checks read path[0], which does not exist here.
                    continue;
                }
                if (dataTree.getRootVertex().findVertex(path[0].getSrcField().getEntity().getId()) == null) {
                    addError(errors, t, "Relationship " + path[0].getOwner().getName()
                            + " does not start in data tree " + dataTree.getName());
                }
                // Each step must leave from the entity the previous step arrived at. For example,
                // a path A→B followed by C→D adds one message at i=1. Every broken link adds its
                // own message under the same term.
                for (int i = 1; i < path.length; i++) {
                    if (!path[i].getSrcField().getEntity().equals(path[i - 1].getDestField().getEntity())) {
                        addError(errors, t, "Relationship " + path[i].getOwner().getName()
                                + " does not continue the path");
                    }
                }
            }
        }
    }

    private static void addError(Map<DFTerm, List<String>> errors, DFTerm term, String message) {
        // Messages are grouped by term equality, so equal terms share one list. For example, Field
        // operands on the same field in two sub-expressions get their messages merged under one
        // key.
        List<String> l = errors.get(term);
        if (l == null) {
            l = new ArrayList<String>();
            errors.put(term, l);
        }
        l.add(message);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TermExpressionImpl)) {
            return false;
        }
        TermExpressionImpl o = (TermExpressionImpl) obj;
        // The operand lists compare element by element with the operands' own equals, so nested
        // expressions compare by content too.
        return operator.equals(o.operator) && operands.equals(o.operands) && options.equals(o.options);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, operands, options);
    }

    @Override
    public String toString() {
        return operator + operands.toString() + (options.isEmpty() ? "" : options.toString());
    }

    private static final class Errors implements TermErrors {

        private final Map<DFTerm, List<String>> errors;

        Errors(Map<DFTerm, List<String>> errors) {
            this.errors = errors;
        }

        @Override
        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        @Override
        public Iterable<DFTerm> getWrongTerms() {
            // The keys keep the order in which validate first found each term.
            return Collections.unmodifiableSet(errors.keySet());
        }

        @Override
        public Iterable<String> getErrorsFor(DFTerm term) {
            List<String> l = errors.get(term);
            return l == null ? Collections.<String>emptyList() : Collections.unmodifiableList(l);
        }
    }

    /**
     * A field operand.
     */
    static final class Field implements DFTermField {

        private final DFField field;

        Field(DFField field) {
            this.field = Objects.requireNonNull(field, "field");
        }

        @Override
        public DFField getField() {
            return field;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Field && field.equals(((Field) obj).field);
        }

        @Override
        public int hashCode() {
            return field.hashCode();
        }

        @Override
        public String toString() {
            return field.getId();
        }
    }

    /**
     * A value operand.
     */
    static final class Value implements DFTermValue {

        private final Object value;

        Value(Object value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            // deepEquals compares array values by content, so two Value operands holding equal int
            // arrays are equal. A null value equals only another null value.
            return obj instanceof Value && Objects.deepEquals(value, ((Value) obj).value);
        }

        @Override
        public int hashCode() {
            // Wrapping the value in a one-element array lets deepHashCode hash arrays by content,
            // in line with equals, and also accepts null.
            return Arrays.deepHashCode(new Object[] {value});
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * A count operand.
     */
    static final class Count implements DFTermCount {

        private final DFRelationship.Direction[] path;

        Count(DFRelationship.Direction[] path) {
            // The array is cloned on the way in and again on the way out, so no caller can change
            // the stored path. The Direction elements themselves are still shared.
            this.path = path.clone();
        }

        @Override
        public DFRelationship.Direction[] getPathFromRoot() {
            return path.clone();
        }

        @Override
        public boolean equals(Object obj) {
            // Arrays.equals compares the paths step by step with each Direction's equals.
            return obj instanceof Count && Arrays.equals(path, ((Count) obj).path);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(path);
        }

        @Override
        public String toString() {
            return "COUNT" + Arrays.toString(path);
        }
    }
}
