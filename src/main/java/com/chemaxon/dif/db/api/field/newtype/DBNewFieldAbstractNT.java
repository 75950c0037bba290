package com.chemaxon.dif.db.api.field.newtype;

import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import java.util.List;

/**
 * The new type of a field on a new column of the first table of the entity.
 */
public abstract class DBNewFieldAbstractNT extends FieldNT<DBNewFieldNTO, FieldInfo> {

    private final String[] columnTypes;

    /**
     * @param columnTypes the generic types ({@link com.im.commons.db.ddl.GenericColumnType#getId()})
     * of the columns
     */
    protected DBNewFieldAbstractNT(DBFieldsContainer container, String type, String[] columnTypes) {
        super(container, type);
        this.columnTypes = columnTypes;
    }

    public String[] getColumnTypes() {
        return columnTypes;
    }

    /**
     * @return the name of the data type of the field
     */
    public String getName() {
        return DBImplPrivateConstants.getFieldTypeDisplayName(getType());
    }

    @Override
    public List<Class> getCapabilityTypes() {
        List<Class> list = super.getCapabilityTypes();
        list.add(DBFieldCapability.class);
        return list;
    }

    /**
     * @return the field the options describe, not stored yet: its id is the id of the new field
     */
    protected abstract DBFieldAbstractImpl createField();

    @Override
    protected abstract DBFieldAbstractImpl createField(FieldInfo dto, DFEnvironmentRW env);

    /**
     * Adds the column of the options to the first table, then the field on it.
     */
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        DBNewFieldNTO opts = getOptions();
        // createField() is called here only for its id; the field it makes is not registered.
        String id = createField().getId();
        DBTableInfo table = getEntityImpl().getFirstTableInfo();
        // Only the first column is added. DBNewFieldNTO always offers exactly one.
        DFNewTypeWellKnownOptions.DBColumnInfo col = opts.getColumns()[0];
        OperationDefinition addColumn = OperationDefinitionFactory.addColumn(table.getSchema(), table.getName(),
                col.getColumnName(), col.getNativeTypeDefinition());
        // The column operation goes first, and the field operation refers to it by its id, so the
        // field lands on the column it creates.
        ops.add(addColumn);
        ops.add(OperationDefinitionFactory.addField(getSchemaImpl().getId(), getEntityImpl().getId(), id, addColumn.getID(),
                opts.getNewDFItemName(), getType(), 0, opts.getRequired().getFieldInfoConstant(), opts.getXAttributes()));
        // The id is returned so the caller can find the field the operations make.
        return id;
    }
}
