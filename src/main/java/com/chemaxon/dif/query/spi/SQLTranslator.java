package com.chemaxon.dif.query.spi;

import com.chemaxon.dif.query.api.NonSqlQueryDefinition;
import com.im.df.api.dml.DFTermExpression;

/**
 * Takes over the conditions (field, operator, values) that need their own evaluation. Found in the
 * default Lookup.
 */
public interface SQLTranslator {

    /**
     * How a translator handles a condition.
     */
    enum ExpressionType {
        /** The condition is plain SQL. */
        SQL,
        /** The translator evaluates the condition in memory (createQuery). */
        NON_SQL,
        /** The translator does not handle the condition. */
        UNKNOWN
    }

    /**
     * Decides who evaluates the condition. createQuery is meant only for conditions answered with
     * NON_SQL; UNKNOWN means this translator does not take it.
     */
    ExpressionType accept(DFTermExpression expr);

    /**
     * @return the in-memory evaluation of a condition accepted as NON_SQL
     */
    NonSqlQueryDefinition createQuery(DFTermExpression expr);
}
