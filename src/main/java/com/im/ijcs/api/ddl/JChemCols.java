package com.im.ijcs.api.ddl;

import java.util.Locale;
import java.util.regex.Pattern;
import org.openide.util.NbBundle;

/**
 * The columns JChem keeps in a structure table.
 */
public enum JChemCols {
    /**
     * The constant names are the column names in upper case. match and lowerCase depend on that,
     * so a constant must not be renamed away from its column.
     */
    CD_ID,
    CD_STRUCTURE,
    CD_SMILES,
    CD_FORMULA,
    CD_SORTABLE_FORMULA,
    CD_MOLWEIGHT,
    CD_HASH,
    CD_FLAGS,
    CD_TIMESTAMP,
    CD_PRE_CALCULATED,
    CD_TAUT_HASH,
    CD_TAUT_FRAG_HASH,
    CD_SCREEN_DESCRIPTOR,
    CD_MARKUSH;

    /** The fingerprint columns cd_fp1, cd_fp2 ... */
    private static final Pattern FINGERPRINT = Pattern.compile("cd_fp[0-9]+", Pattern.CASE_INSENSITIVE);

    /**
     * @return whether the column name is this column, in any case
     */
    public boolean match(String columnName) {
        return name().equalsIgnoreCase(columnName);
    }

    public String lowerCase() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    public String getDisplayName() {
        // Each constant needs the key LBL_JChemCols_ plus its name in this package's bundle, such
        // as LBL_JChemCols_CD_ID. NbBundle throws when the key is missing.
        return NbBundle.getMessage(JChemCols.class, "LBL_JChemCols_" + name());
    }

    /**
     * @return whether the column is one JChem keeps (including the fingerprint columns)
     */
    public static boolean isJChemColumn(String columnName) {
        // equalsIgnoreCase accepts null, but Pattern.matcher does not, so a null name has to stop
        // here.
        if (columnName == null) {
            return false;
        }
        for (JChemCols c : values()) {
            if (c.match(columnName)) {
                return true;
            }
        }
        // The pattern needs at least one digit: cd_fp1 and CD_FP12 match, but cd_fp alone does
        // not.
        return FINGERPRINT.matcher(columnName).matches();
    }

    /**
     * @param tableType the JChem table type (chemaxon.jchem.db.TableType legacy code)
     */
    public static String getStructureColumnDisplayName(int tableType) {
        return NbBundle.getMessage(JChemCols.class, "LBL_StructureColumn_" + typeKey(tableType));
    }

    /**
     * @param tableType the JChem table type (chemaxon.jchem.db.TableType legacy code)
     */
    public static String getTableDisplayName(int tableType) {
        return NbBundle.getMessage(JChemCols.class, "LBL_Table_" + typeKey(tableType));
    }

    /**
     * Any code other than 3 or 4, unknown ones included, falls back to the molecule keys.
     */
    private static String typeKey(int tableType) {
        switch (tableType) {
            case 3:
                return "MARKUSH";
            case 4:
                return "REACTIONS";
            default:
                return "MOLECULES";
        }
    }
}
