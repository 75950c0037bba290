package com.im.df.api.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The selected rows of a list, by index; iterates the indices in ascending order. It may carry a
 * sub-selection (for example the selected cells), which the caller defines. Immutable.
 */
public final class SelectionDescription implements Iterable<Integer> {

    /** Nothing selected. */
    public static final SelectionDescription EMPTY = new SelectionDescription(new TreeSet<Integer>(), null);

    /**
     * A sorted set, so iteration is ascending and an index is held once.
     */
    private final SortedSet<Integer> indices;
    private final Object subSelection;

    private SelectionDescription(SortedSet<Integer> indices, Object subSelection) {
        // Wraps without copying, so the set must not change afterwards; every caller here passes a
        // fresh set.
        this.indices = Collections.unmodifiableSortedSet(indices);
        this.subSelection = subSelection;
    }

    /**
     * @return the selection of the indices
     * @throws IllegalArgumentException for a negative index
     */
    public static SelectionDescription create(int... indices) {
        List<Integer> l = new ArrayList<Integer>(indices.length);
        for (int i : indices) {
            l.add(i);
        }
        return create(l);
    }

    /**
     * @return the selection of the indices (duplicates count once)
     * @throws IllegalArgumentException for a negative index
     */
    public static SelectionDescription create(List<Integer> indices) {
        SortedSet<Integer> s = new TreeSet<Integer>();
        for (Integer i : indices) {
            // A null element throws while unboxing, before this check.
            if (i < 0) {
                throw new IllegalArgumentException("Negative index: " + i);
            }
            s.add(i);
        }
        // Reuses EMPTY when there are no indices; EMPTY has no sub-selection.
        return s.isEmpty() ? EMPTY : new SelectionDescription(s, null);
    }

    /**
     * @return the same indices with the sub-selection
     */
    public static SelectionDescription create(SelectionDescription selection, Object subSelection) {
        // A sub-selection is kept even with no indices; only no indices and no sub-selection give
        // EMPTY.
        if (subSelection == null && selection.indices.isEmpty()) {
            return EMPTY;
        }
        return new SelectionDescription(new TreeSet<Integer>(selection.indices), subSelection);
    }

    /**
     * Moves a selection to a new list of ids: the ids selected in the old list that are still in
     * the new list stay selected, at their new indices. The sub-selection is dropped.
     */
    public static SelectionDescription create(SelectionDescription oldSelection, List<? extends Comparable<?>> oldIds,
            List<? extends Comparable<?>> newIds) {
        Map<Object, Integer> newIndex = new HashMap<Object, Integer>();
        // Filled from the end, so a repeated id maps to its first index. Example: newIds [a, b, a]
        // gives a -> 0.
        for (int i = newIds.size() - 1; i >= 0; i--) {
            newIndex.put(newIds.get(i), i);
        }
        List<Integer> l = new ArrayList<Integer>();
        for (Integer i : oldSelection.indices) {
            // Old indices past the end of oldIds are dropped instead of throwing.
            if (i < oldIds.size()) {
                Integer n = newIndex.get(oldIds.get(i));
                if (n != null) {
                    l.add(n);
                }
            }
        }
        // Through create, so the result is sorted and duplicates merge. Example: oldIds [a, a]
        // with both selected give one index.
        return create(l);
    }

    public boolean isEmpty() {
        return indices.isEmpty();
    }

    /**
     * @return the greatest selected index, -1 when nothing is selected
     */
    public int getMaxSelectionIndex() {
        return indices.isEmpty() ? -1 : indices.last();
    }

    /**
     * @return the sub-selection, or null
     */
    public Object getSubSelection() {
        return subSelection;
    }

    @Override
    public Iterator<Integer> iterator() {
        return indices.iterator();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SelectionDescription)) {
            return false;
        }
        SelectionDescription o = (SelectionDescription) obj;
        // Sub-selections compare with their own equals; a null one equals only null.
        return indices.equals(o.indices) && Objects.equals(subSelection, o.subSelection);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indices, subSelection);
    }

    @Override
    public String toString() {
        // Shows only the indices, not the sub-selection.
        return indices.toString();
    }
}
