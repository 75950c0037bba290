package com.chemaxon.dif.db.util;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;
import com.im.df.impl.db.dao.DifDaoUtils;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The database types of the columns of new fields, and the entities of tables.
 */
public final class DifDBUtils {

    /**
     * The JDBC types a column of each generic type may have; the first is the one new columns get.
     */
    private static final int[][] JDBC_TYPES = new int[GenericColumnType.values().length][];

    static {
        JDBC_TYPES[GenericColumnType.INTEGER.ordinal()] = new int[]{Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT};
        JDBC_TYPES[GenericColumnType.FLOAT.ordinal()] = new int[]{Types.DOUBLE, Types.FLOAT, Types.REAL, Types.DECIMAL, Types.NUMERIC};
        JDBC_TYPES[GenericColumnType.TEXT.ordinal()] = new int[]{Types.VARCHAR, Types.CHAR, Types.LONGVARCHAR, Types.CLOB, Types.NVARCHAR};
        JDBC_TYPES[GenericColumnType.BOOLEAN.ordinal()] = new int[]{Types.BOOLEAN, Types.BIT};
        JDBC_TYPES[GenericColumnType.DATE.ordinal()] = new int[]{Types.TIMESTAMP, Types.DATE};
        // Same as TEXT but without NVARCHAR, so an NVARCHAR column does not count as a URL.
        JDBC_TYPES[GenericColumnType.URL.ordinal()] = new int[]{Types.VARCHAR, Types.CHAR, Types.LONGVARCHAR, Types.CLOB};
        JDBC_TYPES[GenericColumnType.BINARY.ordinal()] = new int[]{Types.BLOB, Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY};
    }

    private DifDBUtils() {
    }

    /**
     * @param columnTypes the generic column types ({@link GenericColumnType#getId()}) of the columns
     * @param defaultLength the length of text columns, the precision of decimal ones; may be null
     * @param defaultScale the scale of decimal columns; may be null
     * @return for each column the database types it may have, the usual one first
     */
    public static List<DBDatabaseInfo.NativeType[]> findNativeTypesForColumns(DBFieldsContainer container,
            String[] columnTypes, Integer defaultLength, Integer defaultScale) {
        DBDatabaseInfo db = container.getSchemaImpl().getDBInfo();
        List<DBDatabaseInfo.NativeType[]> result = new ArrayList<>();
        // The result has one array per entry of columnTypes, in the same order.
        for (String columnType : columnTypes) {
            // valueOf takes the constant's name and throws IllegalArgumentException for an unknown
            // one.
            int[] jdbcTypes = JDBC_TYPES[GenericColumnType.valueOf(columnType).ordinal()];
            DBDatabaseInfo.NativeType[] types = new DBDatabaseInfo.NativeType[jdbcTypes.length];
            for (int i = 0; i < jdbcTypes.length; i++) {
                types[i] = db.nativeType(jdbcTypes[i], null, defaultLength, defaultScale);
            }
            result.add(types);
        }
        return result;
    }

    /**
     * @return whether a column may hold the values of the generic column type
     */
    public static boolean isColumnOfType(DBColInfo column, String columnType) {
        // A type matches any of its JDBC types: a DECIMAL column counts as FLOAT.
        for (int t : JDBC_TYPES[GenericColumnType.valueOf(columnType).ordinal()]) {
            if (t == column.getJdbcType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the entity kept in the table, or null
     */
    public static DFEntity entityForTable(DBSchemaImpl schema, String dbSchema, String table, boolean mainTableOnly) {
        return DifDaoUtils.entityForTable(schema, new TableDefinition(new SchemaQualifiedName(dbSchema, table)), mainTableOnly);
    }
}
