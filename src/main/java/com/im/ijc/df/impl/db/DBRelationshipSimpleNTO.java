/*
 * Holds the user's choices for a new simple database relationship, plus the name of its single
 * foreign-key constraint. The name is built from a resource-bundle pattern and the relationship's
 * new name. It is normalized by a validator and rebuilt whenever the item name changes or
 * constraint creation is switched on. Which side's table supplies the schema for collision checks
 * depends on the relationship type. The superclass validates first and decides validity;
 * updateStatus then adds the constraint-name checks.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.util.DBNameUtils.DefaultValidator;
import com.chemaxon.dif.db.util.DBNameUtils.VType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewRelationshipFK;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewRelationshipSimple;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Options for new simple DB relationships with a single foreign key.
 */
public class DBRelationshipSimpleNTO extends DBRelationshipNTO implements NewRelationshipSimple {

    /**
     * The only foreign-key option object; getForeignKey and every name setter go through it.
     */
    private DBRelationshipNTO.RelationFKImpl foreignKey = new RelationFKImpl("foreignKey");
    /**
     * Cached limit read from the schema's database info. Zero means it has not been fetched yet.
     */
    private int maxColumnNameLength;
    private DFSchema schema;

    public DBRelationshipSimpleNTO(DFContainer<DFRelationship> parentContainer, DFSchema schema, boolean canChangeRelType) {
        super(parentContainer, canChangeRelType);
        this.schema = schema;
        // The name must be set before updateStatus, because validation reads the foreign key's
        // table part.
        resetFKName();
        updateStatus();
    }

    /**
     * The foreign key lives on the table of the "many" side. For ONE_TO_MANY and ONE_TO_ONE that
     * is the destination; any other type, such as MANY_TO_ONE, uses the source.
     */
    DefaultValidator getFKValidator() {
        if (relType == DFRelationship.Type.ONE_TO_MANY || relType == DFRelationship.Type.ONE_TO_ONE) {
            return getDstValidator();
        } else {
            return getSrcValidator();
        }
    }

    DefaultValidator getSrcValidator() {
        if (getSrcField() == null) {
            // With no source field, the validator only checks length against the limit and has no
            // existing names to avoid.
            return new DefaultValidator(VType.FK, getMaxColumnNameLength());
        }


        DBEntityCapability dbEnt = (DBEntityCapability) DIFUtilities.findCapability(getSrcField().getEntity(), DBEntityCapability.class);
        if (dbEnt == null) {
            return new DefaultValidator(VType.FK, getMaxColumnNameLength());
        }
        // Only the first table of the entity decides the schema whose constraint names are
        // collected.
        DBTableInfo table = dbEnt.getTableInfos()[0];
        return new DefaultValidator(VType.FK,
                getConstraintNamesOfSchema(table.getSchema()),
                getMaxColumnNameLength());
    }

    DefaultValidator getDstValidator() {
        DBEntityCapability dbEnt =
                getDstField() != null
                ? (DBEntityCapability) DIFUtilities.findCapability(getDstField().getEntity(), DBEntityCapability.class)
                : null;
        if (dbEnt == null) {
            //no table found or not db
            return new DefaultValidator(VType.FK, getMaxColumnNameLength());
        }
        DBTableInfo table = dbEnt.getTableInfos()[0];
        return new DefaultValidator(VType.FK,
                getConstraintNamesOfSchema(table.getSchema()),
                getMaxColumnNameLength());
    }

    public DFNewTypeWellKnownOptions.NewRelationshipFK getForeignKey() {
        return foreignKey;
    }

    private int getMaxColumnNameLength() {
        // A stored value of zero or less triggers a fetch. If the database itself reports zero,
        // the fetch repeats on every call.
        if (maxColumnNameLength <= 0) {//not acquired yet
            maxColumnNameLength = getSchema().getDBInfo().getMaxColumnNameLength();

        }
        return maxColumnNameLength;
    }

    @Override
    protected void updateKeyValidators() {
        super.updateKeyValidators();
    }

