package com.chemaxon.dif.db.api.entity.newtype;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import java.util.List;

/**
 * The new type of an entity on a new table: {@link #create} performs the
 * operations of the subclass, and the stored entity comes back through
 * {@link #applyChangeToModel}.
 *
 * @param <O> the options
 */
public abstract class DBNewEntityAbstractNT<O extends DBNewEntityAbstractNTO> extends EntityNT<O> {

    /** The primary key column of a new standard table. */
    private static final String ID_COLUMN = "ID";

    protected DBNewEntityAbstractNT(DBEntitiesContainer container) {
        super(container);
    }

    /**
     * Always false: the table is created together with the entity.
     */
    @Override
    public boolean isForAddingExistingItem() {
        return false;
    }

    /**
     * Adds the operation creating the table of the options with an integer "ID" primary key.
     *
     * @param extraColumnDefinition the definition ("NAME TYPE") of one more column, or null
     * @return the id of the operation
     */
    protected String addCreateStdTableOperation(List<OperationDefinition> ops, String extraColumnDefinition) {
        // A null table name in the options throws here. The schema and table are passed on as they
        // are.
        SchemaQualifiedName table = getOptions().getTableName();
        OperationDefinition op = OperationDefinitionFactory.addTableSetStd(getSchemaImpl().getId(), table.getSchema(),
                table.getTable(), ID_COLUMN, extraColumnDefinition);
        ops.add(op);
        // The id is returned so callers can refer to this operation.
        return op.getID();
    }
}
