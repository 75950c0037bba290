/*
 * Starts one in-memory LDAP directory on the loopback address for the whole class and logs users
 * in through it in two ways. Most tests store a security template from the classpath as the
 * configuration of a new Derby schema, with its LDAP URLs rewritten to the directory. Each login
 * then opens the schema through a fresh schema provider and reads back the user's roles or the
 * refusal message. The last test wires Spring Security's bind authenticator and role populators
 * directly. storeTemplate must run before login, since it sets the folder login opens, and login
 * leaves a refused attempt's message in refusal for the next assertion.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.DFSchemaProvider.StepInfo;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.security.ldap.ProxyLdapUserSearch;
import com.im.df.security.mechanim.ldap.authorization.FixedLdapAuthoritiesPopulator;
import com.im.df.security.mechanim.ldap.authorization.InMemoryRolePopulator;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * Logins of a schema whose security configuration is one of the LDAP or Active Directory templates,
 * against an in-memory directory on localhost.
 */
public class DirectoryLoginTest {

    /**
     * Root of the tree; the ou=people and CN=Users branches below it hold the LDAP-style and
     * Active Directory-style users.
     */
    private static final String BASE = "dc=example,dc=com";
    /**
     * Set once in startDirectory and shut down after all tests; url carries the port the server
     * actually listens on.
     */
    private static InMemoryDirectoryServer directory;
    private static String url;

