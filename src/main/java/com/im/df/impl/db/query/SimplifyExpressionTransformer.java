/*
 * Rewrites logical query expressions into simpler ones. transform passes all-data and plain
 * expressions through and sends AND/OR nodes to processLogical. processLogical unwraps
 * single-operand nodes, simplifies nested logical children, and then applies the first rule that
 * matches. The rules merge same-field IN_LIST conditions, drop NOT_NULL beside EQUALS or IN_LIST
 * on the same field, or remove ALL_DATA operands from an AND. Each rewritten result goes through
 * process again, so rules keep applying until none matches.
 */
package com.im.df.impl.db.query;

import com.chemaxon.dif.query.spi.ExpressionTransformer;
import com.google.common.collect.Lists;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Simplifies logical query expressions.
 */
public final class SimplifyExpressionTransformer implements ExpressionTransformer {

	@Override
	public DFTermExpression transform(DFTermExpression expr) {
		return process(expr);
	}

	private DFTermExpression process(DFTermExpression expr) {
		if (expr.isAllData()) {
			return expr;
		}
		if (DFTermExpressions.isLogical(expr)) {
			return processLogical(expr);
		}
		return processPlain(expr);
	}

	private DFTermExpression processLogical(DFTermExpression expr) {
		List<DFTerm> operands = expr.getOperands();
		DFOperator operator = expr.getOperator();
		int size = operands.size();
		if (size == 0) {
			return expr;
		} else if (size == 1) {
			DFTerm oper = operands.get(0);
			if (oper instanceof DFTermExpression) {
				return process((DFTermExpression) oper);
			}
			return expr;
		} else {
			// Nested children are rebuilt only when some child has an AND/OR operator and every
			// operand is an expression.
			if (operators(operands).stream().anyMatch(op -> Operators.isAndOr(op))
					&& operands.stream().allMatch(ex -> ex instanceof DFTermExpression)) {
				// simplify nested logical sub-expressions
				List<DFTermExpression> childExprs = Lists.newArrayList();
				for (DFTerm operand : operands) {
					DFTermExpression ex = (DFTermExpression) operand;
					if (DFTermExpressions.isLogical(ex)) {
						ex = processLogical(ex);
					}
					childExprs.add(ex);
				}
				expr = DFTermsFactory.createExprAndOr(operator, childExprs, expr.getOptions());
			}
			boolean allInList = operators(operands).stream().allMatch(op -> op.equals(Operators.IN_LIST));
			if (allInList && allFieldsAreTheSame(operands)) {
				// AND intersects the value lists and any other operator unions them; for example
				// IN_LIST(a,b,c) AND IN_LIST(b,c,d) gives IN_LIST(b,c), while OR gives
				// IN_LIST(a,b,c,d).
				boolean intersection = operator.equals(Operators.AND);
				DFTermExpression simple = joinInListValues(operands, intersection, expr.getOptions());
				return process(simple);
			}
			// For AND of EQUALS and NOT_NULL on one field, only the EQUALS conditions (and the count
			// conditions beside them) are kept.
			if (operator.equals(Operators.AND)
					&& allGivenOperatorOrNotNull(operands, Operators.EQUALS)
					&& allFieldsAreTheSame(operands)) {
				List<DFTermExpression> childExprs = operands.stream()
						.map(op -> (DFTermExpression) op)
						.filter(op -> op.getOperator().equals(Operators.EQUALS) || isCount(op))
						.collect(Collectors.toList());
				DFTermExpression simple = DFTermsFactory.createExprAndOr(operator, childExprs, expr.getOptions());
				return process(simple);
			}
			// This works like the EQUALS case: for an AND of IN_LIST and NOT_NULL on one field,
			// only the IN_LIST and count conditions are kept.
			if (operator.equals(Operators.AND)
					&& allGivenOperatorOrNotNull(operands, Operators.IN_LIST)
					&& allFieldsAreTheSame(operands)) {
				List<DFTermExpression> childExprs = operands.stream()
						.map(op -> (DFTermExpression) op)
						.filter(op -> op.getOperator().equals(Operators.IN_LIST) || isCount(op))
						.collect(Collectors.toList());
				DFTermExpression simple = DFTermsFactory.createExprAndOr(operator, childExprs, expr.getOptions());
				return process(simple);
			}
			if (operator.equals(Operators.AND)
					&& operators(operands).stream().anyMatch(op -> op.equals(Operators.ALL_DATA))
			) {
				List<DFTermExpression> childExprs = Lists.newArrayList();
				for (DFTerm operand : operands) {
					DFTermExpression exp = (DFTermExpression) operand;
					if (exp.getOperator().equals(Operators.ALL_DATA)) {
						continue; // << data >> and AND ...  => AND ...
					}
					// Remaining operands are processed before the AND is rebuilt, and the new AND
					// is processed again, so an AND left with one operand collapses to that
					// operand.
					exp = process(exp);
					childExprs.add(exp);
				}
				DFTermExpression simple = DFTermsFactory.createExprAndOr(operator, childExprs, expr.getOptions());
				return process(simple);
			}
		}
		return expr;
	}

