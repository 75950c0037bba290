/*
 * Works out a user's authorities from two sources. The first source is a database stored procedure
 * that reports the user's roles per application. The second is an in-memory list of "USER: ROLE,
 * ROLE" lines. The constructor parses the application and role spec into AppAndRole entries and
 * takes its JDBC data source from the platform. Every lookup then queries the database and scans
 * the lines. A user found in neither source is rejected with UsernameNotFoundException.
 */
package com.im.df.security.mechanim.ldap.authorization;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.db.DatabasePlatform;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * Implementation of LdapAuthoritiesPopulator interface,
 * where role to user assignments are held in memory.
 */
public final class InMemoryRolePopulator extends JdbcDaoSupport implements LdapAuthoritiesPopulator {
    private static final Logger LOG = Logger.getLogger(InMemoryRolePopulator.class.getName());
    
    private static final String IJC_USER = "ROLE_USER";
    /**
     * {0} is replaced by the procedure name. The two placeholders bind the username and the
     * application name.
     */
    private static final String DEFAULT_QUERY_PATTERN = "select {0} (?,?) from dual";

    private final List<String> roleToUserAssignments;
    private final List<AppAndRole> appsAndRoles;
    private final String stpName;
    private MessageFormat queryPattern = new MessageFormat(DEFAULT_QUERY_PATTERN);

    public InMemoryRolePopulator(String stpName,
            String applicationName, String ijcRoleNameInDB, List<String> roleToUserAssignments,
            DatabasePlatform platform) {
        // This turns the single application form into the spec syntax, for example "APP" and
        // "IJC_ROLE" become "APP=IJC_ROLE", which gets the default ROLE_USER.
        this(stpName, applicationName + "=" + ijcRoleNameInDB, roleToUserAssignments, platform);
    }

    public InMemoryRolePopulator(String stpName,
            String applicationsAndRoles, List<String> roleToUserAssignments,
            DatabasePlatform platform) {
        this.roleToUserAssignments = roleToUserAssignments;
        this.stpName = stpName;
        this.appsAndRoles = getAppsAndRoles(applicationsAndRoles);
        // The data source has to be set here, because getJdbcTemplate in getRolesFromDB depends on
        // it.
        setDataSource(platform.getDataSource());
    }

    @Override
    public List<GrantedAuthority> getGrantedAuthorities(DirContextOperations dco, String username) {
        LOG.log(Level.INFO, "Getting authorities for user: {0}", username);
        List<String> defaultRoles = null;
        // Applications are checked in spec order. The first one whose database roles include its
        // configured role name supplies the default roles, and later applications are not queried.
        for (AppAndRole appAndRole : appsAndRoles) {
            List<String> roles = getRolesFromDB(username, appAndRole.applicationName);
            // Database roles come back upper-cased, so the configured name is upper-cased as well
            // before the comparison.
            if (roles.contains(appAndRole.ijcRoleNameInDB.toUpperCase())) {
                defaultRoles = appAndRole.defaultRoles;
                break;
            }
        }
        List<GrantedAuthority> projectRoles = getProjectRoles(username);
        if (defaultRoles == null && projectRoles.isEmpty()) {
            logger.info("cannot find the username to get roles for it" + username + " ");
            throw new UsernameNotFoundException(
                    NbBundle.getMessage(InMemoryRolePopulator.class, "EXC_userDoesNotHaveIJCAccess", username));
        }
        List<GrantedAuthority> authorities = new ArrayList<>();
        if (defaultRoles != null) {
            for (String r : defaultRoles) {
                authorities.add(new SimpleGrantedAuthority(r));
            }
        }
        // Default roles come first, then the project roles. This order decides which duplicate
        // filterDuplicates keeps.
        authorities.addAll(getProjectRoles(username));
        return filterDuplicates(authorities);
    }

    /**
     * Filter out duplicates.
     */
    private static List<GrantedAuthority> filterDuplicates(List<GrantedAuthority> orig) {
        // Duplicates are matched on the authority name. The first occurrence is kept and the input
        // order is preserved.
        Set<String> names = new HashSet<>();
        List<GrantedAuthority> ret = new ArrayList<>();
        for (GrantedAuthority auth : orig) {
            String name = auth.getAuthority();
            if (!names.contains(name)) {
                ret.add(auth);
                names.add(name);
            }
        }
        return ret;
    }

