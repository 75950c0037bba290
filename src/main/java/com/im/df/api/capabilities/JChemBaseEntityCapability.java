package com.im.df.api.capabilities;


/**
 * A structure entity kept in a JChem table.
 */
public interface JChemBaseEntityCapability extends JChemEntityCapability {
}
