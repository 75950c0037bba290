/*
 * Tests that entities and fields made through the new types offered by a schema's entity and field
 * containers are stored and come back as set. Each test takes a new type with newType, fills its
 * options, creates the item with create, and then reads it back by id with reloaded or read before
 * asserting. setUp opens a schema in which entity E1 has one promoted integer field, and creates a
 * table APP.OLD that is not yet an entity. The last test checks that invalid options give a
 * message and that create is refused without storing anything.
 */
package com.im.df.impl.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBNewFieldAbstractNT;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.CalcTemplate;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.PropertiesEditingConfigurable;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.field.FieldURLDynamic;
import com.im.ijc.df.impl.db.entity.DBExistingEntityStandardNT;
import com.im.ijc.df.impl.db.entity.DBNewEntitySqlNT;
import com.im.ijc.df.impl.db.entity.DBNewEntitySqlNTO;
import com.im.ijc.df.impl.db.entity.DBNewEntityStandardNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityStandardNTO;
import com.im.ijc.df.impl.db.field.CalculatedFieldNT;
import com.im.ijc.df.impl.db.field.CalculatedFieldNTO;
import com.im.ijc.df.impl.db.field.DBExistingFieldNT;
import com.im.ijc.df.impl.db.field.DBNewFieldMimeTypeNTO;
import com.im.ijc.df.impl.db.field.NewFieldURLDynamicNT;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Entities and fields created through the providers' new types, as stored and read again.
 */
class EntityAndFieldNewTypesTest extends NewTypesHost {

    /**
     * Prefix of the standard field type ids: the tests compare a type with STD plus an
     * implementation name, such as DBIntegerImpl or DBBinaryImpl.
     */
    private static final String STD = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_";

    /**
     * Entity E1 after setUp; the field tests take their new types from its fields container.
     */
    private DBEntityAbstractImpl compounds;

    @BeforeEach
    void setUp() throws Exception {
        // One operation promotes column ID of E1 to field F-E1 with an integer type, and the DDL
        // adds APP.OLD with primary key OID for the existing-table test.
        open(List.of(OperationDefinitionFactory.promoteField("S1", "E1", "F-E1", List.of("ID"), null, null, null, null, "Id",
                STD + "DBIntegerImpl", 0, AbstractFieldInfo.Required.FALSE, null, null)),
                "CREATE TABLE APP.OLD (OID INTEGER PRIMARY KEY, LABEL VARCHAR(20))");
        // The cast assumes E1 opens as a DBEntityAbstractImpl; any other implementation fails
        // setUp with a ClassCastException.
        compounds = (DBEntityAbstractImpl) schema.getEntities().findItemById("E1");
    }

    @Test
    void newStandardEntityGetsItsTableSequenceAndIdField() throws Exception {
        // The third argument is null for entity types; the existing-field test passes a field type
        // id there to choose the text type.
        DBNewEntityStandardNT nt = newType(schema.getEntities(), DBNewEntityStandardNT.class, null);
        DBNewEntityStandardNTO opts = (DBNewEntityStandardNTO) nt.getOptions();
        opts.setNewDFItemName("Samples");
        // The table name is given in mixed case, but the stored table name is asserted as SAMPLES
        // in upper case.
        opts.setTableName(new SchemaQualifiedName("APP", "Samples"));
        DFEntity created = create(nt);

        DBEntityAbstractImpl e = reloaded(created.getId(), DBEntityAbstractImpl.class);
        assertEquals("Samples", e.getName());
        assertEquals("SAMPLES", e.getTableName());
        // A new standard entity gets an id field named ID whose values come from a generator of
        // type Sequence.
        assertEquals("ID", e.getIdField().getName());
        assertEquals("Sequence", e.getValueGenerator().getType());
    }

    @Test
    void newSqlEntityIsAReadOnlyViewWithItsIdField() throws Exception {
        DBNewEntitySqlNT nt = newType(schema.getEntities(), DBNewEntitySqlNT.class, null);
        DBNewEntitySqlNTO opts = (DBNewEntitySqlNTO) nt.getOptions();
        opts.setNewDFItemName("Names");
        opts.setTableName(new SchemaQualifiedName("APP", "NAMES"));
        // The entity is backed by this query; its id field is the query's ID column, which is why
        // its type is the integer type.
        opts.setSql("SELECT ID, NAME FROM APP.COMPOUNDS");
        DFEntity created = create(nt);

        DBEntityAbstractImpl e = reloaded(created.getId(), DBEntityAbstractImpl.class);
        assertEquals("IJC_Default_Implementation_v1_DBEntitySql", e.getType());
        assertTrue(e.isReadOnly());
        assertEquals(STD + "DBIntegerImpl", e.getIdField().getType());
    }

    @Test
    void existingTableBecomesAnEntityOnItsPrimaryKey() throws Exception {
        DBExistingEntityStandardNT nt = newType(schema.getEntities(), DBExistingEntityStandardNT.class, null);
        // Only a table is chosen: the id field is taken from the primary key of APP.OLD, so it is
        // OID.
        nt.getOptions().setTableName(new SchemaQualifiedName("APP", "OLD"));
        DFEntity created = create(nt);

        DBEntityAbstractImpl e = reloaded(created.getId(), DBEntityAbstractImpl.class);
        assertEquals("OLD", e.getTableName());
        assertEquals("OID", e.getIdField().getName());
    }

