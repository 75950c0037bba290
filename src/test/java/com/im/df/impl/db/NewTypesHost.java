package com.im.df.impl.db;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaManager;
import com.chemaxon.dif.db.api.schema.DBSchemaPersistence;
import com.chemaxon.dif.db.spi.CapabilityProvider;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.IJCUserLoginServiceImpl;
import com.im.df.impl.db.sprovider.Hosts;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;

/**
 * What a host creating items does: schema S1 stored on Derby (the Compounds entity on table
 * COMPOUNDS), read with the DDL role as the schema provider reads it, with the user alice logged in,
 * and a lock of the schema held.
 */
public abstract class NewTypesHost {

    /**
     * A fresh directory per test, so each test stores its own database.
     */
    @TempDir
    protected Path dir;

    protected DerbyDatabasePlatform platform;
    protected DDLServiceImpl ddl;
    protected DBSchemaImpl schema;
    protected DFEnvironmentRW env;
    private DFLock lock;
    private DFSchemaProvider fromTheStart;

    /**
     * Stores the schema with the extra operations and SQL statements, reads it and locks it.
     */
    protected void open(List<OperationDefinition> ops, String... sql) throws Exception {
        // Stores schema S1 with the Compounds entity on Derby in the test directory.
        platform = Hosts.storeSchema(dir);
        ddl = new DDLServiceImpl("S1", platform);
        // Operations first, then SQL, then reading, so the schema read sees both.
        ddl.performOperations(ops, null);
        for (String s : sql) {
            new JdbcTemplate(platform.getDataSource()).execute(s);
        }
        schema = read("alice");
        // Held until release after the test; every create in the subclasses runs with this
        // environment.
        lock = schema.getLockable().obtainLock("edit");
        env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
    }

    @AfterEach
    void release() {
        // Null when the test never called open.
        if (lock != null) {
            lock.release();
        }
        // Closing needs its own lock, released right after.
        if (fromTheStart != null) {
            DFLock close = fromTheStart.getLockable().obtainLock("close");
            fromTheStart.closeSchema(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, close));
            close.release();
        }
    }

    /**
     * Opens schema S1 from the start, as a host does (closed after the test).
     *
     * @param answer sees the options of each state
     */
    protected DFSchema openFromTheStart(Predicate<Object> answer) {
        // A second, independent provider over the same store; release closes it.
        fromTheStart = DBImplSchemaProvider.createSchemaProvider(Hosts.over(Hosts.props(dir, true)));
        DFLock open = fromTheStart.getLockable().obtainLock("open");
        Hosts.open(fromTheStart, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, open), answer);
        // Only the lock is released here; the schema stays open for the test.
        open.release();
        return fromTheStart.getSchema();
    }

    protected DBSchemaImpl read(String user) throws Exception {
        IJCUserLoginServiceImpl login = new IJCUserLoginServiceImpl("S1", platform);
        // The user is logged in with the USER role before the schema is read.
        login.injectWhoAmI(user, new GrantedAuthority[]{Roles.USER});
        // The login service is offered only to the schema item; other items get none.
        return readSchema(platform, ddl, user, true, DFEnvironmentRO.DEV_NULL,
                item -> item instanceof DBSchemaImpl ? login : null);
    }

    /**
     * @param login the provider of the login service, or null
     * @return schema S1 of the DDL service read by DtoToSchema as the schema provider reads it
     */
    static DBSchemaImpl readSchema(DatabasePlatform platform, DDLServiceImpl ddl, String user, boolean ddlRole,
            DFEnvironmentRO env, CapabilityProvider login) throws Exception {
        StaticListableBeanFactory beans = new StaticListableBeanFactory();
        beans.addBean("dbSchemaPersistence", new DBSchemaPersistence());
        beans.addBean("dbSchemaManager", manager(platform));
        beans.addBean("ddlService", ddl);
        if (login != null) {
            beans.addBean("loginProvider", login);
        }
        Properties props = new Properties();
        props.setProperty("ijc.username", user);
        return (DBSchemaImpl) new DtoToSchema(beans, props, false)
                .readSchema(ddl.getModel(new DFUserImpl(user, List.of(Roles.USER)), ddlRole, null), ddlRole, true, env);
    }

    /**
     * @return the database manager of schema S1 on the platform, without the services its context injects
     */
    public static DBSchemaManager manager(DatabasePlatform platform) {
        // The three services the context would inject are left null.
        return new DBSchemaManagerImpl("S1", platform, null, null, null);
    }

    /**
     * @return the new type of the class the container offers (the first one of the type when given)
     */
    @SuppressWarnings("unchecked")
    protected static <T extends DFItem, N extends DFNewType<T>> N newType(DFContainer<T> container, Class<N> cls, String type) {
        // The first match in the container's order wins.
        for (DFNewType<T> nt : container.getNewTypes()) {
            if (cls.isInstance(nt) && (type == null || type.equals(nt.getType()))) {
                return (N) nt;
            }
        }
        // With no type requested the message shows it as null.
        throw new AssertionError("No " + cls.getSimpleName() + " " + type + " offered");
    }

    protected <T> T create(DFNewType<T> nt) {
        // create returns the created items; only the first is used.
        return nt.create(env).iterator().next();
    }

    /**
     * @return the item of the id in the schema read again from the store
     */
    protected <T extends DFItem> T reloaded(String id, Class<T> cls) throws Exception {
        // Read again from the store, so assertions see what was stored, not the in-memory item.
        return read("alice").findItemById(id, cls);
    }
}
