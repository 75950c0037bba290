/*
 * Options for a new view: single-item options with the view name type and default name, announcing
 * the initial name from null and refreshing the status at construction.
 */
package com.im.ijc.df.impl.db.views;

import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public class NewViewNTO extends SingleDFItemNTO
        implements DFNewTypeWellKnownOptions.NewView {

    public NewViewNTO(final ViewsContainer viewsContainer, final String defaultViewName) {
        super((DFContainer) viewsContainer, DBNameUtils.VType.VIEW, defaultViewName);
        notifyNewDFItemNameChanged(null, getNewDFItemName());
        updateStatus();
    }
}
