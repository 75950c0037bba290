/*
 * Counts the JChem cache registrations of property tables by listening to the log of
 * RegisterCacheState while a schema opens and while one more property table is registered by hand.
 * A handler added to that logger collects the table name of each matching message, so the expected
 * lists also check the order of registration. The handler is removed in a finally block; otherwise
 * it would stay on the logger after the test and keep adding to a list from a test that has
 * already finished.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The structure cache of the JChem property tables is registered while the schema opens (the
 * upgrade of the structure tables finds nothing to do), and for a property table made later.
 */
class StructureCacheTest {

    @TempDir
    Path dir;

    @Test
    void cacheOfPropertyTablesIsRegisteredOnOpenAndForOneMadeLater() {
        DerbyDatabasePlatform platform = Hosts.storeSchema(dir);
        DDLServiceImpl ddl = new DDLServiceImpl("S1", platform);
        // Property table JCP1 exists before the open, so the open is expected to register it.
        ddl.performOperation(OperationDefinitionFactory.addTableSetJChemProperty("S1", "APP", "JCP1", Map.of()), null);
        List<String> registered = new ArrayList<>();
        Logger log = Logger.getLogger(RegisterCacheState.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Messages are matched by their prefix and the table name is taken from the first
                // parameter, so changing the message text or the order of its parameters breaks
                // the count.
                if (r.getMessage().startsWith("JChem cache registered successfully")) {
                    registered.add(r.getParameters()[0].toString());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        log.addHandler(handler);
        try {
            DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(Hosts.over(Hosts.props(dir, true)));
            DFLock lock = sp.getLockable().obtainLock("open");
            DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
            Hosts.open(sp, env, opts -> true);
            assertNotNull(sp.getSchema());
            // The open registers exactly one table, APP.JCP1.
            assertEquals(List.of("APP.JCP1"), registered);

            // JCP2 is made after the open, so it is registered only by calling registerCacheForJCP
            // with the open schema.
            ddl.performOperation(OperationDefinitionFactory.addTableSetJChemProperty("S1", "APP", "JCP2", Map.of()), null);
            SchemaProviderImpl.registerCacheForJCP((DBSchemaJChemImpl) sp.getSchema(), new SchemaQualifiedName("APP", "JCP2"), true);
            // The second registration is appended after the first.
            assertEquals(List.of("APP.JCP1", "APP.JCP2"), registered);
            sp.closeSchema(env);
            lock.release();
        } finally {
            log.removeHandler(handler);
        }
    }
}
