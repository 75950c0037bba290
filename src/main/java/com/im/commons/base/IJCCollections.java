package com.im.commons.base;

import com.im.commons.Pair;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for collections.
 */
public final class IJCCollections {

    private IJCCollections() {
    }

    /**
     * The difference between two versions of a list.
     *
     * @return first: the elements of the old list that are not in the new one; second: the
     *         elements of the new list that are not in the old one; both in list order
     */
    public static <T> Pair<List<T>, List<T>> computeDiff(List<T> oldList, List<T> newList) {
        // Works on copies, so neither argument is changed.
        List<T> removed = new ArrayList<>(oldList);
        // removeAll drops every equal occurrence: if oldList holds "a" twice and newList once,
        // neither "a" is reported as removed.
        removed.removeAll(newList);
        List<T> added = new ArrayList<>(newList);
        added.removeAll(oldList);
        return Pair.of(removed, added);
    }
}
