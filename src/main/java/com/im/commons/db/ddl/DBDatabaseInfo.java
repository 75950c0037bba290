package com.im.commons.db.ddl;

import chemaxon.jchem.db.Cartridge;
import chemaxon.jchem.version.JChemVersionInfo;

import com.im.commons.db.DBType;
import java.sql.Types;
import javax.sql.DataSource;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * The description of a database: its engine, name limits and column types.
 */
public class DBDatabaseInfo {

    /**
     * How a primary key column gets its values for new rows: INTEGER keys from a sequence or
     * counter, TEXT keys a GUID.
     */
    public enum PKType {
        INTEGER, TEXT, OTHER
    }

    /**
     * The SQL types of columns. DATETIME and DATETIME2 are the SQL Server types with a time part;
     * Derby columns never get them.
     */
    public enum ColumnSQLType {
        /**
         * Each type carries the kind of primary key it can hold. CHAR and VARCHAR are TEXT, the
         * integer types INTEGER and all others OTHER, so e.g. a DECIMAL key counts as OTHER.
         */
        CHAR(PKType.TEXT), VARCHAR(PKType.TEXT), LONGVARCHAR(PKType.OTHER), CLOB(PKType.OTHER),
        SMALLINT(PKType.INTEGER), INTEGER(PKType.INTEGER), BIGINT(PKType.INTEGER),
        DECIMAL(PKType.OTHER), REAL(PKType.OTHER), DOUBLE(PKType.OTHER),
        BOOLEAN(PKType.OTHER), DATE(PKType.OTHER), TIME(PKType.OTHER), TIMESTAMP(PKType.OTHER),
        DATETIME(PKType.OTHER), DATETIME2(PKType.OTHER),
        BINARY(PKType.OTHER), BLOB(PKType.OTHER), OTHER(PKType.OTHER);

        private final PKType primaryKeyType;

        ColumnSQLType(PKType primaryKeyType) {
            this.primaryKeyType = primaryKeyType;
        }

        public PKType getPrimaryKeyType() {
            return primaryKeyType;
        }

        /**
         * The type of a column of the given java.sql.Types type and database type name.
         */
        public static ColumnSQLType forType(int jdbcType, String typeName) {
            if (typeName != null) {
                String upper = typeName.toUpperCase();
                // The type name is checked first, ignoring case, because a driver may report these
                // types under another JDBC type.
                if (upper.equals("DATETIME")) {
                    return DATETIME;
                } else if (upper.equals("DATETIME2")) {
                    return DATETIME2;
                }
            }
            // National types share the type of their plain forms. TINYINT counts as SMALLINT,
            // NUMERIC as DECIMAL, FLOAT as DOUBLE and BIT as BOOLEAN; unknown types become OTHER.
            switch (jdbcType) {
                case Types.CHAR:
                case Types.NCHAR:
                    return CHAR;
                case Types.VARCHAR:
                case Types.NVARCHAR:
                    return VARCHAR;
                case Types.LONGVARCHAR:
                case Types.LONGNVARCHAR:
                    return LONGVARCHAR;
                case Types.CLOB:
                case Types.NCLOB:
                    return CLOB;
                case Types.TINYINT:
                case Types.SMALLINT:
                    return SMALLINT;
                case Types.INTEGER:
                    return INTEGER;
                case Types.BIGINT:
                    return BIGINT;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return DECIMAL;
                case Types.REAL:
                    return REAL;
                case Types.FLOAT:
                case Types.DOUBLE:
                    return DOUBLE;
                case Types.BIT:
                case Types.BOOLEAN:
                    return BOOLEAN;
                case Types.DATE:
                    return DATE;
                case Types.TIME:
                    return TIME;
                case Types.TIMESTAMP:
                    return TIMESTAMP;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    return BINARY;
                case Types.BLOB:
                    return BLOB;
                default:
                    return OTHER;
            }
        }
    }

    /**
     * A column type of this database: its name, JDBC type, and length and scale where they apply.
     */
    public static final class NativeType {

        private final String name;
        private final int jdbcType;
        private final Integer length;
        private final Integer scale;

        public NativeType(String name, int jdbcType, Integer length, Integer scale) {
            this.name = name;
            this.jdbcType = jdbcType;
            this.length = length;
            this.scale = scale;
        }

        /**
         * The type name as the database reports it, e.g. VARCHAR or "VARCHAR () FOR BIT DATA".
         */
        public String getName() {
            return name;
        }

        public int getJdbcType() {
            return jdbcType;
        }

        public Integer getLength() {
            return length;
        }

        public Integer getScale() {
            return scale;
        }

        /**
         * The type as written in CREATE TABLE, e.g. VARCHAR(100), DECIMAL(10,2) or
         * VARCHAR(16) FOR BIT DATA.
         */
        public String columnDefinition() {
            // Without a length the name is used as is, even for VARCHAR.
            if (length == null) {
                return name;
            }
            // A "()" in the name marks where the length goes, e.g. "VARCHAR () FOR BIT DATA" with
            // length 16 gives "VARCHAR (16) FOR BIT DATA".
            if (name.contains("()")) {
                return name.replace("()", "(" + length + ")");
            }
            // Other types drop the length, e.g. INTEGER with length 10 stays INTEGER.
            switch (ColumnSQLType.forType(jdbcType, name)) {
                case CHAR:
                case VARCHAR:
                    return name + '(' + length + ')';
                case DECIMAL:
                    // e.g. length 10 and scale 2 give DECIMAL(10,2); without a scale, DECIMAL(10).
                    return name + '(' + length + (scale == null ? "" : "," + scale) + ')';
                default:
                    return name;
            }
        }

