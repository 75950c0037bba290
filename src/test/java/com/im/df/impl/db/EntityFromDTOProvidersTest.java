/*
 * Checks that EntityFromDTOProviders.createEntity turns an EntityInfo DTO into the entity class
 * named by its implementation type string. Before each test a new Derby database is made in a
 * temporary directory, holding the metadata tables and a plain table APP.COMPOUNDS. Schema S1 is
 * then read from it through a DDLServiceImpl and initialised with the inner Manager. A read lock
 * on the schema is held for the whole test, wrapped in the environment passed to createEntity, and
 * released in tearDown. A standard entity is built over the plain table set and a JChemBase entity
 * over a JChem table set built by hand, while a JChemBase entity over the plain set must fail.
 */
package com.im.df.impl.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.MissingItemException;
import com.chemaxon.dif.db.api.schema.DBSchemaManager;
import com.chemaxon.dif.db.api.schema.DBSchemaPersistence;
import com.chemaxon.dif.query.api.QueryService;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.impl.db.entity.DBEntityJChemBaseImpl;
import com.im.df.impl.db.entity.DBEntityStandardImpl;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;
import com.im.ijcs.impl.util.DFUserImpl;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Entities are read from their DTO by the providers registered in the default lookup.
 */
class EntityFromDTOProvidersTest {

    /**
     * The schema id given to DDLServiceImpl is also what Manager.getSchemaId returns, so the
     * schema and its manager agree.
     */
    private static final String SCHEMA = "S1";

    /**
     * JUnit gives each test a new directory, so the database under dir/db starts empty every time.
     */
    @TempDir
    Path dir;

    private final DFUser alice = new DFUserImpl("alice", List.of(Roles.USER));
    private DerbyDatabasePlatform platform;
    private DBSchemaJChemImpl schema;
    private TableSetInfo tsi;
    /**
     * Obtained in setUp and released in tearDown; env wraps it so entity creation runs while the
     * schema is locked.
     */
    private DFLock reading;
    private DFEnvironmentRW env;

    @BeforeEach
    void setUp() {
        // The create=true attribute makes Derby create the embedded database on the first
        // connection.
        platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        // The metadata tables must exist before the DDL service can read a model for the schema.
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        // CD_STRUCTURE is the column the JChem settings of the second test name as the structure
        // column.
        platform.getJdbcTemplate().execute("CREATE TABLE APP.COMPOUNDS (ID INTEGER PRIMARY KEY, CD_STRUCTURE CLOB)");
        DDLServiceImpl ddl = new DDLServiceImpl(SCHEMA, platform);
        ModelInfo model = ddl.getModel(alice, true, null);
        schema = DBSchemaJChemImpl.createInstance(model, ddl);
        // Manager is constructed here, after platform is set, so its tableManager field is built
        // over the same Derby platform; the JChem test reads through that table manager.
        schema.init(new DBSchemaPersistence(), new Manager());
        // The table set of the plain table, used for the standard entity and for the rejected
        // JChemBase case.
        tsi = schema.getTableSetInfo("APP", "COMPOUNDS");
        reading = schema.getLockable().obtainLock("reading");
        env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, reading);
    }

    @AfterEach
    void tearDown() {
        reading.release();
    }

    /**
     * Every DTO has id E1, name Compounds, table APP.COMPOUNDS, id column ID and id field F-ID;
     * only the implementation type and the table set vary between tests.
     */
    private static EntityInfo info(String implType, TableSetInfo tables) {
        return new EntityInfo("E1", "Compounds", null, implType, List.of(), List.of(), null, "APP", "COMPOUNDS", "ID",
                "F-ID", null, tables);
    }

    @Test
    void standardEntityIsReadFromItsDTO() {
        DBEntityAbstractImpl e = EntityFromDTOProviders.createEntity(schema,
                info("IJC_Default_Implementation_v1_DBEntityStandard", tsi), tsi, env);

        DBEntityStandardImpl std = assertInstanceOf(DBEntityStandardImpl.class, e);
        assertEquals("Compounds", std.getName());
        // The tooltip is also the failure message, so a mismatch shows its text.
        assertTrue(std.getTooltip().contains("Standard table"), std.getTooltip());
    }

    @Test
    void jchemEntityAsksTheTableManagerOfItsSchema() {
        // The table info of APP.COMPOUNDS becomes the only table of a JChemBase table set, with
        // properties table APP.JCP, structure column CD_STRUCTURE and version string "1".
        DBTableInfo table = schema.getTableInfo("APP", "COMPOUNDS");
        AbstractJChemTableSetInfo jtsi = new JChemBaseTableSetInfo(new DBTableInfo[]{table}, 0,
                new AbstractJChemTableSetInfo.JChemSettings(new SchemaQualifiedName("APP", "JCP"), "CD_STRUCTURE", 0,
                        16, 2, 7, true, false, null, "1", Map.of()));

        DBEntityAbstractImpl e = EntityFromDTOProviders.createEntity(schema,
                info("IJC_Default_Implementation_v1_DBEntityJChemBase", jtsi), jtsi, env);

        DBEntityJChemBaseImpl j = assertInstanceOf(DBEntityJChemBaseImpl.class, e);
        assertInstanceOf(chemaxon.descriptors.ChemicalFingerprint.class, j.getMolecularDescriptors().get(0));
        assertNotNull(j.getDissimilarityMetrics());
        // The current version is the string "1" given in the JChem settings above.
        assertEquals(1, j.getSupportedVersionNumber());
        assertEquals("1", j.getCurrentVersionNumber());
    }

    @Test
    void jchemEntityOverAPlainTableIsRejected() {
        // Given a table set that is not a JChem one, the JChemBase type makes createEntity throw
        // MissingItemException.
        assertThrows(MissingItemException.class, () -> EntityFromDTOProviders.createEntity(schema,
                info("IJC_Default_Implementation_v1_DBEntityJChemBase", tsi), tsi, env));
    }

    /**
     * An inner class, so it reads the test's platform field; the field must be set before
     * construction, as setUp does.
     */
    private final class Manager implements DBSchemaManager {

        private final JChemTableManager tableManager = new JChemTableManagerImpl(platform);

        @Override
        public JChemTableManager getTableManager() {
            return tableManager;
        }

        @Override
        public QueryService getQueryService() {
            return null;
        }

        @Override
        public String getSchemaId() {
            return SCHEMA;
        }

        @Override
        public DatabasePlatform getDatabasePlatform() {
            return platform;
        }

        @Override
        public DataSource getDataSource() {
            return platform.getDataSource();
        }

        /**
         * Does nothing, so the platform stays usable.
         */
        @Override
        public void close() {
        }
    }
}
