package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFSearchDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds query expressions.
 */
public final class DFTermsFactory {

    private DFTermsFactory() {
    }

    /**
     * @param options the query options, may be null
     * @return the expression "field operator values"
     */
    public static DFTermExpression createFieldOperatorValueExpr(DFOperator operator, DFField field,
            Map<String, Object> options, Object... values) {
        // The field goes first and the values follow, so the capacity is the values plus one.
        List<DFTerm> operands = new ArrayList<DFTerm>(values.length + 1);
        operands.add(new TermExpressionImpl.Field(field));
        for (Object v : values) {
            operands.add(new TermExpressionImpl.Value(v));
        }
        return new TermExpressionImpl(operator, operands, options);
    }

    /**
     * @param operator {@link Operators#AND} or {@link Operators#OR}
     * @param expressions the sub-expressions
     */
    public static DFTermExpression createExprAndOr(DFOperator operator, List<? extends DFTerm> expressions,
            Map<String, Object> options) {
        // Checked only here, because the constructor accepts any non-null operator.
        if (!Operators.isAndOr(operator)) {
            throw new IllegalArgumentException("Not AND or OR: " + operator);
        }
        return new TermExpressionImpl(operator, expressions, options);
    }

    /**
     * @return the expression "not expression"
     */
    public static DFTermExpression createExprNot(DFTermExpression expression, Map<String, Object> options) {
        // NOT always has exactly one operand, the negated expression.
        return new TermExpressionImpl(Operators.NOT, Arrays.asList(expression), options);
    }

    /**
     * @param pathFromRoot the directions from the queried entity to the counted entity
     * @return the expression "count of related rows operator values"
     */
    public static DFTermExpression createCountStarExpr(DFRelationship.Direction[] pathFromRoot, DFOperator operator,
            Map<String, Object> options, Object... values) {
        List<DFTerm> operands = new ArrayList<DFTerm>(values.length + 1);
        // The count term clones the array, so later changes to the caller's array do not reach the
        // expression.
        operands.add(new TermExpressionImpl.Count(pathFromRoot));
        for (Object v : values) {
            operands.add(new TermExpressionImpl.Value(v));
        }
        return new TermExpressionImpl(operator, operands, options);
    }

    /**
     * @return the expression limited to the rows of the domain: the expression itself for the
     * default domain, the domain filter alone for an all-data expression, else both joined by AND
     */
    public static DFTermExpression mergeDomainFilterWithExpression(DFTermExpression expression, DFSearchDomain domain) {
        // A null or default domain returns the expression unchanged, even when the expression is
        // null.
        if (domain == null || domain == DFSearchDomain.DEFAULT) {
            return expression;
        }
        // The domain becomes "field IN_LIST values", with one value operand for each domain value.
        DFTermExpression domainExpr = createFieldOperatorValueExpr(Operators.IN_LIST, domain.getField(), null,
                domain.getValues().toArray());
        // The domain filter alone stands for a null or all-data expression, since ANDing with all
        // rows adds nothing. The options of the expression are kept.
        if (expression == null || expression.isAllData()) {
            return new TermExpressionImpl(domainExpr.getOperator(), domainExpr.getOperands(),
                    expression == null ? null : expression.getOptions());
        }
        // The domain filter is the second operand. The options stay on the outer AND only.
        return createExprAndOr(Operators.AND, Arrays.asList(expression, domainExpr), expression.getOptions());
    }
}
