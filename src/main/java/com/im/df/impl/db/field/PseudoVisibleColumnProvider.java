/*
 * Classifies columns whose implementation type is PSEUDO_COLUMN and reports them as promotable and
 * not included. For any other column both methods return null, so this provider gives no answer
 * for it.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.spi.field.PromotableColumnProvider;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;

/**
 * Marks pseudo columns as promotable but not included.
 */
public final class PseudoVisibleColumnProvider implements PromotableColumnProvider {

    /**
     * Compares by identity against the enum constant, so a column with any other or null
     * implementation type is not a pseudo column.
     */
    private static boolean isPseudoColumn(DBColInfo colInfo) {
        return colInfo.getImplementationType() == DBColInfo.ImplementationType.PSEUDO_COLUMN;
    }

    @Override
    public Boolean isPromotable(DFEntity entity, DBTableInfo ti, DBColInfo colInfo) {
        if (isPseudoColumn(colInfo)) {
            return true;
        }
        return null;
    }

    @Override
    public Boolean isIncluded(DFEntity entity, DBTableInfo ti, DBColInfo colInfo) {
        if (isPseudoColumn(colInfo)) {
            return false;
        }
        return null;
    }

}
