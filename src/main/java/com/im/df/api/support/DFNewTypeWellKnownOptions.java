package com.im.df.api.support;

import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

/**
 * The options of new types that callers can set without knowing the implementation.
 */
public final class DFNewTypeWellKnownOptions {

    /**
     * Only a holder of nested interfaces, so it is never instantiated.
     */
    private DFNewTypeWellKnownOptions() {
    }

    /**
     * The options of a new view.
     */
    public interface NewView extends DFNewTypeOptions {

        /**
         * Sets the name, made unique among the existing views.
         */
        void setNewDFItemNameSafe(String name);
    }

    /**
     * The options of a new data tree.
     */
    public interface NewDataTree extends DFNewTypeOptions {
    }

    /**
     * The options of a new query.
     */
    public interface NewQuery extends DFNewTypeOptions {
    }

    /**
     * The options of a new script.
     */
    public interface NewScript extends DFNewTypeOptions {
    }

    /**
     * The options of a new list of ids.
     */
    public interface NewList extends DFNewTypeOptions {

        /**
         * @param values the values of the field the list holds; null for none
         */
        void setValues(List values);

        List getValues();

        /**
         * Chooses whose values the list holds, so set it to match the values passed to setValues.
         */
        void setField(DFField field);

        /**
         * @return the field whose values the list holds (the id field by default)
         */
        DFField getField();
    }

    /**
     * A user item (view, query, list, script) that can be cloned from another user's.
     */
    public interface UserItemDescription {

        String getName();

        /**
         * @return the kind of the item
         */
        String getType();

        /**
         * The user who owns the item; the clone is made from that user's item.
         */
        String getOwnerUsername();
    }

    /**
     * The description of a list that can be cloned.
     */
    public interface ListUserItemDescription extends UserItemDescription {

        /**
         * The field whose values the cloned list holds.
         */
        DFField getField();

        List<String> getValues();
    }

    /**
     * The options of cloning a user item of another user.
     */
    public interface ClonedUserItem extends DFNewTypeOptions {

        /**
         * Reads the users and their items if not read yet.
         */
        void checkInit(DFEnvironmentRO env);

        /**
         * Call checkInit first, so the users have been read.
         */
        List<String> getAllUsers();

        /**
         * The items of one of the users from getAllUsers that can be cloned.
         */
        List<? extends UserItemDescription> getItemDescriptionsFor(String user);

        /**
         * Chooses the item to clone.
         */
        void setItemDescription(UserItemDescription itemDescription);
    }

    /**
     * The options of cloning a view.
     */
    public interface ClonedView extends ClonedUserItem {
    }

    /**
     * The options of cloning a query.
     */
    public interface ClonedQuery extends ClonedUserItem {
    }

    /**
     * The options of cloning a list.
     */
    public interface ClonedList extends ClonedUserItem {
    }

    /**
     * The options of cloning a script.
     */
    public interface ClonedScript extends ClonedUserItem {
    }

    /**
     * The options of a new relationship.
     */
    public interface NewRelationship extends DFNewTypeOptions {
    }

    /**
     * A foreign key a new relationship creates.
     */
    public interface NewRelationshipFK {

        SchemaQualifiedName getName();

        /**
         * Stores the name as given; setNameSafe instead makes it unique in the database.
         */
        void setName(SchemaQualifiedName name);

        /**
         * Sets the name, made unique in the database.
         */
        void setNameSafe(SchemaQualifiedName name);

        /**
         * The referential action of the foreign key when the referenced key is updated, as text.
         */
        String getOnUpdateAction();

        void setOnUpdateAction(String action);

        /**
         * The referential action when the referenced row is deleted, as text.
         */
        String getOnDeleteAction();

        void setOnDeleteAction(String action);

        /**
         * Uses java.beans property change events, so a listener gets the old and the new value of
         * a changed property.
         */
        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }

    /**
     * The options of a new relationship over a foreign key of the source table.
     */
    public interface NewRelationshipSimple extends NewRelationship {

        /**
         * The foreign key to be created; its name and actions are set through it.
         */
        NewRelationshipFK getForeignKey();
    }

    /**
     * The options of a new many to many relationship over a new join table.
     */
    public interface NewRelationshipMN extends NewRelationship {

        /**
         * The type of the relationship built over the new join table.
         */
        DFRelationship.Type getRelType();

        void setRelType(DFRelationship.Type relType);

        /**
         * The field on the source side of the relationship.
         */
        DFField getSrcField();

        void setSrcField(DFField srcField);

        /**
         * The field on the destination side of the relationship.
         */
        DFField getDstField();

        void setDstField(DFField dstField);
    }

    /**
     * The options of a relationship over an existing foreign key.
     */
    public interface ExistingRelationship extends DFNewTypeOptions {
    }

    /**
     * The options of a new entity with a new table.
     */
    public interface NewStandardDBEntity extends DFNewTypeOptions {

        /**
         * @return the generators that can fill the id column
         */
        DFValueGenerator.Factory[] getValueGeneratorFactories();
    }

    /**
     * The options of a new entity defined by SQL.
     */
    public interface NewSQLEntity extends DFNewTypeOptions {
    }

    /**
     * The options of a new JChem structure entity.
     */
    public interface NewJChemBaseEntity extends DFNewTypeOptions {
    }

    /**
     * The options of an entity over an existing JChem table.
     */
    public interface ExistingJChemEntity extends DFNewTypeOptions {

        /**
         * Schema qualified, so the table is named together with its schema.
         */
        void setTableName(SchemaQualifiedName tableName);
    }

    /**
     * The options of a new binary field that knows the mime type of its values.
     */
    public interface NewMimeTypeField extends DFNewTypeOptions {

        /**
         * @return the extra attributes (the mime type among them) the field gets
         */
        Map<String, String> getXAttributes();
    }

    /**
     * The options of a new Chemical Terms field.
     */
    public interface NewCTField extends DFNewTypeOptions {

        /**
         * @return the required modes the field can have
         */
        DFField.Required[] getDefaultAvailableRequired();
    }

    /**
     * The options of a new calculated field.
     */
    public interface NewCalulatedField extends DFNewTypeOptions {
    }

    /**
     * A database column of a new field.
     */
    public interface DBColumnInfo {

        String getColumnName();

        /**
         * The type as the database defines it, not the type of the field.
         */
        DBDatabaseInfo.NativeType getNativeTypeDefinition();
    }
}
