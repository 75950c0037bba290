/*
 * Stand-in for the outside chemistry toolkit: the fingerprint defaults of each kind
 * of structure table, indexed by the table type code (see TableType). The numbers
 * are the stand-in's own: 16 ints of fingerprint, 2 bits per pattern, patterns of
 * up to 7 bonds, for every type.
 */
package chemaxon.jchem.db;

public final class TableTypeConstants {

    public static final int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 16, 16, 16, 16};
    public static final int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 2, 2, 2, 2};
    public static final int[] FP_DEFAULT_PATTERN_LENGTH = {7, 7, 7, 7, 7};

    private TableTypeConstants() {
    }

}
