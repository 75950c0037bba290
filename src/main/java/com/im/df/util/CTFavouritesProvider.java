package com.im.df.util;

import java.util.Set;

/**
 * Interface of provider-independent storage for Chemical Terms favourites.
 * 
 */
public interface CTFavouritesProvider {

    /**
     * Implementations may return a new set on each call.
     */
    public Set<CTFavourite> getFavourites();

    public void addFavourite(CTFavourite favourite);

    public void removeFavourite(CTFavourite favourite);

}
