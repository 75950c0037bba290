/*
 * An authentication token holding a user name as principal, roles turned into granted authorities,
 * and an optional exception recorded when login failed. IjcOidAuthenticationProvider turns that
 * exception into an authentication failure.
 */
package com.im.df.impl.db.sprovider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public final class IjcOidAuthenticationToken extends AbstractAuthenticationToken {
    private final String principal;
    private final List<GrantedAuthority> authorities = new ArrayList<>();
    private final Exception exception;

    public IjcOidAuthenticationToken(final String principal, final List<String> roles, final Exception exception) {
        // Passing null gives the parent no authorities; this class keeps its own list and
        // overrides getAuthorities, and the token starts unauthenticated until the provider marks
        // it.
        super(null);
        this.principal = principal;
        // A null roles list yields an empty authority list.
        if (roles != null) {
            for (final String role : roles) {
                authorities.add(new SimpleGrantedAuthority(role));
            }
        }
        this.exception = exception;
    }

    /**
     * No credentials are kept, so this always returns null.
     */
    public Object getCredentials() {
        return null;
    }

    public Object getPrincipal() {
        return principal;
    }

    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        return authorities;
    }

    Exception getException() {
        return exception;
    }

}
