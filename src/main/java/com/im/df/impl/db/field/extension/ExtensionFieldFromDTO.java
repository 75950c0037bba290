/*
 * Rebuilds a live extension field from a stored field definition. createField handles only
 * definitions whose implementation type equals the extension-field type string: it casts the
 * definition to ExtensionFieldInfo and passes its identity, attributes, sharing, handler class and
 * config to the ExtensionField constructor. Every other type yields null.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.db.spi.field.FieldFromDTOProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

public final class ExtensionFieldFromDTO implements FieldFromDTOProvider {

    @Override
    public DFField createField(String username, DFEntity entity, AbstractFieldInfo fldInfo, DFEnvironmentRW rw) {
        String type = fldInfo.getImplType();
        if ("IJC_Default_Implementation_v1_ExtensionField".equals(type)) {
            String id = fldInfo.getId();
            String name = fldInfo.getName();
            String description = fldInfo.getDescription();
            // A definition carrying this type string must have been materialized as
            // ExtensionFieldInfo, otherwise this cast throws ClassCastException.
            ExtensionFieldInfo efi = (ExtensionFieldInfo) fldInfo;
            // The ownership flag is true only when the requesting user name equals the stored
            // owner; a null username throws NullPointerException here.
            return new ExtensionField(entity, id, name, description, type, fldInfo.getXAttributes(),
                    fldInfo.getOwner(), fldInfo.getSharing(), username.equals(fldInfo.getOwner()),
                    efi.getHandlerClass(), efi.getConfig());
        }
        return null;
    }

}
