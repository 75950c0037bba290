/*
 * Represents an entity defined by an inline SQL view rather than a physical table; its table name
 * cannot be changed, and setTableName always throws. Changes go through SqlUpdater, which collects
 * name, description, extra-attribute and SQL changes into a list of operation definitions and
 * hands them to the schema in one applyOperations call. The SQL text can be set only through
 * setSql, since the updater's SQL setter is private, so an updater obtained from createUpdater
 * never changes the SQL.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * SQL (inline view) entity implementation.
 *
 */
final public class DBEntitySqlImpl extends DBEntityAbstractImpl implements SqlEntityCapability, InfoCapability {

    private static final Logger LOG = Logger.getLogger(DBEntitySqlImpl.class.getName());

    public static DBEntitySqlImpl createInstance(
            final DBSchemaImpl dbSchemaName,
            final EntityInfo dto,
            final TableSetInfo tsi,
            final DFEnvironmentRW env) {
        DBEntitySqlImpl inst = new DBEntitySqlImpl(dbSchemaName, dto, tsi, env);
        return inst;
    }

    private DBEntitySqlImpl(final DBSchemaImpl schema,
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
        return "IJC_Default_Implementation_v1_DBEntitySql";
    }

    @Override
    public void setTableName(String newTableName, DFEnvironmentRW env) {
        // Inline views have no table to rename, so this throws with a localized message instead of
        // updating anything.
        throw new UnsupportedOperationException(NbBundle.getMessage(DBEntitySqlImpl.class, "EXC_renameInlineViewNotPerm"));
    }

    @Override
    public void setSql(String sql, DFEnvironmentRW env) {
        // Equal SQL is a no-op; a null argument reaches SqlUpdater.setSql, whose precondition
        // rejects it with NullPointerException.
        if (!getTableInfos()[0].getSQL().equals(sql)) {
            SqlUpdater updater = new SqlUpdater();
            updater.setSql(sql);
            updater.execute(env);
        }
    }

    @Override
    public String getTooltip() {
        String tableType = NbBundle.getMessage(DBEntityJChemBaseImpl.class, "NAME_EntityTypeSql");
        return TooltipUtils.getEntityTooltip(this.getName(), tableType, this.getTableName());
    }

    @Override
    public DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new SqlUpdater();
    }

    private final class SqlUpdater extends DBItemAbstractImpl.AbstractUpdater {

        /**
         * Stays null unless setSql is called; null or empty means execute leaves the SQL as it is.
         */
        private String newSql = null;

        private SqlUpdater() {
            super(DBEntitySqlImpl.this);
        }

        private void setSql(final String sql) {
            Preconditions.checkNotNull(sql, "sql");
            this.newSql = sql;
        }

        @Override
        public void execute(DFEnvironmentRW env) {
            // A lock in the environment is required before any operation is built.
            if (env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }

            List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
            boolean entityInfoNeedsUpdating = false;
            OperationDefinition tsiUpdateOp = null;

            // oldEI is the before-state passed to the final updateEntity; newEI takes the result
            // of each update call below in turn.
            EntityInfo oldEI = (EntityInfo) DBEntitySqlImpl.this.getXmlBean();
            EntityInfo newEI = oldEI;

            if (updatedProps.contains("name")) {
                final String old = DBEntitySqlImpl.this.getName();
                // Objects.equal is null-safe, so a name set to its current value, including null
                // to null, adds no change.
                if (!Objects.equal(old, newName)) {
                    newEI = (EntityInfo) newEI.updateName(newName);
                    entityInfoNeedsUpdating = true;
                }
            }

            if (updatedProps.contains("description")) {
                final String old = DBEntitySqlImpl.this.getDescription();
                if (!Objects.equal(old, newDescription)) {
                    newEI = (EntityInfo) newEI.updateDescription(newDescription);
                    entityInfoNeedsUpdating = true;
                }
            }

            if (updatedProps.contains("xAttributes")) {
                // An add or update needs both name and value; a deletion, if any, is applied
                // afterwards to the resulting property list.
                if (newXAttrName != null && newXAttrValue != null) {
                    List<PropInfo> props = PropInfo.addOrUpdateProperty(newEI.getXAttributes(),
                            newXAttrName, newXAttrValue);
                    newEI = (EntityInfo) newEI.updateProps(props);
                }
                if (deletedXAttrName != null) {
                    List<PropInfo> props = PropInfo.removeProperty(newEI.getXAttributes(), deletedXAttrName);
                    newEI = (EntityInfo) newEI.updateProps(props);
                }
                // The flag is set whenever xAttributes is marked, even if neither branch above
                // changed the bean.
                entityInfoNeedsUpdating = true;
            }

            if (!Strings.isNullOrEmpty(newSql)) {
                String oldSql = DBEntitySqlImpl.this.getTableInfos()[0].getSQL();
                if (!Objects.equal(oldSql, newSql)) {
                    // Replaces the inline view of the first table, identified by that table's
                    // schema and name.
                    tsiUpdateOp = OperationDefinitionFactory.updateTableSetInlineViewStd(
                            DBEntitySqlImpl.this.getSchema().getId(),
                            DBEntitySqlImpl.this.getTableInfos()[0].getSchema(),
                            DBEntitySqlImpl.this.getTableInfos()[0].getName(),
                            newSql);
                    ops.add(tsiUpdateOp);
                    entityInfoNeedsUpdating = true;
                }
            }

            if (entityInfoNeedsUpdating) {
                // When the SQL changed, the entity update carries the ID of the view update
                // operation, which sits before it in the list; otherwise the ID is null.
                ops.add(OperationDefinitionFactory.updateEntity(
                        DBEntitySqlImpl.this.getSchema().getId(), oldEI, newEI, tsiUpdateOp == null ? null : tsiUpdateOp.getID()));
            }

            // With no changes at all, applyOperations is not called.
            if (!ops.isEmpty()) {
                DBEntitySqlImpl.this.getSchemaImpl().applyOperations(ops, env);
            }
        }
    }
}
