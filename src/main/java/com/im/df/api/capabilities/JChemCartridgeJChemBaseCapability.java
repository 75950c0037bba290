package com.im.df.api.capabilities;

/**
 * A structure entity kept in a JChem table indexed by the chemical cartridge.
 */
public interface JChemCartridgeJChemBaseCapability extends JChemEntityCapability {

    /**
     * @return the name of the cartridge index of the structure column
     */
    String getCartridgeIndexName();
}
