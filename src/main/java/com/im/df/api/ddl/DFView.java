package com.im.df.api.ddl;

import com.im.df.api.support.DFUndoManager;

/**
 * A view (a form or a grid) of a data tree.
 */
public interface DFView extends DFUserItem {

    /**
     * DFSchemas.find reaches the view's schema through this data tree.
     */
    DFDataTree getDataTree();

    /**
     * @return the kind of the view
     */
    String getType();

    /**
     * The layout text of the view; writing it needs a read-write environment.
     */
    DFViewContent getItemContent();

    /**
     * @return the undo manager of the changes of the view
     */
    DFUndoManager getUndoManager();

    /**
     * @return a handle that keeps pointing to this item
     */
    Handle<DFView> getHandle();
}
