package com.im.commons.util;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A set of strings that compares them ignoring case: "ID" and "id" are the same element.
 */
public class CaseInsensitiveSet extends TreeSet<String> {

    public CaseInsensitiveSet() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public CaseInsensitiveSet(Collection<? extends String> strings) {
        this();
        // Of strings that differ only in case, the first added is kept: "Id", then "ID", gives
        // {"Id"}.
        addAll(strings);
    }
}
