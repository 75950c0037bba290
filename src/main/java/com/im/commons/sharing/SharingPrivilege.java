package com.im.commons.sharing;

/**
 * What other users may do with a shared item.
 */
public enum SharingPrivilege {
    /**
     * The constant name shows in GrantedSharingPrivilege.toString, as in "ROLE_USER:COPY".
     */
    READ,
    COPY
}
