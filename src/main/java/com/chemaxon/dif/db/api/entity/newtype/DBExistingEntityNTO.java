package com.chemaxon.dif.db.api.entity.newtype;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.chemaxon.dif.db.util.DifDBUtils;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.NullValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.ValueGeneratorFactories;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.DBSchemaJChemImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.openide.util.NbBundle;

/**
 * The options of an entity on an existing table: the table, chosen among the tables of the default
 * database schema that no entity uses, its id column and the generator of the ids.
 */
public class DBExistingEntityNTO extends SingleDFItemNTO<DFEntity> {

    public static final String PROP_TABLE_NAME = "tableName";
    public static final String PROP_ID_COLUMN = "idColumn";

    /**
     * The prefix of the standard field implementation types. The id field type is this prefix plus
     * "DBIntegerImpl" or "DBTextImpl".
     */
    private static final String STD_FIELD = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_";

    private final String entityType;
    /** The tables that can be chosen; null until {@link #init()}. */
    protected List<DBTableInfo> availableTables;
    private SchemaQualifiedName tableName;
    private DBColInfo idColumn;
    private DFValueGenerator.Options valueGeneratorOptions;

    /**
     * @param entityType the implementation type of the new entity
     */
    public DBExistingEntityNTO(DBEntitiesContainer container, String defaultName, String entityType) {
        super(container, DBNameUtils.VType.ENTITY, defaultName);
        this.entityType = entityType;
    }

    /**
     * Reads the tables that can be chosen, and the generator offered first.
     */
    public void init() {
        DBSchemaImpl schema = getSchemaImpl();
        String dbSchema = schema.getDefaultDBSchemaName();
        Set<String> managed = schema.getManagedTables(dbSchema);
        List<DBTableInfo> tables = new ArrayList<>();
        for (String name : schema.getAllTableNames(dbSchema)) {
            // The || short-circuits, so claimTableOwnership is called only for tables the schema
            // does not already manage. The table info is read only for tables that pass both
            // checks.
            DBTableInfo t = managed.contains(name) || schema.claimTableOwnership(new SchemaQualifiedName(dbSchema, name))
                    ? null : schema.getTableInfo(dbSchema, name);
            // A table whose info comes back null is left out, as is any table acceptsTable
            // rejects.
            if (t != null && acceptsTable(t)) {
                tables.add(t);
            }
        }
        // The field is assigned only after the whole list is built, so findAvailableTable never
        // sees a partial list.
        availableTables = tables;
        DFValueGenerator.Factory[] factories = getValueGeneratorFactories();
        // The first factory is the default. The loop then picks the null value generator if one is
        // offered, and the last such factory wins.
        DFValueGenerator.Factory chosen = factories.length == 0 ? null : factories[0];
        for (DFValueGenerator.Factory f : factories) {
            if (NullValueGenerator.TYPE.equals(f.getType())) {
                chosen = f;
            }
        }
        // With no factories the options stay null, and updateStatus then skips the generator
        // check.
        valueGeneratorOptions = chosen == null ? null : chosen.createOptions();
        // Validates again now that the list of tables is known.
        updateStatus();
    }

    public DBSchemaImpl getSchemaImpl() {
        return ((DBEntitiesContainer) getParentContainer()).getSchemaImpl();
    }

    /**
     * @return the JChem schema of the container, or null
     */
    protected DBSchemaJChemImpl getJChemSchema() {
        // Null when the container's schema is not a JChem schema, so callers must check the
        // result.
        return getSchemaImpl() instanceof DBSchemaJChemImpl ? (DBSchemaJChemImpl) getSchemaImpl() : null;
    }

    /**
     * @return whether the table can be chosen: a plain table
     */
    public boolean acceptsTable(DBTableInfo table) {
        return getSchemaImpl().isStandardTable(table.getSchema(), table.getName());
    }

    /**
     * @return whether the column (of the primary key) can be the id of an entity of the type: an
     * integer or text column
     */
    protected boolean isAcceptableID(String entityType, DBColInfo column) {
        // entityType is not looked at here. The column only needs an integer or text type.
        return getIdFieldType(column) != null;
    }

    /**
     * @return the tables that can be chosen; null before {@link #init()}
     */
    public List<DBTableInfo> getAvailableTables() {
        return availableTables;
    }

    public SchemaQualifiedName getTableName() {
        return tableName;
    }

