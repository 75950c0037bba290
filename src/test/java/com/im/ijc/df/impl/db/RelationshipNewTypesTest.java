/*
 * Creates Samples-to-Compounds relationships through each relationship new type offered by the
 * schema, then checks what is read back and which foreign keys the database holds. setUp adds a
 * SAMPLES table with four integer columns, the Samples entity and its fields, and two foreign keys
 * added by plain SQL. The create helper fills a new type's options, creates the item and returns
 * its reloaded copy, so every assertion sees stored state.
 */
package com.im.ijc.df.impl.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.chemaxon.dif.db.api.relationship.DBRelationship;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.NewTypesHost;

import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Relationships between Samples and Compounds created through the provider's new types, as stored
 * and read again.
 */
class RelationshipNewTypesTest extends NewTypesHost {

    /**
     * Field type string for standard integer fields, passed to every promoteField call in this
     * test.
     */
    private static final String INT = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl";

    @BeforeEach
    void setUp() throws Exception {
        // The SAMPLES table gets an ID key column plus four integer columns, one for each
        // relationship case tested.
        OperationDefinition t = OperationDefinitionFactory.addTableSetStd("S1", "APP", "SAMPLES", "ID",
                "COMPOUND_ID INTEGER, PARENT_ID INTEGER, OTHER_ID INTEGER, SECOND_ID INTEGER");
        // The two SQL statements after the operation list add foreign keys from OTHER_ID and
        // SECOND_ID to COMPOUNDS(ID). The existing-key test turns these into relationships.
        open(List.of(field("E1", "F-E1", "ID"), t,
                OperationDefinitionFactory.addEntity("S1", "E2", t.getID(), null, "ID", "F-E2",
                        "IJC_Default_Implementation_v1_DBEntityStandard", "Samples", null, Map.of()),
                field("E2", "F-E2", "ID"), field("E2", "F-C", "COMPOUND_ID"), field("E2", "F-P", "PARENT_ID"),
                field("E2", "F-O", "OTHER_ID"), field("E2", "F-S", "SECOND_ID")),
                "ALTER TABLE APP.SAMPLES ADD CONSTRAINT FK_OTHER FOREIGN KEY (OTHER_ID) REFERENCES APP.COMPOUNDS (ID)",
                "ALTER TABLE APP.SAMPLES ADD CONSTRAINT FK_SECOND FOREIGN KEY (SECOND_ID) REFERENCES APP.COMPOUNDS (ID)");
    }

    /**
     * Promotes one column of an entity to an integer field that is not required.
     */
    private static OperationDefinition field(String entity, String id, String column) {
        return OperationDefinitionFactory.promoteField("S1", entity, id, List.of(column), null, null, null, null, column,
                INT, 0, AbstractFieldInfo.Required.FALSE, null, null);
    }

    /**
     * Looks the field up in the schema as currently loaded, first by entity id, then by field id.
     */
    private DFField field(String entity, String id) {
        return schema.getEntities().findItemById(entity).getFields().findItemById(id);
    }

    /**
     * The source is always a Samples field and the destination always the Compounds key field
     * F-E1. Only the name and source vary per call.
     */
    private DFRelationship create(DFNewType<DFRelationship> nt, DBRelationshipNTO opts, String src, String name) throws Exception {
        opts.setNewDFItemName(name);
        opts.setSrcField(field("E2", src));
        opts.setDstField(field("E1", "F-E1"));
        return reloaded(create(nt).getId(), DFRelationship.class);
    }

    @Test
    void oneToOneAndManyToOneGetTheirForeignKeys() throws Exception {
        for (DFNewType<DFRelationship> nt : schema.getRelationships().getNewTypes()) {
            if (nt instanceof DBRelationshipSimpleNT) {
                DBRelationshipNTO opts = ((DBRelationshipSimpleNT) nt).getOptions();
                // Each simple new type carries its own relationship type. One-to-one uses
                // COMPOUND_ID and is named Main; the others use PARENT_ID and are named Parent.
                boolean oneToOne = opts.getRelType() == DFRelationship.Type.ONE_TO_ONE;
                DFRelationship r = create(nt, opts, oneToOne ? "F-C" : "F-P", oneToOne ? "Main" : "Parent");
                assertEquals(opts.getRelType(), r.getForward().getType());
                assertEquals(oneToOne ? "F-C" : "F-P", r.getForward().getSrcField().getId());
            }
        }
        // The count on SAMPLES includes the two keys added by SQL in setUp, together with those
        // created for the relationships above.
        assertEquals(4, read("alice").getTableInfo("APP", "SAMPLES").getImportedFKInfo().size());
    }

    @Test
    void manyToManyGetsItsJoinTable() throws Exception {
        DBRelationshipMtoNNT nt = newType(schema.getRelationships(), DBRelationshipMtoNNT.class, null);
        // Many-to-many goes from the Samples key field F-E2. The link is kept in a join table, not
        // in a Samples column.
        DFRelationship r = create(nt, nt.getOptions(), "F-E2", "Compounds of samples");
        assertEquals(DFRelationship.Type.MANY_TO_MANY, r.getForward().getType());
        SchemaQualifiedName joinTable = ((DBRelationship) r).getJoinTable();
        assertEquals(((DBRelationshipMtoNNTO) nt.getOptions()).getJoinTableName(), joinTable);
        // The join table named in the options is the one the relationship reports, and it holds
        // two imported foreign keys.
        assertEquals(2, read("alice").getTableInfo(joinTable).getImportedFKInfo().size());
    }

    @Test
    void existingForeignKeyBecomesARelationship() throws Exception {
        DBRelationshipExistingNT nt = newType(schema.getRelationships(), DBRelationshipExistingNT.class, null);
        DBRelationshipExistingNTO opts = (DBRelationshipExistingNTO) nt.getOptions();
        // Choosing the key by name alone is enough. The source and destination fields and the type
        // are then derived from FK_OTHER.
        opts.setFkName(new SchemaQualifiedName("APP", "FK_OTHER"));
        DFRelationship r = reloaded(create(nt).getId(), DFRelationship.class);
        assertEquals(DFRelationship.Type.MANY_TO_ONE, r.getForward().getType());
        assertEquals("F-O", r.getForward().getSrcField().getId());
        assertEquals("F-E1", r.getForward().getDestField().getId());

        // the foreign key found from the fields chosen
        DBRelationshipExistingNT byFields = newType(schema.getRelationships(), DBRelationshipExistingNT.class, null);
        DBRelationshipExistingNTO fields = (DBRelationshipExistingNTO) byFields.getOptions();
        fields.setNewDFItemName("Second");
        // Here no key name is given. The source and destination fields and the type are set
        // instead, and the created relationship must still find FK_SECOND.
        fields.setSourceField(field("E2", "F-S"));
        fields.setDestField(field("E1", "F-E1"));
        fields.setRelType(DFRelationship.Type.MANY_TO_ONE);
        DFRelationship second = reloaded(create(byFields).getId(), DFRelationship.class);
        // getTable returns the name part of the qualified key name; the schema part is APP.
        assertEquals("FK_SECOND", DIFUtilities.findCapability(second, DBRelationshipCapability.class).getFkName().getTable());
    }
}