        @Override
        public String toString() {
            return columnDefinition();
        }
    }

    /**
     * The one-argument constructor uses it for both table and column names.
     */
    private static final int DERBY_MAX_NAME_LENGTH = 128;

    private final DBType dbType;
    private final int maxTableNameLength;
    private final int maxColumnNameLength;
    /**
     * One per description, shared by all callers of getLobHandler.
     */
    private final LobHandler lobHandler = new DefaultLobHandler();
    private final DataSource dataSource;

    /**
     * A description with the name limits of Derby (128).
     */
    public DBDatabaseInfo(DBType dbType) {
        this(dbType, DERBY_MAX_NAME_LENGTH, DERBY_MAX_NAME_LENGTH);
    }

    public DBDatabaseInfo(DBType dbType, int maxTableNameLength, int maxColumnNameLength) {
        this(dbType, maxTableNameLength, maxColumnNameLength, null);
    }

    /**
     * @param dataSource the database, asked about the cartridge; null for a description without one
     */
    public DBDatabaseInfo(DBType dbType, int maxTableNameLength, int maxColumnNameLength, DataSource dataSource) {
        this.dbType = dbType;
        this.maxTableNameLength = maxTableNameLength;
        this.maxColumnNameLength = maxColumnNameLength;
        this.dataSource = dataSource;
    }

    public DBType getDBType() {
        return dbType;
    }

    public LobHandler getLobHandler() {
        return lobHandler;
    }

    public int getMaxTableNameLength() {
        return maxTableNameLength;
    }

    public int getMaxColumnNameLength() {
        return maxColumnNameLength;
    }

    /**
     * Whether foreign key columns must be NOT NULL; not so on Derby.
     */
    public boolean requiresNotNullFK() {
        return false;
    }

    /**
     * The type of this database for a column of the given JDBC type.
     *
     * @param jdbcType the type of java.sql.Types
     * @param nativeType the database type name, or null to take the usual one of the JDBC type
     * @param length the length or precision, may be null
     * @param scale the scale, may be null
     */
    public NativeType nativeType(int jdbcType, String nativeType, Integer length, Integer scale) {
        // A given type name is used unchanged and is not checked against the JDBC type.
        String name = nativeType != null ? nativeType : defaultTypeName(jdbcType);
        return new NativeType(name, jdbcType, length, scale);
    }

    private static String defaultTypeName(int jdbcType) {
        switch (jdbcType) {
            case Types.BINARY:
                // The "()" is filled with the length by columnDefinition.
                return "CHAR () FOR BIT DATA";
            case Types.VARBINARY:
                return "VARCHAR () FOR BIT DATA";
            case Types.LONGVARBINARY:
                return "LONG VARCHAR FOR BIT DATA";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return "LONG VARCHAR";
            case Types.NUMERIC:
                return "NUMERIC";
            // Types.FLOAT is written as DOUBLE, while NUMERIC keeps its own name instead of
            // DECIMAL.
            case Types.FLOAT:
                return "DOUBLE";
            default:
                // The rest take the name of their ColumnSQLType, e.g. Types.NVARCHAR gives VARCHAR
                // and Types.TINYINT gives SMALLINT. DATETIME and DATETIME2 never come from here,
                // since no name is passed.
                return ColumnSQLType.forType(jdbcType, null).name();
        }
    }

    /**
     * The owner of the JChem cartridge, the schema holding its tables; null when it is not installed.
     */
    public String getCartridgeOwner() {
        // Without a data source no query is made and the cartridge counts as not installed.
        return dataSource == null ? null : cartridge(Cartridge::getOwner);
    }

    /**
     * Whether the JChem cartridge is installed.
     */
    public boolean isCartridgeInstalled() {
        return getCartridgeOwner() != null;
    }

    public boolean isCartridgeRunning() {
        // Queries the database twice, once for the owner and once whether it runs; the second
        // query is skipped when there is no owner.
        return isCartridgeInstalled() && cartridge(Cartridge::isRunning);
    }

    /**
     * The difference of the cartridge JChem table version to the current one; null when there is
     * no cartridge.
     */
    public Integer isCartridgeJChemTableVersionCurrent() {
        // Positive when the cartridge tables are newer, negative when older, 0 when current; e.g.
        // 5 against 7 gives -2.
        return isCartridgeInstalled()
                ? cartridge(Cartridge::getJChemTableVersion) - JChemVersionInfo.getJChemTableVersion() : null;
    }

    private <T> T cartridge(ConnectionCallback<T> question) {
        // A new template per question; each call takes its own connection from the data source and
        // releases it.
        return new JdbcTemplate(dataSource).execute(question);
    }
}
