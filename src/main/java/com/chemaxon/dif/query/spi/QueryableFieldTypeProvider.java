package com.chemaxon.dif.query.spi;

import com.im.df.api.ddl.DFCapability;
import java.util.List;

/**
 * Names the capabilities of fields that can be queried besides the database fields.
 */
public interface QueryableFieldTypeProvider {

    /**
     * Fields with these capabilities may be queried besides database fields.
     */
    List<Class<? extends DFCapability>> getQueryableFieldTypes();
}
