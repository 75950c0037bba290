/*
 * A single shared instance turns an operator and its converted operands into a LocalFieldMatcher
 * that tests one value in memory. The operands are captured when the matcher is made, and an
 * operator with no matcher fails there, before any value is tested.
 */
package com.chemaxon.dif.query.api;

import com.chemaxon.dif.query.spi.LocalFieldMatcher;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Makes the in-memory matchers of the field operators: EQUALS, IN_LIST, NOT_NULL, IS_NULL,
 * LESS_THAN, GREATER_THAN (on comparable values) and CONTAINS (on text).
 */
public final class OperatorFactoryRegistry {

    private static final OperatorFactoryRegistry INSTANCE = new OperatorFactoryRegistry();

    private OperatorFactoryRegistry() {
    }

    public static OperatorFactoryRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @param operands the values of the condition, converted by the field's convertor
     * @throws UnsupportedOperationException for other operators
     */
    public LocalFieldMatcher createFieldMatcher(DFField field, DFOperator operator, Map<String, Object> options,
            List<Object> operands) {
        if (Operators.EQUALS.equals(operator)) {
            Object expected = operands.get(0);
            // Objects.equals lets a null operand match exactly the null values.
            return value -> Objects.equals(expected, value);
        } else if (Operators.IN_LIST.equals(operator)) {
            // Matching uses the list's equals, so a null value matches only when the operands
            // include null.
            return operands::contains;
        } else if (Operators.NOT_NULL.equals(operator)) {
            return Objects::nonNull;
        } else if (Operators.IS_NULL.equals(operator)) {
            return Objects::isNull;
        } else if (Operators.LESS_THAN.equals(operator) || Operators.GREATER_THAN.equals(operator)) {
            @SuppressWarnings("unchecked")
            Comparable<Object> bound = (Comparable<Object>) operands.get(0);
            // bound.compareTo(value) is positive when the value lies below the bound, so LESS_THAN
            // wants 1. With bound 10, value 7 gives 1 and matches LESS_THAN, value 12 gives -1 and
            // matches GREATER_THAN, and value 10 gives 0 and matches neither.
            int sign = Operators.LESS_THAN.equals(operator) ? 1 : -1;
            return value -> value != null && Integer.signum(bound.compareTo(value)) == sign;
        } else if (Operators.CONTAINS.equals(operator)) {
            // String.valueOf turns a null operand into the text "null". The test is case-sensitive
            // and runs on each value's toString form.
            String part = String.valueOf(operands.get(0));
            return value -> value != null && value.toString().contains(part);
        }
        throw new UnsupportedOperationException("No in-memory matcher for " + operator + " on " + field);
    }
}