    public void resetFKName() {
        // Any custom name is discarded. The table part always comes from the bundle pattern
        // applied to the new item name.
        String newName = NbBundle.getMessage(DBRelationshipSimpleNTO.class, "FMT_Relationship_EntityLoopback", getNewDFItemName());
        SchemaQualifiedName name = getForeignKey().getName();
        String schemaName = null;
        // The schema part of the current name is kept; only when there is no name yet is the
        // default schema of the schema object used.
        if (name != null) {
            schemaName = name.getSchema();
        } else {
            schemaName = DIFUtilities.getDefaultSchemaName(schema);
        }
        setFKNameSafe(new SchemaQualifiedName(schemaName, newName));
    }

    @Override
    protected void setFKNameSafe(NewRelationshipFK fk, SchemaQualifiedName name) {
        // This variant serves the superclass. It accepts only this class's own foreign-key object
        // and delegates to the single-argument setter.
        assert getForeignKey() == fk;
        setFKNameSafe(name);
    }

    public void setFKNameSafe(SchemaQualifiedName fkName) {
        // Every name stored here passes through the validator for the current relationship type,
        // so it fits the column-name limit.
        getForeignKey().setName(getFKValidator().normalizeName(fkName));
    }

    @Override
    protected void notifyNewDFItemNameChanged(String oldName, String newName) {
        super.notifyNewDFItemNameChanged(oldName, newName);
        // Renaming the relationship regenerates the constraint name after the superclass has
        // handled the rename.
        resetFKName();
    }

    @Override
    protected void notifyCreateConstraintsChanged() {
        // Turning constraints off leaves the name untouched; turning them on rebuilds it.
        if (isCreateConstraints()) {
            resetFKName();
        }
    }

    @Override
    public void setSrcField(DFField srcField) {
        super.setSrcField(srcField);
        NewRelationshipFK fk = getForeignKey();
        if (fk != null && srcField != null) {
            SchemaQualifiedName name = fk.getName();
            DBEntityCapability dbEnt = (DBEntityCapability) DIFUtilities.findCapability(srcField.getEntity(), DBEntityCapability.class);
            if (dbEnt != null) {
                String schemaName = dbEnt.getTableInfos()[0].getSchema();
                // If the chosen source table lies in another schema, the constraint name is moved
                // to that schema and keeps its table part.
                if (!Objects.equal(schemaName, name.getSchema())) {
                    fk.setNameSafe(new SchemaQualifiedName(schemaName, name.getTable()));
                }
            }
        }
    }

    @Override
    protected void updateStatus() {
        super.updateStatus();
        // Returning early keeps the superclass's error message instead of overwriting it.
        if (!isValid()) {
            //no need to do more work
            return;
        }



        // A missing or empty constraint name is an error only when constraints are to be created.
        if (isCreateConstraints()
                && (foreignKey.getName() == null || "".equals(foreignKey.getName().getTable()))) {
            setErrorMessage(NbBundle.getMessage(DBRelationshipSimpleNTO.class,
                    "MSG_Relationship_ConstraintNameNeeded"));
            setValid(false);
            return;
        }

        // The validator compares the table part against the constraint names gathered for the
        // relevant schema.
        String msg = getFKValidator().validate(foreignKey.getName().getTable());
        if (msg != null) {
            setErrorMessage(msg);
            setValid(false);
        }
    }

    @VisibleForTesting
    public String[] getConstraintNamesOfSchema(String schema) {
        List<String> retNames = new ArrayList<String>();
        List<DFEntity> entities = Lists.newArrayList();
        if (getSrcField() != null) {
            entities.add(getSrcField().getEntity());
        }
        if (getDstField() != null) {
            entities.add(getDstField().getEntity());

        }
        // Names are gathered from both endpoint entities. A name with no schema matches any
        // schema; otherwise schemas are compared ignoring case. For example, with schema "APP",
        // ("app","FK1") is kept and ("OTHER","FK2") is dropped.
        for (SchemaQualifiedName constraintName : getConstraintNames(entities)) {
            if (constraintName.getSchema() == null || constraintName.getSchema().equalsIgnoreCase(schema)) {
                retNames.add(constraintName.getTable());
            }
        }
        return retNames.toArray(new String[retNames.size()]);

    }
}
