/*
 * Shared, stateless comparators for sorting API objects in the UI. Items are ordered by name. Data
 * tree edges are ordered by the entity at their origin or destination, which delegates to an item
 * comparator. Favourites are ordered by type, popularity or display name, with display name always
 * breaking ties. Database tables are ordered by name, optionally grouped by schema first. Each
 * comparator only reads its configuration after construction, so the public constants can be
 * shared freely.
 */
package com.im.df.util.ui;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.util.CTFavourite;

import java.util.Comparator;

/**
 * Utility methods relating to implementations of Comparators for the
 * DataFusion API.
 *
 */
public final class DFComparators {

    /**
     * Orders items by name and negates the result for descending order.
     */
    private static class DFItemComparator implements Comparator<DFItem> {

        private boolean caseSensitive;

        private boolean ascending;

        private DFItemComparator(boolean caseSensitive, boolean ascending) {
            super();
            this.ascending = ascending;
            this.caseSensitive = caseSensitive;
        }

        @Override
        public int compare(DFItem o1, DFItem o2) {
            // With caseSensitive false, "abc" against "ABD" compares 'c' with 'd' and gives a
            // negative result, so "abc" sorts first.
            int diff = caseSensitive ? o1.getName().compareTo(o2.getName()) : o1.getName()
                    .compareToIgnoreCase(o2.getName());
            if (!ascending)
                diff = -diff;
            return diff;
        }

    }

    /**
     * Both item comparators ignore case; they serve only as delegates for the edge comparators
     * below.
     */
    private static final Comparator<DFItem> DFITEM_ASCENDING
            = new DFItemComparator(false, true);

    private static final Comparator<DFItem> DFITEM_DESCENDING
            = new DFItemComparator(false, false);

    /**
     * Compares edges by one end's entity. The same end is taken from both edges, so origins are
     * never mixed with destinations.
     */
    private static class EdgeComparator implements Comparator<DFDataTree.Edge> {

        private Comparator<DFItem> entityComparator;

        private boolean destination;

        private EdgeComparator(boolean destination, Comparator<DFItem> entityComparator) {
            super();
            this.destination = destination;
            this.entityComparator = entityComparator;
        }

        @Override
        public int compare(DFDataTree.Edge o1, DFDataTree.Edge o2) {

            // When destination is true the destination end's entity is used, otherwise the origin
            // end's entity.
            DFItem e1 = destination ? o1.getDestination().getEntity()
                    : o1.getOrigin().getEntity();

            DFItem e2 = destination ? o2.getDestination().getEntity()
                    : o2.getOrigin().getEntity();

            return entityComparator.compare(e1, e2);
        }

    }

    public static final Comparator<DFDataTree.Edge> EDGE_DESTINATION_ASCENDING
            = new EdgeComparator(true, DFITEM_ASCENDING);

    public static final Comparator<DFDataTree.Edge> EDGE_DESTINATION_DESCENDING
            = new EdgeComparator(true, DFITEM_DESCENDING);

    public static final Comparator<DFDataTree.Edge> EDGE_ORIGIN_ASCENDING
            = new EdgeComparator(false, DFITEM_ASCENDING);

    public static final Comparator<DFDataTree.Edge> EDGE_ORIGIN_DESCENDING
            = new EdgeComparator(false, DFITEM_DESCENDING);

    // comparator kinds: 0 = type, 1 = name, 2 = popularity
    public static final Comparator<CTFavourite> CT_FAVOURITE_TYPE
            = new CTFavouriteComparator(0);

    public static final Comparator<CTFavourite> CT_FAVOURITE_NAME
            = new CTFavouriteComparator(1);

    public static final Comparator<CTFavourite> CT_FAVOURITE_POPULARITY
            = new CTFavouriteComparator(2);

    /**
     * The kind is fixed at construction. Kind 1 has no case in the switch, so it sorts purely by
     * display name through the tie-break.
     */
    private static final class CTFavouriteComparator implements Comparator<CTFavourite> {

        private final int type;

        private CTFavouriteComparator(int type) {
            this.type = type;
        }

        @Override
        public int compare(CTFavourite o1, CTFavourite o2) {

            int ret = 0;

            switch (type) {

                case 0:
                    ret = o1.getType().getName().compareTo(o2.getType().getName());
                    break;
                case 2:
                    // Lower popularity sorts first, e.g. 3 against 5 gives -2.
                    ret = o1.getPopularity() - o2.getPopularity();
                    break;
            }

            // A tie under type or popularity, and every comparison of kind 1, falls back to the
            // display name.
            if (ret == 0) {
                ret = o1.getDisplayName().compareTo(o2.getDisplayName());
            }

            return ret;
        }
    }

    /**
     * Compares table names only and ignores schemas.
     */
    public static final Comparator<DBTableInfo> DB_TABLE
            = new DBTableComparator(false);

    /**
     * Groups tables by schema before comparing their names.
     */
    public static final Comparator<DBTableInfo> DB_SCHEMA_PLUS_TABLE
            = new DBTableComparator(true);

    private static class DBTableComparator implements Comparator<DBTableInfo> {

        private boolean schemaPlusTable;

        public DBTableComparator(boolean schemaPlusTable) {
            this.schemaPlusTable = schemaPlusTable;
        }

        @Override
        public int compare(DBTableInfo t1, DBTableInfo t2) {

            // Schemas are compared first; a table without a schema sorts before one with a
            // schema. If the schemas are equal, or both null, the table names decide.
            if (schemaPlusTable && (t1.getSchema() != null || t2.getSchema() != null)) {
                if (t1.getSchema() == null || t2.getSchema() == null) {
                    return t1.getSchema() == null ? -1 : 1;
                }
                // Schema names are compared ignoring case, so "app" and "APP" count as equal and
                // the table names decide.
                int retVal = t1.getSchema().compareToIgnoreCase(t2.getSchema());
                if (retVal != 0) {
                    return retVal;
                }
            }
            // Table names are compared case-insensitively too, e.g. "Orders" and "orders" compare
            // as equal.
            return t1.getName().compareToIgnoreCase(t2.getName());
        }
    }
}
