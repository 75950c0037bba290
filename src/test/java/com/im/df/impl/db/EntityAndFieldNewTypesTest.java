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
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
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
import com.im.ijcs.api.ddl.dto.FieldInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Entities and fields created through the providers' new types, as stored and read again.
 */
class EntityAndFieldNewTypesTest extends NewTypesHost {

    private static final String STD = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_";

    private DBEntityAbstractImpl compounds;

    @BeforeEach
    void setUp() throws Exception {
        open(List.of(), "CREATE TABLE APP.OLD (OID INTEGER PRIMARY KEY, LABEL VARCHAR(20))");
        compounds = (DBEntityAbstractImpl) schema.getEntities().findItemById("E1");
    }

    @Test
    void newStandardEntityGetsItsTableSequenceAndIdField() throws Exception {
        DBNewEntityStandardNT nt = newType(schema.getEntities(), DBNewEntityStandardNT.class, null);
        DBNewEntityStandardNTO opts = (DBNewEntityStandardNTO) nt.getOptions();
        opts.setNewDFItemName("Samples");
        opts.setTableName(new SchemaQualifiedName("APP", "Samples"));
        DFEntity created = create(nt);

        DBEntityAbstractImpl e = reloaded(created.getId(), DBEntityAbstractImpl.class);
        assertEquals("Samples", e.getName());
        assertEquals("SAMPLES", e.getTableName());
        assertEquals("ID", e.getIdField().getName());
        assertEquals("Sequence", e.getValueGenerator().getType());
    }

    @Test
    void newSqlEntityIsAReadOnlyViewWithItsIdField() throws Exception {
        DBNewEntitySqlNT nt = newType(schema.getEntities(), DBNewEntitySqlNT.class, null);
        DBNewEntitySqlNTO opts = (DBNewEntitySqlNTO) nt.getOptions();
        opts.setNewDFItemName("Names");
        opts.setTableName(new SchemaQualifiedName("APP", "NAMES"));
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
        for (DFNewType<DFField> nt : compounds.getFields().getNewTypes()) {
            if (nt instanceof DBNewFieldAbstractNT) {
                ((SingleDFItemNTO<?>) nt.getOptions()).setNewDFItemName("F " + ids.size());
                if (nt.getOptions() instanceof DBNewFieldMimeTypeNTO) {
                    ((DBNewFieldMimeTypeNTO) nt.getOptions()).setMimeType("image/png");
                }
                ids.add(create(nt).getId());
                types.add(nt.getType());
            }
        }
        assertEquals(8, ids.size());

        DBEntityAbstractImpl e = reloaded("E1", DBEntityAbstractImpl.class);
        for (int i = 0; i < ids.size(); i++) {
            DFField f = e.getFields().findItemById(ids.get(i));
            assertEquals("F " + i, f.getName());
            assertEquals(types.get(i), f.getType());
            assertTrue(e.getFirstTableInfo().getColumn("F_" + i) != null);
        }
        assertEquals("image/png", e.getFields().findItemById(ids.get(types.indexOf(STD + "DBBinaryImpl")))
                .getXAttributes().get("MimeType"));
    }

    @Test
    void existingColumnDynamicUrlAndCalculatedFieldsAreStored() throws Exception {
        DBFieldsContainer fields = (DBFieldsContainer) compounds.getFields();
        DBExistingFieldNT existing = newType(fields, DBExistingFieldNT.class, STD + "DBTextImpl");
        existing.getOptions().setColumnNames("NAME");
        String name = create(existing).getId();
        String url = create(newType(fields, NewFieldURLDynamicNT.class, null)).getId();
        CalculatedFieldNT calc = newType(fields, CalculatedFieldNT.class, null);
        CalculatedFieldNTO opts = (CalculatedFieldNTO) calc.getOptions();
        opts.setExpression(new FieldInfo.Script("'n/a'"));
        assertEquals(null, opts.validateScript(Map.of(), new Object[1]));
        String calculated = create(calc).getId();

        DBEntityAbstractImpl e = reloaded("E1", DBEntityAbstractImpl.class);
        assertEquals("New field", e.getFields().findItemById(name).getName());
        assertEquals(STD + "DBDynamicURLField", e.getFields().findItemById(url).getType());
        assertEquals(calc.getType(), e.getFields().findItemById(calculated).getType());
    }

    @Test
    void invalidOptionsGiveTheirMessageAndCreateIsRefused() throws Exception {
        DBNewEntityStandardNT nt = newType(schema.getEntities(), DBNewEntityStandardNT.class, null);
        DBNewEntityStandardNTO opts = (DBNewEntityStandardNTO) nt.getOptions();
        opts.setNewDFItemName("");
        assertFalse(opts.isValid());
        assertEquals("The name is empty.", opts.getErrorMessage());
        assertEquals("The name is empty.", assertThrows(IllegalStateException.class, () -> nt.create(env)).getMessage());

        opts.setNewDFItemName("Compounds");
        assertEquals("The name Compounds is in use already.", opts.getErrorMessage());
        assertThrows(IllegalStateException.class, () -> nt.create(env));

        DBExistingEntityStandardNT existing = newType(schema.getEntities(), DBExistingEntityStandardNT.class, null);
        assertFalse(existing.getOptions().isValid());
        assertEquals("No table is chosen.", existing.getOptions().getErrorMessage());
        assertThrows(IllegalStateException.class, () -> existing.create(env));
        assertEquals(1, read("alice").getEntities().getItems().size());
    }
}
