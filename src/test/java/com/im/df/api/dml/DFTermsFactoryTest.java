/*
 * Checks how DFTermsFactory builds term expressions and how DFTermExpressions reads them back. It
 * covers the field, values and options, the all-data expression, merging a search domain into a
 * query, option setters that return changed copies, and value conversion. The fields are proxies
 * from Fakes that answer only getId.
 */
package com.im.df.api.dml;

import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.Fakes;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFSearchDomain;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DFTermsFactoryTest {

    private final DFField id = Fakes.fake(DFField.class, "id", Map.of("getId", "id"));
    private final DFField name = Fakes.fake(DFField.class, "name", Map.of("getId", "name"));

    @Test
    void buildsAndReadsAFieldExpression() {
        // The trailing values 3 and 1 are varargs and keep their given order.
        DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, id,
                Map.of("query.option.sortedByList", true), 3, 1);

        assertSame(id, DFTermExpressions.getField(expr));
        List<Object> values = DFTermExpressions.getValues(expr);
        assertEquals(List.of(3, 1), values);
        // getValues hands out a copy, so changing it leaves the expression's values at 3, 1.
        values.set(0, 7);
        assertEquals(List.of(3, 1), DFTermExpressions.getValues(expr));
        assertEquals(true, expr.getOptions().get("query.option.sortedByList"));
        assertFalse(expr.isAllData());
        assertTrue(DFTermExpression.ALL_DATA.isAllData());
        // Two expressions built from equal inputs are equal.
        assertEquals(expr, DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, id,
                Map.of("query.option.sortedByList", true), 3, 1));
    }

    @Test
    void mergesTheSearchDomainIntoTheQuery() {
        DFSearchDomain domain = DFSearchDomain.create(id, List.of(1, 2));
        DFTermExpression byName = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, name, null, "x");

        // With the default domain nothing is merged, and the same object comes back.
        assertSame(byName, DFTermsFactory.mergeDomainFilterWithExpression(byName, DFSearchDomain.DEFAULT));

        // Merging ALL_DATA with a domain gives an IN_LIST on the domain's field and ids, and the
        // input's load-all flag is kept.
        DFTermExpression all = DFTermsFactory.mergeDomainFilterWithExpression(
                DFTermExpressions.setLoadAllConvergentData(DFTermExpression.ALL_DATA, true), domain);
        assertEquals(Operators.IN_LIST, all.getOperator());
        assertSame(id, DFTermExpressions.getField(all));
        assertEquals(List.of(1, 2), DFTermExpressions.getValues(all));
        assertTrue(DFTermExpressions.isLoadAllConvergentData(all, null));

        // Any other query is joined with the domain filter under AND, with the query as the first
        // operand.
        DFTermExpression both = DFTermsFactory.mergeDomainFilterWithExpression(byName, domain);
        assertTrue(DFTermExpressions.isLogical(both));
        assertEquals(Operators.AND, both.getOperator());
        assertSame(byName, both.getOperands().get(0));
    }

    @Test
    void optionsChangeOnlyTheCopy() {
        DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(Operators.NOT_NULL, name, null);
        // The setter returns a copy, and the original expression keeps the flag off.
        DFTermExpression filtered = DFTermExpressions.setFilterChildData(expr, true);

        assertTrue(DFTermExpressions.isFilterChildData(filtered, null));
        assertFalse(DFTermExpressions.isFilterChildData(expr, null));
        // createExprAndOr rejects the non-logical EQUALS operator.
        assertThrows(IllegalArgumentException.class,
                () -> DFTermsFactory.createExprAndOr(Operators.EQUALS, List.of(expr), null));
    }

    @Test
    void convertsValuesWithTheFieldConvertor() {
        // The fake convertor parses each string argument into an Integer and returns null for
        // createOptions.
        DFDataConvertor conv = (DFDataConvertor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DFDataConvertor.class}, (p, m, args) -> "createOptions".equals(m.getName())
                ? null : Integer.valueOf((String) args[0]));
        DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, id, null, "4", "5");

        // With a convertor, getValues turns the stored strings "4" and "5" into 4 and 5.
        assertEquals(List.of(4, 5), DFTermExpressions.getValues(expr, conv));
    }
}
