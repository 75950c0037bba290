package com.chemaxon.dif.db.util;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.openide.util.NbBundle;

/**
 * Checks and normalizes the names of new items: database names (tables, columns, foreign keys)
 * must be identifiers, item names must not be empty, and neither may repeat a name in use.
 */
public final class DBNameUtils {

    /**
     * Only ASCII letters count, so "_a", "1a" and names with accented letters fail the database
     * name check.
     */
    private static final Pattern DB_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private DBNameUtils() {
    }

    /**
     * The kind of the name checked.
     */
    public enum VType {
        /**
         * Database names get the identifier format check, '_' in place of other characters, and
         * "_n" suffixes; the other kinds get " n" suffixes.
         */
        TABLE(true), COLUMN(true), FK(true),
        ENTITY(false), FIELD(false), RELATIONSHIP(false), DATATREE(false), VIEW(false), QUERY(false), LIST(false),
        SCRIPT(false);

        private final boolean dbName;

        private VType(boolean dbName) {
            this.dbName = dbName;
        }

        /**
         * @return whether the name is a database identifier
         */
        public boolean isDBName() {
            return dbName;
        }
    }

    /**
     * Checks and normalizes names.
     */
    public interface Validator {

        /**
         * @return the error message, or null when the name is fine
         */
        String validate(String name);

        /**
         * @return a name close to the given one that passes {@link #validate(String)}
         */
        String normalizeName(String name);
    }

    /**
     * The validator of one kind of names against the names in use.
     */
    public static class DefaultValidator implements Validator {

        private final VType type;
        private final String[] existing;
        private final int maxLength;
        private final boolean ignoreCase;
        /**
         * False by default, so a validator checks for a new name unless told otherwise.
         */
        private boolean mustExist;

        /**
         * Integer.MAX_VALUE means no length limit; with no existing names, any well-formed name
         * passes.
         */
        public DefaultValidator(VType type) {
            this(type, new String[0], Integer.MAX_VALUE);
        }

        public DefaultValidator(VType type, int maxLength) {
            this(type, new String[0], maxLength);
        }

        public DefaultValidator(VType type, String[] existing, int maxLength) {
            this(type, existing, maxLength, false);
        }

        /**
         * @param ignoreCase whether names differing only in case are the same name
         */
        public DefaultValidator(VType type, String[] existing, boolean ignoreCase) {
            this(type, existing, Integer.MAX_VALUE, ignoreCase);
        }

        /**
         * @param container the items whose names are in use
         * @param currentName the name of the item renamed, which may stay; null for a new item
         */
        public DefaultValidator(VType type, DFContainer<?> container, String currentName) {
            // Only names from the container are in use; a null container gives none.
            this(type, namesOf(container, currentName), Integer.MAX_VALUE, false);
        }

        public DefaultValidator(VType type, String[] existing, int maxLength, boolean ignoreCase) {
            this.type = type;
            // A null array is taken as no names in use.
            this.existing = existing == null ? new String[0] : existing;
            this.maxLength = maxLength;
            this.ignoreCase = ignoreCase;
        }

        /**
         * @param mustExist true when the name must be one of the names given (choosing an existing
         * table or column), false when it must be a new one
         */
        public void setMustExist(boolean mustExist) {
            this.mustExist = mustExist;
        }

        @Override
        public String validate(String name) {
            // A blank name fails before any other check, even when it must exist.
            if (name == null || name.trim().isEmpty()) {
                return NbBundle.getMessage(DBNameUtils.class, "ERR_NameEmpty");
            }
            // A name that must exist skips the format and length checks; it only has to match a
            // given name.
            if (mustExist) {
                return exists(name) ? null : NbBundle.getMessage(DBNameUtils.class, "ERR_NameMissing", name);
            }
            // The name is checked untrimmed, so " abc" fails the format of a database name.
            if (type.isDBName() && !isCorrectFormatName(name)) {
                return NbBundle.getMessage(DBNameUtils.class, "ERR_NameFormat", name);
            }
            // The length counts any leading or trailing spaces.
            if (name.length() > maxLength) {
                return NbBundle.getMessage(DBNameUtils.class, "ERR_NameTooLong", name, maxLength);
            }
            // With ignoreCase, "Compounds" is taken when "COMPOUNDS" is in use.
            if (exists(name)) {
                return NbBundle.getMessage(DBNameUtils.class, "ERR_NameExists", name);
            }
            return null;
        }

        @Override
        public String normalizeName(String name) {
            String base = name == null ? "" : name.trim();
            if (type.isDBName()) {
                // For example "1 my-table" becomes "1_my_table" and then "X1_my_table".
                base = base.replaceAll("[^A-Za-z0-9_]", "_");
                if (base.isEmpty() || !Character.isLetter(base.charAt(0))) {
                    base = "X" + base;
                }
            } else if (base.isEmpty()) {
                // An empty item name becomes the kind's name, e.g. "Script" or "Datatree".
                base = type.name().charAt(0) + type.name().substring(1).toLowerCase();
            }
            base = cut(base, maxLength);
            // With mustExist the name is returned even if taken, since it has to match one.
            if (mustExist || !exists(base)) {
                return base;
            }
            // This always ends: the names in use are finite and each i gives a different suffix.
            for (int i = 1; ; i++) {
                String suffix = (type.isDBName() ? "_" : " ") + i;
                // The base is shortened to leave room for the suffix: with maxLength 8, a taken
                // "ABCDEFGH" gives "ABCDEF_1".
                String candidate = cut(base, maxLength - suffix.length()) + suffix;
                if (!exists(candidate)) {
                    return candidate;
                }
            }
        }

        public SchemaQualifiedName normalizeName(SchemaQualifiedName name) {
            return new SchemaQualifiedName(name.getSchema(), normalizeName(name.getTable()));
        }

        private boolean exists(String name) {
            for (String e : existing) {
                if (ignoreCase ? e.equalsIgnoreCase(name) : e.equals(name)) {
                    return true;
                }
            }
            return false;
        }

        private static String cut(String s, int max) {
            // Keeps at least one character even when max is zero or less.
            return s.length() > max ? s.substring(0, Math.max(max, 1)) : s;
        }

        private static String[] namesOf(DFContainer<?> container, String currentName) {
            List<String> names = new ArrayList<>();
            if (container != null) {
                for (DFItem item : container.getItems()) {
                    // Every item named like the renamed one is left out, so keeping the current
                    // name passes.
                    if (currentName == null || !currentName.equals(item.getName())) {
                        names.add(item.getName());
                    }
                }
            }
            return names.toArray(new String[0]);
        }
    }

    /**
     * @return whether the name is a database identifier: a letter, then letters, digits or '_'
     */
    public static boolean isCorrectFormatName(String name) {
        return name != null && DB_NAME.matcher(name).matches();
    }

    /**
     * @return the column names of the table followed by the extra names
     */
    public static String[] getColumnNamesFor(DBTableInfo table, String[] extra) {
        List<String> names = new ArrayList<>();
        for (DBColInfo c : table.getColumns()) {
            names.add(c.getColumnName());
        }
        if (extra != null) {
            // List.of rejects null elements, so extra must hold no nulls.
            names.addAll(List.of(extra));
        }
        return names.toArray(new String[0]);
    }

    /**
     * @return the validator of a new list name: the names of the lists in the container are in use
     */
    public static Validator createDefaultValidatorForLists(DFContainer<?> lists, DFField field) {
        return new DefaultValidator(VType.LIST, lists, null);
    }
}