	private DFTermExpression processPlain(DFTermExpression expr) {
		return expr;
	}

	//---------------------------------------------------------
	// Utilities
	//---------------------------------------------------------

	private static List<DFOperator> operators(List<DFTerm> operands) {
		List<DFOperator> ret = Lists.newArrayList();
		for (DFTerm operand : operands) {
			if (operand instanceof DFTermExpression) {
				DFTermExpression expr = (DFTermExpression) operand;
				ret.add(expr.getOperator());
			}
		}
		return ret;
	}

	/**
	 * Collects the first operand of each expression operand when it is a field; expressions that
	 * start with a count or a value add nothing.
	 */
	private static List<DFTermField> fields(List<DFTerm> operands) {
		List<DFTermField> ret = Lists.newArrayList();
		for (DFTerm operand : operands) {
			if (operand instanceof DFTermExpression) {
				DFTermExpression expr = (DFTermExpression) operand;
				DFTerm oper = expr.getOperands().get(0);
				if (oper instanceof DFTermField) {
					ret.add((DFTermField) oper);
				}
			}
		}
		return ret;
	}

	/**
	 * Compares only the collected fields, so count conditions, whose first operand is not a field,
	 * do not break the check; at least one field-led operand is needed because the first collected
	 * field is read.
	 */
	private static boolean allFieldsAreTheSame(List<DFTerm> operands) {
		List<DFTermField> fields = fields(operands);
		DFTermField firstField = fields.get(0);
		return fields.stream().allMatch(f -> f.equals(firstField));
	}

	/**
	 * Takes the field from the first operand and the values that follow the field in each operand.
	 * LinkedHashSet drops duplicates and keeps first-seen order, so the merged list keeps the
	 * order of the first list.
	 */
	private static DFTermExpression joinInListValues(List<DFTerm> operands, boolean intersection, Map<String, Object> options) {
		DFTermField firstField = null;
		LinkedHashSet<Object> values = null;
		for (DFTerm operand : operands) {
			DFTermExpression expr = (DFTermExpression) operand;
			List<DFTerm> opers = expr.getOperands();
			if (firstField == null) {
				firstField = (DFTermField) opers.get(0);
			}
			LinkedHashSet<Object> listValues = new LinkedHashSet<>(getValues(opers.subList(1, opers.size())));
			if (values == null) {
				values = listValues;
			} else if (intersection) {
				values.retainAll(listValues);
			} else {
				values.addAll(listValues);
			}
		}
		return DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, firstField.getField(), options, values.toArray());
	}

	private static List<Object> getValues(List<DFTerm> termValues) {
		List<Object> values = Lists.newArrayList();
		for (DFTerm termValue : termValues) {
			values.add(((DFTermValue) termValue).getValue());
		}
		return values;
	}

	/**
	 * Ignores count conditions, then requires at least one of the given operator, at least one
	 * NOT_NULL and nothing else. For example [EQUALS, NOT_NULL] passes, [EQUALS] fails for lack of
	 * NOT_NULL, and [EQUALS, any other operator] fails because the break leaves the counts short
	 * of the size.
	 */
	private static boolean allGivenOperatorOrNotNull(List<DFTerm> operands, DFOperator oper) {
		List<DFOperator> operators = operators(excludeCount(operands));
		int operCount = 0, notNullCount = 0;
		for (DFOperator op : operators) {
			if (op.equals(oper)) {
				operCount++;
				continue;
			} else if (op.equals(Operators.NOT_NULL)) {
				notNullCount++;
				continue;
			}
			break; // neither NOT_NULL nor the given operator
		}
		return operCount > 0
				&& notNullCount > 0
				&& operators.size() == operCount + notNullCount;
	}
	
	private static boolean isCount(DFTermExpression expr) {
		return !expr.getOperands().isEmpty() && expr.getOperands().get(0) instanceof DFTermCount;
	}

	/**
	 * Keeps only expression operands whose first operand is not a count; non-expression operands
	 * are dropped as well.
	 */
	private static List<DFTerm> excludeCount(List<DFTerm> operands) {
		List<DFTerm> ret = Lists.newArrayList();
		for (DFTerm operand : operands) {
			if (operand instanceof DFTermExpression) {
				DFTermExpression expr = (DFTermExpression) operand;
				List<DFTerm> opers = expr.getOperands();
				if (!opers.isEmpty() && opers.get(0) instanceof DFTermCount) {
					continue;
				} else {
					ret.add(operand);
				}
			}
		}
		return ret;
	}
}
