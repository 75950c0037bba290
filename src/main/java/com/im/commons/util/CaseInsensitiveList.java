/*
 * Gives an ArrayList case-insensitive equals and hashCode, so lists holding the same strings in
 * the same order match whatever their case; it never equals a list of any other class.
 */
package com.im.commons.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of strings that equals another such list when they hold the same strings in the same
 * order, ignoring case.
 */
public class CaseInsensitiveList extends ArrayList<String> {

    public CaseInsensitiveList(Collection<? extends String> strings) {
        super(strings);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CaseInsensitiveList)) {
            return false;
        }
        CaseInsensitiveList other = (CaseInsensitiveList) obj;
        if (size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            String a = get(i);
            String b = other.get(i);
            // Two nulls match; a null never matches a string.
            if (a == null ? b != null : !a.equalsIgnoreCase(b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (String s : this) {
            int h = 0;
            if (s != null) {
                for (int i = 0; i < s.length(); i++) {
                    // Folds each char to upper then lower case, so "Id" and "ID" both hash like
                    // "id".
                    h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
                }
            }
            hash = 31 * hash + h;
        }
        return hash;
    }
}
