/*
 * Checks that CTFavouritesOptionsModel starts from its default favourites after resetDefaults,
 * that an added favourite is read back with its expression, popularity and type, and that removing
 * it restores exactly the defaults.
 */
package com.im.df.util;

import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.capabilities.DFFieldIntegerCapability;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CTFavouritesOptionsModelTest {

    @Test
    void addsRemovesAndReadsBackFavourites() {
        CTFavouritesOptionsModel model = new CTFavouritesOptionsModel();
        // The test resets first, so the defaults are in place before any comparison.
        model.resetDefaults();
        Set<CTFavourite> defaults = model.getFavourites();
        assertEquals(CTFavouritesOptionsModel.getDefaults(), defaults);
        // The default set holds 28 favourites. Adding one more makes 29 below.
        assertEquals(28, defaults.size());

        CTFavourite rings = new CTFavourite(DFFieldIntegerCapability.class, "Rings", "ringCount()", 4);
        model.addFavourite(rings);
        // The favourite is found again by equals. Its stored fields are then checked one by one,
        // not just its presence.
        CTFavourite read = model.getFavourites().stream()
                .filter(f -> f.equals(rings)).findFirst().orElseThrow();
        assertEquals("ringCount()", read.getExpression());
        assertEquals(4, read.getPopularity());
        assertEquals(DFFieldIntegerCapability.class, read.getType());
        assertEquals(29, model.getFavourites().size());

        model.removeFavourite(rings);
        // After removal, the set must equal the defaults captured before the addition.
        assertEquals(defaults, model.getFavourites());
    }
}