    @TempDir
    Path dir;
    /**
     * Folder of the schema stored last; login opens the schema found there.
     */
    private Path schemaDir;
    /**
     * Message of the last refused login, left unchanged by a successful one.
     */
    private String refusal;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // With no schema the server checks no entry against one, so attributes such as isMemberOf
        // and sAMAccountName can be used freely.
        config.setSchema(null);
        // Port 0 lets the system pick a free port, which is read back once listening starts.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0,
                null));
        // An extra bind DN with its password, accepted for simple binds although no entry exists
        // for it.
        config.addAdditionalBindCredentials("CN=reader,CN=Users,DC=example,DC=com", "change-me");
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: " + BASE, "objectClass: domain", "dc: example");
        directory.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        // alice and bob are LDAP-style users found by uid, each with one group in isMemberOf.
        directory.add("dn: uid=alice,ou=people," + BASE, "objectClass: inetorgperson", "uid: alice", "cn: Alice",
                "sn: A", "userPassword: secret", "isMemberOf: cn=admins,ou=groups," + BASE);
        directory.add("dn: uid=bob,ou=people," + BASE, "objectClass: inetorgperson", "uid: bob", "cn: Bob", "sn: B",
                "userPassword: secret", "isMemberOf: cn=users,ou=groups," + BASE);
        directory.add("dn: CN=Users," + BASE, "objectClass: container", "cn: Users");
        // carol is an Active Directory-style user found by sAMAccountName, with her group in
        // memberOf.
        directory.add("dn: CN=Carol,CN=Users," + BASE, "objectClass: user", "cn: Carol", "sAMAccountName: carol",
                "userPassword: secret", "memberOf: CN=Data Users,CN=Users,DC=example,DC=com");
        directory.startListening();
        // Only scheme, host and port, so the templates keep their own base DN after it.
        url = "ldap://localhost:" + directory.getListenPort();
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    /** Stores the template, pointed at the directory on localhost, as the schema's security configuration. */
    private DerbyDatabasePlatform storeTemplate(String name, String... replacements) throws Exception {
        // Each template gets a folder named after it, so storing two templates in one test gives
        // two separate databases.
        schemaDir = dir.resolve(name);
        DerbyDatabasePlatform platform = Hosts.storeSchema(schemaDir);
        String xml = new String(getClass().getClassLoader().getResourceAsStream("META-INF/spring/" + name)
                .readAllBytes(), StandardCharsets.UTF_8).replaceAll("ldap://[^/\"]+", url);
        // Replacements come as pairs of text to find and text to put in its place, applied in
        // order after the URL rewrite.
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        // Stored under the key SECURITY_CONFIGURATION, with the template name and XML content
        // type.
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).updateSecurityInfo("S1", "S1",
                "SECURITY_CONFIGURATION", xml, new String[]{name, "text/xml"});
        return platform;
    }

    /** Opens the schema as the user; on success returns the user's roles and closes it, else null. */
    private Set<String> login(String user, String password) {
        // A new provider on every call, with the database marked local, so each login starts from
        // the first state.
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(Hosts.over(Hosts.props(schemaDir, true)));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        try {
            // Only the IJC username and password options are filled in; every state is answered
            // with true, so stepping ends when the schema opens or a step fails.
            StepInfo last = Hosts.open(sp, env, opts -> {
                if (opts instanceof UsernamePasswdOpts && ((UsernamePasswdOpts) opts).getType() == ConnectType.IJC) {
                    ((UsernamePasswdOpts) opts).setUsername(user);
                    ((UsernamePasswdOpts) opts).setPassword(password);
                }
                return true;
            });
            // No schema after stepping means a step refused the login; its message is kept for the
            // caller.
            if (sp.getSchema() == null) {
                assertFalse(last.isSuccessful());
                refusal = last.getMessage();
                return null;
            }
            IJCUserLoginService logins = DIFUtilities.findCapability(sp.getSchema(), IJCUserLoginService.class);
            // The logged-in user must be the one who asked before its roles are read.
            assertEquals(user, logins.whoAmI());
            Set<String> roles = names(logins.getMe().getRoles());
            // Closed before returning, so no schema stays open between logins.
            sp.closeSchema(env);
            return roles;
        } finally {
            // Released in every case, including failed assertions.
            lock.release();
        }
    }

    private static Set<String> names(Collection<? extends GrantedAuthority> roles) {
        // A sorted set of role names; Set.of compares with it by content only.
        return roles.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void ldapUserLogsInWithTheRolesOfItsGroups() throws Exception {
        storeTemplate("ldap-security-template.xml");
        // A wrong password and an unknown user are both refused and give null.
        assertNull(login("alice", "guess"));
        assertTrue(refusal.contains("Bad credentials"), refusal);
        assertNull(login("nobody", "secret"));
        // alice's group yields three roles and bob's group only ROLE_USER.
        assertEquals(Set.of("ROLE_ADMIN", "ROLE_EDIT_SCHEMA", "ROLE_USER"), login("alice", "secret"));
        assertEquals(Set.of("ROLE_USER"), login("bob", "secret"));
    }

    @Test
    void activeDirectoryUserLogsInWithTheRolesOfItsGroups() throws Exception {
        storeTemplate("active-directory-security-template.xml");
        // carol logs in by her sAMAccountName after a wrong password is refused.
        assertNull(login("carol", "guess"));
        assertEquals(Set.of("ROLE_USER"), login("carol", "secret"));
    }

    @Test
    void hybridUserTakesTheRolesOfTheSchemaUserTable() throws Exception {
        // Each hybrid template gets its own schema folder, so the user-table rows do not carry
        // over between rounds.
        for (String template : List.of("ldap-hybrid-security-template.xml", "active-directory-hybrid-security-template.xml")) {
            DerbyDatabasePlatform platform = storeTemplate(template);
            // bob is the LDAP-style user and carol the Active Directory one.
            String user = template.startsWith("ldap") ? "bob" : "carol";
            // The password stored here is not the one that logs in: the directory password decides
            // the login, while the roles come from this row, as the assertions show.
            IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(platform).addUser(user, "unused", true, -1, false,
                    new GrantedAuthority[]{Roles.USER, Roles.EDIT_SCHEMA});
            assertNull(login(user, "guess"), template);
            assertEquals(Set.of("ROLE_EDIT_SCHEMA", "ROLE_USER"), login(user, "secret"), template);
        }
    }

    @Test
    void windowsSignOnFallsBackToUsernameAndPasswordHere() throws Exception {
        // Switches the connect type to IJC_IAM_DB and adds a fallbackToNTLMOnWindows bean set to
        // true just before the contextSource bean.
        storeTemplate("ldap-security-template.xml", "IJC_USERNAME_PASSWORD", "IJC_IAM_DB", "<bean id=\"contextSource\"",
                "<bean id=\"fallbackToNTLMOnWindows\" class=\"java.lang.Boolean\"><constructor-arg value=\"true\"/></bean>\n"
                        + "    <bean id=\"contextSource\"");
        assertNull(login("bob", "guess"));
        // The refused attempt carries the bundle's Kerberos-to-NTLM message, yet the next login
        // with the right password succeeds as bob.
        assertEquals(NbBundle.getMessage(ConnectedToDBState.class, "MSG_kerberosFailedUsingNTLM"), refusal);
        assertEquals(Set.of("ROLE_USER"), login("bob", "secret"));
    }

    /** A Derby stand-in of the database function that tells a user's role in an application. */
    public static String roleOf(String user, String application) {
        // Answers padded lower-case text for alice in CHEM and none otherwise; the assertion on
        // alice below shows the padded answer still maps to CHEMIST.
        return "alice".equals(user) && "CHEM".equals(application) ? " chemist " : "none";
    }

    @Test
    void fixedAndInMemoryPopulatorsGiveTheirRolesToAUserOfTheProxiedSearch() throws Exception {
        // The base DN is part of the URL, so the search bases below are relative to it;
        // afterPropertiesSet finishes setting up the source.
        DefaultSpringSecurityContextSource source = new DefaultSpringSecurityContextSource(url + "/" + BASE);
        source.afterPropertiesSet();
        // CN=Users holds only carol, who has no uid, so the uid searches for alice and bob find
        // them under ou=people.
        BindAuthenticator bind = new BindAuthenticator(source);
        // the first search misses, the second finds
        bind.setUserSearch(new ProxyLdapUserSearch(List.of(new FilterBasedLdapUserSearch("CN=Users", "(uid={0})", source),
                new FilterBasedLdapUserSearch("ou=people", "(uid={0})", source))));

        // Gives the same two roles to whoever binds, whatever their groups.
        LdapAuthoritiesPopulator fixed = new FixedLdapAuthoritiesPopulator(new String[]{"ROLE_USER", "ROLE_EDIT_SCHEMA"});
        assertEquals(Set.of("ROLE_EDIT_SCHEMA", "ROLE_USER"), names(authenticate(bind, fixed, "alice", "secret")));
        // A wrong password fails the bind, so no roles are handed out.
        assertThrows(BadCredentialsException.class, () -> authenticate(bind, fixed, "alice", "guess"));

        // A Derby database in its own folder, apart from the schema folders.
        DerbyDatabasePlatform platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        JdbcTemplate db = new JdbcTemplate(platform.getDataSource());
        db.execute("CREATE TABLE DUAL (DUMMY CHAR(1))");
        db.execute("INSERT INTO DUAL VALUES ('X')");
        // ROLE_OF runs roleOf through Derby's Java routine support; a one-row DUAL table is
        // created beside it.
        db.execute("CREATE FUNCTION ROLE_OF(U VARCHAR(64), A VARCHAR(64)) RETURNS VARCHAR(64) LANGUAGE JAVA "
                + "PARAMETER STYLE JAVA NO SQL EXTERNAL NAME '" + getClass().getName() + ".roleOf'");
        // alice's CHEM answer maps to CHEMIST and gives ROLE_USER and ROLE_EDIT_SCHEMA, while bob,
        // answered none, gets the roles listed for him in memory.
        InMemoryRolePopulator inMemory = new InMemoryRolePopulator("ROLE_OF", "CHEM=CHEMIST(ROLE_USER|ROLE_EDIT_SCHEMA)",
                List.of("bob: ROLE_USER, ROLE_ADMIN"), platform);
        assertEquals(Set.of("ROLE_EDIT_SCHEMA", "ROLE_USER"), names(authenticate(bind, inMemory, "alice", "secret")));
        assertEquals(Set.of("ROLE_ADMIN", "ROLE_USER"), names(authenticate(bind, inMemory, "bob", "secret")));
    }

    private static Collection<? extends GrantedAuthority> authenticate(BindAuthenticator bind,
            LdapAuthoritiesPopulator populator, String user, String password) {
        // A new provider per call pairs the bind step with the given populator, and the
        // authorities returned are the populator's.
        Authentication auth = new LdapAuthenticationProvider(bind, populator)
                .authenticate(new UsernamePasswordAuthenticationToken(user, password));
        assertEquals(user, auth.getName());
        return auth.getAuthorities();
    }
}
