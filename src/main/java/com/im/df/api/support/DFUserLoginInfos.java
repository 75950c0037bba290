package com.im.df.api.support;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on user logins.
 */
public final class DFUserLoginInfos {

    private DFUserLoginInfos() {
    }

    /**
     * @param connectedOnly keep only the users that are logged in
     * @param includeMe keep the login of the user {@code me}
     * @return the matching logins in their order
     */
    public static Iterable<DFUserLoginInfo> filterLogins(List<DFUserLoginInfo> logins, boolean connectedOnly,
            boolean includeMe, String me) {
        // A new list; the input list is left unchanged and its order is kept.
        List<DFUserLoginInfo> result = new ArrayList<DFUserLoginInfo>();
        for (DFUserLoginInfo l : logins) {
            if (connectedOnly && !l.isConnected()) {
                continue;
            }
            // A null me matches no login, so every login is kept. A login with a null username
            // throws here.
            if (!includeMe && l.getUsername().equals(me)) {
                continue;
            }
            result.add(l);
        }
        return result;
    }

    /**
     * @return the names of the users of the logins
     */
    public static Iterable<String> getUsernames(Iterable<DFUserLoginInfo> logins) {
        // Follows the order of the logins and keeps duplicate names.
        List<String> result = new ArrayList<String>();
        for (DFUserLoginInfo l : logins) {
            result.add(l.getUsername());
        }
        return result;
    }
}
