package com.chemaxon.dif.db.api.field.newtype;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.util.DifDBUtils;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Helpers of the new types of fields.
 */
public final class NTUtils {

    private NTUtils() {
    }

    /**
     * @return how well the column fits a field of the options: 1 for the usual database type of the
     * field's first column type, 0.5 for another type it accepts, 0 for a column it does not accept
     */
    public static float getPriorityForColumn(DBExistingFieldNTO options, DBColInfo column) {
        // A column the options reject scores 0 before any native type lookup is made.
        if (!options.acceptsColumn(column)) {
            return 0f;
        }
        // Only the first column type of the options is looked at, and only the first native type
        // found for it.
        DBDatabaseInfo.NativeType usual = DifDBUtils.findNativeTypesForColumns(
                (DBFieldsContainer) options.getParentContainer(),
                new String[]{options.getColumnTypes()[0]}, null, null).get(0)[0];
        // Only the JDBC type codes are compared, so a column with another native name but the same
        // JDBC code still scores 1.
        return usual.getJdbcType() == column.getJdbcType() ? 1f : 0.5f;
    }
}
