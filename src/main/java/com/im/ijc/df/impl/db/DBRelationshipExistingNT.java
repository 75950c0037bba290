/*
 * New-type for registering an existing database relationship in a schema by building an
 * add-relationship operation from its options and applying it through the schema implementation.
 * create validates the options, tests the DDL lock, and then chooses between a many-to-many form,
 * used when the options name a join table, and a simple form that carries the implied foreign
 * key's schema and table. Both forms assign a fresh GUID as the relationship id, and create uses
 * that id to find the new relationship in the map that applyOperations returns.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

class DBRelationshipExistingNT implements DFNewType<DFRelationship>
{
    private static final Logger LOG = Logger.getLogger(DBRelationshipExistingNT.class.getName());

    /**
     * Built lazily by getOptions from the schema's current relationships and reused afterwards.
     */
    private DBRelationshipExistingNTO options;
    /**
     * Taken once from the container and used for lock tests, for the schema id and for applying
     * the operations.
     */
    private DBSchemaImpl schemaImpl;

    DBRelationshipExistingNT(DBRelationshipsContainer container)
    {
        this.schemaImpl = container.getSchemaImpl();
    }

    @Override
    public String getType()
    {
        // The same implementation type string is passed to every add-relationship operation built
        // below.
        return "IJC_Default_Implementation_v2_DBStandardRelationship";
    }

    @Override
    public DFNewTypeOptions getOptions()
    {
        if (options == null)
        {
            options = new DBRelationshipExistingNTO(schemaImpl.getRelationships());
        }

        return options;
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(DBRelationshipExistingNT.class, "NAME_ExistingRelationship");
    }

    @Override
    public List<Class> getCapabilityTypes()
    {
        List<Class> ll = new ArrayList<Class>();

        return ll;
    }

    @Override
    public boolean isForCreatingSingleItem()
    {
        // Returns false; create still returns a single-element collection.
        return false;
    }

    @Override
    public Collection<DFRelationship> create(DFEnvironmentRW env)
    {
        // testuj
        getOptions();
        // The options field is read directly here, which relies on the getOptions call just above
        // having initialized it.
        if (!options.isValid())
        {
            throw new IllegalStateException(options.getErrorMessage());
        }

        // Runs only after validation, so invalid options fail before the DDL lock is consulted.
        DBLockingUtilities.testDDLLock(schemaImpl, env);

        // zaloz
        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();

        // A non-null join table name selects the many-to-many form; each branch appends its
        // operation to ops and returns the id it generated.
        String relId = options.getJoinTableName() != null
                ? createMN(ops, env)
                : createSimple(ops, env);

        // All queued operations are applied together; the returned map is keyed by item id, so the
        // GUID from the branch selects the new relationship.
        Map<String, DFItem> instances = schemaImpl.applyOperations(ops, env);
        DFRelationship rel = (DFRelationship) instances.get(relId);
        return Collections.singleton(rel);
    }

    private String createSimple(List<OperationDefinition> ops, DFEnvironmentRW env)
    {
        // Each call generates a new GUID, so repeated creates never reuse an id.
        String relationshipID = Utils.createGuid();
        String schemaID = schemaImpl.getId();

        String name = options.getNewDFItemName();
        String description = options.getDescription();
        String implType = "IJC_Default_Implementation_v2_DBStandardRelationship";
        RelationshipInfo.RelationshipType ordinality = options.getRelType().getServerAPIConstant();
        String srcEntityID = options.getSourceField().getEntity().getId();
        String srcFieldID = options.getSourceField().getId();
        String destEntityID = options.getDestField().getEntity().getId();
        String destFieldID = options.getDestField().getId();

        // In the simple form, the implied foreign key's schema and table fill the two slots after
        // the destination field, while the join-table argument and the last two arguments stay
        // null.
        OperationDefinition createRelOpDef = OperationDefinitionFactory.addRelationship(
                schemaID, // schemaID
                relationshipID, // relationshipID
                name,
                description,
                implType,
                ordinality,
                srcEntityID,
                srcFieldID,
                destEntityID,
                destFieldID,
                options.getImpliedFKName().getSchema(),
                options.getImpliedFKName().getTable(),
                null,
                null,
                null);

        ops.add(createRelOpDef);

        return relationshipID;
    }

    private String createMN(List<OperationDefinition> ops, DFEnvironmentRW env)
    {
        LOG.info("Creating many-to-many relationship");

        SchemaQualifiedName joinTableName = options.getJoinTableName();

        String jtSchema = null;
        String jtTable = null;

        if (joinTableName != null)
        { 
            jtSchema = joinTableName.getSchema(); 
            jtTable = joinTableName.getTable();
        }

        // The right foreign key's columns come first and the implied key's columns second,
        // followed by the join table's schema and table, the right key's schema and name, and
        // finally the implied FK name's schema and table.
        RelationshipInfo.JoinTableDTO joinTableDTO = new RelationshipInfo.JoinTableDTO(
                Arrays.asList(options.getImpliedRightFK().getFkColumnNames()),
                Arrays.asList(options.getImpliedFK().getFkColumnNames()),
                jtSchema,
                jtTable,
                options.getImpliedRightFK().getFkSchemaName(),
                options.getImpliedRightFK().getFkName(),
                options.getImpliedFKName().getSchema(),
                options.getImpliedFKName().getTable());

        String relationshipID = Utils.createGuid();
        String schemaID = schemaImpl.getId();

        String name = options.getNewDFItemName();
        String description = options.getDescription();
        String implType = "IJC_Default_Implementation_v2_DBStandardRelationship";
        RelationshipInfo.RelationshipType ordinality = options.getRelType().getServerAPIConstant();
        String srcEntityID = options.getSourceField().getEntity().getId();
        String srcFieldID = options.getSourceField().getId();
        String destEntityID = options.getDestField().getEntity().getId();
        String destFieldID = options.getDestField().getId();

        // Unlike the simple form, both foreign key slots are null here, and the join-table DTO
        // carries all the key information.
        OperationDefinition createRelOpDef = OperationDefinitionFactory.addRelationship(
                schemaID, // schemaID
                relationshipID, // relationshipID
                name,
                description,
                implType,
                ordinality,
                srcEntityID,
                srcFieldID,
                destEntityID,
                destFieldID,
                null,
                null,
                joinTableDTO,
                null,
                null);

        ops.add(createRelOpDef);

        return relationshipID;
    }

    @Override
    public boolean isForAddingExistingItem()
    {
        // Marks this type as adding an already existing relationship rather than creating a new
        // database object.
        return true;
    }
}
