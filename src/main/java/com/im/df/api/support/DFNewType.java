package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;
import java.util.Collection;

/**
 * A kind of item that can be created; its options are set before {@link #create(DFEnvironmentRW)}.
 */
public interface DFNewType<T> {

    String getType();

    Object getOptions();

    Collection<T> create(DFEnvironmentRW env);
}
