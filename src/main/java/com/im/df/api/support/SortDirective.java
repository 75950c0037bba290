package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * How rows are sorted: a list of fields, each ascending or descending. Immutable; no sort is
 * {@link #EMPTY}, which the factory methods return for an empty list, so it may be compared with
 * {@code ==}.
 */
public final class SortDirective {

    /** No sort. */
    public static final SortDirective EMPTY = new SortDirective(Collections.<Item>emptyList());

    private final List<Item> sorts;

    private SortDirective(List<Item> sorts) {
        // Wraps without copying; every caller passes a fresh list.
        this.sorts = Collections.unmodifiableList(sorts);
    }

    private static SortDirective of(List<Item> sorts) {
        // Keeps EMPTY the only empty instance, so a test with == EMPTY works.
        return sorts.isEmpty() ? EMPTY : new SortDirective(sorts);
    }

    /**
     * @return the sort by one field
     */
    public static SortDirective create(DFField field, boolean ascending) {
        List<Item> l = new ArrayList<Item>(1);
        l.add(new Item(field, ascending));
        return of(l);
    }

    /**
     * @param ascending for each field, true to sort ascending
     */
    public static SortDirective create(DFField[] fields, boolean[] ascending) {
        // Arrays of different length are rejected rather than cut to the shorter one.
        if (fields.length != ascending.length) {
            throw new IllegalArgumentException("Fields and directions differ in length: " + fields.length
                    + " and " + ascending.length);
        }
        List<Item> l = new ArrayList<Item>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            l.add(new Item(fields[i], ascending[i]));
        }
        return of(l);
    }

    /**
     * Reads a sort written as field ids separated by commas, each optionally followed by
     * {@code ASC} or {@code DESC} (ignoring case), for example {@code "name, weight DESC"}. Ids that
     * are not fields of the entity are skipped.
     *
     * @param text the sort, may be null or empty for no sort
     * @throws IllegalArgumentException when a direction is neither ASC nor DESC
     */
    public static SortDirective parse(DFEntity entity, String text) {
        if (text == null || text.trim().isEmpty()) {
            return EMPTY;
        }
        List<Item> l = new ArrayList<Item>();
        // Example: "name, weight DESC" gives name ascending and weight descending. The same field
        // may appear twice and gives two items.
        for (String part : text.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            // An empty part, as in "a,,b", splits to one empty token and is skipped.
            if (tokens.length == 0 || tokens[0].isEmpty()) {
                continue;
            }
            // More than two tokens, as in "name ASC x", is an error rather than being ignored.
            if (tokens.length > 2) {
                throw new IllegalArgumentException("Wrong sort item: " + part.trim());
            }
            boolean ascending = true;
            if (tokens.length == 2) {
                if ("DESC".equalsIgnoreCase(tokens[1])) {
                    ascending = false;
                } else if (!"ASC".equalsIgnoreCase(tokens[1])) {
                    throw new IllegalArgumentException("Wrong sort direction: " + tokens[1]);
                }
            }
            // Unknown ids are skipped, but only after their direction was checked, so a wrong
            // direction throws even for an unknown id.
            DFField field = entity.getFields().findItemById(tokens[0]);
            if (field != null) {
                l.add(new Item(field, ascending));
            }
        }
        return of(l);
    }

    /**
     * @return the sort without the items of the fields
     */
    public static SortDirective removeFields(SortDirective sort, List<DFField> fields) {
        List<Item> l = new ArrayList<Item>(sort.sorts.size());
        for (Item i : sort.sorts) {
            // Relies on DFField.equals to match the fields.
            if (!fields.contains(i.getField())) {
                l.add(i);
            }
        }
        // Returns the same instance when nothing was removed, so a caller can detect a change with
        // ==.
        return l.size() == sort.sorts.size() ? sort : of(l);
    }

    /**
     * @return the sorted fields in their order
     */
    public List<DFField> getFields() {
        // A new list on each call; changing it does not change the sort.
        List<DFField> l = new ArrayList<DFField>(sorts.size());
        for (Item i : sorts) {
            l.add(i.getField());
        }
        return l;
    }

    public List<Item> getSorts() {
        return sorts;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares items in order, so the same fields in another order are a different sort.
        return obj instanceof SortDirective && sorts.equals(((SortDirective) obj).sorts);
    }

    @Override
    public int hashCode() {
        return sorts.hashCode();
    }

    @Override
    public String toString() {
        return sorts.toString();
    }

    /**
     * One sorted field.
     */
    public static final class Item {

        private final DFField field;
        private final boolean ascending;

        /**
         * Package-private, so items come only from the factories here.
         */
        Item(DFField field, boolean ascending) {
            // Every item has a field, so equals and hashCode need no null checks.
            this.field = Objects.requireNonNull(field, "field");
            this.ascending = ascending;
        }

        public DFField getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Item)) {
                return false;
            }
            Item o = (Item) obj;
            return field.equals(o.field) && ascending == o.ascending;
        }

        @Override
        public int hashCode() {
            // Combines the field hash with the direction bit, so equal items give equal hashes.
            return field.hashCode() * 2 + (ascending ? 1 : 0);
        }

        @Override
        public String toString() {
            // The field id followed by the direction, e.g. "weight DESC".
            return field.getId() + (ascending ? " ASC" : " DESC");
        }
    }
}
