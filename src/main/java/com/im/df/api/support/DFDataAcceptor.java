package com.im.df.api.support;

/**
 * A convertor offered for a field type, with the name of the type.
 */
public interface DFDataAcceptor extends DFDataConvertor {

    /**
     * @return the id of the field type the values are converted for
     */
    String getFieldType();

    /**
     * The name of the field type shown to the user, alongside the id from getFieldType.
     */
    String getDisplayName();
}
