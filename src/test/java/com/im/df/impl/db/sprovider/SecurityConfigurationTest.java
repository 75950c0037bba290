/*
 * Checks that a security configuration stored by an admin decides who may open the schema at the
 * next open, and that deleting it brings back the open as admin. One schema provider is opened,
 * closed and reopened on a single environment. The admin and user-details services each come from
 * a new Spring context built from the same properties as the provider. The steps depend on their
 * order: the configuration is stored and the schema closed before the user is added and the next
 * open tries the logins.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.support.DFServiceConfiguration;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.IJCUserLoginServiceEx;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.GrantedAuthority;

/**
 * An admin stores, reads and deletes the security configuration of a schema; the stored one is
 * used when the schema is opened next. The admin login service is built as the schema's Spring
 * context builds it (the licence that would offer it is refused).
 */
class SecurityConfigurationTest {

    /**
     * JUnit gives each test a new directory, and the properties built from it feed both the schema
     * provider and every Spring context used here.
     */
    @TempDir
    Path dir;

    /**
     * Needs an open schema, as the login service is looked up on the provider's current schema.
     */
    private static String whoIsIn(DFSchemaProvider sp) {
        return DIFUtilities.findCapability(sp.getSchema(), IJCUserLoginService.class).whoAmI();
    }

    @Test
    void storedConfigurationIsUsedAtTheNextOpenUntilItIsDeleted() throws Exception {
        Properties props = Hosts.props(dir, true);
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(Hosts.over(props));
        DFEnvironmentRW env = Hosts.env(sp.getLockable().obtainLock("open"));
        Hosts.open(sp, env, opts -> true);
        // With nothing stored, an open whose callback accepts every option reports admin.
        assertEquals("admin", whoIsIn(sp), "anonymous without a stored configuration");

        // The user the admin service acts as is injected by hand with the ADMIN role, before any
        // call that checks it.
        IJCUserLoginServiceAdmin admin = Hosts.context(props).getBean("userLoginServiceAdmin", IJCUserLoginServiceAdmin.class);
        ((IJCUserLoginServiceEx) admin).injectWhoAmI("admin", new GrantedAuthority[]{Roles.ADMIN});
        assertNull(admin.getSecurityConfig());
        DFServiceConfiguration database = admin.getSecurityConfigTemplates()[1];
        // Updating without a lock fails with IllegalStateException, so a lock from the admin
        // service's own lockable is taken first.
        assertThrows(IllegalStateException.class, () -> admin.updateSecurityConfig(database, Hosts.env(null)));
        DFLock lock = admin.getLockable().obtainLock("security");
        admin.updateSecurityConfig(database, Hosts.env(lock));
        DFServiceConfiguration stored = admin.getSecurityConfig();
        // The stored configuration is compared by text, description and content type, not by
        // identity.
        assertEquals(database.getAsText(), stored.getAsText());
        assertEquals(database.getDescription(), stored.getDescription());
        assertEquals("text/xml", stored.getContentType());
        sp.closeSchema(env);

        IJCUserDetailsService users = Hosts.context(props).getBean("userDetailsService", IJCUserDetailsService.class);
        users.addUser("alice", "pw", true, new GrantedAuthority[]{Roles.USER},
                Hosts.env(users.getLockable().obtainLock("users")));
        // Once the configuration is stored, the name that opened the schema before is refused, and
        // only the user added above gets in.
        assertFalse(Hosts.openAs(sp, env, "admin", "").isSuccessful(), "the users of the database are asked");
        Hosts.openAs(sp, env, "alice", "pw");
        assertEquals("alice", whoIsIn(sp));
        sp.closeSchema(env);

        // The security lock obtained earlier is still held and is used again for the delete.
        admin.deleteSecurityConfig(Hosts.env(lock));
        assertNull(admin.getSecurityConfig());
        Hosts.open(sp, env, opts -> true);
        assertEquals("admin", whoIsIn(sp));
        sp.closeSchema(env);
    }
}
