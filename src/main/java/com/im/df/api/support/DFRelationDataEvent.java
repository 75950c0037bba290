package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFRelationDataProvider;
import java.util.Collection;
import java.util.EventObject;

/**
 * Rows were joined or separated by a relationship, seen from the direction of the source provider.
 */
public class DFRelationDataEvent extends EventObject {

    private final Collection<?> myIds;
    private final Collection<?> otherIds;
    /**
     * Transient, so the field is dropped when the event is serialized and is null after
     * deserialization.
     */
    private final transient DFField changedField;

    /**
     * @param myIds the ids of the rows on the source side, or null
     * @param otherIds the ids of the rows on the destination side, or null
     * @param changedField the field whose values changed, or null
     */
    public DFRelationDataEvent(DFRelationDataProvider source, Collection<?> myIds, Collection<?> otherIds,
            DFField changedField) {
        super(source);
        this.myIds = myIds;
        this.otherIds = otherIds;
        this.changedField = changedField;
    }

    @Override
    public DFRelationDataProvider getSource() {
        // The constructor accepts only a DFRelationDataProvider, so the cast holds.
        return (DFRelationDataProvider) super.getSource();
    }

    public Collection<?> getMyIds() {
        return myIds;
    }

    public Collection<?> getOtherIds() {
        return otherIds;
    }

    public DFField getChangedField() {
        return changedField;
    }
}
