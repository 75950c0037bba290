package com.chemaxon.dif.db.spi.field;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import java.util.Map;

/**
 * Adds a newly stored field to the in-memory model; registered in the default lookup.
 */
public interface AddFieldToModelProvider {

    /**
     * @param instances the items created so far by id
     * @return the registered field, or null when the provider does not handle the type
     */
    DFField register(String type, DFNewType<?> nt, AbstractFieldInfo fInfo, DFEntity ety, Map<String, DFItem> instances,
            DFEnvironmentRW env);
}
