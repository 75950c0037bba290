package com.im.df.impl.db.dao;

import com.google.common.base.Optional;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import java.util.List;

/**
 * The table columns of fields, for building statements.
 */
public final class DBTableUtils {

    private DBTableUtils() {
    }

    /**
     * @return the column of a field kept in one column; absent for other fields
     */
    public static Optional<TableColumn> tableColumnForField(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        // A field without a database capability has no column to stand for it.
        if (cap == null) {
            return Optional.absent();
        }
        List<DBFieldCapability.DBColumn> cols = cap.getColumns();
        // A field spread over several columns, or over none, has no single column, so it is
        // absent.
        if (cols.size() != 1) {
            return Optional.absent();
        }
        DBFieldCapability.DBColumn col = cols.get(0);
        return Optional.of(new TableColumn(new TableDefinition(cap.getTableInfo()), col.getColumnName(), col.getJdbcType()));
    }
}
