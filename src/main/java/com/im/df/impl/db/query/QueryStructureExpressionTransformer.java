/*
 * Rewrites a query expression tree so that the query structure in each structural-operator
 * comparison is standardized before the query runs. transform walks the tree recursively. All-data
 * expressions pass through, logical expressions are rebuilt from their transformed children, and
 * plain expressions whose first operand is a field go to standardizeStructure. That method looks
 * up the field's schema and runs the standardizer chosen for that schema and operator on the
 * molecule. It then builds a new expression that carries the standardized structure.
 */
package com.im.df.impl.db.query;

import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import com.chemaxon.dif.query.spi.ExpressionTransformer;
import com.google.common.collect.Lists;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.query.StructureStandardizers;

import java.util.List;

/**
 * Standardizes query structures of structural field expressions.
 */
public final class QueryStructureExpressionTransformer implements ExpressionTransformer {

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
		List<DFTermExpression> childExpressions = Lists.newArrayListWithCapacity(operands.size());
		for (DFTerm e : operands) {
			// Every operand of a logical expression is expected to be an expression, since each
			// one is cast before it is recursed into.
			DFTermExpression transformed = process((DFTermExpression) e);
			childExpressions.add(transformed);
		}
		return DFTermsFactory.createExprAndOr(expr.getOperator(), childExpressions, expr.getOptions());
	}

	private DFTermExpression processPlain(DFTermExpression expr) {
		DFTerm term = expr.getOperands().get(0);
		if (term instanceof DFTermField) {
			return standardizeStructure(expr);
		}
		return expr;
	}

	private DFTermExpression standardizeStructure(DFTermExpression expr) {
		DFField field = DFTermExpressions.getField(expr);
		List<DFOperator> stuctOperators = Operators.getAllStructural(field);
		DFOperator operator = expr.getOperator();
		// Non-structural operators on the same field, for example a plain equality, leave the
		// expression unchanged.
		if (!stuctOperators.contains(operator)) {
			return expr;
		}
		DFEntity entity = field.getEntity();
		DFSchema schema = entity.getSchema();
		List<Object> values = DFTermExpressions.getValues(expr);
		MarvinStructure struct = (MarvinStructure) values.get(0);
		Molecule mol = struct.getNative();
		// The standardizer changes the native molecule itself, which is then wrapped in a new
		// MarvinStructure as the first value; the remaining values stay in order.
		standardizeMolecule(mol, schema, operator);
		values.set(0, new MarvinStructure(mol));
		DFTermExpression ret = DFTermsFactory.createFieldOperatorValueExpr(operator, field, expr.getOptions(),
				values.toArray(new Object[values.size()]));
		return ret;
	}

	private void standardizeMolecule(Molecule mol, DFSchema schema, DFOperator operator) {
		Standardizer standardizer = StructureStandardizers.getQueryStructureStandardizer(schema, operator);
		// When no standardizer exists for this schema and operator, the molecule is left as it is.
		if (standardizer != null) {
			standardizer.standardize(mol);
		}
	}
}
