/*
 * Builds a schema with one entity and one field in an embedded Derby database, then edits it
 * through the same paths an application uses and checks both the stored model and the live
 * objects. setUp creates the metadata tables, applies one batch of DDL operations, reloads the
 * model, and wires schema, entity and field together under a reading lock. It releases that lock
 * at the end so each test can take its own edit lock. Tests read the stored state by asking the
 * DDL service for a fresh model and compare it with what the in-memory entity and field report.
 * The nested entity supplies the operations behind table renames and name updates.
 */
package com.im.df.impl.db.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.FieldAbstract;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A standard field read from the store keeps its column, and its edits made through the updater are
 * stored with an updateField operation and shown on the field.
 */
class DBFieldStandardEditTest {

    /**
     * Schema id used for the DDL service and in every operation.
     */
    private static final String SCHEMA = "S1";
    private static final String TEXT = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl";

    /**
     * A fresh folder per test, so each run starts from a new Derby database.
     */
    @TempDir
    Path dir;

    private final DFUser alice = new DFUserImpl("alice", List.of(Roles.USER));
    private DDLServiceImpl ddl;
    private DBSchemaImpl schema;
    private DFField title;
    private Entity entity;

    @BeforeEach
    void setUp() {
        DerbyDatabasePlatform platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        ddl = new DDLServiceImpl(SCHEMA, platform);
        // Table ITEMS gets the key column ID and a TITLE column with a database default, which the
        // first test reads back as the field's default value.
        OperationDefinition table = OperationDefinitionFactory.addTableSetStd(SCHEMA, "APP", "ITEMS", "ID", "TITLE VARCHAR(40) DEFAULT 'none'");
        // Table set, entity E1 and the promotion of column TITLE to field F2 go in one batch; the
        // entity refers to the table set through its generated ID, so the table set is listed
        // first.
        ddl.performOperations(List.of(table,
                OperationDefinitionFactory.addEntity(SCHEMA, "E1", table.getID(), null, "ID", "F1",
                        "IJC_Default_Implementation_v1_DBEntityStandard", "Items", null, Map.of()),
                OperationDefinitionFactory.promoteField(SCHEMA, "E1", "F2", List.of("TITLE"), null, null, null, null,
                        "Title", TEXT, 0, AbstractFieldInfo.Required.FALSE, null, null)), null);

        ModelInfo model = ddl.getModel(alice, true, null);
        // The empty braces make an anonymous subclass of DBSchemaImpl, built from the loaded
        // model's database info, caches and schema identity.
        schema = new DBSchemaImpl(model.getDbInfo(), model.getMetaTableNames(), model.getDBItemsCache(), ddl,
                model.getSchemaInfo().getId(), model.getSchemaInfo().getName(), model.getSchemaInfo().getDescription()) {
        };
        // The reading lock backs the environment used while the live objects are assembled.
        DFLock reading = schema.getLockable().obtainLock("reading");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, reading);
        EntityInfo ei = (EntityInfo) model.getSchemaInfo().getEntities().get(0);
        TableSetInfo tsi = model.getDBItemsCache().getTableSetInfo(ei.getSchemaName(), ei.getTableName());
        // E1 is wrapped in the nested Entity class, so renames and updates go through its
        // overrides.
        entity = new Entity(schema, ei, tsi, env);
        schema.getEntityAccess().registerItem(entity, false, env);
        FieldInfo fi = (FieldInfo) ei.getFields().get(0);
        // F2 is the entity's only field, hence index 0; its type is set up with FALSE as the
        // required value and every value allowed, and initTypeDB runs with the same environment
        // before the field is registered.
        title = new StandardFieldFromDTO().createField("alice", entity, fi, env);
        ((FieldAbstract) title).initType(DFField.Required.FALSE, DFField.Required.values());
        ((DBFieldStandard) title).initTypeDB(env);
        entity.getFieldAccess().registerItem(title, false, env);
        // The entity is activated only after its field is registered, and the lock is then
        // released so the tests can obtain their own.
        entity.activateItem();
        reading.release();
        schema.setupDdlRole(true);
    }

    @Test
    void renameAndXAttributeOfAStandardFieldAreStored() {
        // The default comes from the column's DEFAULT 'none' in the table definition.
        assertEquals("none", title.getDefaultValue().getConvertedValue());
        // A standard field maps one column, so a one-element value array assembles to that
        // element.
        assertEquals("abc", ((DBFieldStandard) title).getValueHandler().assembleValue(new Object[]{"abc"}));
        DFLock lock = schema.getLockable().obtainLock("edit");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);

        // The rename is applied when the updater executes with the edit environment; the X
        // attribute is stored by its own call under the same lock.
        DBItemAbstractImpl.AbstractUpdater u = ((DBFieldStandard) title).createUpdater();
        u.setNewName("Heading");
        u.execute(env);
        title.putXAttribute("PickList:sorted", "true", env);
        lock.release();

        // A fresh model from the DDL service shows what was stored, apart from the live objects.
        FieldInfo stored = (FieldInfo) ((EntityInfo) ddl.getModel(alice, true, null).getSchemaInfo().getEntities().get(0))
                .getFields().get(0);
        assertEquals("Heading", stored.getName());
        // Renaming changes only the name; the field still maps column TITLE.
        assertEquals(List.of("TITLE"), stored.getDBColumnNames());
        assertEquals(Map.of("PickList:sorted", "true"), InfoUtils.propsToMap(stored.getXAttributes()));
        assertEquals("Heading", title.getName());
        assertEquals("true", title.getXAttributes().get("PickList:sorted"));
        // The edits change the existing field object: the schema still returns the same instance
        // for F2.
        assertSame(title, schema.findItemById("F2", DFField.class));
    }

    @Test
    void renamedTableIsTakenOverByTheEntityAndItsFields() {
        DFLock lock = schema.getLockable().obtainLock("edit");

        // Runs under an edit lock; the overridden setTableName below builds the operations.
        entity.setTableName("GOODS", EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        lock.release();

        EntityInfo stored = (EntityInfo) ddl.getModel(alice, true, null).getSchemaInfo().getEntities().get(0);
        assertEquals("GOODS", stored.getTableName());
        assertEquals("GOODS", entity.getTableName());
        // The field reports the new table as well, without being created anew.
        assertEquals("GOODS", ((DBFieldStandard) title).getTable());
        // The columns are unchanged, ID then TITLE, so only the name moved.
        assertEquals(List.of("ID", "TITLE"), entity.getFirstTableInfo().getColumns().stream().map(c -> c.getColumnName()).toList());
    }

    /** A plain entity whose updater stores name changes; its table is renamed as a standard entity does. */
    private static final class Entity extends DBEntityAbstractImpl {

        Entity(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tsi, DFEnvironmentRW env) {
            super(schema, dto, tsi, env);
        }

        @Override
        public String getType() {
            // The same type string the entity was stored with in setUp.
            return "IJC_Default_Implementation_v1_DBEntityStandard";
        }

        @Override
        protected String getTableManagerTableType() {
            return "std";
        }

        @Override
        public void setTableName(String newTableName, DFEnvironmentRW env) {
            // Renames the table at index 0 of the entity's table set.
            OperationDefinition rename = OperationDefinitionFactory.updateTableName(SCHEMA, getTableSetInfo(), 0, newTableName);
            EntityInfo ei = (EntityInfo) getXmlBean();
            // Both operations are applied together through the schema; the entity update uses the
            // same info as old and new and passes the rename's ID along.
            getSchemaImpl().applyOperations(List.of(rename,
                    OperationDefinitionFactory.updateEntity(SCHEMA, ei, ei, rename.getID())), env);
        }

        @Override
        protected AbstractUpdater createUpdater() {
            // The updater's newName, set by setNewName, goes into the entity info via updateName,
            // and the operation updates from the old info to that result.
            return new AbstractUpdater(this) {
                @Override
                protected OperationDefinition createOperation(ItemPersistentInfo old) {
                    EntityInfo o = (EntityInfo) old;
                    return OperationDefinitionFactory.updateEntity(SCHEMA, o, (EntityInfo) o.updateName(newName));
                }
            };
        }
    }
}
