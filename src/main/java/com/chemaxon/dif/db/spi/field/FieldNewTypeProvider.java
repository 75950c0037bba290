package com.chemaxon.dif.db.spi.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Gives new types of the fields container; the container asks every provider in the default lookup.
 */
public interface FieldNewTypeProvider {

    /**
     * The list joins those of the other providers; return an empty one when none apply.
     */
    List<DFNewType<DFField>> getNewTypes(DBFieldsContainer container);
}
