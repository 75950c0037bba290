package com.chemaxon.dif.db.api.field.newtype;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.chemaxon.dif.db.util.DifDBUtils;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFField;
import com.im.df.impl.db.dao.DifDaoUtils;
import java.util.Collections;
import java.util.Set;
import org.openide.util.NbBundle;

/**
 * The options of a field on existing columns of the first table of the entity: the columns, chosen
 * among those of a fitting type that no field uses, its name and whether a value is required.
 */
public class DBExistingFieldNTO extends SingleDFItemNTO<DFField> {

    public static final String PROP_COLUMN_NAMES = "columnNames";
    public static final String PROP_REQUIRED = "required";

    protected final DBEntityAbstractImpl entity;
    private final String ntType;
    private final String[] columnTypes;
    /** The columns fields use already; set by {@link #getTableInfo()}. */
    protected Set<String> claimedColumns;
    /** The columns of a type the field can have; set by {@link #getTableInfo()}. */
    protected Set<String> compatibleColumns;
    /** True when every compatible column is claimed; set by {@link #getTableInfo()}. */
    protected boolean noColumnsLeft;
    /** The validator of the chosen column names; set by {@link #getTableInfo()}. */
    protected DBNameUtils.Validator columnNameValidator;
    private DBTableInfo tableInfo;
    private String[] columnNames = new String[0];
    private DFField.Required required = DFField.Required.FALSE;

    public static DBExistingFieldNTO create(DBFieldsContainer container, String defaultName, String type,
            String[] columnTypes) {
        DBExistingFieldNTO nto = new DBExistingFieldNTO(container, defaultName, type, columnTypes);
        // create runs init right away. With the constructor alone, the column sets and the
        // validator stay null until getTableInfo runs.
        nto.init();
        return nto;
    }

    protected DBExistingFieldNTO(DBFieldsContainer container, String defaultName, String type, String[] columnTypes) {
        super(container, DBNameUtils.VType.FIELD, defaultName);
        this.entity = container.getEntityImpl();
        this.ntType = type;
        this.columnTypes = columnTypes;
    }

    /**
     * Reads the columns of the table and checks the options.
     */
    public void init() {
        getTableInfo();
        updateStatus();
    }

    /**
     * @return the implementation type of the new field
     */
    public String getNTType() {
        return ntType;
    }

    /**
     * @return the generic types of the columns
     */
    public String[] getColumnTypes() {
        return columnTypes;
    }

    /**
     * @return whether the column has a type the field can have
     */
    public boolean acceptsColumn(DBColInfo column) {
        // A column fits when it matches any one of the types. With no types, none fits and
        // noColumnsLeft becomes true.
        for (String t : columnTypes) {
            if (DifDBUtils.isColumnOfType(column, t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the first table once: the columns fields use and those of a fitting type.
     *
     * @return the table the columns are chosen from
     */
    public DBTableInfo getTableInfo() {
        // The table is read only once. Later changes to the entity's fields or table are not seen
        // by these options.
        if (tableInfo == null) {
            DBTableInfo table = entity.getTableInfos()[0];
            // The sets ignore case, so a column used as NAME also blocks name.
            Set<String> claimed = new CaseInsensitiveSet();
            for (DFField fld : entity.getFields().getItems()) {
                Collections.addAll(claimed, DifDaoUtils.columnNamesForField(fld));
            }
            Set<String> compatible = new CaseInsensitiveSet();
            for (DBColInfo c : table.getColumns()) {
                if (acceptsColumn(c)) {
                    compatible.add(c.getColumnName());
                }
            }
            // The validator knows every column of the table and requires the name to exist. An
            // unknown name is therefore rejected before the type and use checks.
            DBNameUtils.DefaultValidator v = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN,
                    DBNameUtils.getColumnNamesFor(table, null), Integer.MAX_VALUE, true);
            v.setMustExist(true);
            Set<String> unclaimed = new CaseInsensitiveSet(compatible);
            unclaimed.removeAll(claimed);
            claimedColumns = Collections.unmodifiableSet(claimed);
            compatibleColumns = Collections.unmodifiableSet(compatible);
            noColumnsLeft = unclaimed.isEmpty();
            columnNameValidator = v;
            // tableInfo is set last. If reading fails earlier it stays null, and the next call
            // reads again.
            tableInfo = table;
        }
        return tableInfo;
    }

    public String[] getColumnNames() {
        // Copies are taken in both directions, so the selection changes only through the setter,
        // with its event and status check.
        return columnNames.clone();
    }

    public void setColumnNames(String... columnNames) {
        String[] old = this.columnNames;
        this.columnNames = columnNames.clone();
        firePropertyChange(PROP_COLUMN_NAMES, old, this.columnNames);
        updateStatus();
    }

    public DFField.Required getRequired() {
        return required;
    }

    public void setRequired(DFField.Required required) {
        DFField.Required old = this.required;
        // Unlike the columns, changing required does not recheck the status.
        this.required = required;
        firePropertyChange(PROP_REQUIRED, old, required);
    }

    /**
     * A column must be chosen; each chosen one must exist, have a fitting type and be used by no
     * field.
     */
    @Override
    protected void updateStatus() {
        super.updateStatus();
        // An error on the name stays, and the columns are checked only once the name is valid.
        if (!isValid()) {
            return;
        }
        String err = null;
        // No free column at all takes precedence over an empty selection.
        if (noColumnsLeft) {
            err = NbBundle.getMessage(DBExistingFieldNTO.class, "ERR_NoColumnsLeft");
        } else if (columnNames.length == 0) {
            err = NbBundle.getMessage(DBExistingFieldNTO.class, "ERR_NoColumnSelected");
        }
        // The loop stops at the first error. Each column is checked in order for existence, type,
        // then use, so a used column of the wrong type reports the type.
        for (int i = 0; err == null && i < columnNames.length; i++) {
            err = columnNameValidator.validate(columnNames[i]);
            if (err == null && !compatibleColumns.contains(columnNames[i])) {
                err = NbBundle.getMessage(DBExistingFieldNTO.class, "ERR_ColumnNotCompatible", columnNames[i]);
            } else if (err == null && claimedColumns.contains(columnNames[i])) {
                err = NbBundle.getMessage(DBExistingFieldNTO.class, "ERR_ColumnUsed", columnNames[i]);
            }
        }
        // Without an error, validity stays as the parent check set it.
        if (err != null) {
            setErrorMessage(err);
            setValid(false);
        }
    }
}
