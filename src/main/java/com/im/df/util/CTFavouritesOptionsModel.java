/*
 * Persists a set of Chemical Terms favourites in the module's NbPreferences node as a count key
 * plus four keys per entry, each suffixed with the entry's index. getFavourites reads through
 * load, while addFavourite and removeFavourite each load the whole set, change it in memory and
 * write it all back with store, so every change rewrites every entry. When the count key has never
 * been written, load falls back to the bundle-defined defaults, and resetDefaults writes those
 * defaults out so they become the stored set.
 */
package com.im.df.util;

import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * General model of provider-independent storage for Chemical Terms favourites.
 * The favourites are stored in NbPreferences.
 * 
 */
public final class CTFavouritesOptionsModel implements CTFavouritesProvider {

    private static final Logger LOG = Logger.getLogger(CTFavouritesOptionsModel.class.getName());

    /**
     * With the prefixes below this forms the key layout: entry 2, for example, lives under name.2,
     * type.2, expression.2 and popularity.2.
     */
    private static final String COUNT = "favouritesCount";
    private static final String NAME = "name.";
    private static final String TYPE = "type.";
    private static final String EXPR = "expression.";
    private static final String POPULARITY = "popularity.";
    
    @Override
    public Set<CTFavourite> getFavourites() {
        return load();
    }

    @Override
    public void addFavourite(CTFavourite favourite) {
        Set<CTFavourite> favourites = getFavourites();
        // A favourite equal to one already stored (same name, type, expression and popularity)
        // leaves the set unchanged, though it is still rewritten.
        favourites.add(favourite);
        store(favourites);
    }

    @Override
    public void removeFavourite(CTFavourite favourite) {
        Set<CTFavourite> favourites = getFavourites();
        favourites.remove(favourite);
        store(favourites);
    }

    public void resetDefaults() {
        store(getDefaults());
    }

    // internals
    
    private static Preferences getPrefs() {
        return NbPreferences.forModule(CTFavouritesOptionsModel.class);
    }

    public static void store(Set<CTFavourite> favourites) {
        try {
            Preferences prefs = getPrefs();
            // The old count says how many indexed keys exist; removing them first means a set that
            // shrank, say from 5 to 3, leaves no stale keys at indices 3 and 4.
            int oldFavSize = prefs.getInt(COUNT, 0);
            for(int i = 0; i < oldFavSize; i++) {
                prefs.remove(NAME + i);
                prefs.remove(TYPE + i);
                prefs.remove(EXPR + i);
                prefs.remove(POPULARITY + i);
            }
            prefs.putInt(COUNT, favourites.size());
            // Indices follow the set's iteration order, so a favourite's index can change from one
            // store to the next.
            int counter = 0;
            for (CTFavourite templ : favourites) {
                prefs.put(NAME + counter, templ.getDisplayName());
                prefs.put(TYPE + counter, templ.getType().getName());
                prefs.put(EXPR + counter, templ.getExpression());
                prefs.putInt(POPULARITY + counter, templ.getPopularity());
                counter++;
            }

            // A flush failure is only logged, so callers get no signal that the write did not
            // persist.
            prefs.flush();
        } catch(BackingStoreException ex) {
            LOG.log(Level.INFO, null, ex);
        }
    }

    public static Set<CTFavourite> load() {
        Preferences prefs = getPrefs();
        // -1 marks an absent count key, meaning nothing was ever stored; a stored count of 0 is
        // different and yields an empty set rather than the defaults.
        int count = prefs.getInt(COUNT, -1);
        if(count == -1) return getDefaults();
        
        Set<CTFavourite> set = new HashSet<CTFavourite>();
        for(int i = 0; i < count; i++) {
            try {
                // The constructor clamps popularity to 1..5, and a missing popularity key falls
                // back to the default of 3.
                CTFavourite favourite = new CTFavourite(
                        (Class) Class.forName(prefs.get(TYPE + i, null)),
                        prefs.get(NAME + i, null),
                        prefs.get(EXPR + i, null),
                        prefs.getInt(POPULARITY + i, CTFavourite.POPULARITY_DEFAULT));
                set.add(favourite);
            } catch(Exception exc) {
                System.out.println("Exception when loading chemical terms favourites:" + exc);
            }
        }

        return set;
    }

    public static Set<CTFavourite> getDefaults() {
        Set<CTFavourite> set = new HashSet<CTFavourite>();
        // integer
        addTempl(set, "LBL_atomCount", DFFieldIntegerCapability.class, 5);
        addTempl(set, "LBL_bondCount", DFFieldIntegerCapability.class, 3);
        addTempl(set, "LBL_hBondDonors", DFFieldIntegerCapability.class, 3);
        addTempl(set, "LBL_hBondAcceptors", DFFieldIntegerCapability.class, 3);
        addTempl(set, "LBL_ringCount", DFFieldIntegerCapability.class, 3);
        addTempl(set, "LBL_rotableBonds", DFFieldIntegerCapability.class, 3);
        addTempl(set, "LBL_asymmAtoms", DFFieldIntegerCapability.class, 3);
        addTempl(set, "LBL_chiralAtoms", DFFieldIntegerCapability.class, 3);
        // float
        addTempl(set, "LBL_logP", DFFieldFloatCapability.class, 5);
        addTempl(set, "LBL_molWeight", DFFieldFloatCapability.class, 5);
        addTempl(set, "LBL_TPSA", DFFieldFloatCapability.class, 3);
        addTempl(set, "LBL_logD", DFFieldFloatCapability.class, 5);
        addTempl(set, "LBL_strongestAcidicPKa", DFFieldFloatCapability.class, 3);
        addTempl(set, "LBL_strongestBasicPKa", DFFieldFloatCapability.class, 3);
        addTempl(set, "LBL_CNS_MPO", DFFieldFloatCapability.class, 3);
        // text
        addTempl(set, "LBL_IUPACName", DFFieldTextCapability.class, 3);
        addTempl(set, "LBL_TraditionalName", DFFieldTextCapability.class, 3);
        addTempl(set, "LBL_composition", DFFieldTextCapability.class, 3);
        addTempl(set, "LBL_smiles", DFFieldTextCapability.class, 3);
        addTempl(set, "LBL_bmf", DFFieldTextCapability.class, 3);
        // boolean
        addTempl(set, "LBL_lipinskiRule5", DFFieldBooleanCapability.class, 5);
        addTempl(set, "LBL_lipinskiRule5_3_of_4", DFFieldBooleanCapability.class, 3);
        addTempl(set, "LBL_leadLikeness", DFFieldBooleanCapability.class, 3);
        addTempl(set, "LBL_bioavailability", DFFieldBooleanCapability.class, 3);
        addTempl(set, "LBL_veberFilter", DFFieldBooleanCapability.class, 3);
        addTempl(set, "LBL_ghoseFilter", DFFieldBooleanCapability.class, 3);
        addTempl(set, "LBL_mueggeFilter", DFFieldBooleanCapability.class, 3);
        addTempl(set, "LBL_ruleOfThree", DFFieldBooleanCapability.class, 3);

        return set;
    }

    private static void addTempl(Set<CTFavourite> set, String key, Class type, int popularity) {
        // The key gives the display name and the key plus "_expr" gives the expression, so
        // "LBL_logP" needs a matching "LBL_logP_expr" bundle entry.
        String name = NbBundle.getMessage(CTFavouritesOptionsModel.class, key);
        String expr = NbBundle.getMessage(CTFavouritesOptionsModel.class, key + "_expr");
        set.add(new CTFavourite(type, name, expr, popularity));
    }
    
}
