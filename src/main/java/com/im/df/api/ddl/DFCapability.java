package com.im.df.api.ddl;

/**
 * Marker of an additional ability of a schema item, found with
 * {@link com.im.df.api.util.DIFUtilities#findCapability(Object, Class)}.
 */
public interface DFCapability {
}
