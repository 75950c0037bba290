package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/**
 * A field whose values the database computes from the structure with a Chemical Terms formula.
 */
public interface DFFieldChemicalTermsCapability extends DFCapability {

    String getFormula();

    /**
     * Replaces the formula; the change is made through the read-write environment.
     */
    void setFormula(String formula, DFEnvironmentRW env);
}
