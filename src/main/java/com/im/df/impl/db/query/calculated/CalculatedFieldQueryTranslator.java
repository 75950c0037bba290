/*
 * Routes expressions on calculated fields to in-memory matching instead of SQL. accept marks them
 * NON_SQL and leaves all others UNKNOWN. createQuery converts the expression's values with the
 * field's convertor, asks the operator registry for a matcher for that field, operator and
 * options, and wraps the field and matcher in a CalculatedFieldQueryDefinitionImpl.
 */
package com.im.df.impl.db.query.calculated;

import com.chemaxon.dif.query.api.NonSqlQueryDefinition;
import com.chemaxon.dif.query.api.OperatorFactoryRegistry;
import com.chemaxon.dif.query.spi.LocalFieldMatcher;
import com.chemaxon.dif.query.spi.SQLTranslator;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.support.DFDataConvertor;

import java.util.List;

public final class CalculatedFieldQueryTranslator implements SQLTranslator {

	@Override
	public ExpressionType accept(DFTermExpression expr) {
		DFField field = DFTermExpressions.getField(expr);
		return DFFields.isCalculated(field) ? ExpressionType.NON_SQL : ExpressionType.UNKNOWN;
	}

	@Override
	public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
		DFField field = DFTermExpressions.getField(expr);
		DFDataConvertor convertor = field.getConvertor();
		// The converted values are copied into an immutable list before the matcher receives them.
		List<Object> remainingOperands = ImmutableList.copyOf(DFTermExpressions.getValues(expr, convertor));
		LocalFieldMatcher matcher = OperatorFactoryRegistry.getInstance().createFieldMatcher(
				field, expr.getOperator(), expr.getOptions(), remainingOperands
		);
		return new CalculatedFieldQueryDefinitionImpl(field, matcher);
	}
}
