package com.chemaxon.dif.db.api.entity.newtype;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * The new type of an entity on an existing table: {@link #create} performs the operations of the
 * subclass, and the stored entity comes back through {@link #applyChangeToModel}.
 *
 * @param <O> the options
 */
public abstract class DBExistingEntityAbstractNT<O extends DBExistingEntityNTO> extends EntityNT<O> {

    protected DBExistingEntityAbstractNT(DBEntitiesContainer container) {
        super(container);
    }

    /**
     * Always true: the entity is added on a table that already exists, so no table is created.
     */
    @Override
    public boolean isForAddingExistingItem() {
        return true;
    }

    /**
     * @return the table type the table manager knows the table set by ("std", "jcb"...)
     */
    protected abstract String getTableManagerTableType();

    /**
     * @return the table set of the chosen table
     */
    protected TableSetInfo getTableSetInfo() {
        // A table name that is still null throws here, so call this only once a table has been
        // chosen.
        SchemaQualifiedName table = getOptions().getTableName();
        return getSchemaImpl().getTableSetInfo(table.getSchema(), table.getTable());
    }
}
