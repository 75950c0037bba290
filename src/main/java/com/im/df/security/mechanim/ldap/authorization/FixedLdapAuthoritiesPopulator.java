/*
 * Grants the same fixed set of roles to every user, ignoring the LDAP entry and the username. The
 * authority objects are built once from the role names, and that one collection is returned on
 * each call.
 */
package com.im.df.security.mechanim.ldap.authorization;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * Sets fixed authorities.
 * This class sets all roles in all groups.
 */
public final class FixedLdapAuthoritiesPopulator implements LdapAuthoritiesPopulator {
    private final String[] roles;
    private Collection<GrantedAuthority> authorities;
    
    public FixedLdapAuthoritiesPopulator(String[] roles) {
        this.roles = roles;
        updateAuthorities();
    }

    /**
     * Rebuilds the collection from the current roles array and swaps it in whole. It must run
     * before the first lookup, which is why the constructor calls it.
     */
    protected void updateAuthorities() {
        Collection<GrantedAuthority> auths = new ArrayList<GrantedAuthority>();
        for (String role : roles) {
            auths.add(new SimpleGrantedAuthority(role));
        }
        authorities = auths;
    }

    @Override
    public Collection<GrantedAuthority> getGrantedAuthorities(DirContextOperations dco, String username) {
        // The same collection instance is shared by every caller.
        return authorities;
    }
}
