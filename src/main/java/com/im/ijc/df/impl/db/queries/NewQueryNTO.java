/*
 * Options for a new query: SingleDFItemNTO handles naming with a default query name, and this
 * class adds an expression property that fires change events when set.
 */
package com.im.ijc.df.impl.db.queries;

import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.query.QueriesContainer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public class NewQueryNTO extends SingleDFItemNTO implements DFNewTypeWellKnownOptions.NewQuery {

    private DFTermExpression expression;

    public NewQueryNTO(QueriesContainer queriesContainer, String defaultQueryName) {
        super((DFContainer) queriesContainer, DBNameUtils.VType.QUERY, defaultQueryName);
        // Reports the default name as changed from null so that name listeners see it, then
        // refreshes the status.
        notifyNewDFItemNameChanged(null, getNewDFItemName());
        updateStatus();
    }

    public void setExpression(DFTermExpression expression) {
        // The old value is kept so the "expression" property change carries both values; the
        // expression stays null until set, and NewQueryNT serializes whatever value is held.
        DFTermExpression old = this.expression;
        this.expression = expression;
        firePropertyChange("expression", old, this.expression);
    }

    public DFTermExpression getExpression() {
        return expression;
    }

}
