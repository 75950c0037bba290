package com.im.df.security.mechanim.ldap.authorization;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * Base of the populators that find the roles of a user logged in through LDAP. It holds the
 * template searching the directory of the context source and the settings of a group search:
 * groups below the group search base whose {@code member} is the user's DN give the role named by
 * their {@code cn}, prefixed with {@code ROLE_} and upper-cased.
 */
public abstract class IJCAbstractLdapAuthoritiesPopulator implements LdapAuthoritiesPopulator {
    private static final Logger LOG = Logger.getLogger(IJCAbstractLdapAuthoritiesPopulator.class.getName());

    protected final SpringSecurityLdapTemplate ldapTemplate;
    /**
     * {0} stands for the user's DN in the group search.
     */
    protected String groupSearchFilter = "(member={0})";
    protected String groupRoleAttribute = "cn";
    protected String rolePrefix = "ROLE_";
    /**
     * With upper-casing, a group whose cn is admins gives ROLE_ADMINS.
     */
    protected boolean convertToUpperCase = true;
    /**
     * The role every user gets besides the mapped ones, or null.
     */
    protected GrantedAuthority defaultRole;

    private final String groupSearchBase;

    /**
     * @param contextSource the directory searched
     * @param groupSearchBase the base of the group search, relative to the context source; null
     *  for no group search
     */
    protected IJCAbstractLdapAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase) {
        // Fails with a NullPointerException naming the argument.
        Preconditions.checkNotNull(contextSource, "contextSource");
        this.ldapTemplate = new SpringSecurityLdapTemplate(contextSource);
        // Null is accepted and only logged, so subclasses must check it before searching.
        this.groupSearchBase = groupSearchBase;
        if (groupSearchBase == null) {
            LOG.info("No group search base: groups are not searched.");
        }
    }

    public String getGroupSearchBase() {
        return groupSearchBase;
    }

    /**
     * @return roles of the user besides those of the groups; none here
     */
    protected Set<GrantedAuthority> getAdditionalRoles(DirContextOperations user, String username) {
        // Subclasses override this to add roles. The empty set returned here cannot be modified.
        return Collections.emptySet();
    }
}
