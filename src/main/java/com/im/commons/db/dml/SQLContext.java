package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a statement being generated and their aliases (T0, T1, ...), in the order the
 * tables first appear.
 */
final class SQLContext {

    private final List<TableDefinition> tables = new ArrayList<>();

    /**
     * Registers the table if this very definition is not registered yet.
     */
    void addTable(TableDefinition table) {
        // Identity, not name, decides here, so two definitions of the same table get two aliases.
        if (indexOf(table) < 0) {
            tables.add(table);
        }
    }

    /**
     * Registers a table that is the same occurrence as a registered table of the same name,
     * when there is no registered definition identical to it.
     */
    void addTableMatchingByName(TableDefinition table) {
        // A table whose name is already registered reuses that alias rather than getting its own.
        if (indexOf(table) < 0 && indexOfName(table) < 0) {
            tables.add(table);
        }
    }

    String alias(TableDefinition table) {
        int i = indexOf(table);
        if (i < 0) {
            i = indexOfName(table);
        }
        if (i < 0) {
            throw new IllegalStateException("Table not in statement: " + table);
        }
        // The alias is the position of the table, so the first registered table is T0; tables must
        // not be removed or reordered once aliases are handed out.
        return "T" + i;
    }

    String column(TableColumn column) {
        return alias(column.getTable()) + '.' + column.getColumn();
    }

    List<TableDefinition> getTables() {
        return tables;
    }

    private int indexOf(TableDefinition table) {
        for (int i = 0; i < tables.size(); i++) {
            // Compared by identity, not equals.
            if (tables.get(i) == table) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfName(TableDefinition table) {
        for (int i = 0; i < tables.size(); i++) {
            // The first registered table of that name is taken.
            if (tables.get(i).getName().equals(table.getName())) {
                return i;
            }
        }
        return -1;
    }
}