    @Test
    void newColumnFieldOfEachTypeIsStoredOnItsColumn() throws Exception {
        List<String> ids = new ArrayList<>();
        List<String> types = new ArrayList<>();
        // Only new types that add a new column are used; each gets the name "F n", where n is the
        // count created so far, so index i of ids and types refers to the same field.
        for (DFNewType<DFField> nt : compounds.getFields().getNewTypes()) {
            if (nt instanceof DBNewFieldAbstractNT) {
                ((SingleDFItemNTO<?>) nt.getOptions()).setNewDFItemName("F " + ids.size());
                // Mime-type field options need a mime type before create; image/png is checked on
                // the binary field below.
                if (nt.getOptions() instanceof DBNewFieldMimeTypeNTO) {
                    ((DBNewFieldMimeTypeNTO) nt.getOptions()).setMimeType("image/png");
                }
                ids.add(create(nt).getId());
                types.add(nt.getType());
            }
        }
        // Exactly eight column field types are expected, so adding or removing one changes this
        // count.
        assertEquals(8, ids.size());

        DBEntityAbstractImpl e = reloaded("E1", DBEntityAbstractImpl.class);
        for (int i = 0; i < ids.size(); i++) {
            DFField f = e.getFields().findItemById(ids.get(i));
            assertEquals("F " + i, f.getName());
            assertEquals(types.get(i), f.getType());
            // The name "F 0" is stored on column F_0: the space in the item name becomes an
            // underscore in the column name.
            assertTrue(e.getFirstTableInfo().getColumn("F_" + i) != null);
        }
        // The binary field is found by the position of its type in types, and the mime type set on
        // its options comes back as the MimeType extended attribute.
        assertEquals("image/png", e.getFields().findItemById(ids.get(types.indexOf(STD + "DBBinaryImpl")))
                .getXAttributes().get("MimeType"));
    }

    @Test
    void existingColumnDynamicUrlAndCalculatedFieldsAreStored() throws Exception {
        DBFieldsContainer fields = (DBFieldsContainer) compounds.getFields();
        // The existing-column type is asked for the text field type, and the next line checks that
        // it is the type for adding an existing item.
        DBExistingFieldNT existing = newType(fields, DBExistingFieldNT.class, STD + "DBTextImpl");
        assertTrue(DIFUtilities.findAppropriateNewType(fields.getNewTypes(), true, existing.getType()).isForAddingExistingItem());
        // The field is bound to the existing NAME column; no name is set, so it is stored as "New
        // field".
        existing.getOptions().setColumnNames("NAME");
        String name = create(existing).getId();
        DFField urlField = create(newType(fields, NewFieldURLDynamicNT.class, null));
        ((FieldURLDynamic) urlField).setCalcTemplate(CalcTemplate.create("https://sds.example.org/{0}?lot={1}",
                new String[]{name, "F-E1"}, compounds), env);
        String url = urlField.getId();
        CalculatedFieldNT calc = newType(fields, CalculatedFieldNT.class, null);
        CalculatedFieldNTO opts = (CalculatedFieldNTO) calc.getOptions();
        opts.setExpression(new FieldInfo.Script("'n/a'"));
        // validateScript returns null when the constant script is valid, here with no variables
        // and a one-element array.
        assertEquals(null, opts.validateScript(Map.of(), new Object[1]));
        String calculated = create(calc).getId();

        DBEntityAbstractImpl e = reloaded("E1", DBEntityAbstractImpl.class);
        assertEquals("New field", e.getFields().findItemById(name).getName());
        // The id field of E1 keeps its required property fixed, so it is not editable.
        assertFalse(((PropertiesEditingConfigurable) e.getIdField()).isPropertyEditable("required"), "the id field stays required");
        assertEquals(STD + "DBDynamicURLField", e.getFields().findItemById(url).getType());
        assertEquals(calc.getType(), e.getFields().findItemById(calculated).getType());

        // The row is written directly over JDBC; the schema is then opened again from the start,
        // accepting every operation, before its data is read.
        new JdbcTemplate(platform.getDataSource()).update("INSERT INTO COMPOUNDS (ID, NAME) VALUES (7, 'aspirin')");
        DFSchema opened = openFromTheStart(o -> true);
        // For row 7 the template gives aspirin for placeholder 0 and 7 for placeholder 1, so the
        // URL ends in aspirin?lot=7.
        assertEquals("https://sds.example.org/aspirin?lot=7", opened.getDataProvider().getEntityDataProvider(
                opened.getEntities().findItemById("E1")).getData(List.of(7), DFEnvironmentRO.DEV_NULL).get(7).get(url));
    }

    @Test
    void invalidOptionsGiveTheirMessageAndCreateIsRefused() throws Exception {
        DBNewEntityStandardNT nt = newType(schema.getEntities(), DBNewEntityStandardNT.class, null);
        DBNewEntityStandardNTO opts = (DBNewEntityStandardNTO) nt.getOptions();
        // An empty name makes the options invalid, and create throws IllegalStateException
        // carrying the same message that getErrorMessage gives.
        opts.setNewDFItemName("");
        assertFalse(opts.isValid());
        assertEquals("The name is empty.", opts.getErrorMessage());
        assertEquals("The name is empty.", assertThrows(IllegalStateException.class, () -> nt.create(env)).getMessage());

        // The name of E1 is taken, so it is refused as in use.
        opts.setNewDFItemName("Compounds");
        assertEquals("The name Compounds is in use already.", opts.getErrorMessage());
        assertThrows(IllegalStateException.class, () -> nt.create(env));

        // Options of an existing-entity type with no table chosen are invalid from the start.
        DBExistingEntityStandardNT existing = newType(schema.getEntities(), DBExistingEntityStandardNT.class, null);
        assertFalse(existing.getOptions().isValid());
        assertEquals("No table is chosen.", existing.getOptions().getErrorMessage());
        assertThrows(IllegalStateException.class, () -> existing.create(env));
        // After the refused creates, reading the schema again still finds only E1, so nothing was
        // stored.
        assertEquals(1, read("alice").getEntities().getItems().size());
    }
}
