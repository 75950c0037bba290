/*
 * Represents an entity backed by an ordinary database table whose physical table can be renamed.
 * setTableName validates the request and, for an active entity with a different name, drives
 * SUpdater, which also handles name, description and extra-attribute changes. SUpdater turns the
 * changes into operation definitions ordered as table rename, attribute update, then the entity
 * update that references the rename, and submits the list in one applyOperations call.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.capabilities.StandardEntityCapability;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Standard entity implementation.
 *
 */
final public class DBEntityStandardImpl extends DBEntityAbstractImpl
        implements StandardEntityCapability, InfoCapability {

    private static final Logger LOG = Logger.getLogger(DBEntityStandardImpl.class.getName());

    private static final String ENTITY_TYPE = "IJC_Default_Implementation_v1_DBEntityStandard";

    public static DBEntityStandardImpl createInstance(
            final DBSchemaImpl dbSchemaName,
            final EntityInfo dto,
            final TableSetInfo tsi,
            final DFEnvironmentRW env) {
        return new DBEntityStandardImpl(dbSchemaName, dto, tsi, env);
    }

    private DBEntityStandardImpl(final DBSchemaImpl schema,
            final EntityInfo dto, final TableSetInfo tsi,
            final DFEnvironmentRW env) {
        super(schema, dto, tsi, env);
    }

    @Override
    protected String getTableManagerTableType() {
        return "std";
    }

    @Override
    public String getType() {
        return ENTITY_TYPE;
    }

    @Override
    public void setTableName(String newTableName, DFEnvironmentRW env) {
        // Both the lock and a non-blank name are checked up front, so an invalid call fails even
        // when nothing would change.
        if (env.getLock() == null) {
            throw new IllegalStateException("No lock provided.");
        }

        if (newTableName == null || newTableName.trim().length() == 0) {
            throw new IllegalArgumentException("No table name specified");
        }
        final String oldName = getTableName();
        // An inactive entity or an unchanged name returns silently without building an updater.
        if (isActive() && !newTableName.equals(oldName)) {
            // The cast holds because createUpdater in this class returns an SUpdater.
            SUpdater updater = (SUpdater) createUpdater();
            updater.setNewTableName(newTableName);
            updater.execute(env);
        }
    }

    @Override
    public String getTooltip() {
        String tableType = NbBundle.getMessage(DBEntityJChemBaseImpl.class, "NAME_EntityTypeStandard");
        return TooltipUtils.getEntityTooltip(this.getName(), tableType, this.getTableName());
    }

    @Override
    public DBItemAbstractImpl.AbstractUpdater createUpdater() {
        SUpdater u = new SUpdater();
        return u;
    }

    @VisibleForTesting
    class SUpdater extends DBItemAbstractImpl.AbstractUpdater {

        /**
         * Set only through setNewTableName, which also marks tableName in updatedProps so execute
         * looks at it.
         */
        private String newTableName;

        SUpdater() {
            super(DBEntityStandardImpl.this);
        }

        @VisibleForTesting
        void setNewTableName(String table) {
            this.newTableName = table;
            updatedProps.add("tableName");
        }

        @Override
        public void execute(DFEnvironmentRW env) {
            if (env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }

            List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
            boolean entityInfoNeedsUpdating = false;
            OperationDefinition tableNameOp = null;

            // Check table name
            final String oldTableName = DBEntityStandardImpl.this.getTableName();
            if (updatedProps.contains("tableName")) {
                // Checked again here because setNewTableName accepts any value, including null or
                // blank.
                if (newTableName == null || newTableName.trim().length() == 0) {
                    throw new IllegalArgumentException("No table name specified");
                }
                // Index 0 selects the first table in the table set; for an inactive entity the
                // rename is skipped without error even though the name passed validation.
                if (DBEntityStandardImpl.this.isActive() && !newTableName.equals(oldTableName)) {
                    tableNameOp = OperationDefinitionFactory.updateTableName(
                            DBEntityStandardImpl.this.getSchema().getId(),
                            DBEntityStandardImpl.this.getTableSetInfo(),
                            0,
                            newTableName);
                    ops.add(tableNameOp);
                    entityInfoNeedsUpdating = true;
                }
            }

            // oldEI is the before-state passed to the final updateEntity; newEI collects name,
            // description and attribute changes.
            EntityInfo oldEI = (EntityInfo) DBEntityStandardImpl.this.getXmlBean();
            EntityInfo newEI = oldEI;

            if (updatedProps.contains("name")) {
                final String old = DBEntityStandardImpl.this.getName();
                if (!Objects.equal(old, newName)) {
                    newEI = (EntityInfo) newEI.updateName(newName);
                    entityInfoNeedsUpdating = true;
                }
            }

            if (updatedProps.contains("description")) {
                final String old = DBEntityStandardImpl.this.getDescription();
                if (!Objects.equal(old, newDescription)) {
                    newEI = (EntityInfo) newEI.updateDescription(newDescription);
                    entityInfoNeedsUpdating = true;
                }
            }

            // Attribute changes are sent as their own updateEntity operation built from a copy of
            // the bean; newEI gets them too, so that the later name and description update keeps them.
            if (updatedProps.contains("xAttributes")) {
                EntityInfo oldBean = (EntityInfo) DBEntityStandardImpl.this.getXmlBean();
                EntityInfo newBean = new EntityInfo(oldBean);
                if (newXAttrName != null && newXAttrValue != null) {
                    List<PropInfo> props = PropInfo.addOrUpdateProperty(newBean.getXAttributes(),
                            newXAttrName, newXAttrValue);
                    newBean = (EntityInfo) newBean.updateProps(props);
                }
                if (deletedXAttrName != null) {
                    List<PropInfo> props = PropInfo.removeProperty(newBean.getXAttributes(), deletedXAttrName);
                    newBean = (EntityInfo) newBean.updateProps(props);
                }
                ops.add(OperationDefinitionFactory.updateEntity(
                        DBEntityStandardImpl.this.getSchema().getId(), oldBean, newBean));
                // The attribute change does not set entityInfoNeedsUpdating, so if only attributes
                // changed, the separate operation above is the only entity update sent.
                newEI = (EntityInfo) newEI.updateProps(newBean.getXAttributes());
            }

            // Example: renaming table A to B together with the entity name yields
            // [updateTableName, updateEntity(oldEI, newEI, rename ID)], tying the entity update to
            // the rename that precedes it.
            if (entityInfoNeedsUpdating) {
                ops.add(OperationDefinitionFactory.updateEntity(DBEntityStandardImpl.this.getSchema().getId(),
                        oldEI, newEI, tableNameOp == null ? null : tableNameOp.getID()));
            }
            // An empty list, such as for an active entity given its own table name, submits
            // nothing.
            if (ops.size() > 0) {
                DBEntityStandardImpl.this.getSchemaImpl().applyOperations(ops, env);
            }
        }
    }
}
