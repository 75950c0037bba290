/*
 * Stand-in for the outside chemistry toolkit: the fingerprint sizes its structure table
 * dialog offers, indexed by the table type code (see TableType). A size is a number of
 * units times the multiplier, in ints; the numbers are the stand-in's own: 1 to 8 units
 * of 16 ints for every type, so the default of 16 ints (TableTypeConstants) is offered.
 */
package chemaxon.jchem.gui;

public final class TableCreateDialog {

    public static final int[] FP_MIN_UNITS = {1, 1, 1, 1, 1};
    public static final int[] FP_MAX_UNITS = {8, 8, 8, 8, 8};
    public static final int[] FP_UNIT_MULIPLIER = {16, 16, 16, 16, 16};

    private TableCreateDialog() {
    }
}
