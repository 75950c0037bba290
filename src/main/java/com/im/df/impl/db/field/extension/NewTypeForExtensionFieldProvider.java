/*
 * Supplies the creation factory for extension fields: for the extension-field type string it wraps
 * the entity's fields container in a new ExtensionFieldNT, and for any other type it returns null.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.spi.field.NewTypeForFieldProvider;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

public final class NewTypeForExtensionFieldProvider implements NewTypeForFieldProvider {

    @Override
    public DFNewType<?> findNewTypeImpl(String type, DFEntity ety) {
        if ("IJC_Default_Implementation_v1_ExtensionField".equals(type)) {
            // The entity's fields must be a DBFieldsContainer, otherwise the cast throws
            // ClassCastException.
            return new ExtensionFieldNT((DBFieldsContainer) ety.getFields());
        }
        return null;
    }
}
