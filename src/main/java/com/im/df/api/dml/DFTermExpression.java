package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A query expression: an operator applied to operands (a field and values, a count and values, or
 * sub-expressions for AND and OR), with options. Immutable; build it with {@link DFTermsFactory}.
 */
public interface DFTermExpression extends DFTerm {

    /** The expression that finds all rows. */
    DFTermExpression ALL_DATA = new TermExpressionImpl(Operators.ALL_DATA, Collections.<DFTerm>emptyList(),
            Collections.<String, Object>emptyMap());

    /**
     * Never null in the built-in expressions, because their constructor rejects a null operator.
     */
    DFOperator getOperator();

    /**
     * Sub-expressions for AND and OR, a single expression for NOT, and otherwise a field or a
     * count followed by values.
     */
    List<DFTerm> getOperands();

    /**
     * @return the options of the query (keys "query.option.*"), never null
     */
    Map<String, Object> getOptions();

    /**
     * @return true if the expression finds all rows
     */
    boolean isAllData();

    /**
     * @return the problems of the expression when it is run over the data tree
     */
    TermErrors validate(DFDataTree dataTree);
}
