package com.im.ijcs.api.ddl;

import com.im.ijcs.api.ddl.dto.ImplTypeInfo;

/**
 * Chooses the DTO class of an implementation type; registered in the default Lookup. The DDL
 * service asks the providers when it reads a stored item.
 */
public interface ImplTypeInfoProvider {

    /**
     * @return the subclass of baseClass that holds items of the type, or null when this provider does
     * not know the type
     */
    <T extends ImplTypeInfo> Class<T> getType(Class<T> baseClass, String implType);
}