    /**
     * Chooses the table; its first acceptable column becomes the id column.
     */
    public void setTableName(SchemaQualifiedName tableName) {
        SchemaQualifiedName old = this.tableName;
        this.tableName = tableName;
        // Cleared first, so a table missing from the list, or one with no acceptable primary key
        // column, leaves no id column.
        idColumn = null;
        DBTableInfo table = findAvailableTable();
        if (table != null) {
            // Only primary key columns are tried, in the table's order, and the first acceptable
            // one wins. A key column the table info lacks is skipped.
            for (String pk : table.getPrimaryKeyColumns()) {
                DBColInfo c = table.getColumn(pk);
                if (c != null && isAcceptableID(entityType, c)) {
                    idColumn = c;
                    break;
                }
            }
        }
        // The generator's base name follows the table. A null table keeps the earlier base name.
        if (tableName != null && valueGeneratorOptions != null) {
            valueGeneratorOptions.setBaseName(tableName);
        }
        // Listeners are told about the new table before the status is recomputed.
        firePropertyChange(PROP_TABLE_NAME, old, tableName);
        updateStatus();
    }

    private DBTableInfo findAvailableTable() {
        if (tableName == null || availableTables == null) {
            return null;
        }
        for (DBTableInfo t : availableTables) {
            // Names are compared without regard to case. A name with no schema matches a table in
            // any schema: "orders" matches ORDERS in schema APP.
            if (t.getName().equalsIgnoreCase(tableName.getTable())
                    && (tableName.getSchema() == null || tableName.getSchema().equalsIgnoreCase(t.getSchema()))) {
                return t;
            }
        }
        return null;
    }

    /**
     * @return the id column of the chosen table, or null
     */
    public DFNewTypeWellKnownOptions.DBColumnInfo getIdFieldColumnInfo() {
        final DBColInfo c = idColumn;
        // The view holds the column as it was at this call, so a later setTableName does not
        // change it.
        return c == null ? null : new DFNewTypeWellKnownOptions.DBColumnInfo() {
            @Override
            public String getColumnName() {
                return c.getColumnName();
            }

            @Override
            public DBDatabaseInfo.NativeType getNativeTypeDefinition() {
                return c.getNativeType();
            }
        };
    }

    /**
     * @return the implementation type of the id field: an integer field on an integer column, a
     * text field on a text one
     */
    public String getIdFieldType() {
        return idColumn == null ? null : getIdFieldType(idColumn);
    }

    private static String getIdFieldType(DBColInfo column) {
        if (DifDBUtils.isColumnOfType(column, GenericColumnType.INTEGER.getId())) {
            return STD_FIELD + "DBIntegerImpl";
        }
        // A column of any other type gives null, which isAcceptableID treats as not acceptable.
        return DifDBUtils.isColumnOfType(column, GenericColumnType.TEXT.getId()) ? STD_FIELD + "DBTextImpl" : null;
    }

    /**
     * @return the generators the ids of the entity may be made with
     */
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        // Returns a new array on each call.
        return ValueGeneratorFactories.getAll().toArray(new DFValueGenerator.Factory[0]);
    }

    /**
     * @return the options of the chosen generator: at first those of the one that leaves the ids to
     * the database, when offered
     */
    public DFValueGenerator.Options getValueGeneratorOptions() {
        return valueGeneratorOptions;
    }

    /**
     * Null is allowed, and updateStatus then skips the generator check.
     */
    public void setValueGeneratorOptions(DFValueGenerator.Options options) {
        valueGeneratorOptions = options;
        updateStatus();
    }

    /**
     * A table that can be chosen must be chosen, and it must have an id column.
     */
    @Override
    protected void updateStatus() {
        super.updateStatus();
        // An error the superclass has already set stays the one shown.
        if (!isValid()) {
            return;
        }
        String err = null;
        // The checks run in this order, and only the first failure is reported.
        if (tableName == null) {
            err = NbBundle.getMessage(DBExistingEntityNTO.class, "ERR_NoTableSelected");
        } else if (findAvailableTable() == null) {
            err = NbBundle.getMessage(DBExistingEntityNTO.class, "ERR_TableNotAvailable", tableName);
        } else if (idColumn == null) {
            err = NbBundle.getMessage(DBExistingEntityNTO.class, "ERR_NoIdColumn", tableName);
        } else if (valueGeneratorOptions != null && !valueGeneratorOptions.isValid()) {
            err = valueGeneratorOptions.getErrorMessage();
        }
        if (err != null) {
            setErrorMessage(err);
            setValid(false);
        }
    }
}
