package com.chemaxon.dif.db.api.field.newtype;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.Callback;
import com.im.commons.Pair;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import java.util.Collections;
import java.util.Map;

/**
 * The options of a new field on one new column: its name, the column (named after the field) and
 * its database type, and whether a value is required. Subclasses that check more call
 * {@link #updateStatus()} once they are set up; {@link #init()} does it otherwise.
 */
public class DBNewFieldNTO extends SingleDFItemNTO<DFField> {

    public static final String PROP_REQUIRED = "required";

    protected final DBEntityAbstractImpl entity;
    private final String ntType;
    private final DBColumnInfoImpl column = new DBColumnInfoImpl();
    private DFField.Required required = DFField.Required.FALSE;

    /**
     * Checks the name: the status of the options is known before the subclass is set up.
     */
    public DBNewFieldNTO(DBFieldsContainer container, String defaultName, String ntType) {
        super(container, DBNameUtils.VType.FIELD, defaultName);
        this.entity = container.getEntityImpl();
        this.ntType = ntType;
        // The parent check is called instead of this class's override. The column has no name yet,
        // and a subclass override would run before the subclass is set up.
        super.updateStatus();
    }

    /**
     * Names the column after the field and checks the options.
     */
    public void init() {
        // The column name comes from the field name, normalized for a column of the first table.
        column.setColumnName(createColumnNameValidator().normalizeName(getNewDFItemName()));
        updateStatus();
    }

    /**
     * @return the implementation type of the new field
     */
    public String getNTType() {
        return ntType;
    }

    public DBEntityAbstractImpl getEntity() {
        return entity;
    }

    /**
     * @param nativeTypes the database types the column may have, the one it gets first
     */
    public void setNativeTypes(DBDatabaseInfo.NativeType[] nativeTypes) {
        // An empty array leaves the column without a type; only the first type is used.
        column.setAllNativeTypeDefinitions(nativeTypes);
    }

    public DFNewTypeWellKnownOptions.DBColumnInfo[] getColumns() {
        // There is always exactly one column. The array is new on each call, but the column object
        // is shared, so changes through it reach these options.
        return new DFNewTypeWellKnownOptions.DBColumnInfo[]{column};
    }

    public DFField.Required getRequired() {
        return required;
    }

    public void setRequired(DFField.Required required) {
        DFField.Required old = this.required;
        this.required = required;
        // Changing required does not recheck the status.
        firePropertyChange(PROP_REQUIRED, old, required);
    }

    /**
     * @return the values {@link #setRequired} takes
     */
    public DFField.Required[] getDefaultAvailableRequired() {
        return new DFField.Required[]{DFField.Required.FALSE, DFField.Required.TRUE, DFField.Required.AUTO};
    }

    /**
     * @return the extra attributes the field is stored with
     */
    public Map<String, String> getXAttributes() {
        return Collections.emptyMap();
    }

    /**
     * The column follows the name of the field.
     */
    @Override
    protected void notifyNewDFItemNameChanged(String oldName, String newName) {
        // A rename overwrites any column name set earlier, but does not recheck the status itself.
        column.setColumnName(createColumnNameValidator().normalizeName(newName));
    }

    @Override
    protected void updateStatus() {
        updateStatus(null);
    }

    /**
     * Checks the name of the field and of its column, then tells the callback (when given) whether
     * they are valid and why not.
     */
    protected void updateStatus(Callback<Pair<Boolean, String>> callback) {
        super.updateStatus();
        // The column is checked only when the name is valid, so a name error is not replaced.
        if (isValid()) {
            String err = createColumnNameValidator().validate(column.getColumnName());
            if (err != null) {
                setErrorMessage(err);
                setValid(false);
            }
        }
        if (callback != null) {
            // The callback gets the final state, valid or not.
            callback.apply(Pair.of(isValid(), getErrorMessage()));
        }
    }

    /**
     * @return the validator of a new column of the first table; names differing in case clash
     */
    private DBNameUtils.DefaultValidator createColumnNameValidator() {
        DBTableInfo table = entity.getFirstTableInfo();
        // Without a first table, the column is checked against no existing names.
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN,
                table == null ? new String[0] : DBNameUtils.getColumnNamesFor(table, null),
                entity.getSchemaImpl().getDBInfo().getMaxColumnNameLength(), true);
    }

    /**
     * A new column: its name and its database type.
     */
    public static class DBColumnInfoImpl implements DFNewTypeWellKnownOptions.DBColumnInfo {

        private String columnName;
        private DBDatabaseInfo.NativeType nativeType;

        @Override
        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public DBDatabaseInfo.NativeType getNativeTypeDefinition() {
            return nativeType;
        }

        /**
         * Sets the types the column may have; it gets the first.
         */
        public void setAllNativeTypeDefinitions(DBDatabaseInfo.NativeType[] nativeTypes) {
            // An empty array gives no type, and any types after the first are ignored.
            nativeType = nativeTypes.length == 0 ? null : nativeTypes[0];
        }
    }
}
