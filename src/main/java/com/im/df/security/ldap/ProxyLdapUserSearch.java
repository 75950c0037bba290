/*
 * Searches for an LDAP user across several user searches in list order and returns the first entry
 * found. A delegate that returns null or throws UsernameNotFoundException is skipped, and the next
 * one is tried. Any other exception propagates at once.
 */
package com.im.df.security.ldap;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * Proxy of several {@link LdapUserSearch} objects. Tries to find an user in given LDAP searches.
 */
public final class ProxyLdapUserSearch implements LdapUserSearch {
    private static final Logger LOG = Logger.getLogger(ProxyLdapUserSearch.class.getName());

    private final List<? extends LdapUserSearch> delegates;

    public ProxyLdapUserSearch(List<? extends LdapUserSearch> delegates) {
        // The list is copied, so later changes to the caller's list do not affect which searches
        // run.
        this.delegates = Lists.newArrayList(delegates);
    }

    @Override public DirContextOperations searchForUser(String username) throws UsernameNotFoundException {
        for (LdapUserSearch lus : delegates) {
            try {
                DirContextOperations dco = lus.searchForUser(username);
                if (dco == null) {
                    continue;
                }
                return dco;
            } catch(UsernameNotFoundException unfe) {
                // A miss is logged only at FINE level, because it is expected whenever the user
                // lives in a later delegate.
                LOG.log(Level.FINE, null, unfe);
            }
        }
        // This is reached when every delegate misses, or when the list is empty.
        throw new UsernameNotFoundException("Unable to authenticate user (" + username + ")");
    }
    
}
