package com.chemaxon.dif.db.api.item;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.ddl.dto.UserItemInfo;

import java.io.IOException;

import org.openide.util.lookup.Lookups;

/**
 * A user item of a data tree whose content is stored as XML written by its persister.
 *
 * @param <T> the stored definition
 */
public abstract class DBDataTreeItemAbstractImpl<T extends UserItemInfo> extends DBSharedItemAbstractImpl<T> {

    private final DFDataTree dataTree;

    protected DBDataTreeItemAbstractImpl(int sharing, String owner, boolean iAmOwner, String id, String name,
            String description, DFDataTree dataTree) {
        super(sharing, owner, iAmOwner, id, name, description);
        // The data tree must not be null, because the schema and the parent item are both taken
        // from it.
        this.dataTree = dataTree;
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    protected DFSchema getSchema() {
        return dataTree.getSchema();
    }

    @Override
    protected DFItem getParentItem() {
        return dataTree;
    }

    /**
     * @param kind what the item is, for the message
     * @throws IllegalStateException when the content cannot be written to XML
     */
    protected String contentXml(Object content, String kind) {
        try {
            // The item's schema is handed to the persister in the lookup.
            return XMLUtils.saveBean(content, Lookups.fixed(getSchema()));
        } catch (IOException ex) {
            // The checked IOException is wrapped as an unchecked exception, with the kind and id
            // in the message, e.g. "Conversion of view V1 to xml failed."
            throw new IllegalStateException("Conversion of " + kind + " " + getId() + " to xml failed.", ex);
        }
    }
}
