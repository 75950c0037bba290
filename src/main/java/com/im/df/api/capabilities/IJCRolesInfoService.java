package com.im.df.api.capabilities;

import java.util.Map;
import org.springframework.security.core.GrantedAuthority;

/**
 * The roles known to a schema.
 */
public interface IJCRolesInfoService extends SchemaServiceCapability {

    /**
     * @return the roles with their descriptions
     */
    Map<GrantedAuthority, String> getAuthorities();
}
