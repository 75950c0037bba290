package com.im.ijcs.api;

import com.im.commons.sharing.DFSharing;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import java.util.List;
import java.util.UUID;
import javax.sql.DataSource;

/**
 * One change of the schema or of the database, made by OperationDefinitionFactory and performed by
 * the DDL service. Later operations of a batch may refer to earlier ones by their id.
 */
public final class OperationDefinition {

    /**
     * What an operation does with the store the DDL service gives it.
     */
    interface Action {

        /**
         * operationId is the id of the operation being performed, and every returned change
         * carries it.
         */
        List<ModelChangeDescription> perform(Context ctx, String operationId);
    }

    /**
     * The store an operation works on, given by the DDL service while it performs a batch.
     */
    public interface Context {

        /**
         * @return the changes made by an earlier operation of the batch
         * @throws IllegalArgumentException when no such operation was performed
         */
        List<ModelChangeDescription> getChanges(String operationId);

        /**
         * Runs a DDL statement.
         */
        void executeDDL(String sql);

        /**
         * @return the data source of the database, for the statements of the structure tables
         */
        DataSource getDataSource();

        /**
         * Stores a new item definition of the type under the parent.
         */
        void insertItem(ModelChangeDescription.PhysicalType type, String parentId, ItemPersistentInfo item);

        /**
         * Replaces the stored definition of the item of the same id.
         */
        void updateItem(ModelChangeDescription.PhysicalType type, String parentId, ItemPersistentInfo item);

        /**
         * Removes the stored definition of the item, of the items below it and their sharing.
         *
         * @return whether an item was removed
         */
        boolean deleteItem(String itemId);

        /**
         * @return the stored definition of the item, or null
         */
        ItemPersistentInfo readItem(String itemId);

        /**
         * Replaces the sharing of the item.
         */
        void setSharing(String itemId, DFSharing sharing);

        /**
         * Removes the whole stored definition of the schema.
         */
        void deleteSchema();

        /**
         * Drops every metadata table.
         */
        void dropMetaDataTables();
    }

    /**
     * A new random id for each instance. Later operations of the batch name this id to read this
     * operation's changes through Context.getChanges.
     */
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final Action action;

    /**
     * Package-private, so operations are made only within this package, by
     * OperationDefinitionFactory.
     */
    OperationDefinition(String name, Action action) {
        this.name = name;
        this.action = action;
    }

    public String getID() {
        return id;
    }

    /**
     * @return the name of the factory method that made the operation
     */
    public String getName() {
        return name;
    }

    /**
     * Performs the operation on the store.
     *
     * @return the changes made
     */
    public List<ModelChangeDescription> perform(Context ctx) {
        // Passes this operation's own id, so the returned changes can be looked up later by
        // getID().
        return action.perform(ctx, id);
    }

    @Override
    public String toString() {
        // The factory method name and the id, as in "dropTable[<id>]".
        return name + "[" + id + "]";
    }
}
