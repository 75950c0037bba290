/*
 * Stand-in for the outside chemistry toolkit: the kinds of structure table, with
 * the integer codes the database stores for them.
 */
package chemaxon.jchem.db;

public enum TableType {

    /** Molecules; the type of a new table. */
    DEFAULT(0),
    ANY_STRUCTURES(1),
    MOLECULES(2),
    MARKUSH_LIBRARIES(3),
    REACTIONS(4);

    private final int legacyCode;

    TableType(int legacyCode) {
        this.legacyCode = legacyCode;
    }

    public int getLegacyCode() {
        return legacyCode;
    }

    public static TableType fromLegacyCode(int code) {
        for (TableType t : values()) {
            if (t.legacyCode == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown table type code: " + code);
    }

}
