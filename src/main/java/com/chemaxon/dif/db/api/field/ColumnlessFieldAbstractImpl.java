package com.chemaxon.dif.db.api.field;

import com.im.df.api.ddl.DFEntity;
import com.im.ijcs.api.ddl.dto.PropInfo;
import java.util.List;

/**
 * A field without database columns: its values are computed (from other fields, by a template or a
 * handler).
 */
public abstract class ColumnlessFieldAbstractImpl extends FieldAbstract {

    protected ColumnlessFieldAbstractImpl(String id, String name, String description) {
        super(id, name, description);
    }

    /**
     * Sets the entity and type and creates the data type of the field.
     */
    protected void init(DFEntity parent, String type, List<PropInfo> xAttrs) {
        // The data type is created before initField and passed to it, so it already exists while
        // the field is set up.
        initField(parent, type, createFieldType(type, parent, xAttrs), xAttrs);
    }

    protected abstract ColumnlessFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, List<PropInfo> xAttrs);
}
