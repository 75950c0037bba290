/*
 * Holds the fixed role authorities as shared constants. Each is a SimpleGrantedAuthority whose
 * string starts with ROLE_, and these compare by that string.
 */
package com.im.commons.sharing;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The roles a user of a schema can have.
 */
public final class Roles {

    public static final GrantedAuthority ADMIN = new SimpleGrantedAuthority("ROLE_ADMIN");
    public static final GrantedAuthority EDIT_SCHEMA = new SimpleGrantedAuthority("ROLE_EDIT_SCHEMA");
    public static final GrantedAuthority EDIT_DATA = new SimpleGrantedAuthority("ROLE_EDIT_DATA");
    public static final GrantedAuthority USER = new SimpleGrantedAuthority("ROLE_USER");

    /**
     * No instances; only the constants are used.
     */
    private Roles() {
    }
}
