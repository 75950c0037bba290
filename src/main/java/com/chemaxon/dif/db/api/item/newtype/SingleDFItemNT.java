package com.chemaxon.dif.db.api.item.newtype;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the new types of schema items made under the DDL lock share: the options made once, the
 * check of the options and of the lock, and performing the operations that store the one item.
 *
 * @param <T> the item made
 * @param <O> the options
 */
public abstract class SingleDFItemNT<T extends DFItem, O extends SingleDFItemNTO> implements DFNewType<T> {

    /**
     * Made on the first call of getOptions and kept, so the caller who edits the options and the
     * check in create see the same object.
     */
    private O options;

    protected abstract DBSchemaImpl getSchemaImpl();

    @Override
    public boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public synchronized O getOptions() {
        if (options == null) {
            options = createOptions();
        }
        return options;
    }

    protected abstract O createOptions();

    /**
     * Adds the operations storing the item.
     *
     * @return the id of the new item
     */
    protected abstract String createOperations(List<OperationDefinition> ops);

    /**
     * @throws IllegalStateException with the message of the options when they are not valid, or
     * when the environment does not hold the DDL lock
     */
    protected void creationParamsTest(DFEnvironmentRW env) {
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        DBLockingUtilities.testDDLLock(getSchemaImpl(), env);
    }

    /**
     * @return the item the operations stored, as the new type made it in its change to the model
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<T> create(DFEnvironmentRW env) {
        // The options and the lock are checked before any operation is built, so invalid options
        // or a missing DDL lock throw with nothing applied.
        creationParamsTest(env);
        List<OperationDefinition> ops = new ArrayList<>();
        String id = createOperations(ops);
        // The map is keyed by item id. The id returned by createOperations picks the one item to
        // return; if that id is not in the map, the list holds null.
        Map<String, DFItem> items = getSchemaImpl().applyOperations(ops, env);
        return Collections.singletonList((T) items.get(id));
    }
}
