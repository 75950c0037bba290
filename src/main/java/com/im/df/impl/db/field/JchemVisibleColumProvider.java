/*
 * Classifies columns whose names JChemCols recognizes as JChem columns and reports them as
 * promotable and not included. For any other column both methods return null, so this provider
 * gives no answer for it.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.spi.field.PromotableColumnProvider;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;
import com.im.ijcs.api.ddl.JChemCols;

/**
 * Marks JChem columns as promotable but not included.
 */
public final class JchemVisibleColumProvider implements PromotableColumnProvider {

    /**
     * The check uses only the column name, not the column's type or table.
     */
    private static boolean isJchemColumn(DBColInfo colInfo) {
        return JChemCols.isJChemColumn(colInfo.getColumnName());
    }

    @Override
    public Boolean isPromotable(DFEntity entity, DBTableInfo ti, DBColInfo colInfo) {
        if (isJchemColumn(colInfo)) {
            return true;
        }
        return null;
    }

    @Override
    public Boolean isIncluded(DFEntity entity, DBTableInfo ti, DBColInfo colInfo) {
        if (isJchemColumn(colInfo)) {
            return false;
        }
        return null;
    }

}
