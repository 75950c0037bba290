package com.im.df.util;

import com.im.df.api.capabilities.DFFieldDataTypeCapability;

/**
 * <p>
 * A computable property ("favourite") defined using Chemical Terms syntax.
 * </p>
 */
public final class CTFavourite {

    /**
     * Minimal popularity value constant.
     */
    public static final int POPULARITY_MIN = 1;
    /**
     * Default popularity value constant.
     */
    public static final int POPULARITY_DEFAULT = 3;
    /**
     * Maximal popularity value constant.
     */
    public static final int POPULARITY_MAX = 5;

    private Class<? extends DFFieldDataTypeCapability> type;
    private String displayName;
    private String expr;
    private int popularity;

    public CTFavourite(Class<? extends DFFieldDataTypeCapability> type,
            String displayName, String expr) {
        this(type, displayName, expr, POPULARITY_DEFAULT);
    }

    /**
     * @param popularity positive integer where bigger means more popular
     */
    public CTFavourite(Class<? extends DFFieldDataTypeCapability> type,
            String displayName, String expr, int popularity) {
        this.type = type;
        this.displayName = displayName;
        this.expr = expr;
        // Out-of-range values are clamped rather than rejected, e.g. 0 becomes 1 and 9 becomes 5,
        // so every instance keeps popularity within POPULARITY_MIN..POPULARITY_MAX.
        this.popularity = Math.min(POPULARITY_MAX, Math.max(popularity, POPULARITY_MIN));
    }

    public Class<? extends DFFieldDataTypeCapability> getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExpression() {
        return expr;
    }

    /**
     * Gets popularity value of this instance. Guaranteed to be always between
     * {@link #POPULARITY_MIN} and {@link #POPULARITY_MAX}.
     * 
     * @return popularity value where bigger means more popular
     */
    public int getPopularity() {
        return popularity;
    }

    @Override
    public int hashCode() {
        // Hashes only name and expression, a subset of the fields equals compares, so equal
        // objects still share a hash. A null name or expression makes this throw.
        return displayName.hashCode() + expr.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CTFavourite) {
            CTFavourite other = (CTFavourite) obj;

            // Popularity takes part in equality, so the same expression with a different
            // popularity counts as a distinct favourite in a set.
            return other.getDisplayName().equals(getDisplayName())
                    && other.getType().equals(getType())
                    && other.getExpression().equals(getExpression())
                    && other.getPopularity() == getPopularity();
        }

        return false;
    }

}
