package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;
import java.util.Collection;
import java.util.List;

/**
 * A kind of item that can be created; its options are set before {@link #create(DFEnvironmentRW)}.
 */
public interface DFNewType<T> {

    /**
     * @return the name shown to the user
     */
    String getName();

    String getType();

    /**
     * @return the capabilities the created items have
     */
    List<Class> getCapabilityTypes();

    /**
     * @return true if the type adds items that exist already (in the database) instead of new ones
     */
    boolean isForAddingExistingItem();

    /**
     * @return true if {@link #create(DFEnvironmentRW)} creates one item
     */
    boolean isForCreatingSingleItem();

    /**
     * Typed as Object; the interfaces in DFNewTypeWellKnownOptions describe the options a caller
     * can set on it.
     */
    Object getOptions();

    /**
     * Set the options first; the result may hold several items unless isForCreatingSingleItem is
     * true.
     */
    Collection<T> create(DFEnvironmentRW env);
}
