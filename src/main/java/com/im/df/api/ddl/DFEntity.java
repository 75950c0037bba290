package com.im.df.api.ddl;

import java.beans.PropertyChangeListener;

/**
 * An entity (a table) of a schema.
 */
public interface DFEntity extends DFItem {

    DFSchema getSchema();

    /**
     * The fields in their order; changes to them are reported as the property "fields".
     */
    DFContainer<DFField> getFields();

    /**
     * @return the field that holds the row ids
     */
    DFField getIdField();

    /**
     * @param listener is told when the fields change (property "fields", old and new
     * {@code List<DFField>})
     */
    void addPropertyChangeListener(PropertyChangeListener listener);
}
