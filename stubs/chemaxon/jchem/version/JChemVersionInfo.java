/*
 * Stand-in for the outside chemistry toolkit: its version information. Only the
 * version of the structure tables it writes is asked for.
 */
package chemaxon.jchem.version;

public final class JChemVersionInfo {

    /** Version of the structure tables this stand-in toolkit writes and reads. */
    private static final int TABLE_VERSION = 1;

    private JChemVersionInfo() {
    }

    public static int getJChemTableVersion() {
        return TABLE_VERSION;
    }

}
