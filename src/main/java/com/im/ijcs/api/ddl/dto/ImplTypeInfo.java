package com.im.ijcs.api.ddl.dto;

/**
 * A DTO whose class can depend on its implementation type (see ImplTypeInfoProvider).
 */
public interface ImplTypeInfo {

    /**
     * The value the concrete DTO class is chosen by.
     */
    String getImplType();
}