    /**
     * Matches the first line that starts with the user name, compared in upper case, followed by a
     * non-alphanumeric separator. For example "BOB: A, B" gives roles "A" and "B". Roles come out
     * upper case.
     */
    private List<GrantedAuthority> getProjectRoles(String username) {
        List<GrantedAuthority> roles = new ArrayList<>();
        for (Iterator<String> it = roleToUserAssignments.iterator(); it.hasNext();) {
            String userLine = it.next().trim();
            userLine = userLine.toUpperCase();
            // Upper-casing the username makes the match case-insensitive. For "bob", the line
            // "BOBBY: X" is rejected because the character after "BOB" is a letter, and a bare
            // "BOB" is rejected by the length check.
            username = username.toUpperCase();
            if (userLine.startsWith(username) && userLine.length() > username.length()
                    && !Character.isLetterOrDigit(userLine.charAt(username.length()))) {
                // This skips exactly one separator character. A line such as "BOB:" gives an empty
                // role list, but still stops the scan.
                userLine = userLine.substring(username.length() + 1);
                StringTokenizer tokenizer = new StringTokenizer(userLine, ",");
                while (tokenizer.hasMoreElements()) {
                    String role = tokenizer.nextToken().trim();
                    roles.add(new SimpleGrantedAuthority(role));
                }
                return roles;
            }
        }
        return roles;
    }

    private List<String> getRolesFromDB(String username, String appName) {
        // With the default pattern and the procedure name "GET_ROLES", this builds "select
        // GET_ROLES (?,?) from dual".
        String stpcall = queryPattern.format( new Object[] { stpName } );
        RowMapper<String> rowMapper = new RowMapper<String>() {
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                // Each returned role is trimmed and upper-cased, to match the comparison in
                // getGrantedAuthorities.
                return rs.getString(1).trim().toUpperCase();
            }
        };
        List<String> roles = getJdbcTemplate().query(stpcall, new String[]{username, appName}, rowMapper);
        return roles;
    }

    /**
     * Sets the query pattern.
     *
     * @param queryPattern query pattern. Needs to contain one "{0}" inside for the
     *  procedure name
     */
    @VisibleForTesting
    void setQueryPattern(String queryPattern) {
        this.queryPattern = new MessageFormat(queryPattern);
    }

    /**
     * Get "," separated list of application name and role pairs.
     * Application can have default roles too, by the following syntax:
     * APPLICATIONNAME=ROLE_IN_DB(DEFAULT1|DEFAULT2)
     */
    private List<AppAndRole> getAppsAndRoles(String value) {
        // Each comma-separated pair must contain "=". For example, "APP1=R1(ROLE_A|ROLE_B),
        // APP2=R2" gives APP1 with database role R1 and defaults ROLE_A and ROLE_B, and gives APP2
        // with R2 and the default ROLE_USER.
        String[] pairs = value.split(",");
        List<AppAndRole> ret = new ArrayList<>();
        for (String pair : pairs) {
            String[] appAndRole = pair.trim().split("=");
            String applicationName = appAndRole[0].trim();
            String ijcRoleNameInDB = appAndRole[1].trim();
            List<String> defaultRoles;
            int index = ijcRoleNameInDB.indexOf("(");
            // The default-roles form applies only when "(" follows at least one character and the
            // text ends with ")". Otherwise the whole text, parentheses included, is used as the
            // database role name.
            if (index > 0 && ijcRoleNameInDB.endsWith(")")) {
                String defaultRolesStr = ijcRoleNameInDB.substring(index + 1, ijcRoleNameInDB.length() - 1);
                // The names between the bars are not trimmed.
                defaultRoles = Lists.newArrayList(defaultRolesStr.split("\\|"));
                ijcRoleNameInDB = ijcRoleNameInDB.substring(0, index);
            } else {
                defaultRoles = Collections.singletonList(IJC_USER);
            }
            ret.add(new AppAndRole(applicationName, ijcRoleNameInDB, defaultRoles));
        }
        return ret;
    }

    /**
     * This is one parsed entry of the application and role spec. The default roles are copied into
     * an immutable list, so the caller's list can change afterwards without effect.
     */
    private static final class AppAndRole {
        private final String applicationName;
        private final String ijcRoleNameInDB;
        private final ImmutableList<String> defaultRoles;
        AppAndRole(String applicationName, String ijcRoleNameInDB, List<String> defaultRoles) {
            this.applicationName = applicationName;
            this.ijcRoleNameInDB = ijcRoleNameInDB;
            this.defaultRoles = ImmutableList.copyOf(defaultRoles);
        }
    }
}
