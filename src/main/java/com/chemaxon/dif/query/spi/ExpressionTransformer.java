package com.chemaxon.dif.query.spi;

import com.im.df.api.dml.DFTermExpression;

/**
 * Rewrites a query expression before it is translated.
 */
public interface ExpressionTransformer {

    /**
     * Returns the expression to translate in place of the given one.
     */
    DFTermExpression transform(DFTermExpression expr);
}
