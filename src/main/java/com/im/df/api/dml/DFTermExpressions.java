package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that read and change query expressions.
 */
public final class DFTermExpressions {

    /** Option: the children of convergent vertices are loaded whole, not only the rows found. */
    static final String OPTION_LOAD_ALL_CONVERGENT_DATA = "query.option.loadAllConvergentData";

    /** Option: the rows of child vertices are filtered by the query too. */
    static final String OPTION_FILTER_CHILD_DATA = "query.option.filterChildData";

    private DFTermExpressions() {
    }

    /**
     * @return the field of a "field operator values" expression, or null
     */
    public static DFField getField(DFTermExpression expr) {
        // Only the first field operand counts. AND, OR and NOT expressions have no field operand
        // of their own, so they give null.
        for (DFTerm t : expr.getOperands()) {
            if (t instanceof DFTermField) {
                return ((DFTermField) t).getField();
            }
        }
        return null;
    }

    /**
     * @return a new modifiable list of the constant operands
     */
    public static List<Object> getValues(DFTermExpression expr) {
        // A fresh list on each call, so callers may change it without touching the immutable
        // expression. The values keep the order of the operands.
        List<Object> values = new ArrayList<Object>();
        for (DFTerm t : expr.getOperands()) {
            if (t instanceof DFTermValue) {
                values.add(((DFTermValue) t).getValue());
            }
        }
        return values;
    }

    /**
     * @return the constant operands converted by the convertor (with its default options)
     * @throws RuntimeException when a value cannot be converted
     */
    public static List<Object> getValues(DFTermExpression expr, DFDataConvertor convertor) {
        List<Object> values = getValues(expr);
        // One options object is made and shared by all the values of this call.
        Object options = convertor.createOptions();
        for (int i = 0; i < values.size(); i++) {
            values.set(i, convertor.convert(values.get(i), options));
        }
        return values;
    }

    /**
     * @return true for AND and OR expressions
     */
    public static boolean isLogical(DFTermExpression expr) {
        return Operators.isAndOr(expr.getOperator());
    }

    /**
     * @return whether the children of convergent vertices are loaded whole (false when not set)
     */
    public static boolean isLoadAllConvergentData(DFTermExpression expr, DFDataTree dataTree) {
        // Only Boolean.TRUE counts. A missing key or any other value, such as the string "true",
        // reads as false.
        return Boolean.TRUE.equals(expr.getOptions().get(OPTION_LOAD_ALL_CONVERGENT_DATA));
    }

    /**
     * @return a copy of the expression with the option set
     */
    public static DFTermExpression setLoadAllConvergentData(DFTermExpression expr, boolean loadAll) {
        return withOption(expr, OPTION_LOAD_ALL_CONVERGENT_DATA, loadAll);
    }

    /**
     * @return whether the rows of child vertices are filtered by the query (false when not set)
     */
    public static boolean isFilterChildData(DFTermExpression expr, DFDataTree dataTree) {
        return Boolean.TRUE.equals(expr.getOptions().get(OPTION_FILTER_CHILD_DATA));
    }

    /**
     * @return a copy of the expression with the option set
     */
    public static DFTermExpression setFilterChildData(DFTermExpression expr, boolean filter) {
        return withOption(expr, OPTION_FILTER_CHILD_DATA, filter);
    }

    private static DFTermExpression withOption(DFTermExpression expr, String key, Object value) {
        // The options are copied because the expression's map is read-only. The operator and
        // operands are reused. Setting false stores false instead of removing the key.
        Map<String, Object> options = new HashMap<String, Object>(expr.getOptions());
        options.put(key, value);
        return new TermExpressionImpl(expr.getOperator(), expr.getOperands(), options);
    }
}
