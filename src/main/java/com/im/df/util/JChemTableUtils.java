/*
 * Holds a fixed list of table type codes and filters it by license. A code is dropped only when
 * tableTypeNeedsLicense returns a reason, which happens solely for type 3 when the "Markush
 * Search" license is missing. The list and array variants both start from the full list and keep
 * its order.
 */
package com.im.df.util;

import chemaxon.license.LicenseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openide.util.NbBundle;

public class JChemTableUtils {

    /**
     * Returns null in case everything fine, else the reason String
     *
     * @param tt a table compile type
     * @return null or the reason String
     */
    public static String tableTypeNeedsLicense(int tt) {
        // table type 3 requires a Markush Search license
        if (tt == 3
                && !LicenseManager.isLicensed("Markush Search")) {
            return NbBundle.getMessage(JChemTableUtils.class,
                    "NAME_MarkushSearchLicense");
        }
        return null;
    }

    public static List<Integer> getAllTableTypesAsList() {
        List<Integer> tableTypes = new ArrayList<Integer>();
        // This order is kept by the licensed variants, e.g. without the Markush license they yield
        // [0, 1, 4, 2].
        tableTypes.add(0);
        tableTypes.add(1);
        tableTypes.add(3);
        tableTypes.add(4);
        tableTypes.add(2);
        return tableTypes;
    }

    public static List<Integer> getLicensedTableTypesAsList() {
        // Each call builds a fresh list, so removing entries here cannot affect other callers.
        List<Integer> tableTypes = getAllTableTypesAsList();
        Iterator<Integer> it = tableTypes.iterator();
        while (it.hasNext()) {
            int type = it.next();
            // A non-null reason means the type is not licensed and is removed.
            if (tableTypeNeedsLicense(type) != null) {
                it.remove();
            }
        }
        return tableTypes;
    }

    public static int[] getLicensedTableTypesAsArray() {
        List<Integer> list = getLicensedTableTypesAsList();
        // Sized from the filtered list, so the array holds 5 entries with the license and 4
        // without.
        int[] tableTypes = new int[list.size()];
        for (int i = 0; i < tableTypes.length; i++) {
            tableTypes[i] = list.get(i);
        }
        return tableTypes;
    }

}
