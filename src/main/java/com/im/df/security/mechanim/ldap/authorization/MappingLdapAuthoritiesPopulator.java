package com.im.df.security.mechanim.ldap.authorization;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Maps LDAP group CNs to roles.
 * If the user has any of the specified groups, the corresponding roles
 * are granted to her by {@link #getGrantedAuthorities}.
 *
 * <p>Example configuration of the class (features default roles too):
 * <pre>
        &lt;bean id=&quot;ldapAuthoritiesPopulator&quot; class=&quot;com.im.df.security.mechanim.ldap.authorization.MappingLdapAuthoritiesPopulator&quot;&gt;
            &lt;constructor-arg ref=&quot;contextSource&quot; /&gt;
            &lt;constructor-arg value=&quot;N/A&quot;/&gt;
            &lt;property name=&quot;groupToRoleMapping&quot;&gt;
                &lt;map&gt;
                    &lt;entry key=&quot;JChemAdmin&quot;&gt;
                        &lt;list&gt;
                            &lt;value&gt;ROLE_USER&lt;/value&gt;
                            &lt;value&gt;ROLE_JCHEM_ADMIN&lt;/value&gt;
                        &lt;/list&gt;
                    &lt;/entry&gt;
                    &lt;entry key=&quot;JChemUser&quot;&gt;
                        &lt;list&gt;
                            &lt;value&gt;ROLE_USER&lt;/value&gt;
                            &lt;value&gt;ROLE_JCHEM_USER&lt;/value&gt;
                        &lt;/list&gt;
                    &lt;/entry&gt;
                &lt;/map&gt;
            &lt;/property&gt;
            &lt;property name=&quot;memberOfAttributeName&quot; value=&quot;isMemberOf&quot; /&gt;
            &lt;property name=&quot;useridAttributeName&quot; value=&quot;uid&quot; /&gt;
            &lt;property name=&quot;objectClass&quot; value=&quot;inetorgperson&quot; /&gt;
            &lt;property name=&quot;baseDN&quot; value=&quot;dc=example,dc=com&quot; /&gt;
        &lt;/bean&gt;
 * </pre>
 */
public final class MappingLdapAuthoritiesPopulator extends IJCAbstractLdapAuthoritiesPopulator {
    private static final Logger LOG = Logger.getLogger(MappingLdapAuthoritiesPopulator.class.getName());

    /**
     * Map from group name to corresponding roles
     */
    private Map<String, List<String>> groupToRoleMapping = Collections.emptyMap();

    /**
     * The name of the attribute which is a member of the group,
     * default is isMemberOf. One can change it.
     */
    private String memberOfAttributeName = "isMemberOf";

    /**
     * The name of the attribute which is the user's id.
     * Default is uid.
     */
    private String useridAttributeName = "uid";

    /**
     * The base dn to search the groups at.
     */
    private String baseDN;

    /**
     * The ldap objectClass.
     */
    private String objectClass = "inetorgperson";

    /**
     * Placeholders: 0 is the user id attribute, 1 the encoded user name, 2 the object class, 3 the
     * member-of attribute and 4 the group DN.
     */
    private static final String MEMBERSHIP_FILTER_TEMPLATE = "(&({0}={1})(&(objectClass={2})({3}={4})))";

    /**
     * Creates the populator.
     * @param contextSource context source
     * @param groupSearchBase group search string
     */
    public MappingLdapAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase) {
        super(contextSource, groupSearchBase);
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<GrantedAuthority> getAdditionalRoles(DirContextOperations user,String username) {
        Set<GrantedAuthority> result = new HashSet<>();
        Set<String> groups = groupToRoleMapping.keySet();
        Iterator<String> groupsIterator = groups.iterator();
        while(groupsIterator.hasNext()){
            String groupName = groupsIterator.next();
            if(isMemberof(groupName,username)) {
                List<String> roles = groupToRoleMapping.get(groupName);
                for (String role : roles) {
                    result.add(new SimpleGrantedAuthority(role));
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<GrantedAuthority> getGrantedAuthorities(DirContextOperations user,String username) {
        Set<GrantedAuthority> mappedRoles = getAdditionalRoles(user, username);

        if (defaultRole != null) {
            mappedRoles.add(defaultRole);
        }

        List<GrantedAuthority> result = new ArrayList<>(mappedRoles.size());
        result.addAll(mappedRoles);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Set<GrantedAuthority> getGroupMembershipRoles(String userDn, String username) {
        if (getGroupSearchBase() == null) {
            return Collections.emptySet();
        }

        Set<GrantedAuthority> authorities = new HashSet<>();
        Set userRoles = ldapTemplate.searchForSingleAttributeValues(getGroupSearchBase(), groupSearchFilter, new String[]{userDn, username}, groupRoleAttribute);

        for (Iterator it = userRoles.iterator(); it.hasNext();) {
            String role = (String) it.next();
            SimpleGrantedAuthority authority;
            if (convertToUpperCase) {
                authority = new SimpleGrantedAuthority(rolePrefix + role.toUpperCase());
            } else {
                authority = new SimpleGrantedAuthority(rolePrefix + role);
            }
            authorities.add(authority);
        }

        return authorities;
    }

    /**
     * Sets the same property of the wrapped ldap template.
     * @param ignore indicates whether to ignore partial result exceptions or not
     */
    public void setIgnorePartialResultException(boolean ignore) {
        ldapTemplate.setIgnorePartialResultException(ignore);
    }

    /**
     * Sets the group to role mapping.
     * If the user has any of the specified Group CNs ,
     * the corresponding roles are granted to her.
     * Group names and roles are trimmed.
     *
     * @param groupToRoleMapping input parameter 
     */
    public void setGroupToRoleMapping(Map<String, List<String>> groupToRoleMapping) {
        Preconditions.checkNotNull(groupToRoleMapping, "groupToRoleMapping");
        ImmutableMap.Builder<String, List<String>> builder = ImmutableMap.builder();
        for (Map.Entry<String, List<String>> entry : groupToRoleMapping.entrySet()) {
            String group = entry.getKey();
            ImmutableList.Builder<String> roles = ImmutableList.builder();
            for (String role : entry.getValue()) {
                roles.add(role.trim());
            }
            builder.put(group.trim(), roles.build());
        }
        this.groupToRoleMapping = builder.build();
    }

    /**
     * Sets the member of attribute name.
     * The name of the attribute which is a member of the groups,
     * default is isMemberOf. One can change it.
     * @param memberOfAttributeName input attribute name
     */
    public void setMemberOfAttributeName(String memberOfAttributeName) {
        Preconditions.checkNotNull(memberOfAttributeName, "memberOfAttributeName");
        this.memberOfAttributeName = memberOfAttributeName.trim();
    }

    /**
     * Sets user id attribute name.
     * The name of the attribute which is the user's id.
     * Default is uid.
     * @param useridAttributeName input attribute names
     */
    public void setUseridAttributeName(String useridAttributeName) {
        Preconditions.checkNotNull(useridAttributeName, "useridAttributeName");
        this.useridAttributeName = useridAttributeName.trim();
    }

    /**
     * Sets base dn.
     * The base dn to search the groups at.
     * @param baseDN input base DN
     */
    public void setBaseDN(String baseDN) {
        Preconditions.checkNotNull(baseDN, "baseDN");
        this.baseDN = baseDN.trim();
    }

    /**
     * Sets object class.
     * The ldap objectClass.
     * @param objectClass input object class
     */
    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    /**
     * Determine whether the given user is a member of given group.
     */
    private boolean isMemberof(String groupName, String username) {
        String membershipFilter = getMembershipFilter(groupName, username);
        List<String> cns = ldapTemplate.search("", membershipFilter, new AttributesMapper() {
            public Object mapFromAttributes(Attributes attrs) throws NamingException {
                return attrs.get(useridAttributeName).get();
            }
        });
        return !cns.isEmpty();
    }

    /**
     * Creates ldap membership filter string for the given user and group.
     * This filter is used for search specified group CN in LDAP server.
     * The group DN is joined from the group name, the group search base
     * and the base DN, skipping the empty parts.
     * @return ldap membership string that expected while ldap searching operation
     */
    @VisibleForTesting String getMembershipFilter(String groupName, String username) {
        Preconditions.checkNotNull(groupName, "groupName");
        Preconditions.checkNotNull(username, "username");
        Joiner joiner = Joiner.on(',').skipNulls();
        String groupDN = joiner.join(Strings.emptyToNull(groupName),
                Strings.emptyToNull(Strings.nullToEmpty(getGroupSearchBase()).trim()),
                Strings.emptyToNull(baseDN));
        String membershipFilter = MessageFormat.format(MEMBERSHIP_FILTER_TEMPLATE, useridAttributeName,
                LdapEncoder.filterEncode(username), objectClass, memberOfAttributeName, groupDN);
        LOG.info(membershipFilter);
        return membershipFilter;
    }
}
