/*
 * Holds a user name and its granted authorities; the roles are copied into an unmodifiable list at
 * construction, so later changes to the caller's collection never show through getRoles.
 */
package com.im.ijcs.impl.util;

import com.im.ijcs.api.util.DFUser;
import java.util.Collection;
import java.util.List;
import org.springframework.security.core.GrantedAuthority;

/**
 * An immutable DFUser.
 */
public final class DFUserImpl implements DFUser {

    private final String username;
    private final List<GrantedAuthority> roles;

    public DFUserImpl(String username, Collection<? extends GrantedAuthority> roles) {
        this.username = username;
        // List.copyOf throws NullPointerException if the collection or any role in it is null.
        this.roles = List.copyOf(roles);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public Collection<GrantedAuthority> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        // Gives the name followed by the list's own bracketed form, as in "alice[...]".
        return username + roles;
    }
}
