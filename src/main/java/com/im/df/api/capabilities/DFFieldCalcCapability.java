package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.support.Calculable;

/**
 * A field whose values are computed from other fields of the row by a template.
 */
public interface DFFieldCalcCapability extends DFCapability {

    Calculable getCalcTemplate();

    /**
     * Replaces the template; the change is made through the read-write environment.
     */
    void setCalcTemplate(Calculable template, DFEnvironmentRW env);
}
