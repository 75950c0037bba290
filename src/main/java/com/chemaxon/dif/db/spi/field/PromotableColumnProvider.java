package com.chemaxon.dif.db.spi.field;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;

/**
 * Decides which existing columns of a table may become fields; registered in the default lookup.
 */
public interface PromotableColumnProvider {

    /**
     * @return whether the column may become a field, null when the provider has no opinion
     */
    Boolean isPromotable(DFEntity entity, DBTableInfo ti, DBColInfo colInfo);

    /**
     * @return whether the column is selected by default, null when the provider has no opinion
     */
    Boolean isIncluded(DFEntity entity, DBTableInfo ti, DBColInfo colInfo);
}
