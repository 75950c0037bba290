/*
 * Maps the extension-field type string to ExtensionFieldInfo, but only when the requested base
 * class is AbstractFieldInfo or one of its subtypes; any other base class or type string yields
 * null.
 */
package com.im.df.impl.db.field.extension;

import com.im.ijcs.api.ddl.ImplTypeInfoProvider;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ImplTypeInfo;

public class ExtensionImplTypeInfoProvider implements ImplTypeInfoProvider {

    @Override
    public <T extends ImplTypeInfo> Class<T> getType(Class<T> baseClass, String implType) {
        if (AbstractFieldInfo.class.isAssignableFrom(baseClass)) {
            return "IJC_Default_Implementation_v1_ExtensionField".equals(implType)
                    ? (Class<T>) ExtensionFieldInfo.class
                    : null;
        }
        return null;
    }
}
