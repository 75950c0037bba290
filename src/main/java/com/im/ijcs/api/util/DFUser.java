package com.im.ijcs.api.util;

import java.util.Collection;
import org.springframework.security.core.GrantedAuthority;

/**
 * A user of a schema: the name and the roles.
 */
public interface DFUser {

    String getUsername();

    /**
     * isVisible matches each role's authority string against the stored sharing rows.
     */
    Collection<GrantedAuthority> getRoles();
}
