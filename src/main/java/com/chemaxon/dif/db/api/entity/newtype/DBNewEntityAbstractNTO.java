package com.chemaxon.dif.db.api.entity.newtype;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.ValueGeneratorFactories;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;
import org.openide.util.NbBundle;

/**
 * The options of a new entity on a new table: its name, the table (in the default database schema,
 * named after the entity until set) and the generator of the ids.
 */
public abstract class DBNewEntityAbstractNTO extends SingleDFItemNTO<DFEntity> {

    public static final String PROP_TABLE_NAME = "tableName";
    public static final String PROP_VALUE_GENERATOR_OPTIONS = "valueGeneratorOptions";

    private final int maxTableNameLength;
    private SchemaQualifiedName tableName;
    private DFValueGenerator.Options valueGeneratorOptions;

    protected DBNewEntityAbstractNTO(DBEntitiesContainer container, String defaultName, int maxTableNameLength) {
        super(container, DBNameUtils.VType.ENTITY, defaultName);
        // Set before tableName, because the validator built in the next step reads it.
        this.maxTableNameLength = maxTableNameLength;
        // tableName is still null at this point, so the validator uses the default schema. The
        // default name is normalized so the first table name follows the validator's rules and
        // length limit.
        this.tableName = new SchemaQualifiedName(getSchemaImpl().getDefaultDBSchemaName(),
                createTableNameValidator().normalizeName(defaultName));
        DFValueGenerator.Factory[] factories = getValueGeneratorFactories();
        if (factories.length > 0) {
            // The first factory offered is the default one, and its base name follows the initial
            // table.
            valueGeneratorOptions = factories[0].createOptions();
            valueGeneratorOptions.setBaseName(tableName);
        }
    }

    public DBSchemaImpl getSchemaImpl() {
        return ((DBEntitiesContainer) getParentContainer()).getSchemaImpl();
    }

    /**
     * @return the new table; never null
     */
    public SchemaQualifiedName getTableName() {
        return tableName;
    }

    public void setTableName(SchemaQualifiedName tableName) {
        SchemaQualifiedName old = this.tableName;
        this.tableName = tableName;
        // The subclass hook runs before listeners and validation see the new name.
        notifyTableNameChanged(old, tableName);
        firePropertyChange(PROP_TABLE_NAME, old, tableName);
        updateStatus();
    }

    /**
     * Called when the table name changed, before the status is updated.
     */
    protected void notifyTableNameChanged(SchemaQualifiedName old, SchemaQualifiedName newName) {
    }

    /**
     * @return the generators the ids of the new entity may be made with
     */
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        return ValueGeneratorFactories.getAll().toArray(new DFValueGenerator.Factory[0]);
    }

    /**
     * @return the options of the chosen generator (at first those of the first one offered), or
     * null when none is offered
     */
    public DFValueGenerator.Options getValueGeneratorOptions() {
        return valueGeneratorOptions;
    }

    public void setValueGeneratorOptions(DFValueGenerator.Options options) {
        DFValueGenerator.Options old = valueGeneratorOptions;
        valueGeneratorOptions = options;
        // Null options clear the generator. Any other options get the current table as their base
        // name.
        if (options != null) {
            options.setBaseName(tableName);
        }
        firePropertyChange(PROP_VALUE_GENERATOR_OPTIONS, old, options);
        updateStatus();
    }

    /**
     * The table must be a new one with a valid name.
     */
    @Override
    protected void updateStatus() {
        super.updateStatus();
        // An error the superclass has already set stays the one shown.
        if (!isValid()) {
            return;
        }
        // The name is validated against the table names already in its schema.
        String err = tableName == null ? NbBundle.getMessage(DBNewEntityAbstractNTO.class, "ERR_NoTableName")
                : createTableNameValidator().validate(tableName.getTable());
        if (err != null) {
            setErrorMessage(err);
            setValid(false);
        }
    }

    /**
     * A new validator is built on each call, so it sees the tables the schema has now.
     */
    private DBNameUtils.DefaultValidator createTableNameValidator() {
        // A null name falls back to the default database schema.
        String schema = tableName == null ? getSchemaImpl().getDefaultDBSchemaName() : tableName.getSchema();
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.TABLE, getSchemaImpl().getAllTableNames(schema), maxTableNameLength, true);
    }
}
