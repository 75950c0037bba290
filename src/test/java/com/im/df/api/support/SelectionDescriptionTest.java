/*
 * Checks how a selection of row indices follows its ids into a reordered list, and checks the
 * empty, out-of-range and sub-selection cases.
 */
package com.im.df.api.support;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SelectionDescriptionTest {

    @Test
    void followsTheSelectedIdsToTheirNewPlaces() {
        // Selects indices 3, 0 and 1, which in oldIds are "d", "a" and "b". In newIds "d" is at 0,
        // "a" is at 2 and "b" is gone, so the moved selection is 0, 2 with maximum 2.
        SelectionDescription sel = SelectionDescription.create(3, 0, 1);
        List<String> oldIds = List.of("a", "b", "c", "d");
        List<String> newIds = List.of("d", "c", "a");

        SelectionDescription moved = SelectionDescription.create(sel, oldIds, newIds);

        List<Integer> indices = new ArrayList<>();
        moved.forEach(indices::add);
        assertEquals(List.of(0, 2), indices);
        assertEquals(2, moved.getMaxSelectionIndex());
    }

    @Test
    void emptyAndInvalidSelections() {
        // Index 1 lies past the end of the one-element old list, so nothing carries over and the
        // result is empty.
        assertTrue(SelectionDescription.create(SelectionDescription.create(1), List.of("a"), List.of("a")).isEmpty());
        assertEquals(-1, SelectionDescription.EMPTY.getMaxSelectionIndex());
        assertSame(SelectionDescription.EMPTY, SelectionDescription.create(List.of()));
        assertThrows(IllegalArgumentException.class, () -> SelectionDescription.create(-1));
        // A sub-selection is part of equality: the same index with and without "cells" compares
        // unequal.
        SelectionDescription withCells = SelectionDescription.create(SelectionDescription.create(2), "cells");
        assertEquals("cells", withCells.getSubSelection());
        assertNotEquals(SelectionDescription.create(2), withCells);
    }
}
