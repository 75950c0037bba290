package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * The configuration of a view (its layout), kept as text.
 */
public interface DFViewContent {

    String getConfiguration();

    /**
     * Replaces the whole configuration text; the change needs a read-write environment.
     */
    void setConfiguration(String configuration, DFEnvironmentRW env);
}
