/*
 * Turns a query condition on an extension field into a definition evaluated outside SQL. accept
 * classes conditions on extension fields as NON_SQL and all others as UNKNOWN. createQuery
 * converts the operands with the field's convertor and then chooses a path. If the operator is one
 * of the field's custom operators, the handler builds an ExtensionFieldMatcher, wrapped in an
 * ExtensionFieldQueryDefinition for ExtensionFieldQueryExecutor. Otherwise the shared operator
 * registry builds a LocalFieldMatcher, wrapped in a calculated-field query definition.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.query.api.NonSqlQueryDefinition;
import com.chemaxon.dif.query.api.OperatorFactoryRegistry;
import com.chemaxon.dif.query.spi.ExtensionFieldMatcher;
import com.chemaxon.dif.query.spi.LocalFieldMatcher;
import com.chemaxon.dif.query.spi.SQLTranslator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.impl.db.query.calculated.CalculatedFieldQueryDefinitionImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExtensionFieldQueryTranslator implements SQLTranslator {

    @Override
    public SQLTranslator.ExpressionType accept(DFTermExpression expr) {
        DFField field = DFTermExpressions.getField(expr);
        return DFFields.isExtension(field) ? ExpressionType.NON_SQL : ExpressionType.UNKNOWN;
    }

    @Override
    public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
        // The cast holds for conditions that accept classed as NON_SQL; a condition on any other
        // field type throws ClassCastException.
        ExtensionField field = (ExtensionField) DFTermExpressions.getField(expr);
        DFDataConvertor convertor = field.getConvertor();
        // ImmutableList.copyOf rejects null elements, so a converted operand that is null throws
        // NullPointerException here.
        List<Object> otherOperands = ImmutableList.copyOf( DFTermExpressions.getValues( expr, convertor ) );
        DFOperator operator = expr.getOperator();
        Map<String, Object> options = expr.getOptions();
        
        Set<DFOperator> operators = field.customOperators();
        if (operators.contains(operator) ) {
            // custom matcher defined, use it:
            ExtensionFieldHandler handler = field.getHandler();
            ExtensionFieldMatcher matcher = handler.createFieldMatcher(
                    field, operator, options, otherOperands );
            // A custom operator whose handler returns no matcher fails with IllegalStateException
            // naming the operator.
            Preconditions.checkState(
                    matcher != null, 
                    "Matcher must be defined for " + operator);
            return new ExtensionFieldQueryDefinition(field, matcher);

        }
        // use a normal operator:
        LocalFieldMatcher matcher = OperatorFactoryRegistry.getInstance().createFieldMatcher(
                field, operator, options, otherOperands);
        return new CalculatedFieldQueryDefinitionImpl(field, matcher);
    }
}
