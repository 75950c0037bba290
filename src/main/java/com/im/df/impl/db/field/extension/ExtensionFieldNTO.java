/*
 * Holds the creation options for a new extension field. The inherited single-item options supply
 * the name and validity state, and this class adds the fixed implementation type plus the mutable
 * handler class and config that ExtensionFieldNT.create reads. getEntity and getSchemaImpl
 * navigate upward from the parent container, which must be a DBFieldsContainer.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;

public final class ExtensionFieldNTO extends SingleDFItemNTO {
    private final String type;
    private String handlerClass;
    private String config;

    public ExtensionFieldNTO(
            DBFieldsContainer fieldsContainer,
            String defaultName,
            String type) {

        // The container is cast to DFContainer for the superclass, so it must implement both
        // interfaces.
        super((DFContainer) fieldsContainer, DBNameUtils.VType.FIELD, defaultName);
        this.type = type;
        // Status is recomputed once, at the end of construction. Handler class and config start
        // null, and their setters do not call updateStatus.
        updateStatus();
    }
    
    public DBSchemaImpl getSchemaImpl() {
        return getEntity().getSchemaImpl();
    }

    public DBEntityAbstractImpl getEntity() {
        return ((DBFieldsContainer) getParentContainer()).getEntityImpl();
    }

    public String getType() {
        return type;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public void setHandlerClass(String handlerClass) {
        this.handlerClass = handlerClass;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
