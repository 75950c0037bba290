package com.chemaxon.dif.query.api;

import com.chemaxon.dif.query.spi.LocalFieldMatcher;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Makes the in-memory matchers of the operators: EQUALS, IN_LIST and NOT_NULL.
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
            return value -> Objects.equals(expected, value);
        } else if (Operators.IN_LIST.equals(operator)) {
            return operands::contains;
        } else if (Operators.NOT_NULL.equals(operator)) {
            return Objects::nonNull;
        }
        throw new UnsupportedOperationException("No in-memory matcher for " + operator + " on " + field);
    }
}
