package com.im.commons.sharing;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sharing of an item: the privileges given to roles.
 */
public final class DFSharing {

    private final Set<GrantedSharingPrivilege> privileges;

    public DFSharing(Set<GrantedSharingPrivilege> privileges) {
        // Copied: later changes to the argument do not show here, duplicates collapse, and the
        // order of the argument is kept.
        this.privileges = Collections.unmodifiableSet(new LinkedHashSet<>(privileges));
    }

    public Set<GrantedSharingPrivilege> getPrivileges() {
        return privileges;
    }
}
