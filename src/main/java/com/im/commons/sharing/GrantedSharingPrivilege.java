/*
 * Value pairing a role's authority with one sharing privilege. Equality and hash use both parts,
 * so the set in DFSharing keeps one entry per role and privilege pair.
 */
package com.im.commons.sharing;

import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/**
 * A sharing privilege given to the users of one role.
 */
public final class GrantedSharingPrivilege {

    private final GrantedAuthority authority;
    private final SharingPrivilege privilege;

    public GrantedSharingPrivilege(GrantedAuthority authority, SharingPrivilege privilege) {
        this.authority = authority;
        this.privilege = privilege;
    }

    public GrantedAuthority getAuthority() {
        return authority;
    }

    public SharingPrivilege getPrivilege() {
        return privilege;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GrantedSharingPrivilege)) {
            return false;
        }
        GrantedSharingPrivilege other = (GrantedSharingPrivilege) obj;
        // Privileges compare by identity, which is enough for enum constants; the authority must
        // be non-null here.
        return authority.equals(other.authority) && privilege == other.privilege;
    }

    @Override
    public int hashCode() {
        return Objects.hash(authority, privilege);
    }

    @Override
    public String toString() {
        // Joins the role's authority string and the privilege name with a colon, e.g.
        // "ROLE_USER:READ".
        return authority.getAuthority() + ":" + privilege;
    }
}
